// Stand-in for RuneLite's Tile (the host is not served here): one scene tile and what stands on it.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

/**
 * Getters return values fixed at construction, while in RuneLite Tile is an interface that the
 * client implements.
 */
public class Tile
{
    private final WorldPoint worldLocation;
    private final Point sceneLocation;
    private final SceneTilePaint sceneTilePaint;
    private final WallObject wallObject;
    private final GameObject[] gameObjects;

    public Tile(WorldPoint worldLocation, Point sceneLocation, SceneTilePaint sceneTilePaint,
        WallObject wallObject, GameObject[] gameObjects)
    {
        this.worldLocation = worldLocation;
        this.sceneLocation = sceneLocation;
        this.sceneTilePaint = sceneTilePaint;
        this.wallObject = wallObject;
        this.gameObjects = gameObjects;
    }

    public WorldPoint getWorldLocation()
    {
        return worldLocation;
    }

    public Point getSceneLocation()
    {
        return sceneLocation;
    }

    public SceneTilePaint getSceneTilePaint()
    {
        return sceneTilePaint;
    }

    public WallObject getWallObject()
    {
        return wallObject;
    }

    public GameObject[] getGameObjects()
    {
        return gameObjects;
    }
}
