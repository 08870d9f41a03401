// Stand-in for RuneLite's GameState (the host is not served here): the states the plug-in compares.
package net.runelite.api;

public enum GameState
{
    LOGIN_SCREEN,
    LOADING,
    LOGGED_IN
}
