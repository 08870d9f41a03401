// Stand-in for RuneLite's GameTick event (the host is not served here): posted once per game tick.
package net.runelite.api.events;

public class GameTick
{
}
