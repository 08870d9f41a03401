/*
 * Records terrain colours, corner heights and single-colour wall and object shapes from each newly
 * loaded, non-instanced scene, grouped by plane and 16x16 chunk, and keeps them in a gzip file in
 * the RuneLite directory. start resets the state and launches a daemon thread that reads the file
 * and merges it in two steps. onGameTick merges each new scene. Both paths lock on this object,
 * copy the current maps, change the copies and publish them as new unmodifiable maps in volatile
 * fields, which readers such as the overlay take without locking. stop waits for the loader and
 * saves only after a complete, readable load.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.JagexColor;
import net.runelite.api.Model;
import net.runelite.api.Point;
import net.runelite.api.Renderable;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers the ground of every scene the player has seen, per 16x16 chunk, and keeps it in one
 * cache file between sessions. Snapshots are never changed once handed out: every change publishes
 * new maps, which is what the overlay's reference checks rely on.
 */
@Singleton
public class KnownTileMemory
{
    private static final Logger log = LoggerFactory.getLogger(KnownTileMemory.class);
    /**
     * The first int of the file; readCache throws on any other value, which marks the cache
     * unreadable.
     */
    private static final int CACHE_MAGIC = 0x4B544D31;
    /**
     * Tiles per side of a loaded scene. remember reads the height grid at x + 1 and y + 1, so that
     * grid must reach one point past this.
     */
    private static final int SCENE_SIZE = 104;
    /**
     * Tiles in a 16x16 chunk; it is also the bit length of each tile set written to the file, as
     * four longs.
     */
    private static final int CHUNK_TILES = 256;
    /**
     * Chunks published in the first snapshot while the cache loads; the rest follow in one step.
     */
    private static final int FIRST_LOAD_BATCH = 256;
    /**
     * Brightness passed to the HSL conversion of model face colours.
     */
    static final double MODEL_BRIGHTNESS = 0.8;

    private final Client client;
    private final EssentialsPlusConfig config;
    /**
     * The fixed cache location; saveCache writes a sibling file with a .tmp suffix and then moves
     * it here.
     */
    private final File cacheFile = new File(RuneLite.RUNELITE_DIR, "essentialsplus-known-tiles.bin");

    /**
     * Cleared by stop. The loader then returns after its first batch, and ticks stop remembering
     * scenes.
     */
    private volatile boolean active;
    /**
     * Set only by the loader thread and read by other threads, hence volatile.
     */
    private volatile boolean cacheLoadComplete;
    private volatile boolean initialCacheSnapshotPublished;
    // Set when the cache file could not be read. That file is then left as it is, never overwritten.
    private volatile boolean cacheUnreadable;
    /**
     * These references are swapped by publish and the maps they point to are never changed
     * afterwards, so a reader that takes one reference sees a consistent map.
     */
    private volatile Map<Integer, ChunkData> chunks = Collections.emptyMap();
    private volatile Map<Integer, ObjectChunkData> objectChunks = Collections.emptyMap();
    // Base of each scene remembered while the cache loads; the file's objects on those tiles are older.
    private final List<int[]> scenesDuringLoad = new ArrayList<>();
    /**
     * Together with lastBaseX and lastBaseY, this tells a new scene from one already remembered;
     * only onGameTick touches these three fields.
     */
    private Scene lastScene;
    private int lastBaseX;
    private int lastBaseY;
    /**
     * Read and cleared by stop so it can join the thread it belongs to.
     */
    private Thread loader;

    @Inject
    KnownTileMemory(Client client, EssentialsPlusConfig config)
    {
        this.client = client;
        this.config = config;
    }

