import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so every instance of this class shares it.
 */
public final class Engine
{
    private Image background;
    private int background2;
    private static short[] charWidths;
    private static short[] nodeFlags;
    private static int activeCount;
    private static int lastCount;
    private static boolean initialized      = false;
    private static boolean dirty            = false;
    private static short[] frameY;
    private static short[] frameIndex;
    private static short[] frameH;
    private static short[] angleTable2;
    private static short[] frameDy;
    public static short[] frameTable;
    private static int cacheOffset;
    private static short[] heightMap;
    private static short[] hudHeights;
    private static short[] flagTable;
    private static byte[] byteBuffer;
    private static short cameraX                   = 0;
    private static short cameraY                   = 0;
    private static short cursorX                  = 0;
    private static short currentIndex               = 0;
    private static int[] dirtyRectX           =new int[2];
    private static int[] clipStackX              =new int[2];
    private static int[] clipStackY              =new int[2];
    private static int[] delta              =new int[2];
    private static int loadCounter              = 0;
    private static int baseId = ((Engine) null).baseScale;
    private static int bufferSize             = 512;
    private static int[] frameTimes                  =new int[8];
    private static byte defaultByte            = -1;
    private static byte drawMode                 = 0;
    private static Image bgTile;
    public static Image overlayImage;
    private static int bgWidth;
    private static int bgHeight;
    private static int cachedPixelX;
    private static int cachedPixelY;
    private static int offsetX;
    private static int offsetY;
    private static int cameraX2;
    private static int cameraY2;
    private static int[] cursorPos = new int[2];
    private static int[] cursorVel = new int[2];
    private static boolean[] keyHeld = new boolean[3];
    private static GameCanvas canvas;
    public static Game_CoD5_1P gameInstance;
    public static Thread[] workers        =new Thread[7];
    public static int fontSize;
    private static boolean firstRun         = true;
    private static boolean enabled      = true;
    private static boolean loadedFlag          = false;
    public static Display display;
    private static int bufferHeight;
    private static int bufferWidth;
    private static Image cachedImage = null;
    private static long startTime;
    private static long frameDelta;
    private static Thread gameThread;
    private static boolean cheatsEnabled;
    private static boolean canInput            = true;
    private static int cursorStep;
    private static int[] itemCounts;
    private static int itemIndex;
    private static boolean confirmPending;
    private static boolean clearScreen;
    private static int[] enemyCounts;
    private static int boxFill;
    private static int boxBorder;
    private static boolean boxVisible;
    private static int      ammo;
    private static int      boxY;
    private static int animFrame;
    private static int animTarget;
    private static int lastKey;
    private static int cursorState;
    private static int lastSelected;
    public static boolean     isSpecialMode;
    private static Engine           activeScreen;
    private static int loaderX;
    private static int loaderY;
    private static int loaderPhase;
    private static int counterA;
    static                  boolean   checkFlag;
    private static byte[] rawBuffer;
    private static int[] atanTable;
    private static long[] bitMasks;
    private static int cursorStep2;
    private static Animation2          activeScreen2;
    private static Animation2          itemSpriteAlt;
    private static Animation2          cursorSprite;
    private static Animation2          fourthMenu;
    private static Animation2          fifthMenu;
    private static int                 hoverIndex;
    private static int                 cursorX2;
    private static boolean             fadeActive;
    private static int dragStartX;
    private static int                 actionTarget;
    private static boolean             introFlag;
    private static int                 prevKey;
    private static int introTicks;
    private static DataInputStream dataStream;
    private static boolean dialogDone;
    public static int exitCode;
    private static boolean blinkActive;
    private static int [] boxOffsetX;
    private static int [] boxOffsetY;
    private static int [] boxSizeW;
    private static int [] boxSizeH;
    private static boolean isFrozen;
    private static int[] menuIds;
    private static boolean[][] keyFlags;
    private static TextFont            bigFont;
    private static int                 footerLine;
    private static int                 hudTop;
    private static int                 hudRight;
    private static int                 hudBottom;
    private static int                 hudPad;
    private static int                 hudGap;
    private static int                 hudExtra;
    private static boolean            atStart;
    public static int                tileSize;
    private static int                 bandHeight;
    private static int                 levelCount;
    private static int                 frameCount;
    private static byte[]              inputBuffer;
    private static SpriteFrame[] commandList;
    /**
     * Acts only while the loop is marked running (enabled false). With stopThread the thread
     * reference is dropped and enabled goes back to true, which lets startAnimation start a new
     * thread. loadedFlag is set on every call.
     */
    protected static void setRunning(boolean stopThread) {
        if (!enabled) {
            if (stopThread) {
                gameThread = null;
                enabled = true;
                isFrozen = true;
            }

            dialogDone = true;
            clearFlag(-1);
            canInput = true;
        }

        loadedFlag = true;
    }

