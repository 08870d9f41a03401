/*
 * Draws remembered terrain and objects beyond the client's loaded scene, and draws floating town
 * names over the 3D view. On each game tick it wraps the GPU plugin's draw callbacks in a proxy.
 * After every preSceneDraw of the main world view, that proxy rebuilds an OpenGL mesh when the
 * remembered data has changed, then draws it. The mesh holds three terrain detail levels plus
 * object boxes, and the vertex shader picks between them per vertex by distance from the player.
 * Separately, render paints the town labels, hover outlines and info panels with Graphics2D. Both
 * paths read KnownTileMemory and use nativeSceneOrigin to turn world tiles into scene-local
 * coordinates.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnownTileOverlay extends Overlay
{
    private static final Logger log = LoggerFactory.getLogger(KnownTileOverlay.class);
    /**
     * Side of a coarse group in tiles, which is 8 chunks of 16 tiles. Coarse quads, group keys and
     * the group centres used to choose a detail level all share this size.
     */
    private static final int COARSE_TILE_SIZE = 128;
    /**
     * Bytes per vertex: nine shorts, in the order appendVertex writes them. This must match the
     * stride and offsets set up in ensureGpuResources.
     */
    private static final int VERTEX_BYTES = 18;
    /**
     * Detail-level tags stored in each vertex. The vertex shader compares lodType against 0u to
     * 3u, so these values must stay in step with it.
     */
    private static final int LOD_TILE = 0;
    private static final int LOD_CHUNK = 1;
    private static final int LOD_COARSE = 2;
    private static final int LOD_OBJECT = 3;
    /**
     * Base height offset for town labels, passed as the zOffset to localToCanvas before the bob
     * and any terrain adjustment.
     */
    private static final int TOWN_LABEL_HEIGHT = 2000;
    /**
     * Amplitude of the sine bob added to the label offset, so a label moves up to 24 units either
     * way.
     */
    private static final double TOWN_LABEL_BOB_HEIGHT = 24;
    private static final Color TOWN_INFO_BACKGROUND = new Color(33, 27, 21, 232);
    private static final Color TOWN_INFO_BORDER = new Color(169, 129, 66);
    /**
     * Each entry gives a name, a centre tile, an approximate width and height in tiles, a
     * description, a crest colour and optionally a crest. Entries without a crest get a monogram.
     */
    private static final TownLabel[] TOWN_LABELS = {
        new TownLabel("Varrock", 3213, 3424, 128, 128, "Misthalin's capital, home of the Grand Exchange.", new Color(142, 48, 56), Crest.BEAR),
        new TownLabel("Lumbridge", 3222, 3218, 96, 112, "Starting town beside the River Lum and its castle.", new Color(54, 90, 137), Crest.OWL),
        new TownLabel("Falador", 2966, 3380, 96, 96, "White Knight capital with a park and Mining Guild.", new Color(174, 187, 199), Crest.LION),
        new TownLabel("Edgeville", 3094, 3494, 64, 56, "Village on the southern edge of the Wilderness.", new Color(89, 101, 107)),
        new TownLabel("Draynor Village", 3092, 3245, 48, 48, "Quiet village south of Falador.", new Color(84, 113, 79)),
        new TownLabel("Al Kharid", 3293, 3173, 56, 64, "Desert-gate town east of Lumbridge.", new Color(179, 131, 53)),
        new TownLabel("Port Sarim", 3025, 3218, 80, 48, "Southern port for ships to Karamja and Entrana.", new Color(57, 120, 141)),
        new TownLabel("Rimmington", 2957, 3214, 48, 40, "Coastal village with a mine and house portal.", new Color(105, 139, 102)),
        new TownLabel("Taverley", 2895, 3450, 64, 52, "Druid village below White Wolf Mountain.", new Color(81, 122, 85)),
        new TownLabel("Catherby", 2808, 3438, 56, 40, "Fishing village on the Kandarin coast.", new Color(79, 125, 145)),
        new TownLabel("Seers' Village", 2726, 3486, 64, 52, "Kandarin town beneath Camelot.", new Color(100, 114, 143)),
        new TownLabel("East Ardougne", 2662, 3305, 128, 112, "Large Kandarin city with a market and monastery.", new Color(165, 138, 57)),
        new TownLabel("Yanille", 2603, 3092, 64, 64, "Southern town surrounding the Magic Guild.", new Color(118, 100, 143)),
        new TownLabel("Canifis", 3490, 3488, 52, 48, "Morytania village near the Slayer Tower.", new Color(85, 70, 93)),
        new TownLabel("Brimhaven", 2757, 3179, 80, 64, "Karamja port beside Brimhaven Dungeon.", new Color(166, 91, 44)),
        new TownLabel("Rellekka", 2659, 3658, 80, 56, "Fremennik coastal town and island gateway.", new Color(102, 137, 156)),
        new TownLabel("Tree Gnome Stronghold", 2461, 3444, 112, 96, "Gnome city among Kandarin's forests.", new Color(88, 123, 69)),
        new TownLabel("Shilo Village", 2852, 2955, 56, 56, "Walled village in southern Karamja.", new Color(128, 107, 72)),
        new TownLabel("Barbarian Village", 3080, 3420, 48, 40, "Barbarian settlement west of Varrock.", new Color(168, 109, 62)),
        new TownLabel("Ferox Enclave", 3130, 3630, 56, 52, "Wilderness refuge with a bank and pool.", new Color(126, 72, 81))
    };

    /**
     * Places each vertex relative to the scene origin: tile offsets are multiplied by 128 local
     * units and the height passes through unchanged. A vertex is hidden by moving it outside the
     * clip volume unless its detail level suits the player's distance. Tile quads need the chunk
     * centre inside the near radius, and chunk quads need it outside. Both also need the group
     * centre inside the medium radius. Coarse quads need the group centre beyond that radius, and
     * object faces always pass. Colour is split from RGB565 into 5-, 6- and 5-bit fields.
     */
    private static final String VERTEX_SHADER = "#version 330 core\n" +
        "layout(location=0) in vec3 tilePosition;\n" +
        "layout(location=1) in uint packedColor;\n" +
        "layout(location=2) in ivec4 lodCenters;\n" +
        "layout(location=3) in uint lodType;\n" +
        "uniform mat4 worldProjection;\n" +
        "uniform vec2 sceneOrigin;\n" +
        "uniform vec2 playerPosition;\n" +
        "uniform float nearDistanceSquared;\n" +
        "uniform float mediumDistanceSquared;\n" +
        "flat out vec3 tileColor;\n" +
        "flat out uint meshKind;\n" +
        "out vec2 tileWorldPosition;\n" +
        "out vec3 terrainPosition;\n" +
        "void main(){\n" +
        "  vec2 chunkDelta=vec2(lodCenters.xy)-playerPosition;\n" +
        "  vec2 groupDelta=vec2(lodCenters.zw)-playerPosition;\n" +
        "  float chunkDistance=dot(chunkDelta,chunkDelta);\n" +
        "  float groupDistance=dot(groupDelta,groupDelta);\n" +
        "  bool visible=(lodType==0u && chunkDistance<=nearDistanceSquared && groupDistance<=mediumDistanceSquared)\n" +
        "    || (lodType==1u && chunkDistance>nearDistanceSquared && groupDistance<=mediumDistanceSquared)\n" +
        "    || (lodType==2u && groupDistance>mediumDistanceSquared)\n" +
        "    || lodType==3u;\n" +
        "  vec3 localPosition=vec3((tilePosition.x-sceneOrigin.x)*128.0,tilePosition.y,(tilePosition.z-sceneOrigin.y)*128.0);\n" +
        "  meshKind=lodType;\n" +
        "  tileWorldPosition=tilePosition.xz;\n" +
        "  terrainPosition=localPosition;\n" +
        "  if(!visible){ gl_Position=vec4(2.0,2.0,2.0,1.0); tileColor=vec3(0.0); return; }\n" +
        "  float colorValue=float(packedColor);\n" +
        "  tileColor=vec3(floor(colorValue/2048.0)/31.0, mod(floor(colorValue/32.0),64.0)/63.0, mod(colorValue,32.0)/31.0);\n" +
        "  gl_Position=worldProjection*vec4(localPosition,1.0);\n" +
        "}\n";

    /**
     * Discards fragments inside the loaded scene rectangle, so the client's own terrain there is
     * never overdrawn. Terrain is then shaded with a flat normal built from screen-space
     * derivatives, lit by a fixed light and scaled between 0.62 and 1.0. Object faces skip this
     * step because shadeColor has already shaded their colours.
     */
    private static final String FRAGMENT_SHADER = "#version 330 core\n" +
        "flat in vec3 tileColor;\n" +
        "flat in uint meshKind;\n" +
        "in vec2 tileWorldPosition;\n" +
        "in vec3 terrainPosition;\n" +
        "uniform vec4 nativeSceneBounds;\n" +
        "out vec4 outputColor;\n" +
        "void main(){\n" +
        "  if(tileWorldPosition.x>=nativeSceneBounds.x && tileWorldPosition.x<nativeSceneBounds.z\n" +
        "    && tileWorldPosition.y>=nativeSceneBounds.y && tileWorldPosition.y<nativeSceneBounds.w) discard;\n" +
        "  float terrainShade=1.0;\n" +
        "  if(meshKind!=3u){\n" +
        "    vec3 normal=normalize(cross(dFdx(terrainPosition),dFdy(terrainPosition)));\n" +
        "    if(normal.y<0.0) normal=-normal;\n" +
        "    vec3 lightDirection=normalize(vec3(-0.4,0.8,-0.5));\n" +
        "    terrainShade=0.62+0.38*max(dot(normal,lightDirection),0.0);\n" +
        "  }\n" +
        "  outputColor=vec4(tileColor*terrainShade,1.0);\n" +
        "}\n";

    private final Client client;
    private final EssentialsPlusConfig config;
    private final KnownTileMemory memory;

    /**
     * The proxy installed on the client and the GPU callbacks it forwards to. Both are cleared
     * together and rebuilt whenever the client's callbacks are no longer this proxy.
     */
    private volatile DrawCallbacks callbackProxy;
    private volatile DrawCallbacks wrappedCallbacks;

    /**
     * Cache built by coarseChunksFor. It stays valid only while the chunk map reference and the
     * plane match these two keys.
     */
    private Map<Integer, KnownTileMemory.ChunkData> coarseSource;
    private int coarsePlane = -1;
    /**
     * Coarse groups keyed by group x in the high 32 bits and group y in the low 32 bits.
     */
    private Map<Long, CoarseChunk> coarseChunks = new HashMap<>();

    /**
     * The map references and plane the uploaded mesh was built from. drawUnderScene compares them
     * by reference to decide whether to rebuild, and ensureGpuResources clears them for a new GL
     * context.
     */
    private Map<Integer, KnownTileMemory.ChunkData> gpuMeshSource;
    private Map<Integer, KnownTileMemory.ObjectChunkData> gpuObjectMeshSource;
    private int gpuMeshPlane = -1;
    /**
     * Vertex count of the uploaded buffer; zero means drawUnderScene draws nothing.
     */
    private int gpuMeshVertexCount;
    /**
     * Set after the first mesh build. Once set, later partial cache snapshots wait until loading
     * completes.
     */
    private boolean gpuMeshInitialized;
    /**
     * Staging buffer for uploads. It is reused across rebuilds and only reallocated when a larger
     * mesh is needed.
     */
    private ByteBuffer gpuMeshBuffer;
    /**
     * Reused per-frame buffers: one holds the sixteen floats of the world projection matrix, the
     * other holds the four saved colour-mask flags.
     */
    private final FloatBuffer gpuProjection = BufferUtils.createFloatBuffer(16);
    private final ByteBuffer previousColorMask = BufferUtils.createByteBuffer(4);
    /**
     * The context capabilities that the GL names below belong to. A different object means a new
     * context, and ensureGpuResources then resets everything.
     */
    private GLCapabilities gpuCapabilities;
    private int gpuProgram;
    private int gpuVertexArray;
    private int gpuVertexBuffer;
    /**
     * The world program last queried and its "worldProj" uniform location. They are cached so the
     * lookup only repeats when the active program changes.
     */
    private int gpuWorldProgram;
    private int gpuWorldProjectionLocation = -1;
    private int gpuProjectionLocation;
    private int gpuOriginLocation;
    private int gpuPlayerLocation;
    private int gpuNearDistanceLocation;
    private int gpuMediumDistanceLocation;
    private int gpuNativeSceneBoundsLocation;
    /**
     * Set when drawing throws or the shaders fail to build, which stops further GPU work until a
     * new context resets it. The second flag limits the error log to one entry.
     */
    private boolean gpuRenderFailed;
    private boolean gpuErrorLogged;

    @Inject
    KnownTileOverlay(Client client, EssentialsPlusConfig config, KnownTileMemory memory)
    {
        this.client = client;
        this.config = config;
        this.memory = memory;
        // A dynamic position on the above-scene layer lets render draw at projected canvas points
        // over the game view.
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_SCENE);
        setPriority(0f);
    }

    /**
     * Gives the client back the wrapped callbacks, but only while the client still holds this
     * proxy. Callbacks that something else installed afterwards are left in place.
     */
    public void stop()
    {
        DrawCallbacks proxy = callbackProxy;
        if (proxy != null && client.getDrawCallbacks() == proxy)
        {
            client.setDrawCallbacks(wrappedCallbacks);
        }
        callbackProxy = null;
        wrappedCallbacks = null;
    }

    @Subscribe
    public void onGameTick(final GameTick event)
    {
        // While memory or the setting is off, the proxy is removed. Nothing is wrapped again until
        // both are on.
        if (!memory.isActive() || !config.knownTileMemory())
        {
            stop();
            return;
        }

        final DrawCallbacks current = client.getDrawCallbacks();
        // The client still uses this proxy, so nothing changes this tick.
        if (current == callbackProxy)
        {
            return;
        }

        // If another plugin has replaced GPU callbacks since our last tick, adopt that new baseline.
        callbackProxy = null;
        wrappedCallbacks = null;
        // Only the GPU plugin's callbacks are wrapped. With any other callbacks, or none, both
        // fields stay cleared and the check repeats next tick.
        if (!isGpuCallbacks(current))
        {
            return;
        }
        wrappedCallbacks = current;

        // The proxy forwards every DrawCallbacks call to the captured callbacks. It adds the
        // distant mesh only after preSceneDraw returns, so the GPU plugin has already prepared its
        // frame and GL state.
        callbackProxy = (DrawCallbacks) Proxy.newProxyInstance(
            DrawCallbacks.class.getClassLoader(),
            new Class<?>[]{DrawCallbacks.class},
            (proxy, method, args) ->
            {
                Object result;
                try
                {
                    result = method.invoke(current, args);
                }
                catch (InvocationTargetException ex)
                {
                    // Unwraps the reflective wrapper so callers see the GPU plugin's own exception
                    // unchanged.
                    throw ex.getCause();
                }

                // Only the main world view draws distant terrain.
                if ("preSceneDraw".equals(method.getName())
                    && args != null
                    && args.length > 0
                    && args[0] instanceof Scene)
                {
                    Scene scene = (Scene) args[0];
                    if (scene.getWorldViewId() == 0)
                    {
                        try
                        {
                            drawUnderScene(scene);
                        }
                        catch (RuntimeException ex)
                        {
                            // A failure sets gpuRenderFailed, which makes drawUnderScene and
                            // ensureGpuResources skip further work. Only the first failure is
                            // logged, and the forwarded call's result is still returned.
                            gpuRenderFailed = true;
                            if (!gpuErrorLogged)
                            {
                                gpuErrorLogged = true;
                                log.error("Distant Gielinor scene rendering failed", ex);
                            }
                        }
                    }
                }
                return result;
            }
        );
        client.setDrawCallbacks(callbackProxy);
    }

    /**
     * Matches the GPU plugin by exact class name, so subclasses and other renderers are not
     * wrapped.
     */
    private static boolean isGpuCallbacks(DrawCallbacks callbacks)
    {
        return callbacks != null
            && "net.runelite.client.plugins.gpu.GpuPlugin".equals(callbacks.getClass().getName());
    }

    /**
     * Draws labels only on plane 0, outside instances, and in the main world view. A town is
     * labelled when it is within the configured distance and has remembered tiles nearby. Its
     * label is projected from a point above its centre tile and skipped if it does not land inside
     * the viewport. Hovering a label adds the town outline, a larger font, a glow and an info
     * panel. Font, colour and paint are restored even if drawing throws.
     */
    @Override
    public Dimension render(final Graphics2D g)
    {
        if (!memory.isActive()
            || !config.knownTileMemory()
            || !config.distantGielinorTownNames()
            || client.getGameState() != GameState.LOGGED_IN
            || client.getPlane() != 0)
        {
            return null;
        }

        final Player player = client.getLocalPlayer();
        final Scene scene = client.getScene();
        final WorldPoint playerPoint = player == null ? null : player.getWorldLocation();
        final WorldView worldView = player == null ? null : player.getWorldView();
        if (scene == null || scene.isInstance() || playerPoint == null
            || worldView == null || worldView.getId() != 0)
        {
            return null;
        }

        // Unpacks the origin: x is in the high 32 bits, y in the low 32 bits.
        long nativeOrigin = nativeSceneOrigin(scene, player, 0);
        final int nativeBaseX = (int) (nativeOrigin >> 32);
        final int nativeBaseY = (int) nativeOrigin;

        final int leftX = client.getViewportXOffset();
        final int topY = client.getViewportYOffset();
        final int rightX = leftX + client.getViewportWidth();
        final int bottomY = topY + client.getViewportHeight();
        final Font previousFont = g.getFont();
        final Color previousColor = g.getColor();
        final Paint previousPaint = g.getPaint();
        final Point mousePoint = client.getMouseCanvasPosition();
        final long nowMillis = System.currentTimeMillis();
        // Clamped to between 1000 and 12000 tiles, whatever the setting holds.
        final int maxDistance = Math.max(1000, Math.min(12000, config.distantGielinorTownNameDistance()));

        try
        {
            for (int i = 0; i < TOWN_LABELS.length; i++)
            {
                TownLabel town = TOWN_LABELS[i];
                long dx = (long) town.worldX - playerPoint.getX();
                long dy = (long) town.worldY - playerPoint.getY();
                // Distances are in tiles and held as longs, so squaring cannot overflow.
                long distSquared = dx * dx + dy * dy;
                long maxDistanceSquared = (long) maxDistance * maxDistance;
                // Towns out of range, or with no remembered tiles near their centre, get no label.
                if (distSquared > maxDistanceSquared || !memory.hasKnownTilesNear(town.worldX, town.worldY, 0))
                {
                    continue;
                }

                // Labels shrink linearly with distance from the player.
                double distance = Math.sqrt(distSquared);
                // The size falls linearly from 72 at the player's tile to 24 at the limit. For
                // example, 3000 tiles away with maxDistance 6000 gives 72 - 24 = 48.
                float fontSize = (float) (72 - 48 * distance / maxDistance);
                Font baseFont = previousFont.deriveFont(Font.BOLD, fontSize);
                g.setFont(baseFont);
                FontMetrics metrics = g.getFontMetrics();

                // Local coordinates are 128 units per tile, plus 64 to reach the tile centre. For
                // example, a town 77 tiles east of the origin gets local x 77 × 128 + 64 = 9920.
                // Such points can lie well outside the loaded scene.
                int tileX = (town.worldX - nativeBaseX) * 128 + 64;
                int tileY = (town.worldY - nativeBaseY) * 128 + 64;
                LocalPoint local = new LocalPoint(tileX, tileY);
                int plane = 0;
                int zOffset = TOWN_LABEL_HEIGHT;
                // Outside the loaded scene, the remembered terrain height at the town centre is
                // subtracted from the offset, so the label follows remembered ground.
                if (!WorldPoint.isInScene(client, town.worldX, town.worldY))
                {
                    zOffset -= memory.terrainHeightAt(new WorldPoint(town.worldX, town.worldY, plane));
                }
                // The sine runs at 2 radians per second, about a 3.14-second cycle. Each town's
                // phase is shifted by 0.73 radians per index, so the labels bob out of step.
                zOffset += (int) Math.round(Math.sin(nowMillis / 1000.0 * 2 + i * 0.73) * TOWN_LABEL_BOB_HEIGHT);
                Point labelPoint = Perspective.localToCanvas(client, local, plane, zOffset);
                if (labelPoint == null
                    || labelPoint.getX() < leftX || labelPoint.getX() > rightX
                    || labelPoint.getY() < topY || labelPoint.getY() > bottomY)
                {
                    continue;
                }

                int labelWidth = metrics.stringWidth(town.name);
                // The hover box uses the unhovered font's metrics plus 8 pixels of padding on
                // every side. Its size therefore does not change when the label grows.
                Rectangle labelBounds = new Rectangle(
                    labelPoint.getX() - labelWidth / 2 - 8,
                    labelPoint.getY() - metrics.getAscent() - 8,
                    labelWidth + 16,
                    metrics.getHeight() + 16
                );
                boolean hovered = mousePoint != null && labelBounds.contains(
                    mousePoint.getX(),
                    mousePoint.getY()
                );

                if (hovered)
                {
                    // Draw the boundary behind the label.
                    drawTownOutline(g, town, nativeBaseX, nativeBaseY);
                }

                // Hovered labels are drawn at 7/6 of the size, so 48 becomes 56.
                float renderedSize = hovered ? fontSize * 1.1666666f : fontSize;
                g.setFont(hovered ? previousFont.deriveFont(Font.BOLD, renderedSize) : baseFont);
                metrics = g.getFontMetrics();
                int labelX = labelPoint.getX() - metrics.stringWidth(town.name) / 2;
                int labelY = labelPoint.getY();

                if (hovered)
                {
                    // Four rings, from widest and faintest to narrowest and strongest, each drawn
                    // at eight angles 45° apart. Radii scale with the font, so at size 72 the
                    // outer ring is 24 pixels out.
                    int[] glowRadius = {24, 18, 12, 6};
                    int[] glowAlpha = {24, 42, 60, 78};
                    for (int ring = 0; ring < glowRadius.length; ring++)
                    {
                        int radius = Math.max(1, Math.round(glowRadius[ring] * renderedSize / 72f));
                        g.setColor(new Color(255, 183, 38, glowAlpha[ring]));
                        for (int angle = 0; angle < 360; angle += 45)
                        {
                            int offX = (int) Math.round(Math.cos(Math.toRadians(angle)) * radius);
                            int offY = (int) Math.round(Math.sin(Math.toRadians(angle)) * radius);
                            g.drawString(town.name, labelX + offX, labelY + offY);
                        }
                    }
                }

                g.setColor(new Color(24, 12, 4, 235));
                // Outline width scales with the size and is at least 1. Only offsets on the
                // square's border are drawn, so width 3 draws the 24 edge positions of a 7 by 7
                // square rather than all 49.
                int width = Math.max(1, Math.round(3f * renderedSize / 72f));
                for (int dxText = -width; dxText <= width; dxText++)
                {
                    for (int dyText = -width; dyText <= width; dyText++)
                    {
                        if (Math.abs(dxText) == width || Math.abs(dyText) == width)
                        {
                            g.drawString(town.name, labelX + dxText, labelY + dyText);
                        }
                    }
                }

                // A vertical gradient from the top of the glyphs down to the baseline, brighter
                // when hovered.
                g.setPaint(new GradientPaint(
                    labelX,
                    labelY - metrics.getAscent(),
                    hovered ? new Color(255, 249, 214) : new Color(255, 231, 161),
                    labelX,
                    labelY,
                    hovered ? new Color(255, 195, 61) : new Color(201, 137, 49)
                ));
                g.drawString(town.name, labelX, labelY);

                if (hovered)
                {
                    drawTownInfoPanel(g, town, labelPoint, labelWidth, metrics, leftX, topY, rightX, bottomY, previousFont);
                }
            }
        }
        finally
        {
            g.setFont(previousFont);
            g.setColor(previousColor);
            g.setPaint(previousPaint);
        }

        return null;
    }

    /**
     * Projects a fixed ten-point polygon, scaled by the town's width and height around its centre
     * tile. It is drawn as three strokes, from wide to narrow: two translucent in the crest
     * colour, then a pale gold line. If any point fails to project, nothing is drawn.
     */
    private void drawTownOutline(
        Graphics2D g,
        TownLabel town,
        int nativeBaseX,
        int nativeBaseY
    )
    {
        // A rough town boundary scaled from the town's tile extent.
        // Intentionally does not follow every coastline, road, or building.
        double[] xFactor = {-0.42, -0.30, 0.30, 0.42, 0.50, 0.50, 0.30, -0.30, -0.50, -0.50};
        double[] yFactor = {-0.50, -0.50, -0.50, -0.40, -0.25, 0.30, 0.50, 0.50, 0.32, -0.25};
        Path2D.Double boundary = new Path2D.Double();
        for (int i = 0; i < xFactor.length; i++)
        {
            // For example, Varrock is 128 tiles wide, so factor -0.42 gives round(-53.76) = -54
            // and x = 3213 - 54 = 3159.
            int worldX = town.worldX + (int) Math.round(xFactor[i] * town.widthTiles);
            int worldY = town.worldY + (int) Math.round(yFactor[i] * town.heightTiles);
            int localX = (worldX - nativeBaseX) * 128 + 64;
            int localY = (worldY - nativeBaseY) * 128 + 64;
            // As in render, points inside the loaded scene use no offset, and points outside use
            // the negated remembered height.
            int zOffset = WorldPoint.isInScene(client, worldX, worldY) ? 0
                : -memory.terrainHeightAt(new WorldPoint(worldX, worldY, 0));
            Point canvas = Perspective.localToCanvas(client, new LocalPoint(localX, localY), 0, zOffset);
            if (canvas == null)
            {
                return;
            }
            if (i == 0)
            {
                boundary.moveTo(canvas.getX(), canvas.getY());
            }
            else
            {
                boundary.lineTo(canvas.getX(), canvas.getY());
            }
        }
        boundary.closePath();

        Color previousColor = g.getColor();
        Stroke previousStroke = g.getStroke();
        try
        {
            Color crestColor = town.crestColor;
            g.setColor(new Color(crestColor.getRed(), crestColor.getGreen(), crestColor.getBlue(), 35));
            g.setStroke(new BasicStroke(12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(boundary);
            g.setColor(new Color(crestColor.getRed(), crestColor.getGreen(), crestColor.getBlue(), 125));
            g.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(boundary);
            g.setColor(new Color(255, 228, 155, 240));
            g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(boundary);
        }
        finally
        {
            g.setColor(previousColor);
            g.setStroke(previousStroke);
        }
    }

    private void drawTownInfoPanel(
        Graphics2D g,
        TownLabel town,
        Point labelPoint,
        int labelWidth,
        FontMetrics labelMetrics,
        int leftX,
        int topY,
        int rightX,
        int bottomY,
        Font baseFont
    )
    {
        // The panel is at most 292 pixels wide and never wider than the viewport less 8 pixels.
        int width = Math.min(292, rightX - leftX - 8);
        int height = 92;
        // The panel is placed 18 pixels right of the label and flips to the left if it would pass
        // the right edge. It is then clamped inside the viewport with a 4-pixel margin.
        int x = labelPoint.getX() + labelWidth / 2 + 18;
        if (x + width > rightX - 4)
        {
            x = labelPoint.getX() - labelWidth / 2 - width - 18;
        }
        x = Math.max(leftX + 4, Math.min(x, rightX - width - 4));
        // Vertically centred on the middle of the label's ascent, then clamped the same way.
        int y = labelPoint.getY() - labelMetrics.getAscent() / 2 - height / 2;
        y = Math.max(topY + 4, Math.min(y, bottomY - height - 4));

        Font previousFont = g.getFont();
        Color previousColor = g.getColor();
        Paint previousPaint = g.getPaint();
        try
        {
            g.setColor(TOWN_INFO_BACKGROUND);
            g.fillRoundRect(x, y, width, height, 8, 8);
            g.setColor(TOWN_INFO_BORDER);
            g.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
            drawTownCrest(g, town, x + 10, y + 18, 38, 48, baseFont);

            int textX = x + 58;
            g.setFont(baseFont.deriveFont(Font.BOLD, 15f));
            g.setColor(new Color(0xFFE5B3));
            g.drawString(town.name, textX, y + 21);

            g.setFont(baseFont.deriveFont(Font.BOLD, 12f));
            g.setColor(new Color(0xF0CF86));
            g.drawString("Approx. " + town.widthTiles + " x " + town.heightTiles + " tiles", textX, y + 40);

            g.setFont(baseFont.deriveFont(Font.PLAIN, 12f));
            g.setColor(new Color(0xE7E0D4));
            FontMetrics infoMetrics = g.getFontMetrics();
            // The wrap width is the panel width less 68. Text starts 58 pixels in, so this keeps a
            // 10-pixel right margin. Only the first two lines fit within the 92-pixel height.
            List<String> lines = wrapText(town.description, infoMetrics, width - 68);
            for (int i = 0; i < Math.min(2, lines.size()); i++)
            {
                g.drawString(lines.get(i), textX, y + 59 + i * 14);
            }
        }
        finally
        {
            g.setFont(previousFont);
            g.setColor(previousColor);
            g.setPaint(previousPaint);
        }
    }

    /**
     * Greedy word wrap: each word joins the current line until adding it would exceed maxWidth,
     * which starts a new line. A single word wider than maxWidth still gets a line of its own
     * rather than being split, and empty text yields an empty list.
     */
    private static List<String> wrapText(String text, FontMetrics metrics, int maxWidth)
    {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split("\\s+"))
        {
            String candidate = current.length() == 0 ? word : current + " " + word;
            // The width check needs a non-empty line, so the first word of each line is always
            // accepted.
            if (current.length() > 0 && metrics.stringWidth(candidate) > maxWidth)
            {
                lines.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0)
            {
                current.append(' ');
            }
            current.append(word);
        }
        if (current.length() > 0)
        {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Draws a shield with a straight top and sides down to 60% of the height, curving to a point
     * just below the box. A simple emblem chosen by the crest goes at the centre.
     */
    private static void drawTownCrest(Graphics2D g, TownLabel town, int x, int y, int width, int height, Font baseFont)
    {
        Path2D.Double shield = new Path2D.Double();
        shield.moveTo(x + 3, y + 2);
        shield.lineTo(x + width - 3, y + 2);
        shield.lineTo(x + width - 4, y + height * 0.60);
        shield.quadTo(x + width / 2.0, y + height + 2, x + 4, y + height * 0.60);
        shield.closePath();
        g.setColor(town.crestColor);
        g.fill(shield);
        g.setColor(TOWN_INFO_BORDER);
        g.draw(shield);

        Color emblem = new Color(0xF5E9CF);
        int centerX = x + width / 2;
        int centerY = y + height / 2 - 1;
        switch (town.crest)
        {
            case BEAR:
                g.setColor(emblem);
                g.fill(new Ellipse2D.Double(centerX - 9, centerY - 8, 18, 18));
                g.fill(new Ellipse2D.Double(centerX - 11, centerY - 12, 7, 7));
                g.fill(new Ellipse2D.Double(centerX + 4, centerY - 12, 7, 7));
                g.setColor(new Color(0x39251B));
                g.fill(new Ellipse2D.Double(centerX - 2, centerY - 1, 4, 4));
                break;
            case OWL:
                g.setColor(emblem);
                g.fill(new Ellipse2D.Double(centerX - 12, centerY - 7, 11, 13));
                g.fill(new Ellipse2D.Double(centerX + 1, centerY - 7, 11, 13));
                g.setColor(new Color(0x33271E));
                g.fill(new Ellipse2D.Double(centerX - 8, centerY - 3, 4, 4));
                g.fill(new Ellipse2D.Double(centerX + 4, centerY - 3, 4, 4));
                Path2D.Double beak = new Path2D.Double();
                beak.moveTo(centerX - 3, centerY + 3);
                beak.lineTo(centerX + 3, centerY + 3);
                beak.lineTo(centerX, centerY + 8);
                beak.closePath();
                g.fill(beak);
                break;
            case LION:
                g.setColor(new Color(0xE6B84F));
                g.fill(new Ellipse2D.Double(centerX - 13, centerY - 13, 26, 26));
                g.setColor(emblem);
                g.fill(new Ellipse2D.Double(centerX - 8, centerY - 8, 16, 18));
                g.setColor(new Color(0x6F451C));
                g.fill(new Ellipse2D.Double(centerX - 2, centerY + 1, 4, 4));
                break;
            case MONOGRAM:
            default:
                g.setFont(baseFont.deriveFont(Font.BOLD, 20f));
                g.setColor(emblem);
                FontMetrics metrics = g.getFontMetrics();
                // The monogram takes the first character, so every town name must be non-empty.
                String monogram = town.name.substring(0, 1);
                g.drawString(monogram, centerX - metrics.stringWidth(monogram) / 2,
                    centerY + metrics.getAscent() / 2 - 2);
                break;
        }
    }

    /**
     * Immutable data for one labelled town. Coordinates are world tiles, and the extent feeds both
     * the outline and the size line in the panel.
     */
    private static final class TownLabel
    {
        private final String name;
        private final int worldX;
        private final int worldY;
        private final int widthTiles;
        private final int heightTiles;
        private final String description;
        private final Color crestColor;
        private final Crest crest;

        /**
         * Towns given without a crest fall back to the monogram crest.
         */
        private TownLabel(
            String name,
            int worldX,
            int worldY,
            int widthTiles,
            int heightTiles,
            String description,
            Color crestColor
        )
        {
            this(name, worldX, worldY, widthTiles, heightTiles, description, crestColor, Crest.MONOGRAM);
        }

        private TownLabel(
            String name,
            int worldX,
            int worldY,
            int widthTiles,
            int heightTiles,
            String description,
            Color crestColor,
            Crest crest
        )
        {
            this.name = name;
            this.worldX = worldX;
            this.worldY = worldY;
            this.widthTiles = widthTiles;
            this.heightTiles = heightTiles;
            this.description = description;
            this.crestColor = crestColor;
            this.crest = crest;
        }
    }

    private enum Crest
    {
        MONOGRAM,
        BEAR,
        OWL,
        LION
    }

    /**
     * Runs inside the proxied preSceneDraw with the GL context current. The mesh is rebuilt when
     * the snapshots or the plane differ by reference from those last used. While the cache is
     * still loading, it is built once from the first published snapshot and then left until
     * loading completes. It is drawn whenever it has vertices and the program is ready.
     */
    private void drawUnderScene(Scene scene)
    {
        if (!memory.isActive() || !config.knownTileMemory()
            || client.getGameState() != GameState.LOGGED_IN)
        {
            return;
        }

        final Player player = client.getLocalPlayer();
        final WorldPoint playerPoint = player == null ? null : player.getWorldLocation();
        final WorldView worldView = player == null ? null : player.getWorldView();
        if (playerPoint == null || worldView == null || worldView.getId() != 0)
        {
            return;
        }

        final Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
        final Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks = memory.snapshotObjectChunks();
        final int plane = worldView.getPlane();
        // A new context is detected before the change check. The reset it triggers clears the
        // stored mesh sources, which forces a rebuild into the new context.
        if (gpuCapabilities != GL.getCapabilities())
        {
            ensureGpuResources();
        }
        if (gpuRenderFailed)
        {
            return;
        }

        final boolean meshChanged = chunks != gpuMeshSource
            || objectChunks != gpuObjectMeshSource
            || plane != gpuMeshPlane;
        final boolean cacheComplete = memory.isCacheLoadComplete();
        final boolean initialCacheReady = memory.isInitialCacheSnapshotPublished();

        // A rebuild needs changed input and either a fully loaded cache or no mesh built yet from
        // an already published snapshot.
        if (meshChanged && (cacheComplete || (initialCacheReady && !gpuMeshInitialized)))
        {
            // GPU resources are only needed when there is something to upload.
            if (!chunks.isEmpty() || !objectChunks.isEmpty())
            {
                ensureGpuResources();
            }
            rebuildGpuMesh(chunks, objectChunks, plane);
            gpuMeshInitialized = true;
        }
        if (gpuMeshVertexCount == 0)
        {
            return;
        }

        // Cheap when the program already exists; otherwise it builds it, or throws into the
        // proxy's handler.
        ensureGpuResources();
        if (gpuProgram == 0 || gpuRenderFailed)
        {
            return;
        }

        long nativeOrigin = nativeSceneOrigin(scene, player, plane);
        drawGpuMesh(scene, playerPoint, (int) (nativeOrigin >> 32), (int) nativeOrigin);
    }

    /**
     * Counts first so the buffer holds exactly the mesh. It then writes tile quads, chunk quads,
     * coarse quads and object faces, and uploads them in one call. For example, 1000 known tiles
     * in 10 chunks, 2 coarse groups and no objects give 6 × 1012 = 6072 vertices, or 109296 bytes.
     */
    private void rebuildGpuMesh(
        Map<Integer, KnownTileMemory.ChunkData> chunks,
        Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks,
        int plane
    )
    {
        Map<Long, CoarseChunk> coarse = coarseChunksFor(chunks, plane);
        long tiles = 0;
        long nearChunks = 0;
        long objectVertices = 0;
        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
        {
            // Bits 20 and up of a chunk key hold its plane.
            if (entry.getKey() >>> 20 != plane)
            {
                continue;
            }
            KnownTileMemory.ChunkData chunk = entry.getValue();
            tiles += chunk.knownTileCount();
            if (chunk.knownTileCount() > 0)
            {
                nearChunks++;
            }
        }
        for (Map.Entry<Integer, KnownTileMemory.ObjectChunkData> entry : objectChunks.entrySet())
        {
            if (entry.getKey() >>> 20 != plane)
            {
                continue;
            }
            for (KnownTileMemory.RememberedObject object : entry.getValue().objects())
            {
                objectVertices += object.vertexCount();
            }
        }
        // Six vertices per quad: one quad per known tile, one per chunk with known tiles, and one
        // per coarse group. Object faces add object.vertexCount each, which must equal what
        // appendRememberedObject writes, or the buffer limit is exceeded.
        long vertices = 6 * (tiles + nearChunks + coarse.size()) + objectVertices;
        long bytes = vertices * VERTEX_BYTES;
        if (bytes > Integer.MAX_VALUE)
        {
            // This exception reaches the proxy's handler, which marks GPU rendering as failed.
            throw new IllegalStateException("Distant Gielinor mesh exceeds the OpenGL buffer limit");
        }
        if (bytes == 0)
        {
            // An empty but initialized mesh is valid. Crossing a floor or region without remembered
            // terrain must not make the overlay keep drawing the previous source's geometry.
            gpuMeshVertexCount = 0;
            gpuMeshSource = chunks;
            gpuObjectMeshSource = objectChunks;
            gpuMeshPlane = plane;
            return;
        }

        int required = (int) bytes;
        if (gpuMeshBuffer == null || gpuMeshBuffer.capacity() < required)
        {
            gpuMeshBuffer = BufferUtils.createByteBuffer(required).order(ByteOrder.nativeOrder());
        }
        gpuMeshBuffer.clear();
        gpuMeshBuffer.limit(required);

        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
        {
            int key = entry.getKey();
            if ((key >>> 20) != plane)
            {
                continue;
            }

            // Bits 10 to 19 hold the chunk x index and bits 0 to 9 the y index, each times 16
            // tiles. For example, indices 200 and 210 give tiles 3200 and 3360.
            int chunkX = ((key >>> 10) & 0x3FF) << 4;
            int chunkY = (key & 0x3FF) << 4;
            KnownTileMemory.ChunkData chunk = entry.getValue();
            // Chunks without known tiles have nothing to draw.
            if (chunk.knownTileCount() == 0)
            {
                continue;
            }

            // Rounds down to the 128-tile group. 3200 stays 3200 and 3360 becomes 3328, so the
            // group centre is (3264, 3392).
            int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            int chunkCenterX = chunkX + 8;
            int chunkCenterY = chunkY + 8;
            int groupCenterX = groupX + COARSE_TILE_SIZE / 2;
            int groupCenterY = groupY + COARSE_TILE_SIZE / 2;
            // Tile quads show near the player; the chunk-sized quad replaces them further out.
            for (int offset = chunk.nextKnownIndex(0); offset >= 0; offset = chunk.nextKnownIndex(offset + 1))
            {
                // A tile offset within its chunk keeps x in the low 4 bits and y above them.
                // nextKnownIndex returns a negative value when no known tile remains.
                int tileX = chunkX + (offset & 15);
                int tileY = chunkY + (offset >>> 4);
                appendQuad(gpuMeshBuffer, tileX, tileY, 1, chunk.colorAt(offset),
                    chunk.cornerHeights(offset), chunkCenterX, chunkCenterY,
                    groupCenterX, groupCenterY, LOD_TILE);
            }
            // Every non-empty chunk also gets one 16-tile quad with its average colour and
            // boundary heights. The shader shows either this quad or the chunk's tile quads,
            // depending on the near radius.
            appendQuad(gpuMeshBuffer, chunkX, chunkY, 16, chunk.averageColor(),
                chunk.boundaryHeights(), chunkCenterX, chunkCenterY,
                groupCenterX, groupCenterY, LOD_CHUNK);
        }

        // Both centres are the group centre, so coarse quads depend only on the medium radius.
        for (CoarseChunk chunk : coarse.values())
        {
            int centerX = chunk.worldX + COARSE_TILE_SIZE / 2;
            int centerY = chunk.worldY + COARSE_TILE_SIZE / 2;
            appendQuad(gpuMeshBuffer, chunk.worldX, chunk.worldY, COARSE_TILE_SIZE, chunk.color,
                chunk.cornerHeights, centerX, centerY, centerX, centerY, LOD_COARSE);
        }

        for (Map.Entry<Integer, KnownTileMemory.ObjectChunkData> entry : objectChunks.entrySet())
        {
            if (entry.getKey() >>> 20 != plane)
            {
                continue;
            }
            for (KnownTileMemory.RememberedObject object : entry.getValue().objects())
            {
                appendRememberedObject(gpuMeshBuffer, object);
            }
        }

        gpuMeshBuffer.flip();

        // Bindings are saved and restored because this runs in the middle of the GPU plugin's
        // frame, on state it relies on.
        int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
        GL30C.glBindVertexArray(gpuVertexArray);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, gpuVertexBuffer);
        GL30C.glBufferData(GL30C.GL_ARRAY_BUFFER, gpuMeshBuffer, GL30C.GL_STATIC_DRAW);
        GL30C.glBindVertexArray(previousVertexArray);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);

        // The mesh holds 18 bytes per vertex; the flipped buffer's remaining bytes give the count.
        gpuMeshVertexCount = gpuMeshBuffer.remaining() / VERTEX_BYTES;
        gpuMeshSource = chunks;
        gpuObjectMeshSource = objectChunks;
        gpuMeshPlane = plane;
    }

    /**
     * Kind 0 draws one wall face per set direction bit along the edges of its tile. Any other kind
     * draws four walls and a top over its footprint, 30 vertices in all. The near centre is the
     * object's middle tile and the group centre is that tile's coarse group centre. Objects are
     * tagged LOD_OBJECT, which the shader never hides by distance.
     */
    private static void appendRememberedObject(ByteBuffer buffer, KnownTileMemory.RememberedObject object)
    {
        int color = Short.toUnsignedInt(object.color);
        // In this height scale, a taller object gives a smaller top value.
        int topHeight = object.baseHeight - object.height;
        int nearTileX = object.worldX + object.sizeX / 2;
        int nearTileY = object.worldY + object.sizeY / 2;
        int centerX = Math.floorDiv(nearTileX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE
            + COARSE_TILE_SIZE / 2;
        int centerY = Math.floorDiv(nearTileY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE
            + COARSE_TILE_SIZE / 2;

        // Kind 0 draws one tile-edge face per set direction bit.
        if (object.kind == 0)
        {
            // Both orientations are merged. Bit 1 is the edge at x from y to y+1, bit 2 the edge
            // at y+1, bit 4 the edge at x+1, and bit 8 the edge at y.
            int directions = (object.orientationA | object.orientationB) & 0xF;
            if ((directions & 1) != 0)
            {
                appendVerticalQuad(buffer, object.worldX, object.worldY,
                    object.worldX, object.worldY + 1, object.baseHeight, topHeight,
                    shadeColor(color, 0.84f), nearTileX, nearTileY, centerX, centerY);
            }
            if ((directions & 2) != 0)
            {
                appendVerticalQuad(buffer, object.worldX, object.worldY + 1,
                    object.worldX + 1, object.worldY + 1, object.baseHeight, topHeight,
                    shadeColor(color, 1.04f), nearTileX, nearTileY, centerX, centerY);
            }
            if ((directions & 4) != 0)
            {
                appendVerticalQuad(buffer, object.worldX + 1, object.worldY,
                    object.worldX + 1, object.worldY + 1, object.baseHeight, topHeight,
                    shadeColor(color, 0.94f), nearTileX, nearTileY, centerX, centerY);
            }
            if ((directions & 8) != 0)
            {
                appendVerticalQuad(buffer, object.worldX, object.worldY,
                    object.worldX + 1, object.worldY, object.baseHeight, topHeight,
                    shadeColor(color, 0.78f), nearTileX, nearTileY, centerX, centerY);
            }
            return;
        }

        int minX = object.worldX;
        int minY = object.worldY;
        int maxX = minX + object.sizeX;
        int maxY = minY + object.sizeY;
        // Each side gets its own brightness factor so adjacent faces remain distinguishable
        // despite the shader skipping lighting for objects.
        appendVerticalQuad(buffer, minX, minY, minX, maxY, object.baseHeight, topHeight,
            shadeColor(color, 0.84f), nearTileX, nearTileY, centerX, centerY);
        appendVerticalQuad(buffer, maxX, minY, maxX, maxY, object.baseHeight, topHeight,
            shadeColor(color, 0.94f), nearTileX, nearTileY, centerX, centerY);
        appendVerticalQuad(buffer, minX, minY, maxX, minY, object.baseHeight, topHeight,
            shadeColor(color, 0.78f), nearTileX, nearTileY, centerX, centerY);
        appendVerticalQuad(buffer, minX, maxY, maxX, maxY, object.baseHeight, topHeight,
            shadeColor(color, 1.04f), nearTileX, nearTileY, centerX, centerY);
        // The top is the brightest face, at factor 1.12, and is clamped per channel in shadeColor.
        appendTopQuad(buffer, minX, minY, object.sizeX, object.sizeY,
            topHeight, shadeColor(color, 1.12f), nearTileX, nearTileY, centerX, centerY);
    }

    /**
     * Two triangles, (min,min)-(max,min)-(max,max) and (min,min)-(max,max)-(min,max), all at one
     * height and tagged as object geometry.
     */
    private static void appendTopQuad(ByteBuffer buffer, int tileX, int tileY,
        int sizeX, int sizeY, int y, int packedColor, int chunkCenterX, int chunkCenterY,
        int groupCenterX, int groupCenterY)
    {
        appendVertex(buffer, tileX, y, tileY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, tileX + sizeX, y, tileY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, tileX + sizeX, y, tileY + sizeY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, tileX, y, tileY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, tileX + sizeX, y, tileY + sizeY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, tileX, y, tileY + sizeY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
    }

    /** Returns an RGB565 colour multiplied by a small lighting factor, without allocating. */
    private static int shadeColor(int packedColor, float factor)
    {
        int red = Math.min(255, Math.round((((packedColor >>> 11) & 0x1F) * 8.225806f) * factor));
        int green = Math.min(255, Math.round((((packedColor >>> 5) & 0x3F) * 4.047619f) * factor));
        int blue = Math.min(255, Math.round(((packedColor & 0x1F) * 8.225806f) * factor));
        return (((red * 31 + 127) / 255) << 11)
            | (((green * 63 + 127) / 255) << 5)
            | ((blue * 31 + 127) / 255);
    }

    /**
     * One wall between two ground points, running from the bottom height to the top height. It is
     * written as two triangles sharing the diagonal from the first bottom corner to the second top
     * corner.
     */
    private static void appendVerticalQuad(ByteBuffer buffer, int worldX1, int worldY1,
        int worldX2, int worldY2, int bottomHeight, int topHeight, int packedColor,
        int chunkCenterX, int chunkCenterY, int groupCenterX, int groupCenterY)
    {
        appendVertex(buffer, worldX1, bottomHeight, worldY1, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, worldX2, bottomHeight, worldY2, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, worldX2, topHeight, worldY2, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, worldX1, bottomHeight, worldY1, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, worldX2, topHeight, worldY2, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
        appendVertex(buffer, worldX1, topHeight, worldY1, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, LOD_OBJECT);
    }

    /**
     * Heights are corner-indexed: 0 at (x, y), 1 at (x+s, y), 2 at (x+s, y+s) and 3 at (x, y+s).
     * The quad is split along the diagonal from corner 0 to corner 2, and the array needs at least
     * four entries.
     */
    private static void appendQuad(ByteBuffer buffer, int tileX, int tileY, int sizeTiles,
        int packedColor, int[] heights, int chunkCenterX, int chunkCenterY,
        int groupCenterX, int groupCenterY, int lodType)
    {
        appendVertex(buffer, tileX, heights[0], tileY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, tileX + sizeTiles, heights[1], tileY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, tileX + sizeTiles, heights[2], tileY + sizeTiles, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, tileX, heights[0], tileY, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, tileX + sizeTiles, heights[2], tileY + sizeTiles, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, tileX, heights[3], tileY + sizeTiles, packedColor, chunkCenterX, chunkCenterY,
            groupCenterX, groupCenterY, lodType);
    }

    /**
     * Writes position x, height, y, then colour, the chunk centre, the group centre and the detail
     * tag. These sit at byte offsets 0, 6, 8 and 16, matching the attribute pointers.
     */
    private static void appendVertex(ByteBuffer buffer, int tileX, int y, int tileY,
        int packedColor, int chunkCenterX, int chunkCenterY, int groupCenterX, int groupCenterY, int lodType)
    {
        buffer.putShort(toShort(tileX));
        buffer.putShort(toShort(y));
        buffer.putShort(toShort(tileY));
        // Colour and tag are narrowed without clamping. The shader reads them as unsigned 16-bit
        // values, so RGB565 values up to 0xFFFF survive the cast.
        buffer.putShort((short) packedColor);
        buffer.putShort(toShort(chunkCenterX));
        buffer.putShort(toShort(chunkCenterY));
        buffer.putShort(toShort(groupCenterX));
        buffer.putShort(toShort(groupCenterY));
        buffer.putShort((short) lodType);
    }

    /**
     * Saturates instead of wrapping, so out-of-range values stick at the short limits.
     */
    private static short toShort(int value)
    {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    // World coordinate of scene tile (0, 0), packed as x in the high and y in the low 32 bits.
    // Derived from the player's tile when possible, otherwise from the scene base.
    private static long nativeSceneOrigin(Scene scene, Player player, int plane)
    {
        final LocalPoint local = player.getLocalLocation();
        final Tile[][][] tiles = scene.getTiles();
        if (!scene.isInstance()
            && local != null
            && tiles != null
            && plane >= 0
            && plane < tiles.length
            && tiles[plane] != null)
        {
            // Local units shifted right by 7 give the scene tile. The origin is then the tile's
            // world position minus its scene position; for example, world x 3213 at scene x 77
            // gives 3136.
            int tileX = local.getX() >> 7;
            int tileY = local.getY() >> 7;
            if (tileX >= 0 && tileX < tiles[plane].length
                && tiles[plane][tileX] != null
                && tileY >= 0 && tileY < tiles[plane][tileX].length)
            {
                Tile tile = tiles[plane][tileX][tileY];
                if (tile != null)
                {
                    WorldPoint world = tile.getWorldLocation();
                    Point sceneLocation = tile.getSceneLocation();
                    if (world != null && sceneLocation != null)
                    {
                        int originX = world.getX() - sceneLocation.getX();
                        int originY = world.getY() - sceneLocation.getY();
                        // The low half is masked so a negative y does not sign-extend into the x
                        // bits.
                        return ((long) originX << 32) | (originY & 0xFFFFFFFFL);
                    }
                }
            }
        }
        // Used for instances, or whenever the player's tile cannot be read.
        return ((long) scene.getBaseX() << 32) | (scene.getBaseY() & 0xFFFFFFFFL);
    }

    /**
     * Borrows the projection matrix from the GPU plugin's active program so the mesh lines up with
     * the scene camera. It returns without drawing if no program is bound, if its own program is
     * current, or if that program has no "worldProj" uniform. All touched GL state is saved first
     * and restored in the finally block.
     */
    private void drawGpuMesh(Scene scene, WorldPoint playerPoint, int originX, int originY)
    {
        int worldProgram = GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM);
        // With its own program current, the borrowed projection would come from this overlay, not
        // the world.
        if (worldProgram == 0 || worldProgram == gpuProgram)
        {
            return;
        }
        if (worldProgram != gpuWorldProgram)
        {
            // Re-query the projection uniform location only when the active world program changes.
            gpuWorldProgram = worldProgram;
            gpuWorldProjectionLocation = GL30C.glGetUniformLocation(worldProgram, "worldProj");
        }
        if (gpuWorldProjectionLocation < 0)
        {
            return;
        }
        gpuProjection.clear();
        GL30C.glGetUniformfv(worldProgram, gpuWorldProjectionLocation, gpuProjection);
        gpuProjection.position(0);
        gpuProjection.limit(16);

        int previousProgram = worldProgram;
        int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
        int previousDepthFunc = GL30C.glGetInteger(GL30C.GL_DEPTH_FUNC);
        boolean depthEnabled = GL30C.glIsEnabled(GL30C.GL_DEPTH_TEST);
        boolean cullEnabled = GL30C.glIsEnabled(GL30C.GL_CULL_FACE);
        boolean blendEnabled = GL30C.glIsEnabled(GL30C.GL_BLEND);
        boolean polygonOffsetEnabled = GL30C.glIsEnabled(GL30C.GL_POLYGON_OFFSET_FILL);
        boolean depthWrite = GL30C.glGetBoolean(GL30C.GL_DEPTH_WRITEMASK);
        float polygonOffsetFactor = GL30C.glGetFloat(GL30C.GL_POLYGON_OFFSET_FACTOR);
        float polygonOffsetUnits = GL30C.glGetFloat(GL30C.GL_POLYGON_OFFSET_UNITS);
        int blendSrcRgb = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_RGB);
        int blendDstRgb = GL30C.glGetInteger(GL30C.GL_BLEND_DST_RGB);
        int blendSrcAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_ALPHA);
        int blendDstAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_DST_ALPHA);
        GL30C.glGetBooleanv(GL30C.GL_COLOR_WRITEMASK, previousColorMask);

        try
        {
            GL30C.glUseProgram(gpuProgram);
            GL30C.glUniformMatrix4fv(gpuProjectionLocation, false, gpuProjection);
            GL30C.glUniform2f(gpuOriginLocation, originX, originY);
            GL30C.glUniform2f(gpuPlayerLocation, playerPoint.getX(), playerPoint.getY());
            // The near radius is clamped to 0–300 tiles, and the medium radius to above near, up
            // to 6000. Both are squared to match the shader's squared distances, so near 50
            // becomes 2500.
            int nearDistance = Math.max(0, Math.min(300, config.knownTileNearDistance()));
            int mediumDistance = Math.max(nearDistance + 1, Math.min(6000, config.knownTileMediumDistance()));
            GL30C.glUniform1f(gpuNearDistanceLocation, nearDistance * (float) nearDistance);
            GL30C.glUniform1f(gpuMediumDistanceLocation, mediumDistance * (float) mediumDistance);
            // The 104 by 104 tile area from the origin is the loaded scene, where the fragment
            // shader discards.
            GL30C.glUniform4f(gpuNativeSceneBoundsLocation, originX, originY,
                originX + 104, originY + 104);

            GL30C.glBindVertexArray(gpuVertexArray);
            // Culling is off so every face is drawn whichever way its triangles wind.
            GL30C.glDisable(GL30C.GL_CULL_FACE);
            GL30C.glDisable(GL30C.GL_BLEND);
            GL30C.glEnable(GL30C.GL_DEPTH_TEST);
            // The depth test passes only where the new depth is greater than the stored value. The
            // polygon offset shifts the mesh's depth slightly, in step with that comparison.
            GL30C.glDepthFunc(GL30C.GL_GREATER);
            GL30C.glDepthMask(true);
            GL30C.glEnable(GL30C.GL_POLYGON_OFFSET_FILL);
            GL30C.glPolygonOffset(-1f, -1f);

            // Depth-only pass first, then a colour pass limited to the depth it wrote.
            GL30C.glColorMask(false, false, false, false);
            GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, gpuMeshVertexCount);
            GL30C.glColorMask(true, true, true, true);
            // The second pass writes colour only where a fragment's depth equals what the first
            // pass stored. Overlapping layers and object faces therefore give each pixel the
            // colour of one surface.
            GL30C.glDepthFunc(GL30C.GL_EQUAL);
            GL30C.glDepthMask(false);
            GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, gpuMeshVertexCount);
        }
        finally
        {
            // The colour mask is restored from the four flags read before drawing.
            GL30C.glColorMask(previousColorMask.get(0) != 0, previousColorMask.get(1) != 0,
                previousColorMask.get(2) != 0, previousColorMask.get(3) != 0);
            GL30C.glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
            GL30C.glDepthMask(depthWrite);
            GL30C.glDepthFunc(previousDepthFunc);
            setEnabled(GL30C.GL_POLYGON_OFFSET_FILL, polygonOffsetEnabled);
            setEnabled(GL30C.GL_DEPTH_TEST, depthEnabled);
            setEnabled(GL30C.GL_CULL_FACE, cullEnabled);
            setEnabled(GL30C.GL_BLEND, blendEnabled);
            GL30C.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            GL30C.glUseProgram(previousProgram);
            GL30C.glBindVertexArray(previousVertexArray);
            GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
        }
    }

    /**
     * Creates the shader program, vertex array and vertex buffer once per GL context. It returns
     * at once while they exist or after a failure. A link failure throws after deleting the
     * program, leaving gpuProgram zero.
     */
    private void ensureGpuResources()
    {
        // A capabilities object different from the stored one means a new context. All names from
        // the old one are invalid, so every handle, cached mesh source and failure flag is reset,
        // letting the new context retry.
        GLCapabilities capabilities = GL.getCapabilities();
        if (gpuCapabilities != capabilities)
        {
            gpuCapabilities = capabilities;
            gpuProgram = 0;
            gpuVertexArray = 0;
            gpuVertexBuffer = 0;
            gpuWorldProgram = 0;
            gpuWorldProjectionLocation = -1;
            gpuProjectionLocation = 0;
            gpuOriginLocation = 0;
            gpuPlayerLocation = 0;
            gpuNearDistanceLocation = 0;
            gpuMediumDistanceLocation = 0;
            gpuNativeSceneBoundsLocation = 0;
            gpuMeshSource = null;
            gpuObjectMeshSource = null;
            gpuMeshPlane = -1;
            gpuMeshVertexCount = 0;
            gpuMeshInitialized = false;
            gpuRenderFailed = false;
            gpuErrorLogged = false;
        }
        if (gpuProgram != 0 || gpuRenderFailed)
        {
            return;
        }

        int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
        int vertexShader = compileShader(GL30C.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compileShader(GL30C.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);

        gpuProgram = GL30C.glCreateProgram();
        GL30C.glAttachShader(gpuProgram, vertexShader);
        GL30C.glAttachShader(gpuProgram, fragmentShader);
        GL30C.glLinkProgram(gpuProgram);
        // Deleting after linking only marks the shaders for deletion; the linked program keeps
        // working.
        GL30C.glDeleteShader(vertexShader);
        GL30C.glDeleteShader(fragmentShader);
        if (GL30C.glGetProgrami(gpuProgram, GL30C.GL_LINK_STATUS) == GL30C.GL_FALSE)
        {
            String infoLog = GL30C.glGetProgramInfoLog(gpuProgram);
            GL30C.glDeleteProgram(gpuProgram);
            gpuProgram = 0;
            throw new IllegalStateException("Distant Gielinor shader link failed: " + infoLog);
        }

        gpuProjectionLocation = GL30C.glGetUniformLocation(gpuProgram, "worldProjection");
        gpuOriginLocation = GL30C.glGetUniformLocation(gpuProgram, "sceneOrigin");
        gpuPlayerLocation = GL30C.glGetUniformLocation(gpuProgram, "playerPosition");
        gpuNearDistanceLocation = GL30C.glGetUniformLocation(gpuProgram, "nearDistanceSquared");
        gpuMediumDistanceLocation = GL30C.glGetUniformLocation(gpuProgram, "mediumDistanceSquared");
        gpuNativeSceneBoundsLocation = GL30C.glGetUniformLocation(gpuProgram, "nativeSceneBounds");
        gpuVertexArray = GL30C.glGenVertexArrays();
        gpuVertexBuffer = GL30C.glGenBuffers();

        GL30C.glBindVertexArray(gpuVertexArray);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, gpuVertexBuffer);
        GL30C.glEnableVertexAttribArray(0);
        // Attribute 0 reads three shorts as unnormalised floats: tile x, height and tile y.
        // Attributes 1 and 3 are unsigned integers, and attribute 2 is four signed integers for
        // the two centres.
        GL30C.glVertexAttribPointer(0, 3, GL30C.GL_SHORT, false, VERTEX_BYTES, 0L);
        GL30C.glVertexAttribIPointer(1, 1, GL30C.GL_UNSIGNED_SHORT, VERTEX_BYTES, 6L);
        GL30C.glEnableVertexAttribArray(1);
        GL30C.glVertexAttribIPointer(2, 4, GL30C.GL_SHORT, VERTEX_BYTES, 8L);
        GL30C.glEnableVertexAttribArray(2);
        GL30C.glVertexAttribIPointer(3, 1, GL30C.GL_UNSIGNED_SHORT, VERTEX_BYTES, 16L);
        GL30C.glEnableVertexAttribArray(3);
        GL30C.glBindVertexArray(previousVertexArray);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
    }

    /**
     * Compiles one shader stage. On failure it deletes the shader and throws with the driver's
     * info log.
     */
    private static int compileShader(int type, String source)
    {
        int shader = GL30C.glCreateShader(type);
        GL30C.glShaderSource(shader, source);
        GL30C.glCompileShader(shader);
        if (GL30C.glGetShaderi(shader, GL30C.GL_COMPILE_STATUS) != GL30C.GL_TRUE)
        {
            String infoLog = GL30C.glGetShaderInfoLog(shader);
            GL30C.glDeleteShader(shader);
            throw new IllegalStateException("Distant Gielinor shader compile failed: " + infoLog);
        }
        return shader;
    }

    /**
     * Turns a GL capability on or off to match a saved flag.
     */
    private static void setEnabled(int capability, boolean enabled)
    {
        if (enabled)
        {
            GL30C.glEnable(capability);
        }
        else
        {
            GL30C.glDisable(capability);
        }
    }

    /**
     * Merges a plane's chunks into 128-tile groups, each with an average colour and four corner
     * heights. Groups with no known tiles are dropped. The result is cached against the map
     * reference and plane, so repeated rebuilds from the same snapshot reuse it.
     */
    private Map<Long, CoarseChunk> coarseChunksFor(
        Map<Integer, KnownTileMemory.ChunkData> chunks,
        int plane)
    {
        if (coarseSource == chunks && coarsePlane == plane)
        {
            return coarseChunks;
        }

        Map<Long, CoarseAccumulator> accumulators = new HashMap<>();
        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
        {
            int key = entry.getKey();
            if ((key >>> 20) != plane)
            {
                continue;
            }

            int chunkX = ((key >>> 10) & 0x3FF) << 4;
            int chunkY = (key & 0x3FF) << 4;
            int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            // Packs group x into the high 32 bits and group y into the low 32, masking y against
            // sign extension.
            long groupKey = ((long) groupX << 32) | (groupY & 0xFFFFFFFFL);
            accumulators.computeIfAbsent(groupKey, ignored -> new CoarseAccumulator(groupX, groupY))
                .add(entry.getValue(), chunkX, chunkY);
        }

        Map<Long, CoarseChunk> result = new HashMap<>(accumulators.size());
        for (Map.Entry<Long, CoarseAccumulator> entry : accumulators.entrySet())
        {
            CoarseChunk chunk = entry.getValue().toChunk();
            if (chunk != null)
            {
                result.put(entry.getKey(), chunk);
            }
        }

        coarseSource = chunks;
        coarsePlane = plane;
        coarseChunks = result;
        return result;
    }

    /**
     * Collects colour totals, tile counts and height sums from every chunk in one group. It also
     * takes exact corner heights from the chunks sitting at the group's four corners.
     */
    private static final class CoarseAccumulator
    {
        private final int worldX;
        private final int worldY;
        private final int[] cornerHeights = new int[4];
        private final boolean[] cornerHeightsKnown = new boolean[4];
        private long red;
        private long green;
        private long blue;
        private long count;
        private long heightSum;
        private long heightCount;

        private CoarseAccumulator(int worldX, int worldY)
        {
            this.worldX = worldX;
            this.worldY = worldY;
        }

        /**
         * A corner is set only when the chunk sits at that corner of the group and has heights for
         * the matching tile. Tile offsets 0, 15, 255 and 240 are the chunk's own corners. For a
         * group at x 3200, the chunks for corners 1 and 2 start at x 3200 + 128 - 16 = 3312.
         */
        private void add(KnownTileMemory.ChunkData chunk, int chunkX, int chunkY)
        {
            red += chunk.redTotal();
            green += chunk.greenTotal();
            blue += chunk.blueTotal();
            count += chunk.knownTileCount();
            heightSum += chunk.heightTotal();
            heightCount += chunk.heightValueCount();

            if (chunk.hasHeights(0) && chunkX == worldX && chunkY == worldY)
            {
                setCorner(0, chunk.heightAt(0, 0));
            }
            if (chunk.hasHeights(15)
                && chunkX == worldX + COARSE_TILE_SIZE - 16
                && chunkY == worldY)
            {
                setCorner(1, chunk.heightAt(15, 1));
            }
            if (chunk.hasHeights(255)
                && chunkX == worldX + COARSE_TILE_SIZE - 16
                && chunkY == worldY + COARSE_TILE_SIZE - 16)
            {
                setCorner(2, chunk.heightAt(255, 2));
            }
            if (chunk.hasHeights(240)
                && chunkX == worldX
                && chunkY == worldY + COARSE_TILE_SIZE - 16)
            {
                setCorner(3, chunk.heightAt(240, 3));
            }
        }

        private void setCorner(int index, int height)
        {
            cornerHeights[index] = height;
            cornerHeightsKnown[index] = true;
        }

        /**
         * Returns null when no tiles were counted. Otherwise it averages each colour channel over
         * all counted tiles and converts the result to RGB565. Corners never set fall back to the
         * average height, or 0 when no heights were seen.
         */
        private CoarseChunk toChunk()
        {
            if (count == 0)
            {
                return null;
            }
            // Channel averages are truncated by integer division before being packed as 8-bit
            // fields.
            int rgb888 = ((int) (red / count) << 16)
                | ((int) (green / count) << 8)
                | (int) (blue / count);
            int fallbackHeight = heightCount == 0 ? 0 : (int) (heightSum / heightCount);
            for (int i = 0; i < cornerHeights.length; i++)
            {
                if (!cornerHeightsKnown[i])
                {
                    cornerHeights[i] = fallbackHeight;
                }
            }
            return new CoarseChunk(worldX, worldY,
                Short.toUnsignedInt(KnownTileMemory.rgb565(rgb888)), cornerHeights);
        }
    }

    /**
     * One coarse quad: the group's corner tile, its RGB565 colour, and corner heights in
     * appendQuad's corner order. The array is the accumulator's own, which is not used again after
     * toChunk.
     */
    private static final class CoarseChunk
    {
        private final int worldX;
        private final int worldY;
        private final int color;
        private final int[] cornerHeights;

        private CoarseChunk(int worldX, int worldY, int color, int[] cornerHeights)
        {
            this.worldX = worldX;
            this.worldY = worldY;
            this.color = color;
            this.cornerHeights = cornerHeights;
        }
    }
}
