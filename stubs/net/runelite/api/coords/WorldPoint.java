// Stand-in for RuneLite's WorldPoint (the host is not served here): a world tile on a plane.
package net.runelite.api.coords;

import net.runelite.api.Client;
import net.runelite.api.Scene;

public class WorldPoint
{
    private final int x;
    private final int y;
    private final int plane;

    public WorldPoint(int x, int y, int plane)
    {
        this.x = x;
        this.y = y;
        this.plane = plane;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getPlane()
    {
        return plane;
    }

    /**
     * Whether the world tile lies inside the client's loaded 104x104 scene.
     */
    public static boolean isInScene(Client client, int x, int y)
    {
        final Scene scene = client.getScene();
        if (scene == null)
        {
            return false;
        }
        final int sceneX = x - scene.getBaseX();
        final int sceneY = y - scene.getBaseY();
        return sceneX >= 0 && sceneX < 104 && sceneY >= 0 && sceneY < 104;
    }
}