    /**
     * enabled doubles as a guard: it is false while a loop thread exists, so repeated calls start
     * no second thread.
     */
    protected static void startAnimation() {
        if (enabled) {
            enabled = false;
            isFrozen = false;
            blinkActive = true;
            startTime = System.currentTimeMillis();
            frameDelta = 1000L;
            gameThread = new Thread(canvas);
            gameThread.start();
        }

    }
    /**
     * fontSize is written before start(), so the new thread sees this index; a later call
     * overwrites it.
     */
    private static void startWorker(int index)
    {
        fontSize = index;
        workers[index] = new Thread(gameInstance);
        workers[index].start();
    }
    /**
     * The text box is inset 15 pixels on each side, so both sizes shrink by 30. With applyLayout
     * the HUD metrics are copied from enemyCounts, which must hold at least 8 entries; entry 6
     * equal to 1 sets atStart.
     */
    private static void layoutRow(int textId, boolean applyLayout)
    {
        boxOffsetX[cursorStep]       = ammo + 15;
        boxOffsetY[cursorStep]  = boxY + 15;
        boxSizeW[cursorStep]        = animFrame - 30;
        boxSizeH[cursorStep]     = animTarget - 30;
        if (!applyLayout)
            setText(readString(textId + 570360163), cursorStep, true, false);
        else
        {
            String text=     readString(textId + 570360163);
           
            int[] sizes = enemyCounts;
            setText(text, cursorStep, true, false);
            footerLine   = sizes[0];
            hudRight    = sizes[1];
            hudBottom = sizes[2];
            hudPad     = sizes[3];
            hudGap        = sizes[4];
            hudExtra    = sizes[5];
            hudTop       = sizes[7];
            atStart     = sizes[6]==1;
        }
    }

