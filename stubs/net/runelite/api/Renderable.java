// Stand-in for RuneLite's Renderable (the host is not served here): anything drawn with a height.
package net.runelite.api;

public class Renderable
{
    private final int modelHeight;

    public Renderable(int modelHeight)
    {
        this.modelHeight = modelHeight;
    }

    public int getModelHeight()
    {
        return modelHeight;
    }
}
