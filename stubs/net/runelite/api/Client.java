// Stand-in for RuneLite's Client (the host is not served here): the state that the plug-in reads,
// with setters for the host's part, and a camera that Perspective and the GpuPlugin stand-in share.
package net.runelite.api;

import net.runelite.api.hooks.DrawCallbacks;

public class Client
{
    private DrawCallbacks drawCallbacks;
    private GameState gameState = GameState.LOGIN_SCREEN;
    private int plane;
    private Player localPlayer;
    private Scene scene;
    private int viewportWidth = 1024;
    private int viewportHeight = 640;
    private Point mouseCanvasPosition = new Point(-1, -1);
    // Camera position in scene-local units (x, y on the ground, z the height, smaller is higher),
    // yaw (0 looks north, towards +y) and pitch (positive looks down) in radians, and the focal
    // length in pixels.
    private double cameraX;
    private double cameraY;
    private double cameraZ;
    private double cameraYaw;
    private double cameraPitch;
    private double scale = 512;

    public DrawCallbacks getDrawCallbacks()
    {
        return drawCallbacks;
    }

    public void setDrawCallbacks(DrawCallbacks drawCallbacks)
    {
        this.drawCallbacks = drawCallbacks;
    }

    public GameState getGameState()
    {
        return gameState;
    }

    public void setGameState(GameState gameState)
    {
        this.gameState = gameState;
    }

    public int getPlane()
    {
        return plane;
    }

    public void setPlane(int plane)
    {
        this.plane = plane;
    }

    public Player getLocalPlayer()
    {
        return localPlayer;
    }

    public void setLocalPlayer(Player localPlayer)
    {
        this.localPlayer = localPlayer;
    }

    public Scene getScene()
    {
        return scene;
    }

    public void setScene(Scene scene)
    {
        this.scene = scene;
    }

    public int getViewportXOffset()
    {
        return 0;
    }

    public int getViewportYOffset()
    {
        return 0;
    }

    public int getViewportWidth()
    {
        return viewportWidth;
    }

    public int getViewportHeight()
    {
        return viewportHeight;
    }

    public void setViewportSize(int width, int height)
    {
        viewportWidth = width;
        viewportHeight = height;
    }

    public Point getMouseCanvasPosition()
    {
        return mouseCanvasPosition;
    }

    public void setMouseCanvasPosition(Point mouseCanvasPosition)
    {
        this.mouseCanvasPosition = mouseCanvasPosition;
    }

    public void setCamera(double x, double y, double z, double yaw, double pitch, double scale)
    {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        cameraYaw = yaw;
        cameraPitch = pitch;
        this.scale = scale;
    }

    public double getCameraX()
    {
        return cameraX;
    }

    public double getCameraY()
    {
        return cameraY;
    }

    public double getCameraZ()
    {
        return cameraZ;
    }

    public double getCameraYaw()
    {
        return cameraYaw;
    }

    public double getCameraPitch()
    {
        return cameraPitch;
    }

    public double getScale()
    {
        return scale;
    }
}