    public static final void loadLevel(int level)
    {
        resetState();

        dataStream = openResource(level + 587268386);
        Actor actor = Actor.spawn(level + 6, 0, 0, (byte) -1, (byte) 0);
        lastKey  = actor.getId();
        addNode(actor);
        reset();
        startIntro();
    }
    /**
     * With clearCommands the recorded input and command list are dropped as well. System.gc runs
     * after every reference is released, so the freed level data can be collected before the next
     * load.
     */
    private static void resetLevel(boolean clearCommands)
    {
        resetState();
        if (clearCommands)
        {
            levelCount        = 0;
            frameCount          = 0;
            inputBuffer = null;
            commandList  = null;
        }
        clearNodes();
        Actor.removeAll();
        reset();
        lastSelected = -1;
        clearScreen      = false;
        confirmPending   = false;
        lastKey              = -1;
        cursorState          = 0;
        System.gc();
    }
    public static final boolean runSetup()
    {
        boolean ready = false;
        while (!ready)
            ready = loadStep();

        if (ready)
        {
            int mode = 0;
            // Every sprite load gets mode -1 when keyFlags[5][0] is off.
            if (!keyFlags[5][0])
                mode = -1;

            activeScreen2 = new Animation2();
            itemSpriteAlt = new Animation2();
            cursorSprite  = new Animation2();
            fourthMenu   = new Animation2();
            fifthMenu      = new Animation2();
            int size=5;
            activeScreen2.load(size, mode);
            itemSpriteAlt.load(size, mode);
            cursorSprite.load(size,mode);
            fourthMenu.load(size, mode);
            fifthMenu.load(size, mode);
            activeScreen2.setAnimation(3, false, 0);
            itemSpriteAlt.setAnimation(6 - 2, false, 0);
            cursorSprite.setAnimation(7 - 2, false, 0);
           
            fourthMenu.setAnimation(0, false, 0);
            fifthMenu.setAnimation(1, false, 0);
            fifthMenu.prepare();
            fourthMenu.prepare();
            activeScreen2.prepare();
            hoverIndex    = fifthMenu.frameInfo[4];
            cursorX2        = bufferWidth - tileSize - activeScreen2.frameInfo[4]*10;
            // Shift binds weaker than +, so this is (tileSize + hoverIndex) / 2.
            fifthMenu.setPosition(tileSize + hoverIndex >> 1, bandHeight >> 1);
            cursorStep2 = 3;
            fadeActive    = false;
            applyToSlot(lastKey, 154);
            int textId = 570360157 + exitCode;
            introFlag  = true;
            introTicks = 0;
            // The text slot is allocated once and reused on later calls.
            if (prevKey == -1)
                prevKey = nextId();

            int slot = prevKey;
            int width = bufferWidth;
            // One big-font line stays free at the bottom for the prompt drawBackground draws
            // there.
            int height = bufferHeight - bigFont.getHeight();
            int[] xs = boxOffsetX;
            int[] ys = boxOffsetY;
            int[] widths = boxSizeW;
            int[] heights = boxSizeH;
            xs[slot] = 0;
            ys[slot] = 0;
            widths[slot] = width;
            heights[slot] = height;
            setText(readString(textId), prevKey, true, false);
        }

        return ready;
    }

    private static void startIntro()
    {
        // 2000 starts the footer countdown consumed by tickTimer.
        lastSelected = 2000;
        setMessages(0, 570360135);
    }

