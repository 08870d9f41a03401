// Stand-in for RuneLite's Scene (the host is not served here): the loaded 104x104 square of tiles,
// indexed [plane][x][y], with corner heights [plane][x][y] over 105x105 corners.
package net.runelite.api;

public class Scene
{
    private final Tile[][][] tiles;
    private final int[][][] tileHeights;
    private final int baseX;
    private final int baseY;
    private final boolean instance;
    private final int worldViewId;

    public Scene(Tile[][][] tiles, int[][][] tileHeights, int baseX, int baseY, boolean instance, int worldViewId)
    {
        this.tiles = tiles;
        this.tileHeights = tileHeights;
        this.baseX = baseX;
        this.baseY = baseY;
        this.instance = instance;
        this.worldViewId = worldViewId;
    }

    public Tile[][][] getTiles()
    {
        return tiles;
    }

    public int[][][] getTileHeights()
    {
        return tileHeights;
    }

    public int getBaseX()
    {
        return baseX;
    }

    public int getBaseY()
    {
        return baseY;
    }

    public boolean isInstance()
    {
        return instance;
    }

    public int getWorldViewId()
    {
        return worldViewId;
    }
}
