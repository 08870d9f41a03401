// Stand-in for RuneLite's GameObject (the host is not served here): an object over one or more tiles,
// held by each tile it covers.
package net.runelite.api;

public class GameObject
{
    private final Renderable renderable;
    private final Point sceneMinLocation;
    private final int sizeX;
    private final int sizeY;

    public GameObject(Renderable renderable, Point sceneMinLocation, int sizeX, int sizeY)
    {
        this.renderable = renderable;
        this.sceneMinLocation = sceneMinLocation;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
    }

    public Renderable getRenderable()
    {
        return renderable;
    }

    public Point getSceneMinLocation()
    {
        return sceneMinLocation;
    }

    public int sizeX()
    {
        return sizeX;
    }

    public int sizeY()
    {
        return sizeY;
    }
}