    /**
     * lastSelected is a countdown: -1 idle, positive ticks remaining, 0 expired. The 0 state lasts
     * exactly one call before returning to -1, so code polling it sees expiry once. Example: 2000
     * with elapsed 1500 leaves 500, a call with 600 gives 0, the next gives -1.
     */
    private static void tickTimer(int elapsed) {
        if (lastSelected >= 0) {
            if (lastSelected == 0) {
                lastSelected = -1;
                return;
            }

            if (elapsed >= lastSelected) {
                lastSelected = 0;
                return;
            }

            lastSelected -= elapsed;
        }

    }
    private static int updateGame(int deltaTicks)
    {
        // Every timer below runs on half the tick count.
        int step = deltaTicks >> 1;
        if (cheatsEnabled)
        {
            // cacheOffset holds the previous input bits; XOR finds the changed ones, and the
            // toggle fires only on the press of bit 512, not on its release.
            if (((dragStartX ^ cacheOffset) & 0b1000000000) > 0)
            {
                if (((dragStartX & 512) == 512 ? true : false)!=false)
                {
                    if (!initialized)
                        initialized = true;
                    else
                        initialized = false;

                }
            }

            if (hasFlag(16*512)!=false)
            {
                dirty = !dirty;
            }

            if (hasFlag(1 << 9)!=false)
            {
                cursorState = 109;
            }

        }

        if (introFlag)
        {
            int elapsed = step;
            if (introFlag)
            {
                introFlag = !atStart;
                advanceText();
                if (!introFlag)
                    applyToSlot(lastKey, 195);
            }

            // At most 200 is added per tick and the count wraps past 400; drawBackground shows the
            // prompt while it is above 200, so the prompt blinks.
            if ((introTicks += Math.min(200, elapsed)) > 400)
                introTicks = 0;

        }
        else if (confirmPending)
        {
            if (confirmPending)
            {
                advanceText();
                if (atStart  )
                {
                    ++itemIndex;
                    // The item list ends at its length or at the first -1, whichever comes first.
                    if (itemIndex != itemCounts.length && itemCounts[itemIndex] != -1)
                        layoutRow(itemCounts[itemIndex], false);
                    else
                    {
                        boxVisible = false;
                        confirmPending   = false;
                    }
                }
            }

            tickTimer(step);
        }
        else
        {
            int target = actionTarget;
            int changed = dragStartX ^ cacheOffset;
            // Stored before the loop, so the loop tests the new state of each changed bit.
            cacheOffset = dragStartX;

            // Bits 1<<4 through 1<<24 map to keys 0..20; a press posts event 76+key (76..96), a
            // release 97+key (97..117).
            int bit = 16;
            if (bit <= 16777216 && changed != 0)
                for (int key = 0; bit <= 16777216 && changed != 0; bit <<= 1)
                {
                    if ((changed & bit) != 0) //flag changed
                    {
                        if ((cacheOffset & bit) != 0) //flag on
                        {
                            Actor.postEvent(target, key + 76);
                        }
                        else
                        {
                            Actor.postEvent(target, key + 97);
                        }
                    }

                    ++key;
                }

            int actorStep = step;
            int timerStep = step;

            // Per-timer state for this frame: 1 still running, 2 period wrapped with the remainder
            // kept, 3 step at least as long as the period. Example: duration 100, total 90, step
            // 20 gives 110, so 10 is kept and the state is 2.
            for (int k = 0; k < 17; k++)
            {
                short duration = hudHeights[k];
                if (timerStep > 0)
                {
                    flagTable[k] += timerStep;
                    if (timerStep < duration  )
                    {
                        if (flagTable[k] > duration)
                        {
                            flagTable[k] -= duration;
                            byteBuffer[k] = 2;
                        }
                        else
                        {
                            byteBuffer[k] = 1;
                        }
                    }
                    else
                    {
                        byteBuffer[k] = 3;
                    }
                }

            }

            // Actors update between setting and clearing the timer states, so each state is
            // visible to them for exactly this frame.
            Actor actor;
            int k;
            for (k = 0; k < Actor.count; ++k)
            {
                actor = Actor.get(k);
                actor.update(actorStep);
            }

            for (k = 0; k < 17; ++k)
            {
                if (byteBuffer[k] == 3)
                {
                    // A timer overrun by a whole step restarts from 0.
                    flagTable[k] = 0;
                }

                byteBuffer[k] = 0;
            }

            int moveStep = step;
            // loadCounter ramps up by bufferSize per step and never exceeds baseId; below it
            // scales the movement as a factor over 1024.
            if (loadCounter < baseId)
            {
                loadCounter = loadCounter + (bufferSize * moveStep);
                if (loadCounter > baseId)
                    loadCounter = baseId;

            }

            int amount;
            for (k = 0; k < 2; ++k)
            {
                if (clipStackX[k] != clipStackY[k])
                {
                    amount = delta[k] * loadCounter >> 10;
                    amount = amount * moveStep >> 10;
                    clipStackX[k] += clipStackX[k] < clipStackY[k] ? amount : -amount;
                    if (clipStackX[k] < clipStackY[k])
                    {
                        clipStackX[k] += amount;
                        if (clipStackX[k] > clipStackY[k])
                            clipStackX[k] = clipStackY[k];
                    }
                    else
                    {
                        clipStackX[k] -= amount;
                        if (clipStackX[k] < clipStackY[k])
                            clipStackX[k] = clipStackY[k];
                    }
                }
            }

            // Mode 1 follows the moving offset until it reaches its target, then locks onto actor
            // frameTimes[0] (mode 2), or stops (mode 0) when defaultByte is -1.
            if (drawMode == 1)
            {
                dirtyRectX[0] = clipStackX[0];
                dirtyRectX[1] = clipStackX[1];
                if (clipStackX[0] == clipStackY[0] && clipStackX[1] == clipStackY[1])
                {
                    if (defaultByte != -1)
                    {
                        drawMode = 2;
                        clipStackY[1] = clipStackX[1] = 0;
                        actionTarget = frameTimes[0];
                        clipStackY[0] = clipStackX[0] = 0;
                        applyToSlot(frameTimes[0], 146);
                    }
                    else
                    {
                        drawMode = 0;
                    }
                }
            }
            else
            {
                if (drawMode == 2)
                {
                    dirtyRectX[0] = Actor.get(frameTimes[0]).x + clipStackX[0];
                    dirtyRectX[1] = Actor.get(frameTimes[0]).y + clipStackX[1];
                }
            }

            // The camera moves at most one tile per axis per pass, and tiles are drawn at every
            // intermediate position, so a jump longer than a tile still fills each strip it
            // crosses.
            clampOrigin();
            while (cameraX2 != cameraX || cameraY2 != cameraY)
            {
                if (cameraX2 < cameraX)
                {
                    cameraX2 = Math.min(cameraX2 + tileSize, cameraX);
                }else
                {
                    if (cameraX2 > cameraX)
                        cameraX2 = Math.max(cameraX2 - tileSize, cameraX);
                }

                if (cameraY2 < cameraY)
                {
                    cameraY2 = Math.min(cameraY2 + tileSize, cameraY);
                }else
                {
                    if (cameraY2 > cameraY)
                        cameraY2 = Math.max(cameraY2 - tileSize, cameraY);
                }

                drawTiles(cameraX2, cameraY2);
            }

            for (k = 0; k < Actor.count; ++k)
            {
                actor = Actor.get(k);
                if (actor.spriteId != -1)
                {
                    boolean nowVisible = clipSprite(actor, false);
                    if (nowVisible != actor.visible)
                    {
                        if (nowVisible)
                            addNode(actor);
                        else if (actor.findProperty(2) == -1)
                        {
                            if (actor.pinned!=false || actor.persistent!=false)
                            {
                                freeNode(slotOf(k));
                            }
                            else
                            {
                                int slot;
                                if ((slot = slotOf(k)) != -1)
                                {
                                    int ownerId = nodeId(slot);
                                    Actor owner = Actor.get(ownerId);
                                    owner.stop();
                                    owner.detach();
                                    removeNode(slot);
                                   
                                }
                            }
                        }

                        actor.setVisible(nowVisible);
                    }
                }
            }

            // build the draw list: front layer first, then the rest by depth, then the back layer
            lastCount = 0;
            // In nodeFlags, front entries grow up from 0, back entries grow down from 39 and
            // unsorted ones start at 40. This holds only while all entries together number at most
            // 40. An actor whose property 12 value is neither 0 nor 1 is left out of the list.
            int frontCount = 0;
            int backCount = 0;

            int index2;
            for (index2 = 0; index2 < activeCount; index2++)
            {
                if ((actor = Actor.get(nodeId(index2))).visible && actor.active)
                {
                    int property;
                    if ((property = actor.findProperty(12)) == -1)
                    {
                        nodeFlags[lastCount + 40] = actor.index;
                        lastCount++;
                    }
                    else
                    {
                        if ((Actor.propertyData[property + 1]) == 0)
                        {
                            nodeFlags[40 - backCount++ - 1] = actor.index;
                        }
                        else if (Actor.propertyData[property + 1] == 1)
                        {
                            nodeFlags[frontCount++] = actor.index;
                        }
                    }
                }
            }

            int minSlot = 0;

            // Selection sort by getDepth, lowest first; each picked entry is marked -1 so it is
            // not picked again. Cost grows with the square of the count.
            for (index2 = frontCount; index2 < frontCount + lastCount; ++index2)
            {
                int smallestZ = Integer.MAX_VALUE;

                for (int slot = 0; slot < lastCount; slot++)
                {
                    if (nodeFlags[slot + 40] != -1)
                    {
                        int depth = Actor.get(nodeFlags[slot + 40]).getDepth();
                        if (depth < smallestZ)
                        {
                            smallestZ = depth;
                            minSlot = slot;
                        }
                    }
                }

                nodeFlags[index2] = nodeFlags[minSlot + 40];
                nodeFlags[minSlot + 40] = -1;
            }

            lastCount += frontCount;

            // Back entries come out in reverse order of collection: the last one stored, at the
            // lowest index, is appended first.
            while (backCount > 0)
            {
                nodeFlags[lastCount] = nodeFlags[40 - --backCount - 1];
                ++lastCount;
            }

            tickTimer(step);
        }

        if (isSpecialMode!=false)
        {
            updateOffsets();
            isSpecialMode = false;
        }

        return cursorState;
    }

