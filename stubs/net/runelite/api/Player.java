// Stand-in for RuneLite's Player (the host is not served here): where the local player stands.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public class Player
{
    private final WorldPoint worldLocation;
    private final LocalPoint localLocation;
    private final WorldView worldView;

    public Player(WorldPoint worldLocation, LocalPoint localLocation, WorldView worldView)
    {
        this.worldLocation = worldLocation;
        this.localLocation = localLocation;
        this.worldView = worldView;
    }

    public WorldPoint getWorldLocation()
    {
        return worldLocation;
    }

    public LocalPoint getLocalLocation()
    {
        return localLocation;
    }

    public WorldView getWorldView()
    {
        return worldView;
    }
}
