/*
 * Wires the known-tile memory and its overlay into RuneLite. startUp begins the cache load,
 * subscribes both objects to game events and adds the overlay to the screen. shutDown undoes these
 * steps in the opposite order and then stops the overlay and the memory. Stopping the memory may
 * wait for its loader thread and write the cache file.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.inject.Inject;
import com.google.inject.Provides;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
    name = "Essentials Plus",
    description = "Remembers the ground you have seen and draws it, with distant town names, beyond the loaded scene"
)
public class EssentialsPlusPlugin extends Plugin
{
    @Inject
    private EventBus eventBus;

    @Inject
    private OverlayManager overlayManager;

    @Inject
    private KnownTileMemory memory;

    @Inject
    private KnownTileOverlay overlay;

    @Override
    protected void startUp()
    {
        // The loader thread starts before any subscription, so the first tick already sees the
        // memory active.
        memory.start();
        // The memory is registered first, so a tick remembers a new scene before the overlay looks at it.
        eventBus.register(memory);
        eventBus.register(overlay);
        overlayManager.add(overlay);
    }

    @Override
    protected void shutDown()
    {
        // Unsubscribing first stops new ticks from reaching either object while they are being
        // stopped.
        eventBus.unregister(overlay);
        eventBus.unregister(memory);
        overlayManager.remove(overlay);
        // The overlay stops before memory.stop, which can block while it joins the loader thread
        // and writes the cache.
        overlay.stop();
        memory.stop();
    }

    /**
     * Binding the config here lets Guice inject EssentialsPlusConfig into KnownTileMemory's
     * constructor.
     */
    @Provides
    EssentialsPlusConfig provideConfig(ConfigManager configManager)
    {
        return configManager.getConfig(EssentialsPlusConfig.class);
    }
}
