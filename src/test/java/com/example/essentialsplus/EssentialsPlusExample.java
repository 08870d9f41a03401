package com.example.essentialsplus;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

import com.example.essentialsplus.helpers.KnownTileMemory;
import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.Model;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

/**
 * Plays the host's part, as a plug-in project's launcher does: the stand-in client, renderer and a
 * world generated from world coordinates; the plug-in created through Guice and started; a scene
 * loaded and a tick posted at each position; one frame drawn with the overlays painted over it.
 *
 * Usage: EssentialsPlusExample out.png x,y [x,y ...] [key=value ...] [--mouse x,y]
 */
public final class EssentialsPlusExample
{
    private static final int SCENE_SIZE = 104;

    public final Client client = new Client();
    public final EventBus eventBus = new EventBus();
    public final ConfigManager configManager = new ConfigManager();
    public final OverlayManager overlayManager = new OverlayManager();
    public final GpuPlugin gpu = new GpuPlugin(client);
    public final Injector injector;
    private final EssentialsPlusPlugin plugin = new EssentialsPlusPlugin();
    /**
     * The minimap colour of each world tile; scenes loaded later use what is set here then.
     */
    public IntBinaryOperator groundColor = EssentialsPlusExample::generatedColor;
    public boolean instance;

    public EssentialsPlusExample(Map<String, String> settings)
    {
        settings.forEach((key, value) -> configManager.setConfiguration("essentialsplus", key, value));
        gpu.startUp();
        client.setDrawCallbacks(gpu);
        client.setGameState(GameState.LOGGED_IN);
        final Injector host = Guice.createInjector(binder ->
        {
            binder.bind(Client.class).toInstance(client);
            binder.bind(EventBus.class).toInstance(eventBus);
            binder.bind(ConfigManager.class).toInstance(configManager);
            binder.bind(OverlayManager.class).toInstance(overlayManager);
        });
        // As the host does: the plug-in is a module of its own child injector, which fills it.
        injector = host.createChildInjector(plugin);
        injector.injectMembers(plugin);
        plugin.startUp();
    }

    public KnownTileMemory memory()
    {
        return injector.getInstance(KnownTileMemory.class);
    }

    /**
     * The cache loads in the background; this waits up to ten seconds for it.
     */
    public void awaitCacheLoad() throws InterruptedException
    {
        for (int wait = 0; wait < 200 && !memory().isCacheLoadComplete(); wait++)
        {
            Thread.sleep(50);
        }
    }

    public void shutDown()
    {
        plugin.shutDown();
        gpu.shutDown();
    }

    public void tick()
    {
        eventBus.post(new GameTick());
    }

    /**
     * Loads the 104x104 scene around the world tile as the player's, then ticks.
     */
    public void walkTo(int worldX, int worldY)
    {
        final int baseX = (worldX - SCENE_SIZE / 2) & ~7;
        final int baseY = (worldY - SCENE_SIZE / 2) & ~7;
        final Tile[][][] tiles = new Tile[4][SCENE_SIZE][SCENE_SIZE];
        final int[][][] heights = new int[4][SCENE_SIZE + 1][SCENE_SIZE + 1];
        final List<GameObject[]> trees = new ArrayList<>();
        for (int x = 0; x <= SCENE_SIZE; x++)
        {
            for (int y = 0; y <= SCENE_SIZE; y++)
            {
                heights[0][x][y] = height(baseX + x, baseY + y);
            }
        }
        for (int x = 0; x < SCENE_SIZE; x++)
        {
            for (int y = 0; y < SCENE_SIZE; y++)
            {
                final int wx = baseX + x;
                final int wy = baseY + y;
                // A 2x2 tree on tiles 20 and 21 of every 32x32 block, held by each tile it covers.
                final int treeX = x - ((wx & 31) - 20);
                final int treeY = y - ((wy & 31) - 20);
                GameObject[] objects = new GameObject[0];
                if ((wx & 30) == 20 && (wy & 30) == 20 && treeX >= 0 && treeY >= 0)
                {
                    objects = new GameObject[]{new GameObject(new Model(420,
                        new int[]{hsl(18, 5, 40), hsl(18, 5, 48), hsl(6, 3, 30)}), new Point(treeX, treeY), 2, 2)};
                }
                tiles[0][x][y] = new Tile(new WorldPoint(wx, wy, 0), new Point(x, y),
                    new SceneTilePaint(groundColor.applyAsInt(wx, wy)), wall(wx, wy), objects);
            }
        }
        final Scene scene = new Scene(tiles, heights, baseX, baseY, instance, 0);
        client.setScene(scene);
        client.setPlane(0);
        client.setLocalPlayer(new Player(new WorldPoint(worldX, worldY, 0),
            new LocalPoint((worldX - baseX) * 128 + 64, (worldY - baseY) * 128 + 64), new WorldView(0, 0)));
        tick();
    }