    private static void drawBackground(Graphics g)
    {
        if (introFlag)
        {
            g.setColor(0);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
            drawText(g);
            if (introTicks > 200)
            {
                String text = readString(570360138);
                bigFont.drawString(g, text, (bufferWidth - bigFont.stringWidth(text)) / 2, bufferHeight - bigFont.getHeight());
            }

        }
        else
        {
            if (!confirmPending || !clearScreen)
            {
                Graphics gra = g;
                // The tile is drawn up to four times so it wraps on both axes when the scroll
                // offset is not on a tile edge. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (cachedPixelX != 0 && cachedPixelY != 0) //X,Y
                {
                    gra.drawImage(bgTile, -cachedPixelX - offsetX, -cachedPixelY - offsetY, 20);
                    gra.drawImage(bgTile, bgWidth - cachedPixelX - offsetX, -cachedPixelY - offsetY, 20);
                    gra.drawImage(bgTile, -cachedPixelX - offsetX, bgHeight - cachedPixelY - offsetY, 20);
                    gra.drawImage(bgTile, bgWidth - cachedPixelX - offsetX, bgHeight - cachedPixelY - offsetY, 20);
                }
                else
                {
                    if (cachedPixelX != 0) //X
                    {
                        gra.drawImage(bgTile, -cachedPixelX - offsetX, -offsetY, 20);
                        gra.drawImage(bgTile, bgWidth - cachedPixelX - offsetX, -offsetY, 20);
                    }
                    else if (cachedPixelY != 0) //Y
                    {
                        gra.drawImage(bgTile, -offsetX, -cachedPixelY - offsetY, 20);
                        gra.drawImage(bgTile, -offsetX, bgHeight - cachedPixelY - offsetY, 20);
                    }
                    else
                    {
                        gra.drawImage(bgTile, -offsetX, -offsetY, 20);
                    }
                }

                Graphics g2 = g;
                for (int i = 0; i < lastCount; i++)
                {
                    int index = nodeFlags[i];
                   Actor.instances[index].paint(0, g2, true);
                }

                if (cheatsEnabled)
                {
                    if (initialized)
                    {
                        // Counts turn red above 20 visible nodes or 52 actors in total.
                        if (activeCount > 4 * 5)
                            g2.setColor(255, 0, 0);
                        else
                            g2.setColor(0, 255, 0);

                        g2.drawString("Characters: " + activeCount, 10, 10, 0);
                        if (Actor.count > 4 * 13)
                            g2.setColor(255, 0, 0);
                        else
                            g2.setColor(0, 255, 0);

                        g2.drawString("TotalChars: " + Actor.count, 10, 24, 0);
                    }
                }

                drawOverlay(g);
            }

            Graphics g1 = g;
            if (confirmPending     )
            {
                if (clearScreen)
                {
                    g1.setColor(0);
                    g1.fillRect(0, 0, bufferWidth, bufferHeight);
                }

                if (boxVisible)
                {
                    Graphics gfx = g1;
                    if (boxVisible)
                    {
                        int boxW = animFrame;
                        int boxH = animTarget;
                        int left = ammo       + (animFrame     - boxW) / 2;
                        int top = boxY    + (animTarget - boxH) / 2;
                        gfx.setColor(boxBorder);
                        gfx.fillRect(left, top, boxW, boxH);
                        gfx.setColor(boxFill);
                        // The fill is inset 7 pixels per side, leaving the border color as a
                        // frame.
                        gfx.fillRect(left + (2 + 5), top + (5 + 2), boxW - 14, boxH - 14);
                    }

                    drawText(g1);
                }

            }

            // The footer shows while the countdown runs and on the one call after it expires.
            if (lastSelected != -1)
                drawFooter(g);

        }
    }

