public final class GameScreen {
    private static short[] charWidths;
    private static int activeCount;
    private static int lastCount;
    private static boolean initialized = false;
    private static boolean dirty = false;
    private static short[] slotByNode;
    private static short[] frameY;
    private static short[] frameIndex;
    private static short[] frameH;
    private static short[] angleTable2;
    private static short[] groupKeys;
    private static short[] frameDy;
    private static short[] bridgeX;
    private static short[] bridgeY;
    public static short[] frameTable;
    private static short[] heightMap;
    public static int activeMode;
    private static byte[] byteBuffer;
    private static byte[] byteBuffer2;
    private static short cameraX2 = 0;
    private static short cursorX2 = 0;
    private static short currentIndex = 0;
    private static int[] delta = new int[2];
    private static Animation2 fifthMenu;

    private static void releaseSlot(int slot) {
        applyEntry(slot, getFirstLink(slot), 58);
    }

    private static void linkSlot(int slot, int value) {
        applyEntry(slot, value, 57);
    }

    private static int getFirstLink(int slot) {
        // Each slot owns a block of 16 shorts, and its link list starts at offset 3, so slot 2
        // reads charWidths[35].
        return charWidths[(slot << 4) + 3];
    }

    // Removes the first link of a slot's list and shifts the remaining entries down.
    private static int popFirstLink(int slot) {
        int index = (slot << 4) + 3;
        if (charWidths[index] == -1) {
            return -1;
        }
        short first = charWidths[index];
        // The list holds up to 13 links and ends at the first -1, so shifting stops there because
        // later entries are unused.
        for (int pos = index; pos < index + 13 - 1; pos++) {
            charWidths[pos] = charWidths[pos + 1];
            if (charWidths[pos] == -1) {
                if (pos != index) {
                    return first;
                }
                return -1;
            }
        }
        // This is reached only when all 13 positions were filled, so the last one must be cleared
        // after the shift.
        charWidths[index + 13 - 1] = -1;
        return first;
    }

    /**
     * frameY holds each node's reference state: -1 is unused, a non-negative value is a single
     * reference, -3 is two, and each further reference goes one lower. Every node along the
     * frameIndex chain is updated.
     */
    private static void addRef(int node, int value) {
        do {
            short state;
            if ((state = frameY[node]) == -1) {
                frameY[node] = (short) value;
            } else if (state >= 0) {
                frameY[node] = -3;
            } else {
                frameY[node]--;
            }
        } while ((node = nextInChain(node)) != -1);
    }

    private static void removeRef(int node) {
        do {
            short state;
            // A single reference drops back to unused, and at exactly two the value is rebuilt
            // from the node's link.
            if ((state = frameY[node]) >= 0) {
                frameY[node] = -1;
            } else if (state == -3) {
                int link = nodeLink(node);
                frameY[node] = (short) linkToValue(link);
            }
        } while ((node = nextInChain(node)) != -1);
    }

    public static final int getIdCount() {
        return angleTable2.length;
    }

    public static final int getHeightCount() {
        return groupKeys.length;
    }

    public static final int getMaskCount() {
        return bridgeX.length;
    }

    public static final int getIndexValue(int index) {
        return frameH[index];
    }

    public static final int getId(int index) {
        return angleTable2[index];
    }

    public static final int getHeight2(int index) {
        return groupKeys[index];
    }

    public static final int getLeftValue(int index) {
        return frameDy[index];
    }

    public static final int getMask(int index) {
        return bridgeX[index];
    }

    public static final int getRowData(int index) {
        return bridgeY[index];
    }

    /**
     * This follows frameIndex from `from` until -1, so the chain must be acyclic or the loop never
     * ends.
     */
    private static boolean isLinkedTo(int from, int to) {
        if (from == to) {
            return true;
        }
        do {
            if ((from = frameIndex[from]) == to) {
                return true;
            }
        } while (from != -1);
        return false;
    }

    private static int nextInChain(int node) {
        if (node != -1) {
            node = frameIndex[node];
        }
        return node;
    }

    // Returns the first entry in the index's range that holds the free marker, or -1.
    public static final int findFreeEntry(int index) {
        // heightMap holds range starts, so index + 1 must also be valid, and the range excludes
        // its end.
        int slot = heightMap[index];
        short end = heightMap[index + 1];
        for (; slot < end; slot++) {
            if (Actor.entryStates[slot] == -32767) {
                return slot;
            }
        }
        return -1;
    }

}
