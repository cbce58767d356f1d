import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private Image image;
    private int lastKey2;
    private static short[] cellBuffer;
    private static short[] rowBuffer;
    private static int loadStep;
    private static boolean initialized = false;
    private static boolean godMode = false;
    private static short[] slotBuffer;
    private static short[] nodeState;
    private static short[] nodeKeys;
    private static short[] nodeValues;
    private static short[] linkTable;
    private static short[] rangeStarts;
    private static short[] rangeEnds;
    private static short[] pairFirst;
    private static short[] pairSecond;
    public static short[] dataTable;
    private static short[] sectionOffsets;
    public static int totalSectionSize;
    private static byte[] sectionDims;
    private static int sectionBudget;
    private static short[] sectionValues;
    private static short[] sectionExtra;
    private static byte[] sectionFlags;
    private static short shortCounter = 0;
    private static int[] pairBuffer = new int[2];
    private static int resourceCounter = 0;
    private static int initialScale = ((GameScreen) null).baseScale;
    private static int bufferLimit = 512;
    private static int frameTime;
    private static int elapsed;
    private static int originX;
    private static int originY;
    private static int cursorX;
    private static int cursorY;
    private static int areaWidth;
    private static int areaHeight;
    private static int offsetX;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static int[] pairValues = new int[2];
    private static boolean[] settingsFlags = new boolean[3];
    public static Game_CoD5_1P midlet;
    private static int clipHeight;
    private static int clipWidth;
    private static Image bufferImage = null;
    private static Thread worker;
    private static boolean cheatsEnabled;
    private static boolean needsRepaint = true;
    private static int[] levelIds;
    private static int levelIndex;
    private static boolean hasSavedState;
    private static int[] savedState;
    private static boolean pendingFlag;
    static boolean running;
    private static byte[] recordBuffer;
    private static final long[] longTable;
    private static Stack screenStack;
    private static boolean stackChanged;
    private static int animTick;
    private static int scrollPos;
    private static boolean soundOn;
    private static boolean touchEnabled;
    private static int tick;
    private static GameScreen arrowSprite;
    private static TextFont font;
    private static boolean transitionPending;
    public static int currentLevel;
    private static char[] headerText;
    private static char[] bodyText;
    private static char[] footerText;
    private static int screenDelay;
    public static boolean inGame;
    private static int[] boxX;
    private static int[] boxY;
    private static int[] boxWidth;
    private static int[] boxHeight;
    private static boolean dataReady;
    private static byte[] poolState;
    private static PoolItem[] pool;
    private static int selection;
    private static int lastSelection;
    private static boolean overlayActive;
    private static int currentState;
    private static GameScreen splashImage;
    private static String splashText;
    private static String extraText;
    private static boolean textBoxVisible;
    private static String boxText;
    private static int boxTextId;
    private static boolean revealMode;
    private static boolean boxClosing;
    private static boolean centerLines;
    private static boolean showArrows;
    private static int visibleLines;
    private static int firstLine;
    private static int boxOffsetX;
    private static int boxOffsetY;
    private static boolean atLastLine;
    private static char[][] wrappedText;
    private static int revealTick;
    private static int revealCount;
    private static boolean textFinished;
    private static int textBox;
    private static int arrowBox;
    public static int minFrameWidth;
    private static int minFrameHeight;
    private static int sheetCount;
    private static int requiredCount;
    private static byte[] requiredSheets;
    private static byte lastRequired;
    private static SpriteSheet[] sheets;
    private static int sectionValue0;
    private static int sectionValue5;
    private static int sectionValue6;
    private static int sectionValue15;
    private static int sectionValue9;
    private static int sectionValue11;
    private static int sectionValue16;
    private static int sectionValue8;
    private static int[] directionTable;
    private static int sectionValue14;
    private static int sectionValue3;
    private static int sectionValue2;
    private static int sectionValue13;
    private static int sectionValue7;
    private static int sectionValue4;
    private static int sectionValue10;

    private static void setState2(int state) {
        switch (state) {
            case 6:
            case 15:
            case 17:
                {
                    resetGame(true);
                    initMenu();
                    int index = 0;
                    System.gc();
                    overlayActive = false;
                    prepareTransition();
                    showScreen(4);
                    break;
                }
            case 8:
                if (hasSavedState) {
                    int[] saved = savedState;
                    saved[0] = boxTextId;
                    saved[1] = firstLine;
                    saved[2] = boxOffsetX;
                    saved[3] = boxOffsetY;
                    saved[4] = revealTick;
                    saved[5] = revealCount;
                    saved[7] = visibleLines;
                    saved[6] = textFinished ? 1 : 0;
                    saved[8] = 1;
                }
                selection = -1;
                lastSelection = -1;
                setState(2);
                overlayActive = true;
                animTick = 0;
                break;
            case 9:
                overlayActive = false;
                state = 102;
                animTick = 0;
                setState();
                if (hasSavedState) {
                    startLevel(levelIds[levelIndex], true);
                }
                break;
            case 10:
                overlayActive = false;
                state = 105;
                break;
            case 12:
                setState(11);
                overlayActive = true;
                break;
            default:
                break;
        }
        if (state >= 100) {
            int screen = state;
            transitionPending = false;
            switch (screen) {
                case 100:
                    headerText = getText(570360139).toCharArray();
                    bodyText = getText(570360141).toCharArray();
                    footerText = getText(570360140).toCharArray();
                    break;
                case 101:
                    inGame = true;
                    prepareTransition();
                    showScreen(6);
                    break;
                case 103:
                    requestState(12);
                    break;
                case 104:
                    if (!settingsFlags[2] && currentLevel > getSavedLevel()) {
                        writeRecord(1, 1, new byte[]{(byte) currentLevel});
                    }
                    if (currentLevel == 5) {
                        requestState(15);
                        break;
                    }
                    requestState(13);
                    break;
                case 105:
                    resetGame(false);
                    break;
                case 106:
                    resetGame(true);
                    break;
                case 108:
                case 109:
                    screenDelay = 2000;
                    break;
                default:
                    break;
            }
        } else {
            switch (state) {
                case 5:
                    showScreen(0);
                    break;
                case 7:
                    scrollPos = 0;
                    overlayActive = false;
                    break;
                case 16:
                    splashImage = new GameScreen(loadResource(570556712));
                    splashText = getText(570360129);
                    if (settingsFlags[2]) {
                        extraText = getText(0);
                    }
                    break;
                case 17:
                    setState(-11);
                    overlayActive = true;
                    break;
                default:
                    break;
            }
            needsRepaint = true;
        }
        currentState = state;
    }

    public static void loadGameData() {
        long pause = 20L;
        try {
            Thread.sleep(pause);
        } catch (InterruptedException e1) {}
        dataReady = false;
        int[] facts = loadIntTable(621281671);
        loadFacts(facts);
        DataInputStream stream = openStream(50332046);
        cellBuffer = new short[640];
        rowBuffer = new short[80];
        slotBuffer = new short[70];
        sectionValues = new short[17];
        sectionExtra = new short[17];
        sectionFlags = new byte[17];
        sectionOffsets = new short[19];
        sectionDims = new byte[36];
        // each section: offset grows by its size, dims hold two sizes 18 apart
        sectionOffsets[1] = (short) (sectionOffsets[0] + 5);
        sectionDims[0] = 1;
        sectionDims[18] = 1;
        sectionValues[0] = (short) sectionValue0;
        sectionBudget += 5;
        sectionOffsets[2] = (short) (sectionOffsets[1] + 40);
        sectionDims[1] = 5;
        sectionDims[19] = 5;
        sectionValues[1] = 1;
        sectionBudget += 8;
        sectionOffsets[3] = (short) (sectionOffsets[2] + 40);
        sectionDims[2] = 1;
        sectionDims[20] = 1;
        sectionValues[2] = (short) sectionValue2;
        sectionBudget += 40;
        sectionOffsets[4] = (short) (sectionOffsets[3] + 60);
        sectionDims[3] = 3;
        sectionDims[21] = 2;
        sectionValues[3] = (short) sectionValue3;
        sectionBudget += 20;
        sectionOffsets[5] = (short) (sectionOffsets[4] + 140);
        sectionDims[4] = 7;
        sectionDims[22] = 5;
        sectionValues[4] = (short) sectionValue4;
        sectionBudget += 20;
        sectionOffsets[6] = (short) (sectionOffsets[5] + 280);
        sectionDims[5] = 7;
        sectionDims[23] = 4;
        sectionValues[5] = (short) sectionValue5;
        sectionBudget += 40;
        sectionOffsets[7] = (short) (sectionOffsets[6] + 120);
        sectionDims[6] = 6;
        sectionDims[24] = 5;
        sectionValues[6] = (short) sectionValue6;
        sectionBudget += 20;
        sectionOffsets[8] = (short) (sectionOffsets[7] + 200);
        sectionDims[7] = 5;
        sectionDims[25] = 5;
        sectionValues[7] = (short) sectionValue7;
        sectionBudget += 40;
        sectionOffsets[9] = (short) (sectionOffsets[8] + 200);
        sectionDims[8] = 10;
        sectionDims[26] = 4;
        sectionValues[8] = (short) sectionValue8;
        sectionBudget += 20;
        sectionOffsets[10] = (short) (sectionOffsets[9] + 200);
        sectionDims[9] = 5;
        sectionDims[27] = 4;
        sectionValues[9] = (short) sectionValue9;
        sectionBudget += 40;
        sectionOffsets[11] = (short) (sectionOffsets[10] + 160);
        sectionDims[10] = 4;
        sectionDims[28] = 4;
        sectionValues[10] = (short) sectionValue10;
        sectionBudget += 40;
        sectionOffsets[12] = (short) (sectionOffsets[11] + 160);
        sectionDims[11] = 8;
        sectionDims[29] = 6;
        sectionValues[11] = (short) sectionValue11;
        sectionBudget += 20;
        sectionOffsets[13] = (short) (sectionOffsets[12] + 80);
        sectionDims[12] = 2;
        sectionDims[30] = 2;
        sectionValues[12] = 1;
        sectionBudget += 40;
        sectionOffsets[14] = (short) (sectionOffsets[13] + 200);
        sectionDims[13] = 10;
        sectionDims[31] = 6;
        sectionValues[13] = (short) sectionValue13;
        sectionBudget += 20;
        sectionOffsets[15] = (short) (sectionOffsets[14] + 440);
        sectionDims[14] = 11;
        sectionDims[32] = 8;
        sectionValues[14] = (short) sectionValue14;
        sectionBudget += 40;
        sectionOffsets[16] = (short) (sectionOffsets[15] + 100);
        sectionDims[15] = 5;
        sectionDims[33] = 3;
        sectionValues[15] = (short) sectionValue15;
        sectionBudget += 20;
        sectionOffsets[17] = (short) (sectionOffsets[16] + 1);
        sectionDims[16] = 1;
        sectionDims[34] = 1;
        sectionValues[16] = (short) sectionValue16;
        sectionBudget++;
        sectionOffsets[18] = (short) (sectionOffsets[17] + 240);
        sectionDims[17] = 6;
        sectionDims[35] = 5;
        sectionBudget += 40;
        totalSectionSize = sectionOffsets[18];
        poolState = new byte[100];
        pool = new PoolItem[100];
        for (int i = 0; i < 100; i++) {
            pool[i] = new PoolItem();
            pool[i].available = true;
        }
        Actor.init();
        try {
            short nodeCount = stream.readShort();
            short linkCount = stream.readShort();
            short rangeCount = stream.readShort();
            short pairCount = stream.readShort();
            short tableCount = stream.readShort();
            nodeKeys = new short[nodeCount];
            nodeValues = new short[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                nodeKeys[i] = stream.readShort();
                nodeValues[i] = stream.readShort();
            }
            linkTable = new short[linkCount];
            for (int i = 0; i < linkCount; i++) {
                linkTable[i] = stream.readShort();
            }
            rangeStarts = new short[rangeCount];
            rangeEnds = new short[rangeCount];
            for (int i = 0; i < rangeCount; i++) {
                rangeStarts[i] = stream.readShort();
                rangeEnds[i] = stream.readShort();
            }
            pairFirst = new short[pairCount];
            pairSecond = new short[pairCount];
            for (int i = 0; i < pairCount; i++) {
                pairFirst[i] = stream.readShort();
                pairSecond[i] = stream.readShort();
            }
            dataTable = new short[tableCount];
            for (int i = 0; i < tableCount; i++) {
                dataTable[i] = stream.readShort();
            }
        } catch (IOException e1) {}
        nodeState = new short[nodeKeys.length];
        updateBlocks();
        finishLoading();
    }

    private static void openTextBox(String text, int layout, boolean reveal, boolean unusedFlag) {
        showArrows = false;
        firstLine = 0;
        revealTick = 0;
        revealCount = 0;
        textFinished = !reveal;
        boxOffsetX = 0;
        boxOffsetY = 0;
        textBoxVisible = true;
        atLastLine = false;
        revealMode = reveal;
        boxClosing = false;
        centerLines = true;
        boxText = text;
        copyBox(layout, textBox);
        copyBox(layout, arrowBox);
        int lineCount;
        int textHeight = (lineCount = (wrappedText = font.wrap(text, boxWidth[textBox]))[1].length) * font.getLineHeight();
        if (!reveal && textHeight > lineCount) {
            if (boxHeight[textBox] <= 0) {
                boxHeight[textBox] = textHeight;
            } else {
                // make room for the scroll arrows above and below
                int arrowHeight = arrowSprite.getHeight3();
                showArrows = true;
                moveBoxY(textBox, arrowHeight);
                growBoxHeight(textBox, -arrowHeight << 1);
            }
        }
        visibleLines = Math.min(lineCount, boxHeight[textBox] / font.getLineHeight());
        if (reveal) {
            int usedHeight = visibleLines * font.getLineHeight();
            if (usedHeight < boxHeight[textBox]) {
                int spare = boxHeight[textBox] - usedHeight;
                moveBoxY(textBox, spare / 2);
                growBoxHeight(textBox, -spare);
                moveBoxY(arrowBox, spare / 2);
                growBoxHeight(arrowBox, -spare);
            }
        }
    }

    private static void updateTextScroll() {
        int lineCount;
        int lastVisible = Math.min((lineCount = wrappedText[2].length) - 1, firstLine + visibleLines - 1);
        int revealEnd = wrappedText[1][lastVisible] + wrappedText[2][lastVisible];
        revealCount = revealEnd;
        atLastLine = lastVisible >= lineCount - 1;
        boolean confirm = isKeyPressed(16) || (touchEnabled && isKeyPressed(4194304));
        if (!textFinished && confirm) {
            if (atLastLine) {
                textFinished = true;
            } else {
                int total = wrappedText[2].length;
                int next;
                // skip lines that hold only a line break
                for (next = firstLine + visibleLines; next < total - 1 && wrappedText[2][next] == '\u0001' && wrappedText[0][next] == '\n'; next++) {}
                firstLine = next;
                if (next + visibleLines > lineCount) {
                    visibleLines = lineCount - firstLine;
                }
            }
        }
        int rows = wrappedText[1].length;
        boolean up = isKeyPressed(256);
        boolean down = isKeyPressed(128);
        if (!revealMode) {
            if (up && firstLine != 0) {
                firstLine--;
                return;
            }
            if (down && firstLine + visibleLines < rows) {
                firstLine++;
            }
        }
    }

    private static void drawTextBox(Graphics graphics) {
        if (!textBoxVisible) {
            return;
        }
        int width = clipWidth;
        int height = clipHeight;
        int lineCount = wrappedText[1].length;
        char[] chars = wrappedText[0];
        char[] starts = wrappedText[1];
        char[] lengths = wrappedText[2];
        int limit = revealMode ? revealCount : -1;
        int top = boxOffsetY + boxY[textBox];
        int padding;
        if (revealMode) {
            padding = 0;
        } else {
            padding = (boxHeight[textBox] - visibleLines * font.getLineHeight()) / 2;
        }
        int y = top + padding;
        for (int line = 0; line < visibleLines; line++) {
            int x = boxOffsetX + boxX[textBox];
            char start = starts[line + firstLine];
            int length = lengths[line + firstLine];
            if (limit > -1 && start + length > limit) {
                length = limit - start;
            }
            if (length > 0) {
                if (centerLines) {
                    int lineWidth = font.getWidth(boxText, start, lengths[line + firstLine]);
                    x += (boxWidth[textBox] - lineWidth) / 2;
                }
                font.drawChars(graphics, chars, start, length, x, y, 0, 0, width, height, 20);
            }
            y += font.getLineHeight();
        }
        if (showArrows) {
            int left = boxOffsetX + boxX[arrowBox];
            int arrowX = left + (boxWidth[arrowBox] - arrowSprite.getWidth2()) / 2;
            sin(tick / 4);
            if (firstLine != 0) {
                arrowSprite.draw(graphics, arrowX, boxOffsetY + boxY[textBox] - arrowSprite.getHeight3());
            }
            if (firstLine + visibleLines < lineCount) {
                int boxTop = boxOffsetY + boxY[textBox];
                arrowSprite.draw(graphics, arrowX, boxTop + boxHeight[textBox], 1);
            }
        }
    }

    // Splits a global frame number into its sheet index and the frame within that sheet.
    public static void splitFrameIndex(int frame, byte[] out) {
        if (sheets != null && frame != 255) {
            out[0] = 0;
            while (frame >= sheets[out[0]].frameCount) {
                frame -= sheets[out[0]].frameCount;
                out[0]++;
            }
            out[1] = (byte) frame;
            return;
        }
        out[1] = -1;
        out[0] = -1;
    }

    public static void drawFrame(Graphics graphics, short x, short y, int sheetIndex, int frame) {
        SpriteSheet sheet = sheets[sheetIndex];
        GameScreen sprite = sheet.sprite;
        int frameWidth = sheet.frameWidth;
        int frameHeight = sheet.frameHeight;
        byte transform = sheet.transforms[frame];
        graphics.drawRegion(sprite.image, 0, 0, frameWidth, frameHeight, transform, x, y, 20);
    }

    // First call reads the list of required sheets; later calls load one sheet each
    // and return true once every required sheet is present.
    private static boolean loadSpriteSheets(DataInputStream stream) {
        try {
            if (requiredSheets == null) {
                sheetCount = stream.readByte();
                requiredCount = stream.readByte();
                if (sheets == null) {
                    sheets = new SpriteSheet[sheetCount];
                }
                requiredSheets = new byte[sheetCount];
                for (int i = 0; i < requiredCount; i++) {
                    lastRequired = stream.readByte();
                    requiredSheets[lastRequired] = 1;
                }
                return false;
            }
            for (int i = 0; i < sheetCount; i++) {
                if (requiredSheets[i] == 0) {
                    if (sheets[i] != null && sheets[i].sprite != null) {
                        sheets[i].sprite = null;
                    }
                    if (sheets[i] == null && i < lastRequired) {
                        loadSpriteSheet(i, false);
                    }
                } else if (sheets[i] == null || sheets[i].sprite == null) {
                    loadSpriteSheet(i, true);
                    return false;
                }
            }
            requiredSheets = null;
            System.gc();
            return true;
        } catch (IOException e1) {
            return true;
        }
    }

    private static void loadSpriteSheet(int index, boolean withImage) {
        try {
            DataInputStream stream = openStream(index + 587268352);
            SpriteSheet sheet = new SpriteSheet(stream);
            if (withImage) {
                sheet.sprite = new GameScreen(loadResource(index + 570491153));
                unloadResource(index + 570491153);
            }
            sheets[index] = sheet;
            minFrameWidth = Math.min(minFrameWidth, sheet.frameWidth);
            minFrameHeight = Math.min(minFrameHeight, sheet.frameHeight);
            stream.close();
            return;
        } catch (IOException e1) {
            return;
        }
    }

    // The setters below write single words of an actor component in the shared data array.
    private static void setField4(int component, int value) {
        Actor.data[component + 4] = value;
    }

    private static void setField5(int component, int value) {
        Actor.data[component + 5] = value;
    }

    private static int getField6(int component) {
        return Actor.data[component + 6];
    }

    private static void setField6(int component, int value) {
        Actor.data[component + 6] = value;
    }

    private static void enableEffect(int component) {
        Actor.data[component + 1] = 1;
    }

    private static void setEffectField2(int component, int value) {
        Actor.data[component + 2] = value;
    }

    private static void setEffectField3(int component, int value) {
        Actor.data[component + 3] = value;
    }

    private static void setEffectField4(int component, int value) {
        Actor.data[component + 4] = value;
    }

    private static void setEffectOwner(int component, int value) {
        Actor.data[component + 5] = value;
    }

    private static void setField1(int component, int value) {
        Actor.data[component + 1] = value;
    }

    private static void setField3(int component, int value) {
        Actor.data[component + 3] = value;
    }

    private static void storeField4(int component, int value) {
        Actor.data[component + 4] = value;
    }

    // Maps an angle to eight directions or to four, and stores the result.
    private static int updateDirection(int component, int angle) {
        int direction;
        if (Actor.data[component + 3] == 1) {
            angle += 23;
            direction = angle < 360 ? angle / 45 : (angle - 360) / 45;
        } else {
            direction = angle <= 315 && angle >= 45 ? angle > 135 && angle < 225 ? 2 : angle > 180 ? 3 : 1 : 0;
        }
        Actor.data[component + 4] = direction;
        return direction;
    }

    private static void setFacing(Actor actor, int component, int angle) {
        int baseAnimation = Actor.data[component + 2];
        int animComponent = actor.findComponent(7);
        if (baseAnimation != -1 && animComponent != -1 && angle != Actor.data[component + 1]) {
            setAngle(component, angle);
            playAnimation(actor, animComponent, baseAnimation + updateDirection(component, angle), false);
        }
    }

    private static void setAngle(int component, int value) {
        Actor.data[component + 1] = value;
    }

    private static void applyDamage(Actor actor, int component, int damage, int direction) {
        if (cheatsEnabled && godMode && actor.getClassId() == 14) {
            damage = 0;
        }
        int health = Actor.data[component + 1];
        int weakSide = Actor.data[component + 4];
        if (health > 0 && damage > 0 && (weakSide == -1 || weakSide == direction)) {
            int remaining;
            if ((remaining = health - damage) <= 0) {
                remaining = 0;
                triggerEvent(actor.getId(), 66);
                actor.remove();
                int linked;
                if ((linked = actor.findComponent(3)) != -1) {
                    Actor.get(Actor.data[linked + 2]).remove();
                }
            } else {
                triggerEvent(actor.getId(), 68);
                boolean spawnEffect = Actor.data[component + 5] == 1;
                if (spawnEffect && actor.spawnsEffect) {
                    int handle;
                    Actor effect;
                    int effectComponent;
                    // an effect still owned by this actor is reused
                    if ((effect = (handle = Actor.data[component + 7]) > -1 ? Actor.get(handle) : null) != null && effect.typeId == 27
                            && (effectComponent = effect.findComponent(6)) != -1 && Actor.data[effectComponent + 5] == actor.handle) {
                        spawnEffect = false;
                    }
                    if (spawnEffect) {
                        Actor newEffect;
                        register(newEffect = Actor.spawn(27, actor.posX, actor.posY, actor.layer, (byte) 0));
                        newEffect.setActive(true);
                        short newHandle = newEffect.handle;
                        Actor.data[component + 7] = newHandle;
                        int slot;
                        setEffectField2(slot = newEffect.addComponent(6), 0);
                        setEffectField3(slot, 0);
                        setEffectField4(slot, 0);
                        enableEffect(slot);
                        setEffectOwner(slot, actor.getId());
                    }
                }
            }
            if (direction < 3) {
                triggerEvent(actor.getId(), direction + 70);
            }
            setHitTimer(component, 0);
            setHealth(component, remaining);
            return;
        }
    }

    private static void setHealth(int component, int value) {
        Actor.data[component + 1] = value;
    }

    private static void setHitTimer(int component, int value) {
        Actor.data[component + 6] = value;
    }

    private static void setHeading(Actor actor, int component, int angle) {
        int facing;
        if ((facing = actor.findComponent(9)) != -1) {
            setFacing(actor, facing, angle);
            Actor.data[component + 2] = angle;
        }
        if (Actor.data[component + 3] == 1) {
            setVelocityX(component, directionTable[angle / 45]);
            setVelocityY(component, directionTable[angle / 45 + 6]);
            return;
        }
        setVelocityX(component, sin(angle));
        setVelocityY(component, -sin(angle + 90));
    }

    private static void setSpeed(int component, int value) {
        Actor.data[component + 1] = value;
    }

    private static void setEightDirections(int component, int value) {
        Actor.data[component + 3] = value;
    }

    private static void setVelocityX(int component, int value) {
        Actor.data[component + 4] = value;
    }
}
