// Stand-in for RuneLite's WorldView (the host is not served here): its id and the plane it shows.
package net.runelite.api;

public class WorldView
{
    private final int id;
    private final int plane;

    public WorldView(int id, int plane)
    {
        this.id = id;
        this.plane = plane;
    }

    public int getId()
    {
        return id;
    }

    public int getPlane()
    {
        return plane;
    }
}