    /**
     * The camera stands behind and above the player, looking towards the world tile.
     */
    public void lookTowards(int worldX, int worldY)
    {
        final WorldPoint player = client.getLocalPlayer().getWorldLocation();
        final LocalPoint local = client.getLocalPlayer().getLocalLocation();
        final double yaw = Math.atan2(worldX - player.getX(), worldY - player.getY());
        client.setCamera(local.getX() - Math.sin(yaw) * 24 * 128, local.getY() - Math.cos(yaw) * 24 * 128,
            height(player.getX(), player.getY()) - 4200, yaw, 0.36, 560);
    }

    /**
     * One frame through the client's draw callbacks, with the overlays painted over it.
     */
    public BufferedImage drawFrame()
    {
        client.getDrawCallbacks().preSceneDraw(client.getScene(), (float) client.getCameraX(),
            (float) client.getCameraY(), (float) client.getCameraZ(), (float) client.getCameraPitch(),
            (float) client.getCameraYaw());
        final BufferedImage frame = gpu.readFrame();
        paintOverlays(frame);
        return frame;
    }

    public void paintOverlays(BufferedImage image)
    {
        final Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (Overlay overlay : overlayManager.getOverlays())
        {
            overlay.render(graphics);
        }
        graphics.dispose();
    }

    public static int height(int worldX, int worldY)
    {
        return (int) (-220 - 200 * Math.sin(worldX / 23.0) * Math.cos(worldY / 31.0));
    }

    /**
     * Grass that varies a little per tile, and water where two slow waves dip together.
     */
    public static int generatedColor(int worldX, int worldY)
    {
        if (Math.sin(worldX / 37.0) + Math.cos(worldY / 29.0) < -1.4)
        {
            return 0x2D5F9A;
        }
        final int shade = ((worldX * 7349 + worldY * 9151) >>> 3) % 24;
        return (62 + shade) << 16 | (118 + shade) << 8 | 48;
    }

    /**
     * A 6x6 house in every 32x32 block, its walls on tiles 8 to 13: bit 1 west, 2 north, 4 east,
     * 8 south, with the x side in orientation A and the y side in B.
     */
    public static WallObject wall(int worldX, int worldY)
    {
        final int x = worldX & 31;
        final int y = worldY & 31;
        if (x < 8 || x > 13 || y < 8 || y > 13)
        {
            return null;
        }
        final int a = x == 8 ? 1 : x == 13 ? 4 : 0;
        final int b = y == 8 ? 8 : y == 13 ? 2 : 0;
        if (a == 0 && b == 0)
        {
            return null;
        }
        return new WallObject(a, b, new Model(240, new int[]{hsl(8, 1, 70), hsl(8, 1, 60)}));
    }

    static int hsl(int hue, int saturation, int lightness)
    {
        return hue << 10 | saturation << 7 | lightness;
    }

    public static void main(String[] args) throws Exception
    {
        final List<int[]> path = new ArrayList<>();
        final Map<String, String> settings = new LinkedHashMap<>();
        Point mouse = null;
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].equals("--mouse"))
            {
                final String[] xy = args[++i].split(",");
                mouse = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
            }
            else if (args[i].contains("="))
            {
                settings.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
            else
            {
                final String[] xy = args[i].split(",");
                path.add(new int[]{Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())});
            }
        }
        if (args.length == 0 || path.isEmpty())
        {
            System.err.println("Usage: EssentialsPlusExample out.png x,y [x,y ...] [key=value ...] [--mouse x,y]");
            System.exit(2);
        }

        final EssentialsPlusExample host = new EssentialsPlusExample(settings);
        try
        {
            for (int[] position : path)
            {
                host.walkTo(position[0], position[1]);
            }
            // The frame is drawn once the cache is in.
            host.awaitCacheLoad();
            // Looking back along the path, or north when there is only one position.
            final int[] first = path.size() > 1 ? path.get(0) : new int[]{path.get(0)[0], path.get(0)[1] + 1};
            host.lookTowards(first[0], first[1]);
            host.client.setMouseCanvasPosition(mouse);
            ImageIO.write(host.drawFrame(), "png", new File(args[0]));
            System.out.println("Wrote " + args[0] + "; remembered chunks: " + host.memory().snapshotChunks().size());
        }
        finally
        {
            host.shutDown();
        }
    }
}
