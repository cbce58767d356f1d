import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static game shell: one thread runs the update loop and state machine, and paint draws the
 * current state. Both lock on gameInstance.
 */
public final class GameScreen {

    private Image image;
    
    private int lastKey2;
    
    private static short[] charWidths;
    
    private static int rowCount;
    
    private static int columnCount;
    
    private static boolean initialized = false;
    
    private static boolean resourcesReady = false;
    
    private static short[] frameH;
    
    private static short[] flagTable;
    
    private static short[] frameX;
    
    private static short[] frameY;
    
    public static short[] frameData;
    
    private static short[] frameW;
    
    private static int frameTotal;
    
    private static short[] frameFlags;
    
    private static byte[] imageData;
    
    private static short cameraY2 = 0;
    
    private static int[] cursorVel = new int[2];
    
    private static int[] boundsBuffer = new int[2];
    
    private static int baseId = ((GameScreen) null).baseScale;
    
    private static int bufferSize = 512;
    
    public static Image sharedImage;
    
    private static int[] touchStart = new int[2];
    
    private static int[] touchEnd = new int[2];
    
    private static boolean[] keyHeld = new boolean[3];
    
    private static GameCanvas canvas;
    
    public static Game_CoD5_1P gameInstance;
    
    private static int idleThreshold = 0;
    
    public static Thread[] workers = new Thread[7];
    
    public static int fontSize;
    
    private static boolean needsRepaint = true;
    
    private static boolean suspended = true;
    
    private static boolean paused = false;
    
    private static int bufferHeight;
    
    private static int bufferWidth;
    
    private static int centerX;
    
    private static boolean useDoubleBuffer;
    
    private static Image backBuffer = null;
    
    private static long lastFrameTime;
    
    private static long frameDelta;
    
    private static long elapsedTime;
    
    public static int frameCounter = 0;
    
    private static Thread gameThread;
    
    private static Thread runningThread;
    
    private static boolean cheatsEnabled;
    
    public static boolean ignoreNotify = true;
    
    private static String appVersion;
    
    private static boolean redrawBackground = true;
    
    private static boolean highlightMode;
    
    private static boolean musicOn;
    
    private static int cursorStep;
    
    private static int[] selectionSlots;
    
    private static int rowIndex;
    
    private static boolean confirmPending;
    
    private static int boxFill;
    
    private static boolean boxVisible;
    
    private static int animFrame;
    
    private static int animTarget;
    
    private static GameScreen activeScreen;
    
    private static byte[] rawBuffer;
    
    private static final long[] resourceKeys;
    
    private static boolean fadeActive;
    
    private static int currentKeys;
    
    /**
     * Key flags gathered between frames. The loop moves them into currentKeys once per frame.
     */
    private static int pendingKeys;
    
    private static int leftKeyCode;
    
    private static int rightKeyCode;
    
    private static int backKeyCode;
    
    private static boolean softkeysReversed;
    
    private static Command backCommand;
    
    private static Command cancelCommand;
    
    private static int leftPriority;
    
    private static int rightPriority;
    
    private static boolean pauseDisabled;
    
    private static int[][] menuLayouts;
    
    private static GameScreen arrowSprite;
    
    private static TextFont font;
    
    private static String highlightedLabel;
    
    private static int menuKind;
    
    /**
     * Menu to open on the next frame. -1 means none.
     */
    private static int pendingMenu;
    
    /**
     * Action to carry out on the next frame. 1000 means none.
     */
    private static int pendingAction;
    
    private static int currentMenu;
    
    private static boolean pauseRequested;
    
    public static int linkIndex;
    
    private static char[] labelChars;
    
    private static char[] footerChars;
    
    private static int stateTimer;
    
    public static boolean loading;
    
    private static int revealedChars;
    
    private static int revealTimer;
    
    private static String caption;
    
    private static boolean captionDirty;
    
    private static boolean captionReset;
    
    private static int[] buttonIds;
    
    private static int drawCount;
    
    private static int[] boxOffsetX;
    
    private static int[] boxOffsetY;
    
