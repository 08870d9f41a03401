// Stand-in for RuneLite's DrawCallbacks (the host is not served here): the renderer's hook that the
// client calls before it draws a scene.
package net.runelite.api.hooks;

import net.runelite.api.Scene;

public interface DrawCallbacks
{
    void preSceneDraw(Scene scene, float cameraX, float cameraY, float cameraZ, float cameraPitch, float cameraYaw);
}
