// Stand-in for RuneLite's Perspective (the host is not served here): projects scene-local points to
// the canvas through the client's camera, with the same matrix that the GpuPlugin stand-in draws with.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

public final class Perspective
{
    /**
     * Points closer to the camera than this, in local units, are not projected.
     */
    public static final float NEAR = 50f;

    private Perspective()
    {
    }

    /**
     * A point inside the loaded scene stands on its tile's height, one outside on height 0; zOffset
     * raises it. Returns null for a point behind the camera.
     */
    public static Point localToCanvas(Client client, LocalPoint point, int plane, int zOffset)
    {
        int groundHeight = 0;
        final Scene scene = client.getScene();
        final int sceneX = point.getX() >> 7;
        final int sceneY = point.getY() >> 7;
        if (scene != null && sceneX >= 0 && sceneX < 104 && sceneY >= 0 && sceneY < 104)
        {
            groundHeight = scene.getTileHeights()[plane][sceneX][sceneY];
        }
        final float[] m = worldProjection(client);
        final float x = point.getX();
        final float h = groundHeight - zOffset;
        final float y = point.getY();
        final float clipX = m[0] * x + m[4] * h + m[8] * y + m[12];
        final float clipY = m[1] * x + m[5] * h + m[9] * y + m[13];
        final float clipW = m[3] * x + m[7] * h + m[11] * y + m[15];
        if (clipW < NEAR)
        {
            return null;
        }
        final int canvasX = client.getViewportXOffset()
            + Math.round((clipX / clipW + 1) / 2 * client.getViewportWidth());
        final int canvasY = client.getViewportYOffset()
            + Math.round((1 - clipY / clipW) / 2 * client.getViewportHeight());
        return new Point(canvasX, canvasY);
    }

    /**
     * Column-major matrix from scene-local (x, height, y) to clip space. Depth is reversed: NEAR / distance,
     * so nearer points have greater depth and nothing is cut off far away.
     */
    public static float[] worldProjection(Client client)
    {
        final double yaw = client.getCameraYaw();
        final double pitch = client.getCameraPitch();
        final double[] forward = {Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        final double[] right = {Math.cos(yaw), 0, -Math.sin(yaw)};
        final double[] down = {-Math.sin(pitch) * Math.sin(yaw), Math.cos(pitch), -Math.sin(pitch) * Math.cos(yaw)};
        final double[] camera = {client.getCameraX(), client.getCameraZ(), client.getCameraY()};
        final double scaleX = 2 * client.getScale() / client.getViewportWidth();
        final double scaleY = -2 * client.getScale() / client.getViewportHeight();
        final float[] m = new float[16];
        setRow(m, 0, right, camera, scaleX);
        setRow(m, 1, down, camera, scaleY);
        setRow(m, 3, forward, camera, 1);
        m[14] = NEAR;
        return m;
    }

    private static void setRow(float[] m, int row, double[] axis, double[] camera, double factor)
    {
        double translation = 0;
        for (int column = 0; column < 3; column++)
        {
            m[column * 4 + row] = (float) (axis[column] * factor);
            translation -= axis[column] * camera[column];
        }
        m[12 + row] = (float) (translation * factor);
    }
}
