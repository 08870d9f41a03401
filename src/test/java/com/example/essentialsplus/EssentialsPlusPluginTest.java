/*
 * Tests that the plug-in, started by the example host, wraps the renderer's draw callbacks in a
 * java.lang.reflect.Proxy on a tick, puts them back on shut down, follows configuration changes,
 * and leaves any other callbacks alone. Each test builds its own host, and the after-each step
 * shuts down whatever host is still in the field.
 */
package com.example.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.plugins.gpu.GpuPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EssentialsPlusPluginTest
{
    /**
     * Tests that shut their host down themselves set this to null first, so the after-each step
     * does not shut it down a second time.
     */
    private EssentialsPlusExample host;

    @AfterEach
    void stopHost()
    {
        if (host != null)
        {
            host.shutDown();
        }
    }

    private boolean proxyInstalled()
    {
        // A dynamic proxy class in the draw callbacks slot is taken here as the sign that the
        // renderer is wrapped.
        return Proxy.isProxyClass(host.client.getDrawCallbacks().getClass());
    }

    @Test
    void startUpWrapsTheRendererAndShutDownPutsItBack()
    {
        host = new EssentialsPlusExample(Map.of());
        assertEquals(1, host.overlayManager.getOverlays().size());
        assertTrue(host.memory().isActive());
        // The wrap is checked only after a tick, the point at which the plug-in looks at the
        // callbacks.
        host.tick();
        assertTrue(proxyInstalled());

        // The host is moved to a local and the field cleared, so the shut down below is the only
        // one.
        final EssentialsPlusExample stopped = host;
        host = null;
        stopped.shutDown();
        // Shut down restores the very GpuPlugin instance, not the proxy or a copy.
        assertSame(stopped.gpu, stopped.client.getDrawCallbacks());
        assertTrue(stopped.overlayManager.getOverlays().isEmpty());
        assertFalse(stopped.memory().isActive());
    }

    @Test
    void settingsHaveTheirDefaultsAndFollowTheConfigManager()
    {
        // The constructor writes this value into the "essentialsplus" group before the plug-in
        // starts, so the config reads 77 in place of its default.
        host = new EssentialsPlusExample(Map.of("knownTileNearDistance", "77"));
        final EssentialsPlusConfig config = host.injector.getInstance(EssentialsPlusConfig.class);
        assertEquals(77, config.knownTileNearDistance());
        assertTrue(config.knownTileMemory());
        assertTrue(config.distantGielinorTownNames());
        assertEquals(4000, config.distantGielinorTownNameDistance());
        assertEquals(500, config.knownTileMediumDistance());

        // The config is read again on each call, so the change shows without a restart.
        host.configManager.setConfiguration("essentialsplus", "distantGielinorTownNames", "false");
        assertFalse(config.distantGielinorTownNames());
    }

    @Test
    void turningTheMemoryOffLetsTheRendererGoOnTheNextTick()
    {
        host = new EssentialsPlusExample(Map.of());
        host.tick();
        assertTrue(proxyInstalled());
        host.configManager.setConfiguration("essentialsplus", "knownTileMemory", "false");
        // The draw callbacks return to the plain renderer only once a tick has passed after the
        // setting changes.
        host.tick();
        assertSame(host.gpu, host.client.getDrawCallbacks());
    }

    @Test
    void otherCallbacksAreNeverWrappedAndAReplacementStaysOnShutDown()
    {
        host = new EssentialsPlusExample(Map.of());
        // An implementation that is not the renderer, so the plug-in must leave it in place.
        final DrawCallbacks other = (scene, x, y, z, pitch, yaw) ->
        {
        };
        host.client.setDrawCallbacks(other);
        host.tick();
        assertSame(other, host.client.getDrawCallbacks());

        // A subclass of the renderer is another class too.
        final GpuPlugin subclass = new GpuPlugin(host.client)
        {
        };
        // Only the renderer's exact class is wrapped, so an anonymous subclass stays as set.
        host.client.setDrawCallbacks(subclass);
        host.tick();
        assertSame(subclass, host.client.getDrawCallbacks());

        host.client.setDrawCallbacks(host.gpu);
        host.tick();
        assertTrue(proxyInstalled());
        // The callbacks are replaced while wrapped; shut down must keep this replacement rather
        // than restore the renderer.
        host.client.setDrawCallbacks(other);
        host.shutDown();
        assertSame(other, host.client.getDrawCallbacks());
        // Already shut down, so the after-each step is skipped.
        host = null;
    }
}