    /**
     * readFully blocks until all bytes arrive and throws EOFException if the stream ends first.
     */
    private static byte[] readBytes(DataInputStream stream, int length) throws IOException
    {
        byte[] data = new byte[length];
        stream.readFully(data);
        return data;
    }

    /**
     * Big-endian: high byte first. The value is returned unchanged.
     */
    private static short writeShort(byte[] buffer, int offset, short value)
    {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
        return value;
    }

    public static byte[] loadResource(int resourceId)
    {
        int patchOffset = 41;
        byte[] patch;
        byte[] base;
        // Bits 0x1f000000 equal to 0x06000000 with the 0x00ff0000 byte zero select the merged
        // form; the index is the low 15 bits, and the patch id sits two entries after the base id
        // in menuIds.
        if ((resourceId & 0x1f000000) == 100663296)
        {
            int index = resourceId & 0x7fff;
            if ((resourceId & 16711680) == 0)
            {
                int baseRes = menuIds[index];
                int patchRes = menuIds[index + 2];
                base = loadResource(baseRes);
                patch = loadResource2(patchRes);
                // Without a patch the base array itself is returned, not a copy.
                if (patch == null)
                    return base;

                // the patch overwrites a copy of the base data from the fixed offset on
                byte[] merged = new byte[base.length];
                System.arraycopy(base, 0, merged, 0, base.length);
                // Base stays untouched; the patch must fit in base.length - 41 bytes or arraycopy
                // throws IndexOutOfBoundsException.
                System.arraycopy(patch, 0, merged, patchOffset, patch.length);
                return merged;
            }
        }

        return loadResource2(resourceId);
    }

