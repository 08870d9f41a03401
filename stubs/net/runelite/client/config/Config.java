// Stand-in for RuneLite's Config (the host is not served here): marks a settings interface.
package net.runelite.client.config;

public interface Config
{
}
