/*
 * Draws frames and overlays through the example host and checks their pixels: remembered ground
 * drawn outside the loaded scene only, the tile, chunk or coarse detail chosen by the near and
 * medium distance settings, town names painted for remembered towns within a distance, and a panel
 * when the mouse is over a name. Each test starts with no cache file and a fresh host that has
 * finished its cache load.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.EssentialsPlusExample;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Map;

import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KnownTileOverlayTest
{
    private EssentialsPlusExample host;

    @BeforeEach
    void startHost() throws Exception
    {
        Files.deleteIfExists(KnownTileMemoryTest.CACHE.toPath());
        host = new EssentialsPlusExample(Map.of());
        host.awaitCacheLoad();
    }

    @AfterEach
    void stopHost()
    {
        host.shutDown();
    }

    private void set(String key, Object value)
    {
        // Values are written as strings to the plug-in's group, as the constructor's settings are.
        host.configManager.setConfiguration("essentialsplus", key, String.valueOf(value));
    }

    /**
     * Where a world tile's centre lies on the canvas, raised by zOffset above its remembered ground.
     */
    private Point canvasPoint(int worldX, int worldY, int zOffset)
    {
        final Scene scene = host.client.getScene();
        // Inside the loaded scene the point is left at 0, while a tile beyond it is lifted by its
        // remembered terrain height.
        final int ground = WorldPoint.isInScene(host.client, worldX, worldY) ? 0
            : host.memory().terrainHeightAt(new WorldPoint(worldX, worldY, 0));
        // The local point is taken from the current scene's base, so it can lie well outside the
        // scene, as remembered tiles do.
        return Perspective.localToCanvas(host.client, new LocalPoint((worldX - scene.getBaseX()) * 128 + 64,
            (worldY - scene.getBaseY()) * 128 + 64), 0, zOffset - ground);
    }

    private int[] pixel(BufferedImage frame, int worldX, int worldY)
    {
        // The tile centre must project onto the frame, or the pixel read fails.
        final Point point = canvasPoint(worldX, worldY, 0);
        final int rgb = frame.getRGB(point.getX(), point.getY());
        return new int[]{rgb >>> 16 & 0xFF, rgb >>> 8 & 0xFF, rgb & 0xFF};
    }

    private static int paintedPixels(BufferedImage image, int argb)
    {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                final int pixel = image.getRGB(x, y);
                // An argb of 0 counts every pixel with any alpha; any other value counts exact
                // matches only.
                count += argb == 0 ? (pixel >>> 24 != 0 ? 1 : 0) : (pixel == argb ? 1 : 0);
            }
        }
        return count;
    }

    private BufferedImage paintOverlays()
    {
        // A transparent image of the viewport's size, so only what the overlays paint has alpha.
        final BufferedImage image = new BufferedImage(1024, 640, BufferedImage.TYPE_INT_ARGB);
        host.paintOverlays(image);
        return image;
    }

    @Test
    void rememberedGroundIsDrawnBeyondTheLoadedSceneAndNotOverIt()
    {
        set("distantGielinorTownNames", false);
        // Red ground is remembered from the first scene, then the player moves 150 tiles south
        // onto blue ground and looks back north.
        host.groundColor = (x, y) -> 0xFF0000;
        host.walkTo(3222, 3218);
        host.groundColor = (x, y) -> 0x0000FF;
        host.walkTo(3222, 3068);
        host.lookTowards(3222, 3218);
        final BufferedImage frame = host.drawFrame();

        // The second scene spans y 3016..3119, so 3200 lies beyond it and can only show the
        // remembered red.
        final int[] remembered = pixel(frame, 3202, 3200);
        assertTrue(remembered[0] > 120 && remembered[1] < 30 && remembered[2] < 30, "red ground beyond the scene");
        // 3100 lies inside the second scene, where the memory must not draw.
        final int[] loaded = pixel(frame, 3202, 3100);
        assertTrue(loaded[2] < 60, "nothing drawn over the loaded scene");
    }

    @Test
    void nearAndMediumDistancesChooseTileChunkOrCoarseQuads()
    {
        set("distantGielinorTownNames", false);
        // Red and blue tiles alternate in even chunk columns, odd chunk columns are green.
        host.groundColor = (x, y) -> (x >> 4 & 1) == 1 ? 0x00FF00 : ((x + y) & 1) == 0 ? 0xFF0000 : 0x0000FF;
        host.walkTo(3222, 3218);
        host.walkTo(3222, 3068);
        host.lookTowards(3222, 3218);

        // Tile quads show single tiles: pure red or pure blue.
        set("knownTileNearDistance", 300);
        // The tile is about 133 tiles north of the player, inside a near distance of 300, so
        // single tiles are drawn; chunk column 200 is even, so red or blue.
        int[] color = pixel(host.drawFrame(), 3203, 3201);
        assertTrue(color[1] < 30 && Math.abs(color[0] - color[2]) > 100, "a tile's own colour");

        // Chunk quads show the chunk's average: purple.
        set("knownTileNearDistance", 0);
        // A near distance of 0 moves the tile to chunk quads, where alternating red and blue
        // average to purple.
        color = pixel(host.drawFrame(), 3203, 3201);
        assertTrue(color[1] < 30 && color[0] > 50 && Math.abs(color[0] - color[2]) < 20, "the chunk's average");

        // Coarse quads show the 128-tile square's average, green chunks included.
        set("knownTileMediumDistance", 1);
        // A medium distance of 1 moves it on to coarse quads, whose average takes in the green odd
        // columns as well.
        color = pixel(host.drawFrame(), 3203, 3201);
        assertTrue(color[1] > 50 && color[0] > 30 && Math.abs(color[0] - color[2]) < 20, "the square's average");
    }

    @Test
    void rememberedTownsWithinTheDistanceGetTheirNames()
    {
        // Far south of Lumbridge, looking at it before it is remembered.
        host.walkTo(3222, 2100);
        host.lookTowards(3222, 3218);
        // Nothing is painted while Lumbridge has never been seen.
        assertEquals(0, paintedPixels(paintOverlays(), 0));

        host.walkTo(3222, 3218);
        // Lumbridge is now remembered, and the player is back 1118 tiles south of it.
        host.walkTo(3222, 2100);
        host.lookTowards(3222, 3218);
        assertTrue(paintedPixels(paintOverlays(), 0) > 200);

        set("distantGielinorTownNameDistance", 1000);
        // 1118 tiles is past a distance of 1000, so the name is hidden again.
        assertEquals(0, paintedPixels(paintOverlays(), 0));

        set("distantGielinorTownNameDistance", 4000);
        set("distantGielinorTownNames", false);
        // The distance is back within range, but with the setting off nothing is painted.
        assertEquals(0, paintedPixels(paintOverlays(), 0));
    }

    @Test
    void theMouseOverANameShowsTheTownsPanel()
    {
        host.walkTo(3222, 3218);
        host.walkTo(3222, 3068);
        host.lookTowards(3222, 3218);
        // The panel's background colour with its alpha; none of it shows while the mouse is
        // elsewhere.
        final int panelBackground = 0xE8211B15;
        assertEquals(0, paintedPixels(paintOverlays(), panelBackground));

        // The name stands 2000 units above Lumbridge's anchor tile, its text just above that point.
        final Point label = canvasPoint(3222, 3218, 2000);
        // The mouse is put 10 pixels above the projected anchor point, over the name's text.
        host.client.setMouseCanvasPosition(new Point(label.getX(), label.getY() - 10));
        // A large area in the panel colour shows the panel is drawn.
        assertTrue(paintedPixels(paintOverlays(), panelBackground) > 10000);
    }
}