    private static void updatePopup(int elapsed)
    {
        boolean timedOut = false;
        // counterA grows by at most 200 per call; in phase 2 the popup times out once it passes
        // 800.
        counterA += Math.min(elapsed, 200);
        if (loaderPhase == 2 && counterA > 800)
            timedOut = true;

        // checkFlag makes this run once per load; phase 3 ends only after checkFlag is false
        // again.
        if ((timedOut || hasFlag(8 * 2097152) && !hasFlag(4194304)) && !checkFlag)
        {
            loaderPhase = 3;
            enqueue(0, 0);
            enqueue(0, 1);
            enqueue(1, 0);
            enqueue(3, 0);
            enqueue(4, 0);
            enqueue(5, 0);
            startWorker(5);
            checkFlag = true;
            if (!timedOut && activeScreen != null)
            {
                // Shift binds weaker than -, so this centres the screen: (bufferWidth - width) /
                // 2.
                loaderX = bufferWidth - activeScreen.getWidth2() >> 1;
                loaderY = bufferHeight - activeScreen.getHeight3() >> 1;
            }
        }

        if (loaderPhase == 3 && !checkFlag)
        {
            activeScreen = null;
            getLabel(16);
            loaderPhase = 4;
        }

    }
    private static void paintPopup(Graphics graphics)
    {
        if (loaderPhase != 4)
        {
            if (activeScreen != null)
                activeScreen.draw(graphics, loaderX, loaderY);

        }
    }