    /**
     * Starts empty and reads the cache file on a background thread.
     */
    public synchronized void start()
    {
        // Fresh empty maps, so a restart does not show snapshots from the previous run until the
        // cache has been read again.
        chunks = Collections.emptyMap();
        objectChunks = Collections.emptyMap();
        scenesDuringLoad.clear();
        lastScene = null;
        cacheLoadComplete = false;
        initialCacheSnapshotPublished = false;
        cacheUnreadable = false;
        // Set before the thread starts, so the loader sees the memory as active.
        active = true;
        loader = new Thread(this::loadCache, "known-tile-cache");
        // A daemon thread does not keep the JVM alive if the client exits while a large cache is
        // still loading.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Stops remembering and writes the cache file, unless the memory is partial: its load has not
     * finished or its file could not be read.
     */
    public void stop()
    {
        // Cleared first, so a loader still busy with its first batch skips the second merge
        // instead of running it in full.
        active = false;
        final Thread thread = loader;
        loader = null;
        if (thread != null)
        {
            try
            {
                // Waiting here makes cacheLoadComplete and cacheUnreadable final before they are
                // checked. If the wait is interrupted, the interrupt flag is restored and nothing
                // is saved.
                thread.join();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A partial memory holds fewer chunks than the file, so saving it would replace the fuller
        // file with less.
        if (cacheLoadComplete && !cacheUnreadable)
        {
            saveCache();
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isCacheLoadComplete()
    {
        return cacheLoadComplete;
    }

    public boolean isInitialCacheSnapshotPublished()
    {
        return initialCacheSnapshotPublished;
    }

    public Map<Integer, ChunkData> snapshotChunks()
    {
        return chunks;
    }

    public Map<Integer, ObjectChunkData> snapshotObjectChunks()
    {
        return objectChunks;
    }

    /**
     * Whether any tile is remembered in the 3x3 chunks around the world tile.
     */
    public boolean hasKnownTilesNear(int x, int y, int plane)
    {
        // The snapshot is read once, so all nine lookups see the same map even if a merge
        // publishes meanwhile.
        final Map<Integer, ChunkData> snapshot = chunks;
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 1; dy++)
            {
                // x >> 4 is the chunk column. For example x = 3205 gives chunk 200, so chunks 199
                // to 201 are checked, and the same is done for y.
                final ChunkData chunk = snapshot.get(chunkKey(plane, (x >> 4) + dx, (y >> 4) + dy));
                if (chunk != null && chunk.knownTileCount() > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The remembered height of the tile's south-west corner, or 0 when it is not remembered.
     */
    public int terrainHeightAt(WorldPoint point)
    {
        final ChunkData chunk = chunks.get(chunkKey(point.getPlane(), point.getX() >> 4, point.getY() >> 4));
        final int offset = tileOffset(point.getX(), point.getY());
        // Corner 0 is the south-west corner. A tile that is not remembered and one remembered at
        // height 0 both return 0.
        return chunk != null && chunk.hasHeights(offset) ? chunk.heightAt(offset, 0) : 0;
    }

    public static short rgb565(int rgb888)
    {
        // Each channel is scaled to 5, 6 or 5 bits with rounding. For example red 128 gives (128 *
        // 31 + 127) / 255 = 16, and 255 gives 31. When the top red bit is set the short is
        // negative, so callers widen it with Short.toUnsignedInt.
        final int red = (rgb888 >>> 16) & 0xFF;
        final int green = (rgb888 >>> 8) & 0xFF;
        final int blue = rgb888 & 0xFF;
        return (short) ((((red * 31 + 127) / 255) << 11)
            | (((green * 63 + 127) / 255) << 5)
            | ((blue * 31 + 127) / 255));
    }

    private static int chunkKey(int plane, int chunkX, int chunkY)
    {
        // Plane goes in bits 20 and up, chunkX in bits 10 to 19 and chunkY in bits 0 to 9. For
        // example plane 0, chunk (200, 210) gives 200 * 1024 + 210 = 205010. Keys stay distinct
        // only while chunk coordinates fit in 10 bits, that is, world coordinates below 16384.
        return (plane << 20) | (chunkX << 10) | chunkY;
    }

    private static int tileOffset(int worldX, int worldY)
    {
        // For example world (3205, 3218) gives 5 + 16 * 2 = 37.
        return (worldX & 15) + 16 * (worldY & 15);
    }

    @Subscribe
    public void onGameTick(final GameTick event)
    {
        if (!active || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
        {
            return;
        }
        // The checks below run on every tick, so remember runs once per scene load, not once per
        // tick.
        final Scene scene = client.getScene();
        // Only a newly loaded scene is read. Instances are copies of other places and are skipped.
        if (scene == null || scene.isInstance()
            || (scene == lastScene && scene.getBaseX() == lastBaseX && scene.getBaseY() == lastBaseY))
        {
            return;
        }
        // Both the Scene object and its base are stored, because the test above treats a change in
        // either as a new scene.
        lastScene = scene;
        lastBaseX = scene.getBaseX();
        lastBaseY = scene.getBaseY();
        remember(scene);
    }

    private void remember(Scene scene)
    {
        // Tiles and objects are first gathered into local maps without the lock; only the merge
        // into the shared snapshots is done while holding it.
        final Tile[][][] tiles = scene.getTiles();
        final int[][][] heights = scene.getTileHeights();
        final Map<Integer, ChunkData> sceneChunks = new HashMap<>();
        final Map<Integer, List<RememberedObject>> sceneObjects = new HashMap<>();
        for (int plane = 0; plane < tiles.length; plane++)
        {
            for (int x = 0; x < SCENE_SIZE; x++)
            {
                for (int y = 0; y < SCENE_SIZE; y++)
                {
                    final Tile tile = tiles[plane][x][y];
                    if (tile == null)
                    {
                        continue;
                    }
                    final WorldPoint world = tile.getWorldLocation();
                    final int key = chunkKey(plane, world.getX() >> 4, world.getY() >> 4);
                    final int offset = tileOffset(world.getX(), world.getY());
                    final int[][] h = heights[plane];
                    // Each chunk the scene touches gets one fresh ChunkData, which stays unsealed
                    // until the merge below.
                    final ChunkData chunk = sceneChunks.computeIfAbsent(key, ignored -> new ChunkData());
                    // The four grid points are the south-west, south-east, north-east and
                    // north-west corners, in the order ChunkData keeps.
                    chunk.setHeights(offset, h[x][y], h[x + 1][y], h[x + 1][y + 1], h[x][y + 1]);
                    final SceneTilePaint paint = tile.getSceneTilePaint();
                    // A tile without paint keeps its heights but is not marked known, so it counts
                    // toward height averages and not toward knownTileCount or colour totals.
                    if (paint != null)
                    {
                        chunk.setColor(offset, paint.getRBG());
                    }

                    final WallObject wall = tile.getWallObject();
                    if (wall != null)
                    {
                        // Walls are kind 0, one tile in size, and stand on the tile's south-west
                        // corner height.
                        addObject(sceneObjects, key, world, 1, 1, 0, wall.getOrientationA(),
                            wall.getOrientationB(), wall.getRenderable1(), h[x][y]);
                    }
                    final GameObject[] gameObjects = tile.getGameObjects();
                    // A null object array is treated as empty.
                    for (GameObject object : gameObjects == null ? new GameObject[0] : gameObjects)
                    {
                        // A large object is held by every tile it covers; it is taken once, at its
                        // south-west tile.
                        final Point min = object == null ? null : object.getSceneMinLocation();
                        if (min != null && min.getX() == x && min.getY() == y)
                        {
                            addObject(sceneObjects, key, world, object.sizeX(), object.sizeY(), 1, 0, 0,
                                object.getRenderable(), h[x][y]);
                        }
                    }
                }
            }
        }

        synchronized (this)
        {
            final Map<Integer, ChunkData> nextChunks = new HashMap<>(chunks);
            // sealed sums the scene chunk's totals. When a chunk already exists, overlaidWith
            // builds a new copy with the scene's tiles on top, so maps that were already published
            // stay as they were.
            sceneChunks.forEach((key, chunk) -> nextChunks.merge(key, chunk.sealed(), ChunkData::overlaidWith));

            // The scene's objects replace all that were remembered on the tiles it covers.
            final Map<Integer, ObjectChunkData> nextObjects = new HashMap<>(objectChunks);
            final int baseX = scene.getBaseX();
            final int baseY = scene.getBaseY();
            for (int plane = 0; plane < tiles.length; plane++)
            {
                // This covers every chunk the scene overlaps. For example baseX 3136 gives chunks
                // 196 to (3136 + 103) >> 4 = 202. When the base is not a multiple of 16, the edge
                // chunks lie partly outside the scene, and inScene keeps the objects there.
                for (int chunkX = baseX >> 4; chunkX <= (baseX + SCENE_SIZE - 1) >> 4; chunkX++)
                {
                    for (int chunkY = baseY >> 4; chunkY <= (baseY + SCENE_SIZE - 1) >> 4; chunkY++)
                    {
                        final int key = chunkKey(plane, chunkX, chunkY);
                        final List<RememberedObject> merged = new ArrayList<>();
                        final ObjectChunkData old = nextObjects.get(key);
                        for (RememberedObject object : old == null ? Collections.<RememberedObject>emptyList() : old.objects())
                        {
                            // Only objects outside the scene survive, so an object that is gone
                            // from a newly seen area is dropped rather than kept from an older
                            // visit.
                            if (!inScene(object, baseX, baseY))
                            {
                                merged.add(object);
                            }
                        }
                        merged.addAll(sceneObjects.getOrDefault(key, Collections.emptyList()));
                        // A chunk left with no objects is removed from the map instead of being
                        // stored empty.
                        putObjects(nextObjects, key, merged);
                    }
                }
            }
            if (!cacheLoadComplete)
            {
                // Recorded so that mergeLoaded drops the file's objects on these tiles, which are
                // older than what was just seen.
                scenesDuringLoad.add(new int[]{baseX, baseY});
            }
            publish(nextChunks, nextObjects);
        }
    }

    private static boolean inScene(RememberedObject object, int baseX, int baseY)
    {
        // The range is half-open: a scene with base 3136 covers x from 3136 to 3239.
        return object.worldX >= baseX && object.worldX < baseX + SCENE_SIZE
            && object.worldY >= baseY && object.worldY < baseY + SCENE_SIZE;
    }

    private static void putObjects(Map<Integer, ObjectChunkData> objects, int key, List<RememberedObject> list)
    {
        if (list.isEmpty())
        {
            objects.remove(key);
        }
        else
        {
            objects.put(key, new ObjectChunkData(list));
        }
    }

    private void publish(Map<Integer, ChunkData> nextChunks, Map<Integer, ObjectChunkData> nextObjects)
    {
        // Both maps are fresh copies made by the caller and wrapped read-only, so anyone holding
        // an earlier snapshot keeps seeing it unchanged.
        chunks = Collections.unmodifiableMap(nextChunks);
        objectChunks = Collections.unmodifiableMap(nextObjects);
    }

    /**
     * An object is remembered with its model's average face colour and height; one without a
     * model has no colour and is left out.
     */
    private static void addObject(Map<Integer, List<RememberedObject>> objects, int key, WorldPoint world,
        int sizeX, int sizeY, int kind, int orientationA, int orientationB, Renderable renderable, int baseHeight)
    {
        // This test is also false for a null renderable, so objects without a renderable are
        // skipped.
        if (!(renderable instanceof Model))
        {
            return;
        }
        long red = 0;
        long green = 0;
        long blue = 0;
        int faces = 0;
        for (int hsl : ((Model) renderable).getFaceColors1())
        {
            // Negative colours mark faces that are not drawn.
            if (hsl < 0)
            {
                continue;
            }
            // HSLtoRGB takes a short, so the face value is narrowed before conversion.
            final int rgb = JagexColor.HSLtoRGB((short) hsl, MODEL_BRIGHTNESS);
            red += (rgb >>> 16) & 0xFF;
            green += (rgb >>> 8) & 0xFF;
            blue += rgb & 0xFF;
            faces++;
        }
        if (faces == 0)
        {
            return;
        }
        // Each channel is the integer mean over drawn faces. For example two faces with red 200
        // and 101 give red 150.
        final int color = (int) (red / faces) << 16 | (int) (green / faces) << 8 | (int) (blue / faces);
        // The height comes from the renderable's model height; the colour is stored packed as
        // RGB565.
        objects.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new RememberedObject(world.getX(),
            world.getY(), sizeX, sizeY, kind, orientationA, orientationB, baseHeight,
            renderable.getModelHeight(), rgb565(color)));
    }

    private void loadCache()
    {
        // Insertion order is kept, so the first batch is the first chunks in the file's order.
        final Map<Integer, ChunkData> fileChunks = new LinkedHashMap<>();
        final Map<Integer, List<RememberedObject>> fileObjects = new HashMap<>();
        // With no file, both maps stay empty and the load still completes, so stop will write a
        // new cache.
        if (cacheFile.isFile())
        {
            try
            {
                readCache(fileChunks, fileObjects);
            }
            catch (IOException | RuntimeException ex)
            {
                log.warn("Known tile cache {} could not be read; the memory starts empty", cacheFile, ex);
                cacheUnreadable = true;
                fileChunks.clear();
                fileObjects.clear();
            }
        }

        // The first chunks are published on their own, so the overlay can draw them while the rest
        // is merged.
        final List<Map.Entry<Integer, ChunkData>> entries = new ArrayList<>(fileChunks.entrySet());
        final int first = Math.min(FIRST_LOAD_BATCH, entries.size());
        // The first batch carries no objects; all objects from the file arrive with the second
        // merge.
        mergeLoaded(entries.subList(0, first), Collections.emptyMap());
        // Set even when the file is empty or unreadable, so anything waiting on the first snapshot
        // is not held back.
        initialCacheSnapshotPublished = true;
        if (!active)
        {
            // Returning here leaves cacheLoadComplete false, so stop does not save.
            return;
        }
        mergeLoaded(entries.subList(first, entries.size()), fileObjects);
        cacheLoadComplete = true;
    }

    /**
     * What was remembered from the game during the load is newer and wins over the file.
     */
    private synchronized void mergeLoaded(List<Map.Entry<Integer, ChunkData>> loaded,
        Map<Integer, List<RememberedObject>> loadedObjects)
    {
        final Map<Integer, ChunkData> nextChunks = new HashMap<>(chunks);
        for (Map.Entry<Integer, ChunkData> entry : loaded)
        {
            // Map.merge passes the value already in the map first, which came from the game during
            // the load, and the file's chunk second. Overlaying the game's chunk onto the file's
            // chunk lets the game's tiles win.
            nextChunks.merge(entry.getKey(), entry.getValue(), (newer, fromFile) -> fromFile.overlaidWith(newer));
        }
        final Map<Integer, ObjectChunkData> nextObjects = new HashMap<>(objectChunks);
        for (Map.Entry<Integer, List<RememberedObject>> entry : loadedObjects.entrySet())
        {
            final ObjectChunkData newer = nextObjects.get(entry.getKey());
            // Objects remembered from the game are kept as they are; only the file's objects are
            // filtered.
            final List<RememberedObject> merged = new ArrayList<>(newer == null
                ? Collections.<RememberedObject>emptyList() : newer.objects());
            for (RememberedObject object : entry.getValue())
            {
                // A file object is dropped when any scene remembered during the load covers its
                // tile.
                if (scenesDuringLoad.stream().noneMatch(base -> inScene(object, base[0], base[1])))
                {
                    merged.add(object);
                }
            }
            putObjects(nextObjects, entry.getKey(), merged);
        }
        publish(nextChunks, nextObjects);
    }

    private void readCache(Map<Integer, ChunkData> fileChunks, Map<Integer, List<RememberedObject>> fileObjects)
        throws IOException
    {
        // The layout is: magic, chunk count, then for each chunk its key, two 256-bit sets, one
        // colour per known tile and four heights per tile with heights. After that come the object
        // chunk count, and for each object chunk its key, its object count and ten values per
        // object. saveCache writes the same order.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            new GZIPInputStream(new FileInputStream(cacheFile)))))
        {
            if (in.readInt() != CACHE_MAGIC)
            {
                // Thrown as IOException so loadCache marks the file unreadable and stop leaves it
                // alone.
                throw new IOException("not a known tile cache");
            }
            final int chunkCount = in.readInt();
            for (int i = 0; i < chunkCount; i++)
            {
                final int key = in.readInt();
                final ChunkData chunk = new ChunkData();
                final BitSet known = readBits(in);
                final BitSet heightsKnown = readBits(in);
                // Colours follow in ascending offset order, matching the order saveCache writes
                // them.
                for (int offset = known.nextSetBit(0); offset >= 0; offset = known.nextSetBit(offset + 1))
                {
                    chunk.setColor(offset, in.readInt());
                }
                for (int offset = heightsKnown.nextSetBit(0); offset >= 0; offset = heightsKnown.nextSetBit(offset + 1))
                {
                    chunk.setHeights(offset, in.readInt(), in.readInt(), in.readInt(), in.readInt());
                }
                fileChunks.put(key, chunk.sealed());
            }
            final int objectChunkCount = in.readInt();
            for (int i = 0; i < objectChunkCount; i++)
            {
                final int key = in.readInt();
                final int count = in.readInt();
                final List<RememberedObject> objects = new ArrayList<>();
                for (int j = 0; j < count; j++)
                {
                    // Java evaluates arguments left to right, so the reads fill worldX through
                    // color in the order they were written.
                    objects.add(new RememberedObject(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readShort()));
                }
                fileObjects.put(key, objects);
            }
        }
    }

    private static BitSet readBits(DataInputStream in) throws IOException
    {
        // Four longs hold the 256 bits of one chunk; BitSet.valueOf puts bit i in word i / 64.
        final long[] words = new long[CHUNK_TILES / 64];
        for (int i = 0; i < words.length; i++)
        {
            words[i] = in.readLong();
        }
        return BitSet.valueOf(words);
    }

    private static void writeBits(DataOutputStream out, BitSet bits) throws IOException
    {
        // toLongArray drops trailing zero words, so copyOf pads the array back to four. Every set
        // then takes exactly 32 bytes, as readBits expects.
        for (long word : Arrays.copyOf(bits.toLongArray(), CHUNK_TILES / 64))
        {
            out.writeLong(word);
        }
    }

    /**
     * Writes to a temporary file first, so a failed write leaves the old cache whole.
     */
    private void saveCache()
    {
        // The snapshots are read once, so a merge published during the write cannot mix two states
        // in one file.
        final Map<Integer, ChunkData> chunkSnapshot = chunks;
        final Map<Integer, ObjectChunkData> objectSnapshot = objectChunks;
        final File temporary = new File(cacheFile.getPath() + ".tmp");
        try
        {
            // Creates the RuneLite directory if it does not exist yet.
            Files.createDirectories(cacheFile.getParentFile().toPath());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(temporary)))))
            {
                out.writeInt(CACHE_MAGIC);
                out.writeInt(chunkSnapshot.size());
                for (Map.Entry<Integer, ChunkData> entry : chunkSnapshot.entrySet())
                {
                    final ChunkData chunk = entry.getValue();
                    out.writeInt(entry.getKey());
                    writeBits(out, chunk.known);
                    writeBits(out, chunk.heightsKnown);
                    for (int offset = chunk.nextKnownIndex(0); offset >= 0; offset = chunk.nextKnownIndex(offset + 1))
                    {
                        out.writeInt(chunk.colors[offset]);
                    }
                    for (int offset = chunk.heightsKnown.nextSetBit(0); offset >= 0;
                        offset = chunk.heightsKnown.nextSetBit(offset + 1))
                    {
                        for (int corner = 0; corner < 4; corner++)
                        {
                            out.writeInt(chunk.heightAt(offset, corner));
                        }
                    }
                }
                out.writeInt(objectSnapshot.size());
                for (Map.Entry<Integer, ObjectChunkData> entry : objectSnapshot.entrySet())
                {
                    out.writeInt(entry.getKey());
                    out.writeInt(entry.getValue().objects().size());
                    for (RememberedObject object : entry.getValue().objects())
                    {
                        for (int value : new int[]{object.worldX, object.worldY, object.sizeX, object.sizeY,
                            object.kind, object.orientationA, object.orientationB, object.baseHeight, object.height})
                        {
                            out.writeInt(value);
                        }
                        out.writeShort(object.color);
                    }
                }
            }
            // The move runs only after the stream has closed and written the gzip trailer. On an
            // IOException the old cache is left in place.
            Files.move(temporary.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException ex)
        {
            log.warn("Known tile cache {} could not be written", cacheFile, ex);
        }
    }

    /**
     * One 16x16 chunk: tile offset x + 16 * y, corners (x, y), (x+1, y), (x+1, y+1), (x, y+1).
     * Never changed once published.
     */
    public static final class ChunkData
    {
        /**
         * Colours are 24-bit RGB, indexed by tile offset.
         */
        private final int[] colors;
        /**
         * Four corner heights per tile, at offset * 4.
         */
        private final int[] heights;
        /**
         * Tiles that have a colour; heightsKnown marks tiles that have heights, and a tile can
         * have heights without a colour.
         */
        private final BitSet known;
        private final BitSet heightsKnown;
        /**
         * These totals are filled in by sealed and are read through the public getters once the
         * chunk is published.
         */
        private int knownTileCount;
        private long redTotal;
        private long greenTotal;
        private long blueTotal;
        private long heightTotal;
        private int heightValueCount;

        private ChunkData()
        {
            this(new int[CHUNK_TILES], new int[CHUNK_TILES * 4], new BitSet(CHUNK_TILES), new BitSet(CHUNK_TILES));
        }

        private ChunkData(int[] colors, int[] heights, BitSet known, BitSet heightsKnown)
        {
            this.colors = colors;
            this.heights = heights;
            this.known = known;
            this.heightsKnown = heightsKnown;
        }

        private void setColor(int offset, int rgb888)
        {
            colors[offset] = rgb888;
            known.set(offset);
        }

        private void setHeights(int offset, int southWest, int southEast, int northEast, int northWest)
        {
            heights[offset * 4] = southWest;
            heights[offset * 4 + 1] = southEast;
            heights[offset * 4 + 2] = northEast;
            heights[offset * 4 + 3] = northWest;
            heightsKnown.set(offset);
        }

        /**
         * A copy in which the newer chunk's tiles replace these.
         */
        private ChunkData overlaidWith(ChunkData newer)
        {
            // Cloning the arrays and sets leaves this chunk unchanged for anyone still holding it.
            final ChunkData result = new ChunkData(colors.clone(), heights.clone(),
                (BitSet) known.clone(), (BitSet) heightsKnown.clone());
            for (int offset = newer.nextKnownIndex(0); offset >= 0; offset = newer.nextKnownIndex(offset + 1))
            {
                result.setColor(offset, newer.colors[offset]);
            }
            for (int offset = newer.heightsKnown.nextSetBit(0); offset >= 0; offset = newer.heightsKnown.nextSetBit(offset + 1))
            {
                // All four corners of each tile are copied.
                System.arraycopy(newer.heights, offset * 4, result.heights, offset * 4, 4);
                result.heightsKnown.set(offset);
            }
            return result.sealed();
        }

        /**
         * Sums the totals once the tiles are set, before the chunk is published.
         */
        private ChunkData sealed()
        {
            // Totals are recomputed from scratch, so sealing again after more tiles are set gives
            // the right sums.
            knownTileCount = known.cardinality();
            redTotal = 0;
            greenTotal = 0;
            blueTotal = 0;
            for (int offset = nextKnownIndex(0); offset >= 0; offset = nextKnownIndex(offset + 1))
            {
                redTotal += (colors[offset] >>> 16) & 0xFF;
                greenTotal += (colors[offset] >>> 8) & 0xFF;
                blueTotal += colors[offset] & 0xFF;
            }
            heightTotal = 0;
            heightValueCount = 0;
            for (int offset = heightsKnown.nextSetBit(0); offset >= 0; offset = heightsKnown.nextSetBit(offset + 1))
            {
                for (int corner = 0; corner < 4; corner++)
                {
                    heightTotal += heights[offset * 4 + corner];
                    heightValueCount++;
                }
            }
            return this;
        }

        public int knownTileCount()
        {
            return knownTileCount;
        }

        /**
         * The first remembered tile offset at or after from, or -1.
         */
        public int nextKnownIndex(int from)
        {
            // Offsets at or past 256 return -1 directly, which ends the iteration loops at the
            // chunk's last tile.
            return from >= CHUNK_TILES ? -1 : known.nextSetBit(from);
        }

        public int colorAt(int offset)
        {
            // A tile that is not known has colour 0, which also converts to 0.
            return Short.toUnsignedInt(rgb565(colors[offset]));
        }

        public int[] cornerHeights(int offset)
        {
            // Returns a copy, so callers cannot change the chunk's heights.
            return Arrays.copyOfRange(heights, offset * 4, offset * 4 + 4);
        }

        public int averageColor()
        {
            if (knownTileCount == 0)
            {
                return 0;
            }
            // Each channel is the integer mean over known tiles. For example two tiles with red
            // 255 and 0 give 127 before conversion to RGB565.
            return Short.toUnsignedInt(rgb565((int) (redTotal / knownTileCount) << 16
                | (int) (greenTotal / knownTileCount) << 8 | (int) (blueTotal / knownTileCount)));
        }

        /**
         * The chunk's outer corners, from tiles 0, 15, 255 and 240; an unknown one takes the
         * chunk's average height.
         */
        public int[] boundaryHeights()
        {
            // The mean over every known corner value of every tile with heights.
            final int average = heightValueCount == 0 ? 0 : (int) (heightTotal / heightValueCount);
            // Tile 0 is the south-west tile, 15 the south-east, 255 the north-east and 240 the
            // north-west. Each is read at the matching corner index, so the result is the chunk's
            // own outer corner.
            final int[] tiles = {0, 15, 255, 240};
            final int[] result = new int[4];
            for (int corner = 0; corner < 4; corner++)
            {
                result[corner] = hasHeights(tiles[corner]) ? heightAt(tiles[corner], corner) : average;
            }
            return result;
        }

        public long redTotal()
        {
            return redTotal;
        }

        public long greenTotal()
        {
            return greenTotal;
        }

        public long blueTotal()
        {
            return blueTotal;
        }

        public long heightTotal()
        {
            return heightTotal;
        }

        public int heightValueCount()
        {
            return heightValueCount;
        }

        public boolean hasHeights(int offset)
        {
            return heightsKnown.get(offset);
        }

        public int heightAt(int offset, int corner)
        {
            return heights[offset * 4 + corner];
        }
    }

    public static final class ObjectChunkData
    {
        private final List<RememberedObject> objects;

        private ObjectChunkData(List<RememberedObject> objects)
        {
            // Each list passed in is a fresh one built by the caller, so the read-only view cannot
            // be changed through another reference.
            this.objects = Collections.unmodifiableList(objects);
        }

        public List<RememberedObject> objects()
        {
            return objects;
        }
    }

    /**
     * Kind 0 is a wall on the edges that its orientation bits name; any other kind is a box of
     * sizeX by sizeY tiles. Heights follow the scene's convention, smaller is higher.
     */
    public static final class RememberedObject
    {
        /**
         * Position of the object's south-west tile; inScene tests it when scenes replace objects.
         */
        final int worldX;
        final int worldY;
        final int sizeX;
        final int sizeY;
        /**
         * 0 for walls and 1 for game objects, as addObject is called.
         */
        final int kind;
        final int orientationA;
        final int orientationB;
        final int baseHeight;
        final int height;
        /**
         * RGB565, as produced by rgb565.
         */
        final short color;

        private RememberedObject(int worldX, int worldY, int sizeX, int sizeY, int kind, int orientationA,
            int orientationB, int baseHeight, int height, short color)
        {
            this.worldX = worldX;
            this.worldY = worldY;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.kind = kind;
            this.orientationA = orientationA;
            this.orientationB = orientationB;
            this.baseHeight = baseHeight;
            this.height = height;
            this.color = color;
        }

        /**
         * Six vertices a face: one face per direction bit for a wall, four sides and a top for a box.
         */
        public int vertexCount()
        {
            if (kind == 0)
            {
                // Only the low four orientation bits count. For example orientation 0b0011 names
                // two edges and gives 12 vertices.
                return 6 * Integer.bitCount((orientationA | orientationB) & 0xF);
            }
            // Four sides and a top, each 6 vertices.
            return 30;
        }
    }
}
