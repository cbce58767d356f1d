import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private Image image;
    private int lastKey2;
    private static int lastCount;

    private static boolean initialized = false;
    private static short[] spriteFrames;
    private static short[] frameDurations;
    private static short[] frameSizes;
    public static short[] frameTable;
    private static int cacheOffset;
    private static int byteCursor;
    private static short[] frameBounds;
    private static byte[] byteBuffer;
    private static short cameraX2 = 0;
    private static int baseScale = (TILE_SIZE << 2) << 10;
    private static int loadCounter = 0;
    private static int scaleOffset = baseScale;
    private static int bufferSize = 512;
    private static Image bgTile;
    private static int scrollX;
    private static int scrollY;
    private static int bgWidth;
    private static int[] counterPair = new int[2];
    private static boolean[] keyHeld = new boolean[3];
    private static boolean enabled = true;
    private static Image cachedImage = null;
    private static long frameDelta;
    private static long elapsedTime;
    public static int frameCounter = 0;
    private static Thread loaderThread;
    private static boolean highlightMode;
    private static boolean musicOn;
    private static boolean boxVisible;
    public static boolean isSpecialMode;
    private static final long[] bitMasks;
    private static Stack clipStack;
    private static Animation2 activeScreen2;
    private static int dragDx;
    private static Command backCommand;
    private static char[] charBuffer;
    private static Animation[] behaviors;
    private static DataInputStream dataStream;
    private static int animTicks;
    private static boolean dialogVisible;
    private static int[][] compactRows;
    private static GameScreen instance;
    private static TextFont font;
    private static String caption;
    private static int[] boxOffsetY;
    private static int[] boxSizeH;
    private static int lastLength;
    private static boolean showStringIds;
    private static boolean debugMode;
    private static int animFrame2;
    private static boolean isFrozen;
    private static int currentPage;
    private static int bossTimer;
    private static int[] entryKeys;
    private static int[] entryOffsets;
    private static DataInputStream dataStream2;
    private static byte[] fixedBytes;
    private static Hashtable cache;
    private static int[] menuActions;
    private static int[] menuIds;
    private static int pageCursor;
    private static byte[] headerBytes;
    private static int headerPos;
    private static boolean flushing;
    private static short[] levelSizes;
    private static byte[][] codeTables;
    private static short[] spriteIndex;
    private static GameScreen[] sprites;
    private static byte[] spriteData;
    private static short[] spriteIds;
    private static byte[] paletteA;
    private static byte[] paletteB;
    static int[] levelFlags;
    static short[] levelWidths;
    static short[] levelHeights;
    static byte[] levelCounts;
    private static short[] groupSizes;
    private static short[][] groupKeysA;
    static short[][] groupKeysB;
    private static boolean[] groupLoaded;
    private static short[] groupCounts;
    static byte[][] frameBytes;
    static short[][][] frameShorts;
    static int[][][] frameInts;
    private static short[] frameCols;
    private static short[][] frameRows;
    static short[][][] frameShortsB;
    static int[][][] frameIntsB;
    private static byte[] groupLayers;
    private static boolean[][] keyFlags;
    private static byte[][][] keyBlocks;
    static byte[][] keyBytesB;
    public static int animState;
    private static byte[] slotUsed;
    private static Animation2[] animations;
    private static String[] labels;
    private static int[] labelKinds;
    private static int labelCount;
    private static int menuCursor;
    private static int menuOffset;
    private static int pathLimit;
    private static int menuTop;
    private static int[] layoutInput;
    private static int openCount;
    private static int currentRow;
    private static boolean hasRoot;
    private static int clipLevel;

    // Ids carry their source in the high bits: cached data, an entry of a packed page, or a plain resource file.
    public static DataInputStream openResource(int id) {
        // Bits 24-28 equal to 6 mark an indirect id. Its low 15 bits index menuIds for the real
        // id.
        if ((id & 0x1f000000) == 0x6000000) {
            id = menuIds[id & 0x7fff];
        }

        // Reset so callers never see the length or bytes of a previous call.
        lastLength = -1;
        fixedBytes = null;

        try {
            Integer key = new Integer(id);
            byte[] cached = null;
            // Ids tagged 1 << 24 always bypass the cache.
            if ((id & 0x1f000000) != 1 << 24) {
                cached = (byte[])cache.get(key);
            }

            // In debug mode the entry is dropped, so the next call reads it again. This call still
            // returns the copy found.
            if (debugMode) {
                cache.remove(key);
            }

            if (cached != null) {
                lastLength = cached.length;
                return new DataInputStream(new ByteArrayInputStream(cached));
            } else if ((id & 1 << 29) != 0) {
                // Paged ids hold the page in bits 16-23 and the entry key in the low 15 bits. Page
                // 255 means the page of the current menu action.
                int page = id >>> 16 & 255;
                int entryId = id & '翿';
                if (page == 255) {
                    page = menuActions[pageCursor] & '翿';
                }

                // Reopening only on a page change lets several entries of one page be read from
                // one stream.
                if (page != currentPage) {
                    loadPageTable(page);
                }

                int entry = 0;

                while (entry < entryKeys.length) {
                    if ((entryKeys[entry] & '翿') == entryId) {
                        break;
                    }

                    ++entry;
                }

                int offset = entryOffsets[entry];
                int length = entryOffsets[entry + 1] - offset;
                // bossTimer is the byte position already read in dataStream2, which only moves
                // forward, so an entry lying behind that position needs the page reopened, which
                // resets the position to the end of the table.
                if (offset < bossTimer) {
                    loadPageTable(page);
                }

                int skip;
                if ((skip = offset - bossTimer) > 0) {
                    dataStream2.skip((long)skip);
                }

                fixedBytes = readBytes(dataStream2, length);
                DataInputStream entryStream = new DataInputStream(new ByteArrayInputStream(fixedBytes));
                // Keeps bossTimer equal to the stream position, so the next entry from this page
                // can be reached by skipping forward.
                bossTimer += skip + length;
                return entryStream;
            } else {
                String path;
                InputStream resourceStream;
                // Plain resources are named by the low 15 bits in hex: id 0x1a2 opens "/1a2". A
                // missing file gives null.
                if ((resourceStream = (path = "/" + Integer.toHexString(id & '翿')).getClass().getResourceAsStream(path)) == null) {
                    return null;
                } else {
                    DataInputStream fileStream = new DataInputStream(resourceStream);
                    return fileStream;
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    // Opens a packed page and reads its table of entry keys and offsets.
    private static void loadPageTable(int pagedId) {
        try {
            if (dataStream2 != null) {
                dataStream2.close();
            }

            dataStream2 = openResource(currentPage = pagedId & '翿');
            // Page layout: flags (bit 15 sequential keys, bit 14 int offsets), count, optional
            // first key, then per entry an optional key and an offset, then one int end offset.
            int flags = dataStream2.readUnsignedShort();
            boolean sequentialKeys = (flags & '耀') != 0;
            boolean wideOffsets = (flags & 0x4000) != 0;
            int count;
            entryKeys = new int[count = dataStream2.readUnsignedShort()];
            entryOffsets = new int[count + 1];
            // Header size in bytes: flags and count (4), one u16 offset per entry, and the closing
            // int (4). Wide offsets add 2 more bytes per entry, and explicit keys add 2 per entry.
            // For example, 3 entries with narrow offsets and explicit keys give 4 + 6 + 4 + 6 =
            // 20.
            bossTimer = 4 + (count << 1) + 4;
            if (wideOffsets) {
                bossTimer += count << 1;
            }

            int firstKey = 0;
            if (sequentialKeys) {
                firstKey = dataStream2.readUnsignedShort();
                bossTimer += 2;
            }

            int i = 0;

            while (i < count) {
                if (sequentialKeys) {
                    entryKeys[i] = firstKey + i;
                } else {
                    entryKeys[i] = dataStream2.readUnsignedShort();
                    bossTimer += 2;
                }

                // Keys are tagged with the page and bit 29 so they have the same form as the ids
                // callers pass. Lookups compare only the low 15 bits.
                entryKeys[i] |= currentPage << 16 | 1 << 29;
                entryOffsets[i] = wideOffsets ? dataStream2.readInt() : dataStream2.readUnsignedShort();
                ++i;
            }

            // The extra closing offset lets each entry's length be taken as the next offset minus
            // its own.
            entryOffsets[count] = dataStream2.readInt();
        } catch (IOException e) {
        }

    }

    private static String readString(int key) {
        // With showStringIds set, current-page string ids are shown as their number instead of
        // their text.
        if (showStringIds && (key & 1 << 29) != 0 && (key >> 16 & 255) == 255) {
            return String.valueOf(key);
        } else if (key != 0 && key != '翿') {
            try {
                Integer cacheKey = new Integer(key);
                Object cached;
                // The cache may hold raw bytes or the decoded String. Bytes are replaced by their
                // String unless debug mode is on.
                if ((cached = cache.get(cacheKey)) instanceof String) {
                    return (String)cached;
                } else {
                    byte[] bytes;
                    if ((bytes = (byte[])cached) == null) {
                        bytes = loadResource2(key);
                    }

                    String text = new String(bytes, "UTF-8");
                    if (debugMode) {
                        cache.remove(cacheKey);
                    } else {
                        cache.put(cacheKey, text);
                    }

                    return text;
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private static int[] readIntArray(int key) {
        try {
            DataInputStream stream;
            // Format: u16 count, then that many ints.
            int[] values = new int[(stream = openResource(key)).readUnsignedShort()];

            for(int i = 0; i < values.length; ++i) {
                values[i] = stream.readInt();
            }

            stream.close();
            return values;
        } catch (IOException e) {
            // On a read failure the caller gets a one-element array holding the key.
            return new int[]{key};
        }
    }

    private static byte[][] loadBatch(int[] ids) {
        byte[][] result = new byte[ids.length][];

        // animFrame2 is static, so another thread can read the batch progress. isFrozen pauses
        // loading between items.
        animFrame2 = 0;
        while (animFrame2 < ids.length) {
            while (isFrozen) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }

            result[animFrame2] = loadResource2(ids[animFrame2]);
            if (animFrame2 % 5 == 0) {
                Thread.yield();
            }

            ++animFrame2;
        }

        return result;
    }

    private static void evictCache(int key) {
        cache.remove(new Integer(key));
    }

    private static void loadHeader() {
        // Runs once. groupLoaded is assigned only near the end, so a failed read is retried on the
        // next call.
        if (groupLoaded == null) {
            try {
                DataInputStream stream = openResource(587661711);
                // Evicted at once, so the header bytes are not held in the cache after parsing.
                evictCache(587661711);
                codeTables = new byte[3][];

                int i;
                for(i = 0; i < 3; ++i) {
                    codeTables[i] = new byte[stream.readShort()];
                    stream.read(codeTables[i]);
                }

                levelSizes = new short[3];

                for(i = 0; i < 3; ++i) {
                    levelSizes[i] = stream.readShort();
                }

                spriteIndex = new short[165];
                spriteData = new byte[165];
                sprites = new GameScreen[165];

                for(i = 0; i < 165; ++i) {
                    spriteIndex[i] = stream.readShort();
                    spriteData[i] = stream.readByte();
                }

                spriteIds = new short[236];
                paletteA = new byte[236];
                paletteB = new byte[236];

                for(i = 0; i < 236; ++i) {
                    spriteIds[i] = stream.readShort();
                    paletteA[i] = stream.readByte();
                    paletteB[i] = stream.readByte();
                }

                levelFlags = new int[22];
                levelWidths = new short[22];
                levelHeights = new short[22];
                levelCounts = new byte[22];

                for(i = 0; i < 22; ++i) {
                    levelFlags[i] = stream.readInt();
                    levelWidths[i] = stream.readShort();
                    levelHeights[i] = stream.readShort();
                    levelCounts[i] = stream.readByte();
                }

                groupSizes = new short[1];
                groupKeysA = new short[1][];
                groupKeysB = new short[1][];

                short group;
                short size;
                for(group = 0; group < 1; ++group) {
                    size = stream.readShort();
                    groupSizes[group] = size;
                    groupKeysA[group] = new short[size];
                    groupKeysB[group] = new short[size];

                    for(i = 0; i < size; ++i) {
                        groupKeysA[group][i] = stream.readShort();
                        groupKeysB[group][i] = stream.readShort();
                    }
                }

                groupLoaded = new boolean[7];
                groupCounts = new short[7];
                frameBytes = new byte[7][];
                frameShorts = new short[7][][];
                frameInts = new int[7][][];
                frameCols = new short[7];
                frameRows = new short[7][];
                frameShortsB = new short[7][][];
                frameIntsB = new int[7][][];
                groupLayers = new byte[7];
                keyFlags = new boolean[7][];
                keyBlocks = new byte[7][][];
                keyBytesB = new byte[7][];

                stream.close();
            } catch (Exception e) {
            }
        }
    }

    // Loads every queued group and layer, then the sprites its key block selects.
    public static void flushRequests() {
        // flushing stays true while the queue is drained. The queue is emptied only after every
        // request.
        flushing = true;
        for(int request = 0; request < headerPos; ++request) {
            byte group = headerBytes[request << 1];
            byte layer = headerBytes[(request << 1) + 1];

            try {
                if (!groupLoaded[group]) {
                    // Set before reading, so a group whose read fails is not attempted again.
                    groupLoaded[group] = true;
                    DataInputStream stream = openResource(group + 587661712);
                    evictCache(group + 587661712);
                    short frameCount = stream.readShort();
                    groupCounts[group] = frameCount;
                    frameBytes[group] = new byte[frameCount];
                    frameShorts[group] = new short[frameCount][];
                    frameInts[group] = new int[frameCount][];

                    for(int i = 0; i < frameCount; ++i) {
                        byte partCount = stream.readByte();
                        frameBytes[group][i] = partCount;
                        frameInts[group][i] = new int[partCount];
                        frameShorts[group][i] = new short[partCount];

                        for(int j = 0; j < partCount; ++j) {
                            frameShorts[group][i][j] = stream.readShort();
                            // Two signed shorts are packed high/low. The low half is masked so its
                            // sign does not spill over: -1 and 2 give 0xFFFF0002.
                            frameInts[group][i][j] = stream.readShort() << 16 | 0xffff & stream.readShort();
                        }
                    }

                    short rowCount = stream.readShort();
                    frameCols[group] = rowCount;
                    frameRows[group] = new short[rowCount];
                    frameShortsB[group] = new short[rowCount][];
                    frameIntsB[group] = new int[rowCount][];

                    for(int i = 0; i < rowCount; ++i) {
                        byte cellCount = stream.readByte();
                        frameRows[group][i] = (short)cellCount;
                        frameShortsB[group][i] = new short[cellCount];
                        frameIntsB[group][i] = new int[cellCount];

                        for(int j = 0; j < cellCount; ++j) {
                            frameShortsB[group][i][j] = stream.readShort();
                            frameIntsB[group][i][j] = 10 * stream.readShort();
                        }
                    }

                    byte layerCount = stream.readByte();
                    groupLayers[group] = layerCount;
                    keyFlags[group] = new boolean[layerCount];
                    keyBlocks[group] = new byte[layerCount][];
                    keyBytesB[group] = new byte[layerCount];

                    for(int i = 0; i < layerCount; ++i) {
                        int bitCount;
                        byte[] block;
                        // The block is sized bitCount + 4. This always covers the 4 header bytes
                        // plus ceil(bitCount / 8) bit bytes. Bytes 2-3 come from the stream
                        // together with the bits.
                        writeShort(block = new byte[(bitCount = stream.readUnsignedShort()) + 4], 0, (short)bitCount);
                        stream.readFully(block, 2, 2 + (bitCount + 7) / 8);
                        keyBlocks[group][i] = block;
                        keyBytesB[group][i] = stream.readByte();
                    }

                    // Each frame gets its part ids repeated for every further layer, remapped to that layer's key table.
                    for(int i = 0; i < frameCount; ++i) {
                        byte partCount = frameBytes[group][i];
                        short[] original = frameShorts[group][i];
                        frameShorts[group][i] = new short[partCount * layerCount];
                        short[] remapped = frameShorts[group][i];

                        for(int j = 0; j < partCount; ++j) {
                            remapped[j] = original[j];
                        }

                        int out = partCount;

                        for(int l = 1; l < layerCount; ++l) {
                            byte keyTable = keyBytesB[group][l];
                            // groupKeysA is built with a single table, so keyBytesB must be 0
                            // here. Any other value throws, and the surrounding catch drops the
                            // rest of this group's setup.
                            short[] keys = groupKeysA[keyTable];

                            for(int j = 0; j < partCount; ++j) {
                                int k;
                                for(k = 0; k < keys.length && keys[k] != remapped[j]; ++k) {
                                }

                                if (k < keys.length) {
                                    remapped[out] = (short)k;
                                } else {
                                    remapped[out] = -1;
                                }

                                ++out;
                            }
                        }
                    }

                    stream.close();

                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            // Each group and layer pair is expanded only once.
            if (!keyFlags[group][layer]) {
                keyFlags[group][layer] = true;
                // Bit set of the resources still to be loaded: bit count, set count, then the bits.
                byte[] pending;
                // Layout matches the key blocks: bit count at bytes 0-1, set-bit count at bytes
                // 2-3, bits from byte 4 with the lowest bit first. 19 bytes give 4 + 15, i.e. 120
                // bits, so every spriteIndex value must be below 120.
                writeShort(pending = new byte[19], 0, (short)120);
                int[] ids = null;
                int visited = 0;

                // Pass 0 gathers, without duplicates, the resources of sprites that have no image
                // yet and batch-loads them. Pass 1 decodes each one into its sprite and then
                // evicts it from the cache.
                for(int pass = 0; pass < 2; ++pass) {
                    for(int i = 0; i < 236; ++i) {
                        if (isBitSet(keyBlocks[group][layer], i)) {
                            if (visited % 15 == 0) {
                                try {
                                    Thread.yield();
                                } catch (Exception e) {
                                }
                            }

                            ++visited;
                            short resource = spriteIndex[spriteIds[i]];
                            GameScreen sprite = getSprite(i, true);
                            byte step = paletteA[i];
                            // Bit step + 24 of lastKey2 marks a step this sprite already has, so
                            // that sprite is skipped in both passes.
                            if ((sprite.lastKey2 & 1 << step + 24) == 0) {
                                if (pass == 0) {
                                    if (sprite.image == null) {
                                        int added = 0;
                                        int pos = 4 + resource / 8;
                                        byte bits = pending[pos];
                                        if (!isBitSet(pending, resource)) {
                                            pending[pos] = (byte)(bits | 1 << resource % 8);
                                            added = 1;
                                        }

                                        writeShort(pending, 2, (short)(readUnsigned16(pending) + added));
                                    } else {
                                        sprite.loadImage((byte[])null, (int)step);
                                    }
                                } else {
                                    byte[] data = loadResource2(toResourceId(resource));
                                    // spriteData of -1 means no code table. Otherwise the same
                                    // table is applied before and after loadImage.
                                    if (spriteData[spriteIds[i]] != -1) {
                                        swapBytes(data, codeTables[spriteData[spriteIds[i]]]);
                                    }

                                    sprite.loadImage(data, step);
                                    if (spriteData[spriteIds[i]] != -1) {
                                        swapBytes(data, codeTables[spriteData[spriteIds[i]]]);
                                    }
                                }
                            }
                        }
                    }

                    if (pass == 0) {
                        ids = new int[readUnsigned16(pending)];
                        int count = 0;

                        for(int i = 0; i < 120; ++i) {
                            if (isBitSet(pending, i)) {
                                ids[count++] = toResourceId(i);
                            }
                        }

                        loadBatch(ids);
                    } else {
                        for(int i = 0; i < ids.length; ++i) {
                            // Ids carrying bit 30 stay cached; all others are dropped once
                            // decoded.
                            if ((ids[i] & 1 << 30) == 0) {
                                evictCache(ids[i]);
                            }
                        }
                    }
                }
            }

            // Collects after each request, so the temporary buffers from loading are released
            // before the next group.
            System.gc();
        }

        headerPos = 0;
        flushing = false;
    }

    private static void enqueue(int group, int layer) {
        // Two bytes per request, so headerBytes needs 2 * queue length bytes. group and layer are
        // cut to a byte.
        headerBytes[headerPos << 1] = (byte)group;
        headerBytes[(headerPos << 1) + 1] = (byte)layer;
        ++headerPos;
    }

    /**
     * Ids below 236 are sprites. Ids from 236 up index the 22 level records.
     */
    static boolean isSprite(int id) {
        return id < 236;
    }

    static boolean isEmptySprite(int id) {
        return id >= 236 && levelFlags[id - 236] == -1;
    }

    static GameScreen getSprite(int id, boolean create) {
        // Lookup goes through spriteIds, so several ids can share one instance, created on first
        // request.
        GameScreen sprite = sprites[spriteIds[id]];
        if (create && sprite == null) {
            sprite = new GameScreen();
            sprites[spriteIds[id]] = sprite;
        }

        return sprite;
    }

    static byte getSpriteStep(int id) {
        return paletteA[id];
    }

    private static int toResourceId(int id) {
        int level = 0;
        int rest = id;

        // Finds the level whose cumulative size range holds id, but adds the whole id. With
        // levelSizes {50, 40, 30}, id 60 gives 570687895 + 65536 + 60. The sum of levelSizes must
        // exceed id.
        while(rest >= levelSizes[level]) {
            rest -= levelSizes[level];
            ++level;
        }

        return 570687895 + (level << 16) + id;
    }

    private static int allocSlot() {
        // 40 slots. Slot numbers are 1-based, so the accessors subtract 1. -1 means all slots are
        // in use.
        for(int slot = 0; slot < '('; ++slot) {
            if (slotUsed[slot] == 0) {
                slotUsed[slot] = 1;
                return slot + 1;
            }
        }

        return -1;
    }

    private static void setFrameOffset(int slot, int x, int y) {
        animations[slot - 1].setOffset(x, y);
    }

    private static boolean isAnimating(int slot) {
        // Side effect: every query sets animState to 2.
        animState = 2;
        return animations[slot - 1].isActive();
    }

    private static int getFrameX(int slot) {
        return animations[slot - 1].bounds[0];
    }

    private static int getFrameY(int slot) {
        return animations[slot - 1].bounds[1];
    }

    private static int getFrameZ(int slot) {
        return animations[slot - 1].bounds[2];
    }

    private static int getFrameW(int slot) {
        return animations[slot - 1].bounds[3];
    }

    private static int[] getScaledBounds(int slot) {
        Animation2 animation = animations[slot - 1];
        // Shifts to 10-bit fixed point: 3 becomes 3072.
        return new int[]{animation.bounds[0] << 10, animation.bounds[1] << 10, animation.bounds[2] << 10, animation.bounds[3] << 10};
    }

    private static void fillScaledBounds(int slot, int[] dest) {
        Animation2 animation = animations[slot - 1];
        dest[0] = animation.bounds[0] << 10;
        dest[1] = animation.bounds[1] << 10;
        dest[2] = animation.bounds[2] << 10;
        dest[3] = animation.bounds[3] << 10;
    }

    private static void setScroll(int cursor, int offset) {
        menuOffset = offset;
        menuCursor = cursor;
    }

    private static void refreshStrings() {
        for(int i = 0; i < labelCount; ++i) {
            String label;
            if ((label = getLabelKey(labelKinds[i])) != null) {
                labels[i] = label;
            }
        }

    }

    // params[6] holds the entry count; entries follow from params[7] as (text id, kind) pairs.
    private static void initLayout(int[] params) {
        layoutInput = params;
        int count = params[6];
        labelCount = 0;

        int maxLevel;
        // Level entries (kind above 2000) are shown up to one past the stored state byte, capped
        // at 5.
        if ((maxLevel = readStateByte() + 1) == 6) {
            --maxLevel;
        }

        for(int i = 0; i < count; ++i) {
            int pos = 7 + (i << 1);
            int textId = params[pos];
            int kind;
            if ((kind = params[pos + 1]) != -4
                    && (keyHeld[2] ? (layoutInput != compactRows[9] || i < 0) && kind != 1016 : kind != 1017 && kind != 1018)
                    && (keyHeld[0] || kind != 1019) && (kind <= 2000 || kind - 2000 <= maxLevel) && (kind != -4 || keyHeld[0])) {
                // These two kinds are toggles whose text follows the current setting.
                if (kind == 1004) {
                    textId = musicOn ? 570360144 : 570360145;
                } else if (kind == 1003) {
                    textId = highlightMode ? 570360148 : 570360149;
                }

                labelKinds[labelCount] = kind;
                labels[labelCount] = readString(textId);
                font.addText(labels[labelCount]);
                ++labelCount;
            }
        }

        dialogVisible = true;
        int lineHeight = openCount;
        int gap = lineHeight / 2;
        int row = currentRow;
        layoutItem(row);
        int available = boxSizeH[row];
        int height;
        // Total height is n rows minus one trailing gap. With line height 10, gap 5 and 4 labels
        // this is 55.
        if ((height = labelCount * (lineHeight + gap) - gap) <= boxSizeH[row]) {
            pathLimit = labelCount;
        } else {
            // On overflow pathLimit becomes the number of rows that fit after 2.5 times instance
            // height of padding. The height is recomputed so the list stays centred.
            int padding = (instance.getHeight() << 1) + instance.getHeight() / 2;
            height = (pathLimit = (available - padding) / (lineHeight + gap)) * (lineHeight + gap) - gap + padding;
        }

        menuTop = boxOffsetY[row] + (boxSizeH[row] - height) / 2;
        animTicks = 0;
        menuOffset = 0;
        menuCursor = 0;
        setMessages(params[5], params[3]);
    }

    private static void setHighlight(boolean enable) {
        highlightMode = enable;
        // Turning highlight on also turns music off. Both are saved together.
        if (enable) {
            musicOn = false;
        }

        saveFlagRecord();
    }

    public static int mixBits(int mask, int shift) {
        // Bit 2 of mask is kept, and bits 1 and 0 are shifted by shift >> 2 before the xor with
        // shift. mask 3, shift 4 gives 3 ^ 4 = 7. For shift below 4 the result is (mask & 7) ^
        // shift.
        return shift ^ (mask & 4 | mask << (shift >> 2) & 2 | mask >> (shift >> 2) & 1);
    }

    private static void restartScreen(int arg) {
        setState(arg);
        hasRoot = true;
        dragDx = 0;
        if (clipLevel >= 100) {
            clipLevel = 8;
        } else {
            clipLevel = 6;
        }

    }
}