    // sine of an angle in degrees, scaled so that 1024 stands for 1
    private static int sinFixed(int angle)
    {
        boolean lowerHalf = false;
        boolean negative = false;
        if (angle < 0)
        {
            angle = -angle;
            negative = true;
        }

        // Reduces to 0..359; only non-negative angles reach this loop.
        while (angle >= 360)
            angle -= 360;

        // Mirrors into 0..90 and keeps the sign, since the table covers one quarter wave.
        if (angle > 180)
        {
            angle = 360 - angle;
            lowerHalf = true;
        }

        if (angle > 90 && angle <= 180)
            angle = 180 - angle;

        int index = angle * 90 / 90;
        int value;
        // Entries are read as unsigned bytes, 0..255; index 90 lies past the table and takes the
        // peak 256.
        if (index < 90)
        {
            if (rawBuffer == null)
                rawBuffer = new byte[]
                {
                    0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91,
                    95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                    -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
                    -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6,
                    -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1
                };

            value = rawBuffer[index];
            if (value < 0)
                value += 256;
        }
        else
        {
            value = 256;
        }

        if (lowerHalf)
            value = -value;

        if (negative)
            value = -value;

        // Shifting by 2 brings 256 to 1024. Example: -450 reduces to 90 with the sign kept, giving
        // -1024; 270 mirrors to 90 in the lower half, also -1024.
        return value << 2;
    }

    /**
     * The result has length about 1024. Example: (96,128) has length 160 and gives (614, 819). A
     * zero length, which includes any vector with both components in 0..31, yields (0,0).
     */
    public static final void normalize(int[] result, int[] vector)
    {
        int length = vectorLength(vector);
        if (length != 0)
        {
            result[0] = (vector[0] << 10) / length;
            result[1] = (vector[1] << 10) / length;
        }
        else
        {
            result[1] = 0;
            result[0] = 0;
        }

    }

    /**
     * Returns degrees 0..180 from the clamped cosine through a 51-entry table: cos 1024 gives 0, 0
     * gives 90, -1024 gives 180. The product of both lengths over 1024 must be nonzero, or the
     * division throws ArithmeticException.
     */
    private static int angleBetween(int[] vectorA, int[] vectorB)
    {
        int dotA = dotProduct(vectorA, vectorB);
        int dotB = vectorLength(vectorA);
        int dotC = vectorLength(vectorB);
        int scaledDot = dotA << 10;
        int lengths = dotB * dotC >> 10;
        int cos = scaledDot / lengths;
        int negative = 0;
        if (cos < -1024)
            cos = -1024;
        else if (cos > 1024)
            cos = 1024;
        if (cos < 0)
        {
            cos = -cos;
            negative = 1;
        }

        if (atanTable == null)
            atanTable = new int[]
            {
                0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90
            };        
        int angle = atanTable[cos * (atanTable.length - 1) >> 10];
        if (negative!=0)
            angle = -angle;

        angle = 90 - angle;
        return angle;
    }

    /**
     * Components are shifted right by 5 before squaring to keep the sum in int range; if it still
     * overflows the result is 65535 << 5. Precision is 32 units.
     */
    private static int vectorLength(int[] vector)
    {
        int x = vector[0] >> 5;
        int x2 = x * x;
        int y = vector[1] >> 5;
        int y2 = y * y;
        int sumsq = x2 + y2;
        int retval;
        if (sumsq < 0)
        {
            retval = 65535;
        }
        else if (sumsq != 0)
        {
            // integer square root by Newton's method
            int guess = sumsq << 2;
            int estimate = guess;
            int next;
            while (true)
            {
                next = (estimate + guess / estimate) / 2;
                // Stops once the estimate no longer decreases.
                if (estimate <= next)
                    break;

                estimate = next;
            }
            retval = next >>> 1;
        }
        else
        {
            retval = 0;
        }
        return retval << 5;
    }

    /**
     * Inputs are in 1024 scale; each product is shifted back, so the result stays in that scale.
     * int products overflow once components pass about 46340.
     */
    public static final int dotProduct(int[] v1, int[] v2)
    {
        return (v1[0] * v2[0] >> 10) + (v1[1] * v2[1] >> 10);
    }

    /**
     * Same, with 64-bit products for large components.
     */
    private static long dotProductLong(int[] v1, int[] v2)
    {
        return ((long) v1[0] * v2[0] >> 10) + ((long) v1[1] * v2[1] >> 10);
    }

}
