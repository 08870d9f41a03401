// Stand-in for RuneLite's WallObject (the host is not served here): a wall on a tile's edges.
package net.runelite.api;

public class WallObject
{
    private final int orientationA;
    private final int orientationB;
    private final Renderable renderable1;

    public WallObject(int orientationA, int orientationB, Renderable renderable1)
    {
        this.orientationA = orientationA;
        this.orientationB = orientationB;
        this.renderable1 = renderable1;
    }

    public int getOrientationA()
    {
        return orientationA;
    }

    public int getOrientationB()
    {
        return orientationB;
    }

    public Renderable getRenderable1()
    {
        return renderable1;
    }
}
