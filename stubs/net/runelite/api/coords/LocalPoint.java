// Stand-in for RuneLite's LocalPoint (the host is not served here): scene-local units, 128 a tile.
package net.runelite.api.coords;

public class LocalPoint
{
    private final int x;
    private final int y;

    public LocalPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }
}
