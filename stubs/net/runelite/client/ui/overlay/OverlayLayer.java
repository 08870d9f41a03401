// Stand-in for RuneLite's OverlayLayer (the host is not served here).
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
    ABOVE_SCENE
}
