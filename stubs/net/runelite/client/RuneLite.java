// Stand-in for RuneLite's launcher class (the host is not served here): where the client keeps its files.
package net.runelite.client;

import java.io.File;

public final class RuneLite
{
    public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");

    private RuneLite()
    {
    }
}
