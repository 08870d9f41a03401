/*
 * Declares the settings this plugin reads through RuneLite's config system. Each method's default
 * body gives the value used until the user changes it, and KnownTileMemory reads knownTileMemory
 * on every game tick. The other four settings are read by code outside this group of files.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * The group name is the prefix under which ConfigManager stores these values, so changing it would
 * leave settings the user already saved behind.
 */
@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
    /**
     * When this returns false, KnownTileMemory.onGameTick returns at once, so new scenes are not
     * remembered; the cache file is still loaded on start and saved on stop.
     */
    @ConfigItem(
        keyName = "knownTileMemory",
        name = "Remember seen ground",
        description = "Remembers the ground you have seen and draws it beyond the loaded scene",
        position = 0
    )
    default boolean knownTileMemory()
    {
        return true;
    }

    @ConfigItem(
        keyName = "distantGielinorTownNames",
        name = "Distant town names",
        description = "Shows the names of remembered towns above them",
        position = 1
    )
    default boolean distantGielinorTownNames()
    {
        return true;
    }

    @ConfigItem(
        keyName = "distantGielinorTownNameDistance",
        name = "Town name distance",
        description = "How far away, in tiles, town names are shown (1000 to 12000)",
        position = 2
    )
    default int distantGielinorTownNameDistance()
    {
        return 4000;
    }

    @ConfigItem(
        keyName = "knownTileNearDistance",
        name = "Tile detail distance",
        description = "Within this many tiles remembered ground is drawn tile by tile (0 to 300)",
        position = 3
    )
    default int knownTileNearDistance()
    {
        return 40;
    }

    /**
     * A chunk is 16x16 tiles, so a 128-tile square spans 8x8 chunks.
     */
    @ConfigItem(
        keyName = "knownTileMediumDistance",
        name = "Chunk detail distance",
        description = "Within this many tiles remembered ground is drawn chunk by chunk, beyond it in 128-tile squares",
        position = 4
    )
    default int knownTileMediumDistance()
    {
        return 500;
    }
}
