// Stand-in for RuneLite's Model (the host is not served here): a renderable with packed HSL face colours.
package net.runelite.api;

public class Model extends Renderable
{
    private final int[] faceColors1;

    public Model(int modelHeight, int[] faceColors1)
    {
        super(modelHeight);
        this.faceColors1 = faceColors1;
    }

    public int[] getFaceColors1()
    {
        return faceColors1;
    }
}
