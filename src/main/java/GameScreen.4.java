import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private Image image;
    private static boolean initialized = false;
    private static boolean dirty = false;
    private static short[] indexTable;
    private static short[] tileTable;
    public static short[] frameTable;
    private static short cameraX2 = 0;
    private static short cameraY2 = 0;
    private static short cursorX2 = 0;
    private static short currentIndex = 0;
    private static int[] dirtyRectX = new int[2];
    private static int[] clipStackX = new int[2];
    private static int[] clipStackY = new int[2];
    /**
     * A static field is read through a null-cast reference, which raises no exception.
     */
    private static int baseScale = ((GameScreen) null).tileSize << 2 << 10;
    private static int[] delta = new int[2];
    private static int loadCounter = 0;
    private static int baseId = ((GameScreen) null).baseScale;
    private static int bufferSize = 512;
    private static int[] frameTimes = new int[8];
    private static byte defaultByte = -1;
    private static byte drawMode = 0;
    private static Graphics graphics;
    private static int camX;
    private static int camY;
    private static int cachedPixelX;
    private static int cachedPixelY;
    private static int cachedTileX;
    private static int cachedTileY;
    private static int endX;
    private static int endY;
    private static int offsetX;
    private static int offsetY;
    private static int level;
    private static int stage;
    private static int cameraX;
    private static int cameraY;
    private static int[] counterPair = new int[2];
    private static int[] cursorPos = new int[2];
    private static int[] cursorVel = new int[2];
    private static GameCanvas canvas;
    public static Game_CoD5_1P gameInstance;
    public static Thread[] workers = new Thread[7];
    public static Display display;
    private static int bufferHeight;
    private static int bufferWidth;
    private static int centerX;
    private static boolean paused;
    private static Image cachedImage = null;
    private static int canvasVariance;
    private static boolean musicOn;
    private static int keyHoldTime;
    private static int keyDelay;
    public static int tileSize;

    // Flag bits start after a 4-byte header.
    private static boolean isBitSet(byte[] data, int i) {
        // Bits are numbered from the low end of each byte. For i 10 this is bit 2 of data[5].
        if ((data[4 + i / 8] & (1 << i % 8)) != 0) {
            return true;
        }
        return false;
    }

    private static int readUnsigned16(byte[] data) {
        int i = 0;
        // Bytes 2 and 3 are read big-endian. The outer mask undoes the short's sign, so 0x80 0x00
        // gives 32768.
        return 0xffff & (short) (data[2] << 8 & 0xff00 | data[3] & 0xff);
    }

    private static void reset() {
        cameraX2 = 0;
        cameraY2 = 0;
        cursorX2 = 0;
        currentIndex = 0;
        clipStackX[0] = 0;
        clipStackX[1] = 0;
        clipStackY[0] = 0;
        clipStackY[1] = 0;
        // Positions carry 10 fractional bits. A tileSize of 16 gives 64 << 10 = 65536.
        baseScale = (GameScreen.tileSize << 2) << 10;
        delta[0] = 0;
        delta[1] = 0;
        baseId = baseScale;
        bufferSize = 512;
        for (byte b = 0; b < 8; b++) {
            // -1 marks an empty slot.
            frameTimes[b] = -1;
        }
        defaultByte = -1;
        drawMode = 0;
    }

    private static int getCurrentSlot() {
        // The result is -1 until defaultByte is non-negative.
        if (defaultByte > -1) {
            return frameTimes[0];
        }
        return -1;
    }

    // Sets a new target position; when jumping, the view snaps there at once, otherwise a step toward it is computed.
    private static void setTarget(int x, int y, boolean clip) {
        // Repeating the current target leaves the step and loadCounter untouched.
        if (x == clipStackY[0] && y == clipStackY[1]) {
            return;
        }
        clipStackY[0] = x;
        clipStackY[1] = y;
        loadCounter = 0;
        // In mode 1 the current position is first copied from dirtyRectX.
        if (drawMode == 1) {
            clipStackX[0] = dirtyRectX[0];
            clipStackX[1] = dirtyRectX[1];
        }
        int[] deltaRef;
        int axis;
        int value;
        if (clip) {
            clipStackX[0] = clipStackY[0];
            clipStackX[1] = clipStackY[1];
            if (drawMode == 1) {
                dirtyRectX[0] = clipStackX[0];
                dirtyRectX[1] = clipStackX[1];
                clampOrigin();
                updateOffsets();
                drawTiles(cameraX2, cameraY2);
            }
            deltaRef = delta;
            axis = 0;
            int[] deltaAlias = delta;
            value = 0;
            // A jump leaves no step. The branch below writes delta[0] = 0 through deltaRef.
            deltaAlias[1] = 0;
        } else {
            // The step starts at half the remaining distance on each axis.
            delta[0] = clipStackY[0] - clipStackX[0] >> 1;
            delta[1] = clipStackY[1] - clipStackX[1] >> 1;
            normalize(delta, delta);
            // Non-negative components below 128 are raised to 128. Negative ones pass unchanged.
            delta[0] = delta[0] < 128 && delta[0] >= 0 ? 128 : delta[0];
            delta[1] = delta[1] < 128 && delta[1] >= 0 ? 128 : delta[1];
            // The sign comes from the direction to the target. The y sign is applied by the
            // assignment after the branch.
            delta[0] = clipStackY[0] - clipStackX[0] < 0 ? -delta[0] : delta[0];
            deltaRef = delta;
            axis = 1;
            value = clipStackY[1] - clipStackX[1] < 0 ? -delta[1] : delta[1];
        }
        deltaRef[axis] = value;
    }

    // Centres the view on the tracked point, kept inside the world bounds.
    private static void clampOrigin() {
        short halfW = (short) (bufferWidth >> 1);
        short halfH = (short) (bufferHeight >> 1);
        short focusX = (short) (dirtyRectX[0] >> 10);
        short focusY = (short) (dirtyRectX[1] >> 10);
        if (focusX < halfW) {
            focusX = halfW;
        }
        if (focusY < halfH) {
            focusY = halfH;
        }
        // keyHoldTime and keyDelay are the right and bottom limits here. If the world is narrower
        // than the view, this clamp wins over the left one. With halfW 120 and limit 200, cameraX2
        // becomes -40.
        if (focusX + halfW > keyHoldTime) {
            focusX = (short) (keyHoldTime - halfW);
        }
        if (focusY + halfH > keyDelay) {
            focusY = (short) (keyDelay - halfH);
        }
        // The previous camera position is saved before it is replaced.
        cameraX = GameScreen.cameraX2;
        cameraY = GameScreen.cameraY2;
        cameraX2 = (short) (focusX - halfW);
        cameraY2 = (short) (focusY - halfH);
        // cursorX2 and currentIndex hold the view's right and bottom edges. A camera at 100 with
        // width 240 gives 340.
        cursorX2 = (short) (cameraX2 + bufferWidth);
        currentIndex = (short) (cameraY2 + bufferHeight);
    }

    // With clamp set, pushes the actor inside the view; otherwise reports whether it is visible.
    private static boolean clipSprite(Actor actor, boolean clamp) {
        boolean result = false;
        int px = actor.x >> 10;
        int py = actor.y >> 10;
        short left = (short) (px - actor.halfWidth);
        short right = (short) (px + actor.halfWidth);
        short top = (short) (py - actor.halfHeight);
        short bottom = (short) (py + actor.halfHeight);
        if (clamp) {
            // Right is checked after left, so an actor wider than the view ends flush with the
            // right edge.
            if (left < cameraX2) {
                // The edge plus half size is shifted back by 10 bits into position units.
                actor.setX(cameraX2 + actor.halfWidth << 10);
            }
            if (right > cursorX2) {
                actor.setX(cursorX2 - actor.halfWidth << 10);
            }
            if (top < cameraY2) {
                actor.setY(cameraY2 + actor.halfHeight << 10);
            }
            if (bottom > currentIndex) {
                actor.setY(currentIndex - actor.halfHeight << 10);
            }
            // The clamp mode always reports true.
            result = true;
        } else {
            if (left > cameraX2 || right < cursorX2 || top > cameraY2 || bottom < currentIndex) {
                if (left >= cameraX2 && left <= cursorX2 || right >= cameraX2 && right <= cursorX2) {
                    if (top >= cameraY2 && top <= currentIndex || bottom >= cameraY2 && bottom <= currentIndex || top <= cameraY2 && bottom >= currentIndex) {
                        result = true;
                    }
                    return result;
                }
                if ((top < cameraY2 || top > currentIndex) && (bottom < cameraY2 || bottom > currentIndex) || (left < cameraX2 || left > cursorX2) && (right < cameraX2 || right > cursorX2) && (left > cameraX2 || right < cursorX2)) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    private static void updateOffsets() {
        // Setting the last origin to -camX makes the tile shift at least camX for any non-negative
        // origin, which forces drawTiles into a full redraw.
        endX = -camX;
        endY = -camY;
        cameraX = GameScreen.cameraX2;
        cameraY = GameScreen.cameraY2;
        drawTiles(GameScreen.cameraX2, GameScreen.cameraY2);
    }

    // Redraws only the tile columns and rows that scrolled into the wrapping buffer.
    private static void drawTiles(int x, int y) {
        // camX and camY are the buffer's size in tiles and wrap it as a ring. With tileSize 16, x
        // 100 and camX 16: offsetX 4, level 6, wrapX 6, pixelX 96.
        offsetX = x % tileSize;
        offsetY = y % tileSize;
        level = x / tileSize;
        stage = y / tileSize;
        int tileDx = level - endX;
        int tileDy = stage - endY;
        if (tileDx != 0 || tileDy != 0) {
            int wrapX = level % camX;
            int wrapY = stage % camY;
            int pixelX = wrapX * tileSize;
            int pixelY = wrapY * tileSize;
            // A shift smaller than the buffer redraws only the new strips. A larger jump, or the
            // first call, redraws everything in up to four pieces split at the wrap point.
            if (tileDx < camX && tileDx > -camX && tileDy < camY && tileDy > -camY) {
                int colPixelX = cachedPixelX;
                int colTileX = cachedTileX;
                int colStart = endX + camX;
                int colCount = tileDx;
                int rowPixelY = cachedPixelY;
                int rowTileY = cachedTileY;
                int rowStart = endY + camY;
                int rowCount = tileDy;
                // Scrolling right, the new columns begin just past the old right edge (endX +
                // camX) at the old wrapped position. Scrolling left, they begin at the new origin.
                if (tileDx < 0) {
                    colPixelX = pixelX;
                    colTileX = wrapX;
                    colStart = level;
                    colCount = -tileDx;
                }
                if (tileDy < 0) {
                    rowPixelY = pixelY;
                    rowTileY = wrapY;
                    rowStart = stage;
                    rowCount = -tileDy;
                }
                if (tileDx != 0) {
                    // If the strip ends before the buffer's right edge it is drawn in one piece.
                    // Otherwise it is split where it wraps to column 0.
                    if (colTileX + colCount < camX) {
                        drawObjects(graphics, colPixelX, pixelY, colStart, stage, colCount, camY - wrapY);
                        if (pixelY != 0) {
                            drawObjects(graphics, colPixelX, 0, colStart, stage + (camY - wrapY), colCount, wrapY);
                        }
                    } else {
                        drawObjects(graphics, colPixelX, pixelY, colStart, stage, camX - colTileX, camY - wrapY);
                        drawObjects(graphics, 0, pixelY, colStart + (camX - colTileX), stage, colCount - (camX - colTileX), camY - wrapY);
                        if (pixelY != 0) {
                            drawObjects(graphics, colPixelX, 0, colStart, stage + (camY - wrapY), camX - colTileX, wrapY);
                            if (tileDx < 0) {
                                drawObjects(graphics, 0, 0, colStart + 1, stage + (camY - wrapY), colCount - (camX - colTileX), wrapY);
                            } else {
                                drawObjects(graphics, 0, 0, colStart, stage + (camY - wrapY), colCount - (camX - colTileX), wrapY);
                            }
                        }
                    }
                }
                if (tileDy != 0) {
                    if (rowTileY + rowCount < camY) {
                        drawObjects(graphics, pixelX, rowPixelY, level, rowStart, camX - wrapX, rowCount);
                        if (pixelX != 0) {
                            drawObjects(graphics, 0, rowPixelY, level + (camX - wrapX), rowStart, wrapX, rowCount);
                        }
                    } else {
                        drawObjects(graphics, pixelX, rowPixelY, level, rowStart, camX - wrapX, camY - rowTileY);
                        drawObjects(graphics, pixelX, 0, level, rowStart + (camY - rowTileY), camX - wrapX, rowCount - (camY - rowTileY));
                        if (pixelX != 0) {
                            drawObjects(graphics, 0, rowPixelY, level + (camX - wrapX), rowStart, wrapX, camY - rowTileY);
                            if (tileDy < 0) {
                                drawObjects(graphics, 0, 0, level + (camX - wrapX), rowStart + 1, wrapX, rowCount - (camY - rowTileY));
                            } else {
                                drawObjects(graphics, 0, 0, level + (camX - wrapX), rowStart, wrapX, rowCount - (camY - rowTileY));
                            }
                        }
                    }
                }
            } else {
                drawObjects(graphics, pixelX, pixelY, level, stage, camX - wrapX, camY - wrapY);
                if (wrapX != 0) {
                    drawObjects(graphics, 0, pixelY, level + (camX - wrapX), stage, wrapX, camY - wrapY);
                }
                if (wrapY != 0) {
                    drawObjects(graphics, pixelX, 0, level, stage + (camY - wrapY), camX - wrapX, wrapY);
                }
                if (wrapX != 0 && wrapY != 0) {
                    drawObjects(graphics, 0, 0, level + (camX - wrapX), stage + (camY - wrapY), wrapX, wrapY);
                }
            }
            // The cached wrapped origin is where the next incremental scroll starts its strips.
            cachedPixelX = pixelX;
            cachedPixelY = pixelY;
            cachedTileX = wrapX;
            cachedTileY = wrapY;
        }
        // This is recorded even when nothing was drawn, so the next call measures its shift from
        // here.
        endX = level;
        endY = stage;
    }

    private static boolean rectsOverlap(int[] rect1, int[] pos1, int[] rect2, int[] pos2) {
        // rect entries are min x, min y, max x and max y offsets from pos. Edges are inclusive, so
        // touching boxes overlap.
        if (pos1[0] + rect1[0] >= pos2[0] + rect2[0] && pos2[0] + rect2[2] >= pos1[0] + rect1[0] || pos1[0] + rect1[0] < pos2[0] + rect2[0] && pos1[0] + rect1[2] >= pos2[0] + rect2[0]) {
            if (pos1[1] + rect1[1] >= pos2[1] + rect2[1] && pos2[1] + rect2[3] >= pos1[1] + rect1[1] || pos1[1] + rect1[1] < pos2[1] + rect2[1] && pos1[1] + rect1[3] >= pos2[1] + rect2[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Returns the entry fraction (0..1024) of the segment into the box, or Integer.MAX_VALUE if it misses.
    private static int computeMinOffset(int[] startA, int[] endA, int[] centerB, int[] rectB, int[] range) {
        // range is in 1024ths of the segment and is narrowed once per axis.
        range[0] = 0;
        range[1] = 1024;
        if (!GameScreen.clipInterval(centerB[0] + rectB[0], centerB[0] + rectB[2], startA[0], endA[0], range)) {
            return Integer.MAX_VALUE;
        }
        if (!GameScreen.clipInterval(centerB[1] + rectB[1], centerB[1] + rectB[3], startA[1], endA[1], range)) {
            return Integer.MAX_VALUE;
        }
        return range[0];
    }

    public static final boolean findSeparation(int[] rect1, int[] center1, int[] rect2, int[] center2, int[] offset) {
        offset[0] = Integer.MAX_VALUE;
        offset[1] = Integer.MAX_VALUE;
        GameScreen.intersectSegments(offset, rect2, center2, rect1, center1);
        // Both fractions must lie within 0..1024. On a miss, offset is reset to zero.
        if (offset[0] >= 0 && offset[0] <= 1024 && offset[1] >= 0 && offset[1] <= 1024) {
            return true;
        }
        offset[0] = 0;
        offset[1] = 0;
        return false;
    }

    // Sweeps the box corners along the movement and keeps the earliest hit on the given segment.
    public static final boolean sweepCollision(int[] rect1, int[] center1, int[] rect2, int[] center2, int[] pts, int[] offset, int[] dir) {
        boolean z1 = false;
        counterPair[0] = rect2[0];
        counterPair[1] = rect2[1];
        cursorPos[0] = center2[0];
        cursorPos[1] = center2[1];
        cursorVel[0] = center2[0] - rect2[0];
        cursorVel[1] = center2[1] - rect2[1];
        int length;
        // The movement runs from rect2 to center2. It is swept only when non-zero and its
        // projection on dir is zero or negative.
        if ((length = GameScreen.vectorLength(cursorVel)) != 0 && (GameScreen.dotProduct(cursorVel, dir) << 10) / length <= 0) {
            int best = Integer.MAX_VALUE;
            int[] hit = new int[2];
            // Odd pts entries are y offsets and even ones are x offsets, so the two loops visit
            // four corners.
            for (int i = 1; i < 4; i += 2) {
                counterPair[1] = rect2[1] + pts[i];
                cursorPos[1] = center2[1] + pts[i];
                for (int j = 0; j < 4; j += 2) {
                    counterPair[0] = rect2[0] + pts[j];
                    cursorPos[0] = center2[0] + pts[j];
                    hit[1] = Integer.MAX_VALUE;
                    hit[0] = Integer.MAX_VALUE;
                    GameScreen.intersectSegments(hit, counterPair, cursorPos, rect1, center1);
                    if (hit[0] >= 0 && hit[0] <= 1024 && hit[1] >= 0 && hit[1] <= 1024) {
                        if (hit[0] < best) {
                            best = hit[0];
                        }
                        z1 = true;
                    }
                }
            }
            if (z1) {
                // Only offset[0] is written, and only on a hit. offset[1] keeps the caller's
                // value.
                offset[0] = best;
            }
            return z1;
        }
        return false;
    }

    // Narrows range to the part of start..end that lies within min..max.
    private static final boolean clipInterval(int min, int max, int start, int end, int[] range) {
        int span;
        // Spans under 128 units count as stationary. Only the start point is tested and range
        // stays unchanged.
        if (Math.abs(span = end - start) < 128) {
            if (start >= min && start <= max) {
                return true;
            }
            return false;
        }
        // Entry and exit are fractions of the segment in 1024ths. For min 0, max 1000, start -500
        // and end 1500 they are 256 and 768.
        int low = (min - start << 10) / span;
        int high = (max - start << 10) / span;
        // A negative span gives the bounds in reverse order.
        if (low > high) {
            int swap = low;
            low = high;
            high = swap;
        }
        // Fails when the interval no longer overlaps range. Otherwise range keeps only the
        // intersection.
        if (range[0] <= high && low <= range[1]) {
            range[0] = Math.max(range[0], low);
            range[1] = Math.min(range[1], high);
            return true;
        }
        return false;
    }

    public static GameCanvas createScreen() {
        canvas = new GameCanvas();
        display = Display.getDisplay(gameInstance);
        // parseInt throws on a non-numeric property. The value must be set before resizeBuffer,
        // which adds it to the height.
        canvasVariance = Integer.parseInt(gameInstance.getAppProperty("Glu-Canvas-Variance", "0"));
        resizeBuffer(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    private static void saveFlagRecord() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            Object placeholder = null;
            dataOutputStream.writeBoolean(musicOn);
            // One boolean is written and the rest is zero padding, so the record size stays fixed.
            int size = 512 - byteArrayOutputStream.size();
            // Pad the record to a fixed 512 bytes.
            while (size-- > 0) {
                byteArrayOutputStream.write(0);
            }
            byteArrayOutputStream.close();
            writeRecord(0, 1, byteArrayOutputStream.toByteArray());
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static void resizeBuffer(int width, int height) {
        // The buffer is taller than the canvas by the variance property.
        int bufferH = height + canvasVariance;
        // The image is only rebuilt while paused, and only when it is missing or too small. It
        // never shrinks.
        if (paused && (cachedImage == null || bufferH > bufferHeight || width > bufferWidth)) {
            cachedImage = null;
            cachedImage = Image.createImage(width, bufferH);
        }
        bufferWidth = width;
        centerX = width >>> 1;
        bufferHeight = bufferH;
    }
}