    private static int[] boxSizeW;
    
    private static int[] boxSizeH;
    
    private static boolean testLocalisation;
    
    private static boolean stringsLoaded;
    
    private static String[] localeCodes;
    
    private static String[] localeNames;
    
    private static int[] localeIds;
    
    private static int[] resourceTable;
    
    private static int localeIndex;
    
    private static boolean showLoading;
    
    private static String[] labels;
    
    private static int[] labelActions;
    
    private static int labelCount;
    
    private static int menuCursor;
    
    private static int menuOffset;
    
    private static int visibleRows;
    
    private static int menuTop;
    
    private static int[] menuData;
    
    private static int itemHeight;
    
    private static int currentRow;
    
    private static int[] splashData;
    
    private static GameScreen splashImage;
    
    private static int splashTimer;
    
    private static boolean menuActive;
    
    /**
     * Values below 100 are startup and menu states. 100 and up are in-game states.
     */
    private static int state;
    
    private static TextFont defaultFont;
    
    private static int lineSpacing;
    
    private static int selectedRow;
    
    private static int scrollOffset;
    
    private static int listTop;
    
    private static int pageRowCount;
    
    private static GameScreen titleImage;
    
    private static String hintTextA;
    
    private static String hintTextB;
    
    private static int accumA;
    
    private static int accumB;
    
    private static int accumC;
    
