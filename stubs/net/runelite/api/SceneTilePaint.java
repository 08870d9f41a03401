// Stand-in for RuneLite's SceneTilePaint (the host is not served here): a flat tile's minimap colour.
package net.runelite.api;

public class SceneTilePaint
{
    private final int rgb;

    public SceneTilePaint(int rgb)
    {
        this.rgb = rgb;
    }

    public int getRBG()
    {
        return rgb;
    }
}
