/*
 * Tests KnownTileMemory through the example host: what a loaded scene leaves in its per-chunk
 * snapshots (tile colours in RGB565, corner heights, walls and objects), which scenes are skipped,
 * when new snapshot maps are published, and how the memory persists in a cache file. Each test
 * deletes that file first, then starts a host and waits for its background cache load before
 * walking anywhere.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.EssentialsPlusExample;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.runelite.api.JagexColor;
import net.runelite.api.Model;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.RuneLite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KnownTileMemoryTest
{
    /**
     * The overlay tests delete this same file, so neither test class sees ground remembered by the
     * other.
     */
    static final File CACHE = new File(RuneLite.RUNELITE_DIR, "essentialsplus-known-tiles.bin");

    private EssentialsPlusExample host;

    @BeforeEach
    void forgetCache() throws Exception
    {
        // Without this a test would start with chunks saved by an earlier test.
        Files.deleteIfExists(CACHE.toPath());
    }

    @AfterEach
    void stopHost()
    {
        if (host != null)
        {
            host.shutDown();
        }
    }

    private KnownTileMemory start() throws Exception
    {
        host = new EssentialsPlusExample(Map.of());
        // The wait comes before any walk, so snapshots read later hold only what the test loads.
        host.awaitCacheLoad();
        return host.memory();
    }

    private static int key(int worldX, int worldY)
    {
        // Packs the 16x16-tile chunk index: x above ten bits of y. For (3205, 3202) both shift to
        // 200, giving 200 << 10 | 200 = 205000.
        return (worldX >> 4) << 10 | (worldY >> 4);
    }

    private static List<KnownTileMemory.RememberedObject> objectsAt(KnownTileMemory memory, int worldX, int worldY)
    {
        // The chunk must be present; only objects anchored at exactly this tile are kept.
        return memory.snapshotObjectChunks().get(key(worldX, worldY)).objects().stream()
            .filter(object -> object.worldX == worldX && object.worldY == worldY)
            .collect(Collectors.toList());
    }

    @Test
    void aLoadedSceneIsRememberedWithItsGroundAndObjects() throws Exception
    {
        final KnownTileMemory memory = start();
        // The scene around Lumbridge spans tiles 3168..3271 by 3160..3263: 7 by 7 chunks.
        host.walkTo(3222, 3218);
        final Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
        assertEquals(49, chunks.size());
        // This chunk covers y 3152..3167, but the scene starts at 3160, so only 8 rows of 16 tiles
        // are known: 128.
        assertEquals(128, chunks.get(key(3200, 3160)).knownTileCount());

        final KnownTileMemory.ChunkData chunk = chunks.get(key(3200, 3200));
        // This chunk lies wholly inside the scene, so all 256 tiles are known.
        assertEquals(256, chunk.knownTileCount());
        // Tile offset within the chunk is local x plus 16 times local y: (3205, 3202) is x 5, y 2,
        // so 37.
        final int offset = 5 + 16 * 2;
        assertEquals(Short.toUnsignedInt(KnownTileMemory.rgb565(EssentialsPlusExample.generatedColor(3205, 3202))),
            chunk.colorAt(offset));
        // Corners run south-west, south-east, north-east, north-west, each read from the generated
        // height field.
        assertArrayEquals(new int[]{EssentialsPlusExample.height(3205, 3202), EssentialsPlusExample.height(3206, 3202),
            EssentialsPlusExample.height(3206, 3203), EssentialsPlusExample.height(3205, 3203)}, chunk.cornerHeights(offset));
        // The height given for the tile's world point is its south-west corner's.
        assertEquals(EssentialsPlusExample.height(3205, 3202), memory.terrainHeightAt(
            new WorldPoint(3205, 3202, 0)));

        // The house's south-west corner has a wall on its west and south edges.
        final KnownTileMemory.RememberedObject corner = objectsAt(memory, 3208, 3208).get(0);
        assertEquals(0, corner.kind);
        // West is 1 and south is 8, so the two orientations together give 9.
        assertEquals(9, corner.orientationA | corner.orientationB);
        assertEquals(12, corner.vertexCount());
        assertEquals(240, corner.height);
        // The wall stands on its tile's ground height, taken from the same height field.
        assertEquals(EssentialsPlusExample.height(3208, 3208), corner.baseHeight);
        // Its colour is the average of its model's face colours.
        int red = 0;
        int green = 0;
        int blue = 0;
        final int[] faces = ((Model) EssentialsPlusExample.wall(3208, 3208).getRenderable1()).getFaceColors1();
        for (int face : faces)
        {
            // Each face colour is converted at the memory's brightness and its channels summed, so
            // the integer average below should match the stored colour.
            final int rgb = JagexColor.HSLtoRGB((short) face, KnownTileMemory.MODEL_BRIGHTNESS);
            red += rgb >>> 16;
            green += (rgb >>> 8) & 0xFF;
            blue += rgb & 0xFF;
        }
        assertEquals(KnownTileMemory.rgb565((red / faces.length) << 16 | (green / faces.length) << 8 | blue / faces.length),
            corner.color);

        // The 2x2 tree is held by four tiles and remembered once, as a box, in its model's green.
        final List<KnownTileMemory.RememberedObject> trees = objectsAt(memory, 3220, 3220);
        // The tree covers 3220..3221 in both axes but is stored once, at its south-west tile.
        assertEquals(1, trees.size());
        assertEquals(2, trees.get(0).sizeX);
        assertEquals(30, trees.get(0).vertexCount());
        assertTrue(objectsAt(memory, 3221, 3221).isEmpty());
        final int treeColor = Short.toUnsignedInt(trees.get(0).color);
        // In RGB565 green has 6 bits and red 5, so green is halved before the two are compared.
        assertTrue(((treeColor >>> 5) & 63) / 2 > ((treeColor >>> 11) & 31), "the tree is green");
    }

    @Test
    void instancesAndADisabledSettingAreNotRemembered() throws Exception
    {
        final KnownTileMemory memory = start();
        host.instance = true;
        // The instance flag is passed into the Scene, and nothing from it is stored.
        host.walkTo(3222, 3218);
        assertTrue(memory.snapshotChunks().isEmpty());

        host.instance = false;
        host.configManager.setConfiguration("essentialsplus", "knownTileMemory", "false");
        // With the setting off, even an ordinary scene is not stored.
        host.walkTo(3222, 3218);
        assertTrue(memory.snapshotChunks().isEmpty());
    }

    @Test
    void aSceneSeenAgainPublishesNoNewMapAndReplacesItsObjects() throws Exception
    {
        final KnownTileMemory memory = start();
        host.walkTo(3222, 3218);
        final Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
        final Map<Integer, KnownTileMemory.ObjectChunkData> objects = memory.snapshotObjectChunks();
        // A tick with no new scene leaves the very same map objects in place, so nothing was
        // republished.
        host.tick();
        assertSame(chunks, memory.snapshotChunks());
        assertSame(objects, memory.snapshotObjectChunks());

        // Loaded again, the same place is a new scene: its objects replace the ones it covers.
        host.walkTo(3222, 3218);
        // The same object count after the second load shows the objects were replaced, not added a
        // second time.
        assertEquals(objects.get(key(3208, 3208)).objects().size(),
            memory.snapshotObjectChunks().get(key(3208, 3208)).objects().size());
        assertEquals(chunks.keySet(), memory.snapshotChunks().keySet());
    }

    @Test
    void theMemoryIsKeptAcrossRestarts() throws Exception
    {
        final KnownTileMemory first = start();
        host.walkTo(3222, 3218);
        // A second scene far from the first, so the saved memory spans two separate areas.
        host.walkTo(3092, 3245);
        final Map<Integer, KnownTileMemory.ChunkData> chunks = first.snapshotChunks();
        final Map<Integer, KnownTileMemory.ObjectChunkData> objects = first.snapshotObjectChunks();
        host.shutDown();
        host = null;

        // A new host reads back what the first one remembered before it was shut down.
        final KnownTileMemory second = start();
        assertTrue(second.isInitialCacheSnapshotPublished());
        assertTrue(second.isCacheLoadComplete());
        assertEquals(chunks.keySet(), second.snapshotChunks().keySet());
        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
        {
            final KnownTileMemory.ChunkData saved = entry.getValue();
            final KnownTileMemory.ChunkData loaded = second.snapshotChunks().get(entry.getKey());
            assertEquals(saved.knownTileCount(), loaded.knownTileCount());
            assertEquals(saved.averageColor(), loaded.averageColor());
            assertArrayEquals(saved.boundaryHeights(), loaded.boundaryHeights());
            // Walks the known tile offsets in order; a negative result ends the loop.
            for (int offset = saved.nextKnownIndex(0); offset >= 0; offset = saved.nextKnownIndex(offset + 1))
            {
                assertEquals(saved.colorAt(offset), loaded.colorAt(offset));
                assertArrayEquals(saved.cornerHeights(offset), loaded.cornerHeights(offset));
            }
        }
        assertEquals(objects.keySet(), second.snapshotObjectChunks().keySet());
        final KnownTileMemory.RememberedObject tree = objectsAt(second, 3220, 3220).get(0);
        assertEquals(30, tree.vertexCount());
        assertEquals(objectsAt(first, 3220, 3220).get(0).color, tree.color);
    }

    @Test
    void aDamagedCacheLeavesAnEmptyMemoryAndIsNotOverwritten() throws Exception
    {
        // A short file the memory cannot read.
        final byte[] damaged = {31, -117, 8, 0, 1, 2, 3};
        Files.createDirectories(RuneLite.RUNELITE_DIR.toPath());
        Files.write(CACHE.toPath(), damaged);
        final KnownTileMemory memory = start();
        // A failed read still counts as a finished load and leaves the snapshots empty.
        assertTrue(memory.isCacheLoadComplete());
        assertTrue(memory.snapshotChunks().isEmpty());

        host.walkTo(3222, 3218);
        host.shutDown();
        host = null;
        // Walking and shutting down after a failed load leave the file byte for byte as it was.
        assertArrayEquals(damaged, Files.readAllBytes(CACHE.toPath()));
    }
}