    /**
     * Only one thread may run the loop. A newer thread polls every 50 ms until runningThread is
     * null, and it returns early if it is no longer gameThread. The loop keeps going only while
     * gameThread stays equal to runningThread. Clearing gameThread (state 11 or any exception)
     * ends it after the current pass.
     */
    public static void runLoop() {
        Thread thread = Thread.currentThread();
        synchronized (canvas) {
            while (runningThread != null) {
                if (gameThread != thread)
                    return;
                long waitMs = 50L;
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException ex) {}
            } 
            runningThread = thread;
        } 
        do {
            paused = false;
            try {
                long now, frameMs;
                // wait until at least 10 ms have passed since the previous frame
                while ((frameMs = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {
                } 
                lastFrameTime = now;
                // The idle check uses the raw gap before the one-second clamp. A threshold of 0
                // (the default property value) disables it.
                if (idleThreshold > 0 && frameMs > idleThreshold)
                    setRunning(false); 
                // A gap over one second reuses the previous step instead, so a stall never feeds
                // one huge step into the game logic. For example, a 3000 ms gap after a 40 ms
                // frame is treated as 40 ms again.
                if (frameMs > 1000L)
                    frameMs = frameDelta; 
                frameDelta = frameMs;
                if (suspended) {
                    long sleepMs = 50L;
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException ex) {}
                } else {
                    // Paint holds the same lock, so the screen is never drawn from a half-updated
                    // state.
                    synchronized (gameInstance) {
                        // Keys collected since the last frame become this frame's snapshot, and
                        // pendingKeys starts empty. Every hasFlag test in this pass sees the same
                        // keys, and input arriving during the pass counts next frame.
                        currentKeys = pendingKeys;
                        pendingKeys = 0;
                        int step = (int)frameMs;
                        // One character of the caption is revealed per 100 ms while loading. The
                        // timer resets to 0, so a 150 ms frame still adds only one character. Past
                        // the last character it wraps to 1 and sets captionReset so paint clears
                        // the old text. With a 7-character caption the count runs 1 to 7, then
                        // back to 1.
                        if ((state == 101 || showLoading) &&
                          (revealTimer += step) >= 100) {
                            revealTimer = 0;
                            captionDirty = true;
                            if (++revealedChars > caption.length()) {
                                revealedChars = 1;
                                captionReset = true;
                            } 
                        } 
                        if (!showLoading) {
                            if (menuActive) {
                                int action = step;
                                if (menuKind == 3) {
                                    updatePopup(action);
                                } else if (menuKind == 1) {
                                    int row = 0;
                                    addTicks(action);
                                    boolean upPressed = hasFlag(256);
                                    boolean downPressed = hasFlag(128);
                                    // Moving up from row 0 wraps to the last row and scrolls so
                                    // the last visibleRows rows show. With 8 labels and 5 visible
                                    // rows, up from 0 gives cursor 7 and offset 3. Otherwise the
                                    // window scrolls only when the cursor would leave its top.
                                    if (upPressed) {
                                        if (menuCursor == 0) {
                                            setScroll(labelCount - 1, labelCount - visibleRows);
                                        } else if (menuCursor - 1 < menuOffset) {
                                            setScroll(menuCursor - 1, menuCursor - 1);
                                        } else {
                                            setScroll(menuCursor - 1, menuOffset);
                                        } 
                                    } else if (downPressed) {
                                        if (menuCursor == labelCount - 1) {
                                            setScroll(0, 0);
                                        } else if (menuCursor + 1 >= menuOffset + visibleRows) {
                                            setScroll(menuCursor + 1, menuCursor - visibleRows + 2);
                                        } else {
                                            setScroll(menuCursor + 1, menuOffset);
                                        } 
                                    } else if (hasFlag(8388608)) {
                                        getLabel(menuData[2]);
                                    } else if (hasFlag(16777216)) {
                                        // 1000 in this slot means the action comes from the
                                        // selected row's own entry in labelActions. A non-null
                                        // result replaces that row's label text.
                                        if (menuData[4] == 1000) {
                                            String name;
                                            if ((name = getLabel(labelActions[menuCursor])) != null)
                                                labels[menuCursor] = name; 
                                        } else {
                                            getLabel(menuData[4]);
                                        } 
                                    }
                                } else if (menuKind == 0) {
                                    int row = 0;
                                    addTicks(action);
                                    advanceText();
                                    boolean okPressed = hasFlag(8388608);
                                    boolean cancelPressed = hasFlag(16777216);
                                    if (okPressed || cancelPressed)
                                        if (okPressed && buttonIds[2] != 1000) {
                                            getLabel(buttonIds[2]);
                                        } else if (cancelPressed && buttonIds[4] != 1000) {
                                            getLabel(buttonIds[4]);
                                        }  
                                } else if (menuKind == 4) {
                                    int loaded = action;
                                    int previousTicks = splashTimer;
                                    splashTimer += loaded;
                                    // This is 1 only on the frame where the accumulated time first
                                    // reaches 10000, so the timed exit fires once, not on every
                                    // later frame.
                                    int crossed = (previousTicks < 10000 && splashTimer >= 10000) ? 1 : 0;
                                    addTicks(loaded);
                                    if (crossed != 0 || (hasFlag(16777216) &&
                                      !hasFlag(4194304)))
                                        getLabel(splashData[2]); 
                                } 
                                // A pending menu wins over a pending action. If both are set, the
                                // action waits for a later frame.
                                if (pendingMenu != -1) {
                                    openMenu(pendingMenu);
                                    pendingMenu = -1;
                                } else if (pendingAction != 1000) {
                                    // Action ids below 1000 name menus: -9 leaves the menu for
                                    // state 16, and the others are opened next frame through
                                    // pendingMenu. 1000 means nothing pending. 1001 to 1020 are
                                    // commands. 2000 to 2999 pick a link index, and 3000 and up
                                    // index localeCodes, so 3002 selects localeCodes[2].
                                    if (pendingAction < 1000) {
                                        if (pendingAction == -9) {
                                            currentKeys = 0;
                                            menuActive = false;
                                            changeState(16);
                                        } else {
                                            pendingMenu = pendingAction;
                                            updateState();
                                        } 
                                    } else if (pendingAction == 1001) {
                                        changeState(11);
                                    } else if (pendingAction == 1003) {
                                        setHighlight(!highlightMode);
                                        refreshStrings();
                                    } else if (pendingAction == 1004) {
                                        // Turning music on also clears highlightMode directly, and
                                        // the new setting is saved before strings refresh.
                                        musicOn = !musicOn;
                                        if (musicOn)
                                            highlightMode = false; 
                                        saveSettings();
                                        refreshStrings();
                                    } else if (pendingAction == 1007) {
                                        pendingMenu = 11;
                                        updateState();
                                        setHighlight(true);
                                    } else if (pendingAction == 1008) {
                                        pendingMenu = 11;
                                        updateState();
                                        setHighlight(false);
                                    } else if (pendingAction == 1005) {
                                        changeState(9);
                                    } else if (pendingAction == 1006) {
                                        changeState(10);
                                    } else if (pendingAction == 1002) {
                                        changeState(6);
                                    } else if (pendingAction == 1018) {
                                        if (keyHeld[2]) {
                                            pendingMenu = -10;
                                        } else {
                                            onSelect();
                                        } 
                                    } else if (pendingAction == 1020) {
                                        onSelect();
                                    } else if (pendingAction == 1014) {
                                        changeState(11);
                                    } else if (pendingAction == 1010) {
                                        if (state == 104)
                                            changeState(106); 
                                    } else if (pendingAction == 1012) {
                                        onSelect();
                                    } else if (pendingAction == 1016) {
                                        onSelect();
                                    } else if (pendingAction == 1011) {
                                        deleteRecord(1);
                                        pendingMenu = -2;
                                        updateState();
                                    } else if (pendingAction == 1013) {
                                        writeRecord(1, 1, new byte[] { 5 });
                                    } else if (pendingAction >= 2000 && pendingAction < 3000) {
                                        linkIndex = pendingAction - 2000;
                                        changeState(7);
                                    } else if (pendingAction >= 3000) {
                                        setLocale(localeCodes[pendingAction - 3000]);
                                    } 
                                    // The action is consumed exactly once, whichever branch ran.
                                    pendingAction = 1000;
                                } 
                            } 
                            int nextState = 0;
                            // States 100 and up are driven here. The second switch below has no
                            // cases for them, so each state is advanced by only one switch per
                            // frame. A result of 0 keeps the current state.
                            if (state >= 100) {
                                int ticks = step;
                                int next = 0;
                                switch (state) {
                                    case 100:
                                        menuActive = false;
                                        next = 101;
                                        break;
                                    case 101:
                                        if (!loading)
                                            next = 102; 
                                        break;
                                    case 102:
                                    {
                                        boolean pausePressed = hasFlag(2097152);
                                        // A pause request made while pausing is disabled is
                                        // dropped, so it cannot fire later once pausing is allowed
                                        // again.
                                        if (pauseDisabled && pauseRequested)
                                            pauseRequested = false; 
                                        if (!pauseDisabled && (pausePressed || pauseRequested)) {
                                            next = 8;
                                            break;
                                        } 
                                        next = updateGame(ticks);
                                        break;
                                    }
                                    case 105:
                                        next = 100;
                                        break;
                                    case 106:
                                        // Advances linkIndex up to 5 and restarts the in-game
                                        // sequence at 100. After that it goes to 107.
                                        if (linkIndex < 5) {
                                            linkIndex++;
                                            next = 100;
                                            break;
                                        } 
                                        next = 107;
                                        break;
                                    case 107:
                                        resetLevel(true);
                                        next = 6;
                                        break;
                                    case 108:
                                        updateGame(ticks);
                                        if ((stateTimer -= ticks) <= 0)
                                            next = 103; 
                                        break;
                                    case 109:
                                        if ((stateTimer -= ticks) <= 0)
                                            next = 104; 
                                        break;
                                    default:
                                        break;
                                } 
                                nextState = next;
                            } 
                            switch (state) {
                                case 1:
                                    state = 2;
                                    break;
                                case 2:
                                {
                                    try {
                                        DataInputStream in;
                                        // Resource layout: an int count followed by that many
                                        // ints, then an unsigned byte locale count (at most 255),
                                        // then per locale a UTF code, a UTF name and an int id. An
                                        // IOException leaves whatever was read so far.
                                        resourceTable = new int[(in = openResource(537395592)).readInt()];
                                        for (int i = 0; i < resourceTable.length; i++)
                                            resourceTable[i] = in.readInt(); 
                                        int localeCount;
                                        localeCodes = new String[localeCount = in.readUnsignedByte()];
                                        localeNames = new String[localeCount];
                                        localeIds = new int[localeCount];
                                        for (int i = 0; i < localeCount; i++) {
                                            localeCodes[i] = in.readUTF();
                                            localeNames[i] = in.readUTF();
                                            localeIds[i] = in.readInt();
                                        } 
                                        in.close();
                                    } catch (IOException ex) {}
                                    appVersion = gameInstance.getProperty("MIDlet-Version", "0.0.0");
                                    // Default key codes apply when the property is absent. A
                                    // non-numeric value throws from parseInt, which the outer
                                    // catch turns into ending the loop.
                                    leftKeyCode = Integer.parseInt(gameInstance.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                    rightKeyCode = Integer.parseInt(gameInstance.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                    backKeyCode = Integer.parseInt(gameInstance.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                                    // Reversed softkeys swap the two command priorities. The
                                    // locale screen also moves its OK label to the right-hand
                                    // corner to match.
                                    if (softkeysReversed = parseFlag(gameInstance.getProperty("Glu-Softkey-Reverse", null))) {
                                        leftPriority = 2;
                                        rightPriority = 1;
                                    } else {
                                        leftPriority = 1;
                                        rightPriority = 2;
                                    } 
                                    "OK".toCharArray();
                                    // Command type 1 is Command.SCREEN. Of the two, the lower
                                    // priority value is the one the device treats as more
                                    // important.
                                    backCommand = new Command("+", 1, leftPriority);
                                    cancelCommand = new Command("-", 1, rightPriority);
                                    ignoreNotify = parseFlag(gameInstance.getProperty("Glu-Ignore-Notify", null));
                                    gameInstance.getProperty("Glu-Wap-Type", "0");
                                    useDoubleBuffer = parseFlag(gameInstance.getProperty("Glu-Use-Double-Buffer", null));
                                    cheatsEnabled = parseFlag(gameInstance.getProperty("Glu-Cheats-Enable", null));
                                    testLocalisation = parseFlag(gameInstance.getProperty("Glu-Test-Localisation", null));
                                    idleThreshold = Integer.parseInt(gameInstance.getProperty("Glu-Idle-Threshold", "0"));
                                    setLocale(gameInstance.getProperty("Glu-Locale", null));
                                    setScreenSize(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
                                    int restored = 0;
                                    // Settings record 0 starts with the music flag as a boolean.
                                    // An unreadable record is deleted, and music defaults to off.
                                    if (hasRecord(0)) {
                                        try {
                                            byte[] record = readRecord(0, 1);
                                            musicOn = new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
                                            restored = 1;
                                        } catch (IOException ex) {
                                            deleteRecord(0);
                                        } 
                                    } 
                                    if (restored == 0)
                                        musicOn = false; 
                                    defaultFont = new TextFont(-65536L);
                                    if (localeIndex < 0) {
                                        // no locale chosen yet: lay out the locale selection list
                                        int fontHeight = defaultFont.getHeight();
                                        int freeHeight;
                                        // n rows need n*font + (n-1)*spacing pixels, hence (free +
                                        // spacing) / (font + spacing). With height 320, font 20
                                        // and spacing 4, free is 300 and 12 rows fit. The count is
                                        // clamped to the number of locales and to at least 1.
                                        pageRowCount = ((freeHeight = bufferHeight - fontHeight) + lineSpacing) / (fontHeight + lineSpacing);
                                        pageRowCount = Math.max(pageRowCount = Math.min(localeNames.length, pageRowCount), 1);
                                        // The shift applies after the subtraction, centring the
                                        // block in the free height. With 5 rows of the example,
                                        // listTop is (300 - 100 - 16) / 2 = 92.
                                        listTop = freeHeight - pageRowCount * fontHeight - (pageRowCount - 1) * lineSpacing >> 1;
                                        nextState = 3;
                                        break;
                                    } 
                                    nextState = 4;
                                    break;
                                }
                                case 3:
                                    if (hasFlag(16777216) ||
                                      hasFlag(4194304)) {
                                        // The chosen locale is the window offset plus the
                                        // highlighted row.
                                        setLocale(localeCodes[scrollOffset + selectedRow]);
                                        nextState = 4;
                                        break;
                                    } 
                                    // Up and down move the highlight within the page first and
                                    // scroll only at its edges. There is no wrap. The offset stops
                                    // at localeNames.length - pageRowCount.
                                    if (hasFlag(256)) {
                                        if (selectedRow > 0) {
                                            selectedRow--;
                                            break;
                                        } 
                                        if (scrollOffset > 0)
                                            scrollOffset--; 
                                        break;
                                    } 
                                    if (hasFlag(128)) {
                                        if (selectedRow < pageRowCount - 1) {
                                            selectedRow++;
                                            break;
                                        } 
                                        if (scrollOffset < localeNames.length - pageRowCount)
                                            scrollOffset++; 
                                    } 
                                    break;
                                case 4:
                                {
                                    readString(570360105).toCharArray();
                                    readString(570360106).toCharArray();
                                    readString(570360107).toCharArray();
                                    readString(570360108).toCharArray();
                                    readString(570360109).toCharArray();
                                    readString(570360126).toCharArray();
                                    stringsLoaded = true;
                                    defaultFont = new TextFont(2450522449205395758L);
                                    long pauseMs = 10L;
                                    try {
                                        Thread.sleep(pauseMs);
                                    } catch (InterruptedException ex) {}
                                    loadHeader();
                                    boxOffsetX = new int[7];
                                    boxOffsetY = new int[7];
                                    boxSizeW = new int[7];
                                    boxSizeH = new int[7];
                                    drawCount = 0;
                                    currentMenu = -1;
                                    currentRow = nextId();
                                    accumA = nextId();
                                    accumB = nextId();
                                    accumC = nextId();
                                    pendingMenu = -1;
                                    pendingAction = 1000;
                                    font = defaultFont;
                                    byte[] bytes = loadResource(570556813);
                                    (arrowSprite = new GameScreen(bytes)).loadImage(bytes, 1);
                                    initMenu();
                                    cursorStep = nextId();
                                    animFrame = 0;
                                    animTarget = 0;
                                    boxFill = 0;
                                    boxVisible = true;
                                    selectionSlots = new int[] { -1, -1, -1 };
                                    rowIndex = 0;
                                    confirmPending = false;
                                    loadGameData();
                                    flushRequests();
                                    nextState = 13;
                                    break;
                                }
                                case 5:
                                    // Stays in state 5 until the first worker thread slot is
                                    // cleared.
                                    if (workers[0] == null)
                                        nextState = 6; 
                                    break;
                                case 6:
                                case 15:
                                    // Waits until workers[4] has finished and only opens the menu
                                    // once, since menuActive is set here. State 15 opens menu -8,
                                    // and state 6 opens menu 1.
                                    if (workers[4] == null && 
                                      !menuActive) {
                                        resetMenu();
                                        if (state == 15) {
                                            openMenu(-8);
                                        } else {
                                            openMenu(1);
                                        } 
                                        menuActive = true;
                                    } 
                                    break;
                                case 7:
                                    System.gc();
                                    nextState = 100;
                                    break;
                                case 13:
                                    resetMenu();
                                    menuActive = true;
                                    nextState = 12;
                                    break;
                                case 16:
                                    if (currentKeys != 0) {
                                        hintTextA = null;
                                        hintTextB = null;
                                        titleImage = null;
                                        splashImage = null;
                                        System.gc();
                                        openMenu(1);
                                        menuActive = true;
                                        // Any key drops the title assets before opening the main
                                        // menu. State is assigned directly here, not through
                                        // changeState.
                                        state = 6;
                                    } 
                                    break;
                                default:
                                    break;
                            } 
                            if (nextState != 0)
                                changeState(nextState); 
                        } 
                    } 
                    // Clearing gameThread makes this the last loop pass before the MIDlet is
                    // destroyed.
                    if (state == 11) {
                        gameThread = null;
                        ((MIDlet)gameInstance).notifyDestroyed();
                    } 
                } 
                if (!suspended) {
                    // serviceRepaints blocks until paint has run, so each frame is drawn before
                    // the loop sleeps. needsRepaint lets paint tell these calls apart from system
                    // repaints.
                    needsRepaint = true;
                    ((Canvas)canvas).repaint();
                    ((Canvas)canvas).serviceRepaints();
                } 
                long sleepMs = 100L;
                if (frameCounter == 0)
                    sleepMs = Math.max(0L - frameMs, 0L); 
                elapsedTime += frameMs;
                if (sleepMs > 0L) {
                    long waitTime = sleepMs;
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException ex) {}
                } 
            } catch (Exception ex) {
                // Any exception in a frame ends the loop rather than retrying.
                gameThread = null;
            } 
        } while (gameThread == runningThread);
        runningThread = null;
    }
    
    public static void paint(Graphics graphics) {
        // Repaints not requested by the loop draw nothing, so a system repaint between frames does
        // not redraw a state that is changing.
        if (!needsRepaint)
            return; 
        try {
            Graphics target;
            // The back buffer is used only when the property enables it and an image exists.
            // Otherwise drawing goes straight to the screen.
            if (useDoubleBuffer && backBuffer != null) {
                target = backBuffer.getGraphics();
            } else {
                target = graphics;
            } 
            if (redrawBackground) {
                clearScreen(target);
                drawBackground(target);
                redrawBackground = false;
            } 
            synchronized (gameInstance) {
                // While state 101 or the loading overlay is active, only the revealing caption and
                // popup are drawn.
                if (state != 101 && !showLoading) {
                    if (state >= 100) {
                        switch (state) {
                            case 102:
                                drawGame(target);
                                break;
                            case 108:
                                drawGame(target);
                                drawTextLines(target, labelChars);
                                break;
                            case 109:
                                drawGame(target);
                                drawTextLines(target, footerChars);
                                break;
                            default:
                                break;
                        } 
                    } else {
                        switch (state) {
                            case 1:
                            case 2:
                            case 4:
                                clearScreen(target);
                                drawBackground(target);
                                // setColor takes 0xRRGGBB, so this is white. Anchor 17 is HCENTER
                                // | TOP.
                                target.setColor(16777215);
                                // Before the strings load, a plain "..." stands in for the loading
                                // text.
                                if (readString(570360117) == null) {
                                    target.drawString("...", centerX, bufferHeight / 2, 17);
                                    break;
                                } 
                                target.drawString(readString(570360117), centerX, bufferHeight / 2, 17);
                                break;
                            case 3:
                                drawBackground(target);
                                for (int i = 0; i < pageRowCount; i++) {
                                    int y = listTop + i * (defaultFont.getHeight() + lineSpacing);
                                    if (i == selectedRow) {
                                        target.setColor(16711680);
                                        target.fillRect(0, y, bufferWidth, defaultFont.getHeight());
                                    } 
                                    defaultFont.drawString(target, localeNames[scrollOffset + i], centerX, y, 17);
                                } 
                                if (softkeysReversed) {
                                    // Anchor 40 is RIGHT | BOTTOM and 36 is LEFT | BOTTOM, putting
                                    // OK in the corner of the confirming softkey.
                                    defaultFont.drawString(target, "OK", bufferWidth, bufferHeight, 40);
                                    break;
                                } 
                                defaultFont.drawString(target, "OK", 0, bufferHeight, 36);
                                break;
                            case 5:
                                redrawBackground = true;
                                break;
                            case 16:
                                drawBackground(target);
                                titleImage.drawCentered(target, centerX, defaultFont.getHeight());
                                if (keyHeld[2])
                                    defaultFont.drawString(target, hintTextB, centerX, (bufferHeight << 1) / 3, 17); 
                                // blink the hint twice per second
                                if (System.currentTimeMillis() % 1000L / 500L > 0L)
                                    defaultFont.drawString(target, hintTextA, centerX, bufferHeight * 5 / 6, 17); 
                                break;
                            default:
                                break;
                        } 
                    } 
                    if (menuActive) {
                        target.setColor(0);
                        // The menu always clears the whole screen to black first, hiding whatever
                        // the state drew above.
                        target.fillRect(0, 0, bufferWidth, bufferHeight);
                        if (menuKind == 3) {
                            drawPopup(target);
                        } else if (menuKind == 1) {
                            drawMenuFrame(target);
                            int rowHeight;
                            int gap = (rowHeight = itemHeight) / 4;
                            int width = bufferWidth;
                            // Arrows appear only when there are more labels than visible rows.
                            // Room for the top arrow is reserved before the first row.
                            int scrollable = labelCount > visibleRows ? 1 : 0;
                            int y = menuTop;
                            int arrowGap = arrowSprite.getHeight() / 4;
                            if (scrollable != 0)
                                y += arrowSprite.getHeight() + arrowGap; 
                            for (int row = menuOffset; row < menuOffset + visibleRows; row++) {
                                int x = (width >> 1) - (font.stringWidth(labels[row]) >> 1);
                                if (row == menuCursor) {
                                    target.setColor(13421772);
                                    // A one-pixel-high rectangle just under the text underlines
                                    // the selected row.
                                    target.drawRect(x, y + font.getHeight(), font.stringWidth(labels[row]), 1);
                                } 
                                // On layout 1, the label equal to highlightedLabel blinks while
                                // keyHeld[0] is set. Every other label is always drawn.
                                if (!keyHeld[0] || menuData != menuLayouts[1] || !labels[row].equals(highlightedLabel)
                                        || System.currentTimeMillis() % 1000L / 500L > 0L)
                                    font.drawText(target, labels[row], x, y); 
                                y += rowHeight + gap;
                            } 
                            if (scrollable != 0) {
                                int arrowX = (width - arrowSprite.getWidth()) / 2;
                                int bottom = y - gap;
                                arrowSprite.draw(target, arrowX, menuTop);
                                // The same arrow image is drawn with transform 1 below the last
                                // row as the second arrow.
                                arrowSprite.drawTransformed(target, arrowX, bottom + arrowGap, 1);
                            } 
                        } else if (menuKind == 0) {
                            drawMenuFrame(target);
                            drawDialog(target);
                        } else if (menuKind == 4) {
                            if (splashImage != null) {
                                if (splashImage != null) {
                                    target.setColor(0);
                                    target.fillRect(0, 0, bufferWidth, bufferHeight);
                                    int x = (bufferWidth - splashImage.getWidth()) / 2;
                                    int y = (bufferHeight - splashImage.getHeight()) / 2;
                                    splashImage.draw(target, x, y);
                                } 
                                drawMenuFrame(target);
                            } 
                            drawMenuFrame(target);
                        } 
                    } 
                } else {
                    if (captionReset) {
                        target.setColor(0);
                        target.fillRect(0, 0, bufferWidth, bufferHeight);
                        captionReset = false;
                    } 
                    if (captionDirty || captionReset) {
                        // Only the first revealedChars characters are drawn, but the x position
                        // uses the full caption width, so the text does not shift as it grows.
                        defaultFont.drawChars(target, caption.toCharArray(), 0, revealedChars, (bufferWidth - defaultFont.stringWidth(caption)) / 2,
                                bufferHeight - (defaultFont.getHeight() << 1), 0, 0, bufferWidth, bufferHeight, 0);
                        captionDirty = false;
                    } 
                    drawPopup(target);
                } 
            } 
            // The finished back buffer is copied to the screen unless the loop has just been
            // paused.
            if (!paused && useDoubleBuffer && backBuffer != null)
                graphics.drawImage(backBuffer, 0, 0, 0); 
            needsRepaint = false;
            return;
        } catch (Exception ex) {
            // A failed paint stops the game loop the same way a failed update does.
            gameThread = null;
            return;
        } 
    }
    
}
