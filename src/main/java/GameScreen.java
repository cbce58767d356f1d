import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
public final class GameScreen
{

	Image image;

	/** Image width in bits 0-11, height in bits 12-23, load flags from bit 24. */
	private int sizeBits;

	/** Node table: 16 shorts per slot (type, id, counter, then entries). */
	private static short[] nodeTable;

	private static short[] drawList;

	/** number of currently occupied node slots */
	private static int activeCount;

	private static int drawListCount;

	
	private static boolean showCounters = false;

	
	private static boolean godMode = false;

	
	/** Slot of each node id, -1 when the id has no slot. */
	private static short[] slotByNode;

	/**
	 * Maps a key to a node id directly, or holds a negative value when the key is matched by type
	 * through isLinkedTo.
	 */
	private static short[] typeNodeRefs;

	private static short[] parentTypes;

	/**
	 * Per type, the value written as a new node's first entry.
	 */
	private static short[] initialStates;

	/**
	 * Per entry, the first index into groupKeys of its groups.
	 */
	private static short[] groupStarts;

	private static short[] groupKeys;

	/**
	 * Per group, the first index into commandOps and paramOffsets of its commands.
	 */
	private static short[] commandStarts;

	private static short[] commandOps;

	private static short[] paramOffsets;

	public static short[] commandParams;

	
	private static int previousHeldKeys;

	private static short[] sectionOffsets;

	
	public static int totalSectionSize;

	
	private static byte[] sectionDims;

	private static int sectionBudget;

	private static short[] tickPeriods;

	private static short[] tickTimers;

	private static byte[] tickModes;

	
	static short viewLeft = 0;

	
	static short viewTop = 0;

	static short viewRight = 0;

	
	static short viewBottom = 0;

	
	private static int[] cameraFocus = new int[2];

	
	private static int[] panPosition = new int[2];

	
	private static int[] panTarget = new int[2];

	// evaluated before the static block sets tileSize, so tileSize is still 0 here
	private static int minPanSpeedLimit = GameScreen.tileSize << 2 << 10;

	private static int[] delta = new int[2];

	private static int panSpeed = 0;

	private static int panSpeedLimit = minPanSpeedLimit;

	
	private static int panAcceleration = 512;

	
	private static int[] followList = new int[8];

	
	private static byte followLast = -1;

	private static byte cameraMode = 0;

	private static Image tileBuffer;

	private static Graphics tileBufferGraphics;

	public static Image overlayImage;

	private static int layoutWidth;

	private static int layoutHeight;

	private static int bgWidth;

	private static int bgHeight;

	private static int bufferCols;

	private static int bufferRows;

	private static int cachedPixelX;

	private static int cachedPixelY;

	private static int cachedTileX;

	private static int cachedTileY;

	private static int drawnTileX;

	private static int drawnTileY;

	private static int offsetX;

	private static int offsetY;

	private static int viewTileX;

	private static int viewTileY;

	private static int drawnViewX;

	private static int drawnViewY;

	private static int[] cornerStart = new int[2];

	private static int[] cornerEnd = new int[2];

	private static int[] moveDelta = new int[2];

	private static int[] exitTimes = new int[2];

	private static boolean[] keyHeld = new boolean[3];

	
	private static GameCanvas canvas;

	public static Game_CoD5_1P gameInstance;

	private static int idleThreshold = 0;

	public static Thread[] workers = new Thread[7];

	public static int workerJob;

	private static boolean needsRepaint = true;

	
	private static boolean loopStopped = true;

	private static boolean justPaused = false;

	public static Display display;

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

	private static int canvasVariance;

	
	private static String appVersion;

	private static boolean redrawBackground = true;

	private static boolean highlightMode;

	private static boolean musicOn;

	private static int dialogSlot;

	private static int[] dialogTextIds;

	private static int dialogTextIndex;

	private static boolean dialogActive;

	private static boolean dialogClearsScreen;

	private static int[] savedTextState;

	private static int boxFill;

	private static int boxBorder;

	private static boolean boxVisible;

	private static int boxX;

	private static int boxY;

	private static int boxWidth;

	private static int boxHeight;

	private static int levelActorSlot;

	private static int requestedState;

	private static int footerTimer;

	public static boolean isSpecialMode;

	private static GameScreen activeScreen;

	private static int loaderX;

	private static int loaderY;

	private static int loaderPhase;

	private static int popupTime;

	static boolean groupsLoading;

	
	private static byte[] sineTable;

	
	private static int[] asinTable;

	private static final long[] segmentDirA;

	private static final long[] segmentDirB;

	private static final long[] startDelta;

	private static Stack clipStack;

	private static int maxHealth;

	private static int markersLeft;

	private static SpriteAnimator healthEmptySprite;

	private static SpriteAnimator healthFullSprite;

	private static SpriteAnimator healthCapSprite;

	private static SpriteAnimator markerSprite;

	private static SpriteAnimator weaponSprite;

	private static int weaponIconWidth;

	private static int healthBarX;

	private static int healthSegments;

	private static boolean hudVisible;

	private static int currentKeys;

	/**
	 * Key flags gathered between frames. The loop moves them into currentKeys once per frame.
	 */
	private static int pendingKeys;

	private static int heldKeys;

	private static int leftKeyCode;

	private static int rightKeyCode;

	private static int backKeyCode;

	private static boolean softkeysReversed;

	private static Command leftCommand;

	private static Command rightCommand;

	private static int leftPriority;

	private static int rightPriority;


	private static char[] charBuffer;


	private static int actionTarget;


	private static boolean introFlag;


	private static int introTextSlot;


	private static int introTicks;


	private static int worldWidth;


	private static int worldHeight;


	private static TileMap[] behaviors;


	private static DataInputStream dataStream;


	private static byte objectsRead;

	private static int animTicks;

	private static GameScreen headerImage;

	private static int headerHeight;

	private static boolean headerVisible;

	private static String leftMessage;

	private static String rightMessage;

	private static final int[] mainMenuLayout;

	private static final int[] splashLayout;

	private static final int[] optionsLayout;

	private static final int[] pauseLayout;

	private static final int[] confirmLayout;

	private static final int[] levelSelectLayout;

	private static final int[] quitLayout;

	private static final int[] restartLayout;

	private static final int[] helpLayout;

	private static final int[] aboutLayout;

	private static final int[] gameMenuLayout;

	private static final int[] briefLayout;

	private static final int[] gameMenuAltLayout;

	private static final int[] resultLayout;

	private static final int[] loadingLayout;

	private static final int[] soundLayout;

	private static final int[] vibrationLayout;

	private static final int[] creditsLayout;

	private static int[][] menuLayouts;

	private static int[][] menuLayoutsAlt;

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

	public static int levelIndex;

	private static char[] headerText;

	private static char[] bodyText;

	private static char[] footerText;

	private static int stateTimer;

	public static boolean levelLoading;

	private static int revealedChars;

	private static int revealTimer;

	private static String caption;

	private static boolean captionDirty;

	private static boolean captionReset;

	private static int dialogBox;

	private static int[] buttonIds;

	private static int boxCount;

	private static int[] boxOffsetX;

	private static int[] boxOffsetY;

	private static int[] boxSizeW;

	private static int[] boxSizeH;

	private static int lastLength;

	private static boolean testLocalisation;

	private static boolean debugMode;

	private static int batchIndex;

	private static boolean isFrozen;

	private static int currentPage;

	private static int pageStreamPos;

	private static int[] entryKeys;

	private static int[] entryOffsets;

	private static DataInputStream pageStream;

	private static byte[] pageEntryBytes;

	private static byte[] copyBuffer;

	private static Hashtable cache;

	private static String[] localeCodes;

	private static String[] localeNames;

	private static int[] localeIds;

	private static int[] resourceIds;

	private static int localeIndex;

	private static byte[] requestQueue;

	private static int requestCount;

	private static boolean showLoading;

	private static short[] resourceBankSizes;

	private static byte[][] codeTables;

	private static short[] imageResourceNumbers;

	private static GameScreen[] sprites;

	private static byte[] imageCodeTables;

	private static short[] spriteImageSlots;

	private static byte[] spriteTransforms;

	private static byte[] paletteB;

	static int[] rectColors;

	static short[] rectWidths;

	static short[] rectHeights;

	static byte[] rectMarkers;

	
	private static short[] swapTableSizes;

	private static short[][] swapSourceIds;

	static short[][] swapTargetIds;

	
	private static boolean[] groupLoaded;

	private static short[] partSetCounts;

	static byte[][] partSetSizes;

	static short[][][] partSetSprites;

	static int[][][] partSetOffsets;

	
	private static short[] sequenceCounts;

	
	private static short[][] sequenceLengths;

	static short[][][] sequenceFrames;

	static int[][][] sequenceDurations;

	private static byte[] layerCounts;

	
	private static boolean[][] layerLoaded;

	private static byte[][][] layerSpriteBits;

	static byte[][] layerSwapTables;

	
	public static int markerId;

	public static boolean markerFound;

	public static int boundX;

	public static int boundY;

	public static int boundWidth;

	public static int boundHeight;

	private static byte[] slotUsed;

	private static SpriteAnimator[] animations;

	private static int recordedPairCount;

	private static byte[] recordedPairs;

	private static String[] labels;

	private static int[] labelKinds;

	private static int labelCount;

	private static int menuCursor;

	private static int menuOffset;

	private static int visibleRows;

	private static int menuTop;

	private static int[] menuData;

	private static int menuRowHeight;

	private static int savedMenuCursor;

	private static int savedMenuOffset;

	private static int menuBox;

	private static int[] splashData;

	private static GameScreen splashImage;

	private static int splashTimer;

	private static boolean menuActive;

	/**
	 * Values below 100 are startup and menu states. 100 and up are in-game states.
	 */
	private static int gameState;

	private static TextFont defaultFont;

	private static int lineSpacing;

	private static int selectedRow;

	private static int scrollOffset;

	private static int listTop;

	private static int pageRowCount;

	private static GameScreen titleImage;

	private static String pressKeyHint;

	private static String hintTextB;

	private static boolean textBoxVisible;

	private static String boxText;

	private static int boxTextId;

	private static boolean revealMode;

	private static boolean boxClosing;

	private static boolean centerLines;

	private static boolean showArrows;

	private static int visibleLines;

	private static int firstLine;

	private static int textOffsetX;

	private static int textOffsetY;

	private static boolean atLastLine;

	private static char[][] wrappedText;

	private static int revealTick;

	private static int revealCount;

	private static boolean textFinished;

	private static int textBox;

	private static int arrowBox;

	private static int accumC;

	public static int tileSize;

	static int bandHeight;

	private static int sheetCount;

	private static int requiredCount;

	private static byte[] requiredSheets;

	private static byte lastRequired;

	private static SpriteSheet[] sheets;

	private static int clampTickPeriod;

	private static int collisionTickPeriod;

	private static int[] entryTimes;

	private static int[] contactTimes;

	private static int[] moverPrev;

	private static int[] moverPos;

	private static int[] moverBox;

	private static int[] otherPrev;

	private static int[] otherPos;

	private static int[] otherBox;

	private static int attachTickPeriod;

	private static int railTickPeriod;

	private static int facingTickPeriod;

	private static int healthTickPeriod;

	private static int hudTickPeriod;

	private static int moveTickPeriod;

	private static int[] directionTable;

	private static int flightTickPeriod;

	private static int holdTickPeriod;

	private static int persistTickPeriod;

	private static int weaponTickPeriod;

	private static int[] shotStart;

	private static int[] shotEnd;

	private static int[] blockerPos;

	private static int[] shotDelta;

	private static int[] upAxis;

	private static int[] shotRange;

	private static int[] blockerBox;

	private static int animationTickPeriod;

	private static int aimTickPeriod;

	private static int[] candidateDelta;

	private static int[] hitScratch;

	private static int[] sightFrom;

	private static int[] sightTo;

	private static int[] facingDelta;

	private static int[] facingAxis;

	private static int countdownTickPeriod;


	static
	{
		Font.getFont(0, 0, 8);
		new StringBuffer();
		new Hashtable<>();
		System.currentTimeMillis();
		Font.getFont(0, 0, 8);
		highlightMode = true;
		musicOn = true;
		savedTextState = new int[9];
		levelActorSlot = -1;
		requestedState = 0;
		footerTimer = -1;
		isSpecialMode = false;
		segmentDirA = new long[2];
		segmentDirB = new long[2];
		startDelta = new long[2];
		new Random(System.currentTimeMillis());
		clipStack = new Stack<>();
		charBuffer = new char[] { ' ' };
		actionTarget = -1;
		introFlag = false;
		introTextSlot = -1;
		introTicks = 0;
		behaviors = null;
		dataStream = null;
		objectsRead = 0;
		// Entry i equals 1 << i, and entry 31 is Integer.MIN_VALUE, the sign bit.
		int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
				524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
				536870912, 1073741824, Integer.MIN_VALUE};
		mainMenuLayout = new int[]{1, -1, 1001, 570360136, 1000, 570360133, 2, 570360149, 1008, 570360148, 1007};
		splashLayout = new int[]{4, 570556811, -9};
		optionsLayout = new int[]{1, -1, 8, 570360136, 1000, 570360133, 9, 0, 1017, 0, 1018, 570360112, 1016, 0, 1019, 0, -4,
				570360142, -3, 570360124, 6, 570360125, 5, 570360126, 8};
		pauseLayout = new int[]{1, 570360116, 1005, 570360135, 1000, 570360133, 4, 570360127, 1005, 570360128, 10, 570360124, 6,
				570360115, 7};
		confirmLayout = new int[]{0, 570360122, -2, 570360134, 1006, 570360137};
		levelSelectLayout = new int[]{1, 570360112, -2, 570360135, 1000, 570360133, 20, 570360151, 2000, 570360152, 2001, 570360153,
				2002, 570360154, 2003, 570360155, 2004, 570360156, 2005, 0, 2006, 0, 2007, 0, 2008, 0, 2009, 0, 2010, 0,
				2011, 0, 2012, 0, 2013, 0, 2014, 0, 2015, 0, 2016, 0, 2017, 0, 2018, 0, 2019};
		quitLayout = new int[]{0, 570360120, -2, 570360134, 1001, 570360137};
		restartLayout = new int[]{0, 570360119, -2, 570360134, 1002, 570360137};
		helpLayout = new int[]{0, 570360123, -2, 570360135, 1000, 0};
		aboutLayout = new int[]{0, 570360204, -2, 570360135, 1000, 0};
		gameMenuLayout = new int[]{1, -1, -2, 570360135, 1000, 570360133, 4, 0, 1003, 0, 1004, 570360146, 14, 570360117, 1013};
		briefLayout = new int[]{1, -1, -2, 570360135, 1000, 570360133, 0};
		gameMenuAltLayout = new int[]{1, -1, -2, 570360135, 1000, 570360133, 1, 570360146, 14};
		resultLayout = new int[]{0, 570360147, -3, 570360134, 1011, 570360137};
		loadingLayout = new int[]{3};
		soundLayout = new int[]{0, 570360130, 1002, 570360134, 1006, 570360137};
		vibrationLayout = new int[]{0, 570360131, 1002, 570360134, 1010, 570360137};
		creditsLayout = new int[]{0, 570360132, 1000, 0, 1002, 570360133};
		// Position in these arrays is the menu index, so both arrays must keep the same order.
		// They differ only at index 3, gameMenuLayout against gameMenuAltLayout.
		menuLayouts = new int[][]{mainMenuLayout, optionsLayout, pauseLayout, gameMenuLayout, briefLayout, aboutLayout, helpLayout,
				restartLayout, quitLayout, levelSelectLayout, confirmLayout, loadingLayout, soundLayout, vibrationLayout, resultLayout,
				creditsLayout, splashLayout};
		menuLayoutsAlt = new int[][]{mainMenuLayout, optionsLayout, pauseLayout, gameMenuAltLayout, briefLayout, aboutLayout, helpLayout,
				restartLayout, quitLayout, levelSelectLayout, confirmLayout, loadingLayout, soundLayout, vibrationLayout, resultLayout,
				creditsLayout, splashLayout};
		levelLoading = false;
		revealedChars = 1;
		revealTimer = 0;
		caption = null;
		captionDirty = true;
		captionReset = true;
		dialogBox = -1;
		copyBuffer = new byte[128];
		cache = new Hashtable<>();
		requestQueue = new byte[40];
		requestCount = 0;
		showLoading = false;
		recordedPairCount = 0;
		recordedPairs = new byte[40];
		labels = new String[20];
		labelKinds = new int[20];
		savedMenuCursor = -1;
		savedMenuOffset = -1;
		gameState = 1;
		lineSpacing = 4;
		tileSize = 16;
		bandHeight = 16;
		sheetCount = 0;
		requiredCount = 0;
		requiredSheets = null;
		lastRequired = -1;
		sheets = null;
		new Hashtable<>();
		new Vector<>(0, 1);
		clampTickPeriod = SpriteEntryPool.BASE_VALUE;
		collisionTickPeriod = SpriteEntryPool.BASE_VALUE;
		entryTimes = new int[2];
		contactTimes = new int[2];
		moverPrev = new int[2];
		moverPos = new int[2];
		moverBox = new int[4];
		otherPrev = new int[2];
		otherPos = new int[2];
		otherBox = new int[4];
		attachTickPeriod = SpriteEntryPool.BASE_VALUE;
		railTickPeriod = SpriteEntryPool.BASE_VALUE;
		facingTickPeriod = SpriteEntryPool.STEP_VALUE;
		healthTickPeriod = SpriteEntryPool.UNIT_VALUE;
		hudTickPeriod = SpriteEntryPool.BASE_VALUE;
		moveTickPeriod = SpriteEntryPool.BASE_VALUE;
		directionTable = new int[]{0, 707, 1024, 707, 0, -707, -1024, -707, 0, 707, 1024, 707, 0, -707};
		flightTickPeriod = SpriteEntryPool.BASE_VALUE;
		holdTickPeriod = SpriteEntryPool.BASE_VALUE;
		persistTickPeriod = SpriteEntryPool.BASE_VALUE;
		weaponTickPeriod = SpriteEntryPool.BASE_VALUE;
		shotStart = new int[2];
		shotEnd = new int[2];
		blockerPos = new int[2];
		shotDelta = new int[2];
		upAxis = new int[2];
		shotRange = new int[2];
		blockerBox = new int[4];
		animationTickPeriod = SpriteEntryPool.BASE_VALUE;
		aimTickPeriod = SpriteEntryPool.UNIT_VALUE;
		candidateDelta = new int[2];
		hitScratch = new int[2];
		sightFrom = new int[2];
		sightTo = new int[2];
		facingDelta = new int[2];
		facingAxis = new int[2];
		countdownTickPeriod = SpriteEntryPool.BASE_VALUE;
	}

	
	public final int getImageWidth()
	{
		return this.sizeBits & 0xFFF;
	}

	
	public final int getImageHeight()
	{
		// The mask drops the load flags above bit 23 before shifting.
		return (this.sizeBits & 0xFFF000) >>> 12;
	}

		
	protected GameScreen()
	{
	}

	
	/**
	 * Decodes the image and sets load flag 0, bit 24.
	 */
	protected GameScreen(final byte[] data)
	{
		this.loadImage(data, 0);
	}

	
	private void loadImage(final byte[] data, final int flagBit)
	{
		// The image is decoded only on the first call. Later calls keep the existing image and
		// size and only add a flag bit.
		if (this.image == null)
		{
			this.image = Image.createImage(data, 0, data.length);
			final int width = this.image.getWidth();
			final int height = this.image.getHeight();
			int reserved = 0;
			// Width goes in bits 0-11 and height in bits 12-23, so both must be below 4096. A 176
			// x 208 image gives 176 | 208 << 12 = 852144.
			this.sizeBits = (width | height << 12 | 0);
		}
		// Flag n is stored at bit 24 + n, so flagBit 0 sets 1 << 24 = 16777216.
		this.sizeBits |= 1 << flagBit + 24;
	}

	
	public final void draw(final Graphics graphics, final int x, final int y)
	{
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		this.drawWithAnchor(graphics, x, y, 20, 0);
	}

	
	public final void draw(final Graphics graphics, final int x, final int y, final int transform)
	{
		this.drawWithAnchor(graphics, x, y, 20, transform);
	}

	
	private void drawAt(final Graphics graphics, final int x, final int y)
	{
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x is the horizontal centre.
		this.drawWithAnchor(graphics, x, y, 17, 0);
	}

	
	private void drawWithAnchor(final Graphics graphics, final int x, final int y, final int anchor, final int transform)
	{
		// A non-zero transform needs drawRegion over the whole image; with no transform, drawImage
		// is enough.
		if (transform != 0)
		{
			graphics.drawRegion(this.image, 0, 0, this.getImageWidth(), this.getImageHeight(), transform, x, y, anchor);
			return;
		}
		graphics.drawImage(this.image, x, y, anchor);
	}

	private static void clearNodes()
	{
		int idx;
		// 640 shorts is 40 slots of 16. Setting every short to -1 marks each slot free and its
		// entries empty.
		for ( idx = 0; idx < 640; idx++) {
			nodeTable[idx] = -1;
		}
		for ( idx = 0; idx < 80; idx++) {
			GameScreen.drawList[idx] = 0;
		}
		for ( idx = 0; idx < 70; idx++) {
			GameScreen.slotByNode[idx] = -1;
		}
		for ( idx = 0; idx < GameScreen.parentTypes.length; idx++) {
			GameScreen.typeNodeRefs[idx] = -1;
		}
		for ( idx = 0; idx < 100; idx++) {
			// Each of the 100 animations gets its six defaults zeroed and its current array
			// pointed back at defaults.
			animations[idx].bounds[0] = 0;
			animations[idx].bounds[1] = 0;
			animations[idx].bounds[2] = 0;
			animations[idx].bounds[3] = 0;
			animations[idx].bounds[4] = 0;
			animations[idx].bounds[5] = 0;
			animations[idx].hitBounds = animations[idx].bounds;
			GameScreen.slotUsed[idx] = 0;
		}
		// With the table emptied, activeCount 0 keeps the rule that slots 0 to activeCount - 1 are
		// the occupied ones.
		recordedPairCount = 0;
		activeCount = 0;
    }

 /**
  * Returns the slot of the actor's node, adding a node when it has none.
  *
  * @return slot index, or -1 when the table is full
  * @param actor actor owning the node
  */
	private static int addNode(SpriteEntryPool actor) {
		int slot;
		if ((slot = slotOf(actor.getSlot())) != -1) {
			return slot;
		}
		int type = actor.getActorType();
		int id = actor.getSlot();
		int nodeType = type;
		int nodeKey = id;
		int base = -1;
		if (activeCount != 40) {
			// Slots are contiguous, so the first free type field is at slot activeCount. Scanning
			// up to and including it always finds one.
			for (int i = 0; i <= activeCount; i++) {
				base = i<<4;
				if (nodeTable[base] == -1) {
					break;
				}
			}
			// A reused slot may hold stale entries, so all 16 shorts are reset to -1 before type,
			// id and counter are written. Offsets 3 to 15 then read as empty entries.
			for (int j = 0; j < 16; j++) {
				nodeTable[base+j] = -1;
			}
			nodeTable[base] = (short) nodeType;
			nodeTable[base + 1] = (short) nodeKey;
			nodeTable[base + 2] = 0;
			activeCount++;
			slotByNode[nodeKey] = (short) (base >> 4);
			addRef(nodeType, nodeKey);
			SpriteEntryPool.getEntry(nodeKey).setActivated(true);
			base = base >> 4;
		} else {
			return -1;
		}
		int newSlot = base;
		// setNodeState writes offset 3, the first entry, so the type's initialStates value becomes the
		// first entry walked by the command-57 pass below.
		setNodeState(newSlot, initialStates[type]);
		// Command 57 maps to key 0 in applyEntry.
		applyToNode(newSlot, 57);
		int paramIndex;
		// When the actor has parameter block 7, its facing is copied to offset 4 of that block
		// before the sprite is refreshed.
		if ((paramIndex = actor.slotOfKey(7)) != -1) {
			byte facing = actor.transformFlags;
			SpriteEntryPool.states[paramIndex + 4] = facing;
			refreshSprite(actor, paramIndex);
		}
		return newSlot;
	}

 /**
  * Removes the node in the given slot: marks its actor inactive, shifts the
  * following slots down by one, updates the id-to-slot mapping and the active count.
  */
	private static void removeNode(int slot) {
    	int id = nodeId(slot);
    	{
    		int i = 0;
    		SpriteEntryPool.getEntry(id).setActivated(false);
    	}
    	// The type is read before the shift below overwrites this slot with its successor, because
    	// removeRef needs the removed node's type.
    	short type = nodeTable[slot << 4];
    	
    	// Each later node's id is remapped one slot lower before the copy. This has to run while
    	// the slots still hold their old contents, since nodeId(next) reads the unshifted layout.
    	slotByNode[nodeId(slot)] = -1;
    	for (int next = slot + 1; next < activeCount; next++)
    	{
    		int movedId = nodeId(next);
    		slotByNode[movedId] = (short) (next - 1);
    	}
    	// Compacting keeps occupied slots contiguous from 0 to activeCount - 1. The free-slot scan
    	// in addNode and every loop bounded by activeCount rely on that.
    	for (int current = slot; current < activeCount - 1; current++)
    	{
    		int dst = current << 4;
    		int src = dst + 16;
    		for (int k = 0; k < 16; k++) {
    			nodeTable[dst + k] = nodeTable[src + k];
    		}
    	}
    	int last = activeCount - 1 << 4;
    	for (int k = 0; k < 16; k++) {
    		nodeTable[last + k] = -1;
    	}
    	activeCount--;
    	removeRef(type);
    }

    private static void freeNode(int slot)
	  {
	    if (slot == -1) {
	      return;
	    }
	    int id = nodeId(slot);
	    int reserved = 0;
	    // The actor is fetched before removeNode, because afterwards this slot holds the next
	    // node's id.
	    SpriteEntryPool actor = SpriteEntryPool.getEntry(id);
	    removeNode(slot);
	    {
	      SpriteEntryPool.release(actor);
	    }
	  }

	  
	  public static void applyToNode(int slot, int command)
	  {
    	if (slot == -1) {
    		return;
    	}
    	// The counter field is borrowed during the walk to hold the index of the entry being
    	// applied. The saved value is put back at the end.
    	int refs = getHandlerDepth(slot);
    	setHandlerDepth(slot, 0);
    	// Entries start at offset 3 of the slot. The 13 steps cover offsets 3 to 15, the rest of
    	// the 16-short slot.
    	int pos = (slot << 4) + 3;
    	int unusedA = 0;
    	int unusedB = 0;
    	for (int step = 0; step < 13; step++)
    	{
    		setHandlerDepth(slot, step);
    		int entry;
    		// An entry of -1 ends the list.
    		if ((entry = nodeTable[pos]) == -1) {
    			break;
    		}
    		int cmd = command;
    		int entryCopy = entry;
    		// applyEntry returns true once an entry has a group for the key, so at most one entry
    		// per call has its commands run.
    		if (applyEntry(slot, entry, cmd)) {
    			break;
    		}
    		pos++;
        }
        setHandlerDepth(slot, refs);
    }


    private static boolean applyEntry(int slot, int entry, int command) {
        SpriteEntryPool actor = SpriteEntryPool.getEntry(nodeId(slot));
        int cmdIndex;
        int cmdEnd;
        int kind;
        // The key is the command minus 57; for example, command 60 gives key 3. An entry's groups
        // run from groupStarts[entry] up to the next entry's start, or to the end of groupKeys for
        // the last entry.
        for (int key = command - 57, group = groupStarts[entry], groupEnd = ((entry == groupStarts.length - 1) ? groupKeys.length : groupStarts[entry + 1]); group < groupEnd; ++group) {
            if (groupKeys[group] == key) {
                cmdIndex = commandStarts[group];
                // The same layout applies one level down. A group's commands run from
                // commandStarts[group] to the next group's start, or to the end of commandOps, and paramOffsets
                // holds each command's argument.
                cmdEnd = ((group == groupKeys.length - 1) ? commandOps.length : commandStarts[group + 1]);
                while (cmdIndex < cmdEnd) {
                    final short op = commandOps[cmdIndex];
                    final short arg = paramOffsets[cmdIndex];
                    short opCheck;
                    // Ops below 17 pass the actor's stat for op, op 17 passes its special stat,
                    // and ops 18 to 56 pass -1 and 0. Ops of 57 and above run nothing.
                    if ((opCheck = op) < 17) {
                        kind = 0;
                    } else {
                        opCheck = op;
                        if (opCheck < 18) {
                            kind = 1;
                        } else {
                            opCheck = op;
                            if (opCheck < 57) {
                            	kind = 2;
                            }
                            else
                            {
                            	kind = 3;
                            }
                        }
                    }
                    if (kind == 0) {
                        dispatchComponent(1, actor, op, actor.assignKey(op), 0, arg, commandParams);
                    }
                    else if (kind == 1) {
                        dispatchComponent(1, actor, op, actor.assignKey(op), 0, arg, commandParams);
                    }
                    else if (kind == 2) {
                        dispatchComponent(-1, actor, op, 0, 0, arg, commandParams);
                    }
                    ++cmdIndex;
                }
                // A matching group ends the search even when its command range is empty.
                return true;
            }
        }
        return false;
    }

 /**
  * Applies a command to the node of the given id.
  *
  * @param id node id
  * @param command command code
  */
	private static void applyToSlot(int id, int command)
	{
		applyToNode(slotOf(id), command);
	}

	
	public static int slotOf(int id)
  {
		if (id == -1) {
				return -1;
		}
		short slot;
		// slotByNode is only trusted once the id stored in that slot matches. On a mismatch the
		// lookup falls back to a linear scan of the active slots.
		if ((slot = slotByNode[id]) ==-1) {
  		return -1;
		}
    if (id == nodeId(slot)) {
  	 return slot;
    }
    final int count = activeCount;
    int i = 0;
    for (; i < count; i++) {
    	if (nodeId(i) == id) {
    		return i;
    	}
    }
    return -1;
  }

  /**
   * Returns the node id stored in the given slot.
   *
   * @param slot index of the slot
   * @return node id
   */
  private static int nodeId(int slot) {
    return nodeTable[(slot << 4) + 1];
  }

  
  private static int findSlot(int key)
	{
		int mapped;
		int result = -1;
		if (key == -1) {
			return result;
		}
		// A non-negative typeNodeRefs entry names one node id directly. Otherwise the first active slot
		// whose type passes isLinkedTo for the key is returned.
		if ((mapped = typeNodeRefs[key]) >= 0) {
			return slotOf(mapped);
		}
		for (int slot = 0; slot < activeCount; slot++)
		{
			if (isLinkedTo(nodeTable[slot << 4], key)) {
				result = slot;
				return result;
			}
		}
		return result;
	}

	
	private static int findNextSlot(int key, int slot)
	{
		// When the key names this slot's node directly there is exactly one match, so there is no
		// next slot.
		if (typeNodeRefs[key] == nodeId(slot)) {
			return -1;
		}
		// Checks slots slot + 1 through activeCount - 1 in order.
		for (int last = activeCount - 1; slot < last;) {
			slot++;
			if (isLinkedTo(nodeTable[slot << 4], key)) {
				return slot;
			}
		}
		return -1;
	}


	private static int getHandlerDepth(int slot)
    {
    	return nodeTable[(slot << 4) + 2];
    }


    private static void setHandlerDepth(int slot, int count) {
        nodeTable[(slot << 4) + 2] = (short)count;
    }


    private static void unwindStates(final int slot) {
        // Releases and pops one link per counted reference, then zeroes the counter.
        for (int i = getHandlerDepth(slot); i > 0; --i) {
            exitTopState(slot);
            popState(slot);
        }
        setHandlerDepth(slot, 0);
    }


    private static void setNodeState(int slot, int state) {
        nodeTable[(slot << 4) + 3] = (short)state;
    }


    private static void exitTopState(int slot) {
        applyEntry(slot, getTopState(slot), 58);
    }


    private static void enterState(int slot, int value) {
        applyEntry(slot, value, 57);
    }


    private static int getTopState(int slot) {
        // Each slot owns a block of 16 shorts, and its link list starts at offset 3, so slot 2
        // reads nodeTable[35].
        return nodeTable[(slot << 4) + 3];
    }


    // Removes the first link of a slot's list and shifts the remaining entries down.
    // Returns that link, or -1 when the list was empty or is empty now: case 40 then frees the
    // node instead of linking a state the list no longer has.
    private static int popState(int slot) {
        int index = (slot << 4) + 3;
        if (nodeTable[index] == -1) {
            return -1;
        }
        short first = nodeTable[index];
        // The list holds up to 13 links and ends at the first -1, so shifting stops there because
        // later entries are unused.
        for (int pos = index; pos < index + 13 - 1; pos++) {
            nodeTable[pos] = nodeTable[pos + 1];
            if (nodeTable[pos] == -1) {
                if (pos != index) {
                    return first;
                }
                return -1;
            }
        }
        // This is reached only when all 13 positions were filled, so the last one must be cleared
        // after the shift.
        nodeTable[index + 13 - 1] = -1;
        return first;
    }


    /**
     * typeNodeRefs holds each type's reference state: -1 is unused, a non-negative value is a single
     * reference, -3 is two, and each further reference goes one lower. Every type along the
     * parentTypes chain is updated.
     */
    private static void addRef(int type, int value) {
        do {
            short state;
            if ((state = typeNodeRefs[type]) == -1) {
                typeNodeRefs[type] = (short) value;
            } else if (state >= 0) {
                typeNodeRefs[type] = -3;
            } else {
                typeNodeRefs[type]--;
            }
        } while ((type = nextInChain(type)) != -1);
    }


    private static void removeRef(int type) {
        do {
            short state;
            // A single reference drops back to unused, and at exactly two the value is rebuilt
            // from the node's link.
            if ((state = typeNodeRefs[type]) >= 0) {
                typeNodeRefs[type] = -1;
            } else if (state == -3) {
                int link = findSlot(type);
                typeNodeRefs[type] = (short) nodeId(link);
            } else if (state < -3) {
                // Past two, one reference fewer counts one up.
                typeNodeRefs[type]++;
            }
        } while ((type = nextInChain(type)) != -1);
    }


    public static final int getStateCount() {
        return groupStarts.length;
    }


    public static final int getGroupCount() {
        return groupKeys.length;
    }


    public static final int getCommandCount() {
        return commandOps.length;
    }


    public static final int getInitialState(int index) {
        return initialStates[index];
    }


    public static final int getGroupStart(int index) {
        return groupStarts[index];
    }


    public static final int getGroupKey(int index) {
        return groupKeys[index];
    }


    public static final int getCommandStart(int index) {
        return commandStarts[index];
    }


    public static final int getCommandOp(int index) {
        return commandOps[index];
    }


    public static final int getParamOffset(int index) {
        return paramOffsets[index];
    }


    /**
     * This follows parentTypes from `from` until -1, so the chain must be acyclic or the loop never
     * ends.
     */
    private static boolean isLinkedTo(int from, int to) {
        if (from == to) {
            return true;
        }
        do {
            if ((from = parentTypes[from]) == to) {
                return true;
            }
        } while (from != -1);
        return false;
    }


    private static int nextInChain(int node) {
        if (node != -1) {
            node = parentTypes[node];
        }
        return node;
    }


    // Returns the first entry in the index's range that holds the free marker, or -1.
    public static final int findFreeEntry(int index) {
        // sectionOffsets holds range starts, so index + 1 must also be valid, and the range excludes
        // its end.
        int slot = sectionOffsets[index];
        short end = sectionOffsets[index + 1];
        for (; slot < end; slot++) {
            if (SpriteEntryPool.states[slot] == -32767) {
                return slot;
            }
        }
        return -1;
    }

	/**
	 * Static game state, together with the dispatcher that runs component phases and scripted actions
	 * for actors. Positions are in world units with 10 fractional bits, and angles are in degrees from
	 * 0 to 360.
	 */


  // phase 0 ticks a component, 3 draws it, 1 initialises it, 2 releases it; any other phase runs an action
  public static final void dispatchComponent(int phase, SpriteEntryPool actor, int type, int base, int reserved, int offset, Object data) {
    // A component ticks only while its slot 0 is 0 and its type's tick mode is not 1. Mode 2 takes
    // its step from tickPeriods, and other modes from tickTimers.
    if (phase == 0) {
      if (SpriteEntryPool.states[base] == 0 && tickModes[type] != 1) {
        short step;
        if (tickModes[type] == 2) {
          step = tickPeriods[type];
        } else {
          step = tickTimers[type];
        }
        switch (type) {
        case 0:
          clipSprite(actor, true);
          return;

        case 1: {
          int actorId = actor.getSlot();
          int leaderId;
          if ((leaderId = getLeaderSlot()) == actorId) {
            if (cameraMode == 0) {
              cameraMode = 1;
              // The first time this actor becomes the leader, panSpeedLimit is taken from attrs[base + 4]
              // but never goes below minPanSpeedLimit.
              if ((panSpeedLimit = SpriteEntryPool.states[base + 4]) < minPanSpeedLimit) {
                panSpeedLimit = minPanSpeedLimit;
              }
            }
            int dx = SpriteEntryPool.states[base + 1];
            int dy = SpriteEntryPool.states[base + 2];
            int targetX;
            int targetY;
            if (cameraMode == 1) {
              targetX = dx + actor.posX;
              targetY = dy + actor.posY;
            } else {
              int moveLink;
              if ((moveLink = SpriteEntryPool.getEntry(leaderId).slotOfKey(8)) == -1) {
                setTarget(dx, dy, true);
                return;
              }
              // look ahead along the leader's movement direction
              int lead = SpriteEntryPool.states[base + 3] * SpriteEntryPool.states[moveLink + 1] >> 10;
              targetX = dx + (lead * SpriteEntryPool.states[moveLink + 4] >> 10);
              targetY = dy + (lead * SpriteEntryPool.states[moveLink + 5] >> 10);
              // If the look-ahead produces no offset, the target is left as it was.
              if (targetX == SpriteEntryPool.states[base + 1] && targetY == SpriteEntryPool.states[base + 2]) {
                return;
              }
            }
            setTarget(targetX, targetY, false);
          }
          return;
        }

        case 2:
          return;

        case 3: {
          if (SpriteEntryPool.states[base + 1] == 1 && SpriteEntryPool.states[base + 2] != -1) {
            SpriteEntryPool held;
            int attachLink;
            if ((attachLink = (held = SpriteEntryPool.pool[SpriteEntryPool.states[base + 2]]).slotOfKey(6)) != -1) {
              if (SpriteEntryPool.states[attachLink + 1] == 1) {
                held.setPosX(actor.posX + SpriteEntryPool.states[attachLink + 2]);
                held.setPosY(actor.posY + SpriteEntryPool.states[attachLink + 3]);
              }
              if (SpriteEntryPool.states[attachLink + 4] == 1) {
                return;
              }
            }
            int spriteLink = actor.slotOfKey(7);
            int moveLink = actor.slotOfKey(8);
            if (spriteLink != -1 && moveLink != -1) {
              int angleLink = actor.slotOfKey(9);
              int heldAngleLink = held.slotOfKey(9);
              if (angleLink != -1 && heldAngleLink != -1) {
                int moveAngle = SpriteEntryPool.states[moveLink + 2];
                int heldAngle = SpriteEntryPool.states[heldAngleLink + 1];
                int diff;
                // When the move angle is 0 and the held angle is past 180, the difference wraps
                // instead of being taken directly. For example, a held angle of 350 gives 10, not
                // -350.
                if ((diff = moveAngle == 0 && heldAngle > 180 ? 360 - heldAngle : moveAngle - heldAngle) > 90) {
                  // A turn of more than 90 degrees either way flips the sprite and faces the
                  // opposite direction. A move angle of 30 gives 210 on both branches, and 90
                  // gives 270.
                  int reversed = moveAngle >= 180 ? moveAngle - 180 : 360 + (moveAngle - 180);
                  setFacing(spriteLink, 1);
                  setFacing(actor, angleLink, reversed);
                  return;
                }
                if (diff < -90) {
                  int reversed = moveAngle < 180 ? moveAngle + 180 : moveAngle + 180 - 360;
                  setFacing(spriteLink, 1);
                  setFacing(actor, angleLink, reversed);
                  return;
                }
                setFacing(spriteLink, 0);
                setFacing(actor, angleLink, moveAngle);
              }
            }
          }
          return;
        }

        case 4:
          steerTowardTarget(actor, base);
          return;

        case 5: {
          int actorId = actor.getSlot();
          int moveLink = actor.slotOfKey(8);
          int group = SpriteEntryPool.states[base + 1];
          if (moveLink != -1 && SpriteEntryPool.states[base + 5] != -1 && SpriteEntryPool.states[moveLink + 1] > 0) {
            moverPrev[0] = SpriteEntryPool.states[moveLink + 8];
            moverPrev[1] = SpriteEntryPool.states[moveLink + 9];
            moverPos[0] = actor.posX;
            moverPos[1] = actor.posY;
            fillScaledBounds(SpriteEntryPool.states[base + 5], moverBox);
            int blockedX = 0;
            int blockedY = 0;
            int touching = 0;
            int areaResult = 0;
            if (SpriteEntryPool.states[base + 3] == 1) {
              int result = 0;
              // The scan stops at the first active mode-3 behaviour whose apply returns more than
              // 0. A return of 2 blocks both axes.
              for (int n = 0; n < behaviors.length && (behaviors[n].type != 3 || !behaviors[n].active
                  || (result = behaviors[n].collide(moverPrev, moverPos, moverBox, contactTimes)) <= 0); n++) {
              }
              areaResult = result;
              if (result > 0) {
                actor.setPosX(moverPos[0]);
                actor.setPosY(moverPos[1]);
                if (areaResult == 2) {
                  blockedY = 1;
                  blockedX = 1;
                }
              }
            }
            // The contact direction is cleared first and then set to the index of the last actor
            // hit this tick.
            setContactId(base, -1);
            if (group != -1) {
              boolean push = SpriteEntryPool.states[base + 2] != 1;
              for (int n = 0; n < SpriteEntryPool.highWater; n++) {
                SpriteEntryPool other;
                int otherType = (other = SpriteEntryPool.getEntry(n)).getActorType();
                // An actor of type 14 collides only with other actors that are visible.
                if (other.activated && n != actorId && (actor.actorType != 14 || other.visible) && isLinkedTo(otherType, group)) {
                  entryTimes[1] = 0;
                  entryTimes[0] = 0;
                  int contact = 0;
                  int boundsLink;
                  int boundsId;
                  if ((boundsLink = other.slotOfKey(5)) != -1 && (boundsId = SpriteEntryPool.states[boundsLink + 5]) != -1) {
                    boolean passable = SpriteEntryPool.states[boundsLink + 2] == 1;
                    otherPrev[0] = other.posX;
                    otherPrev[1] = other.posY;
                    otherPos[0] = otherPrev[0];
                    otherPos[1] = otherPrev[1];
                    fillScaledBounds(boundsId, otherBox);
                    int otherMoveLink;
                    if ((otherMoveLink = other.slotOfKey(8)) != -1) {
                      otherPrev[0] = SpriteEntryPool.states[otherMoveLink + 8];
                      otherPrev[1] = SpriteEntryPool.states[otherMoveLink + 9];
                    }
                    if (rectsOverlap(moverBox, moverPos, otherBox, otherPos)) {
                      contact = 1;
                      // swept test: entry and exit times of the relative motion on each axis
                      moveDelta[0] = otherPos[0] - otherPrev[0] - (moverPos[0] - moverPrev[0]);
                      moveDelta[1] = otherPos[1] - otherPrev[1] - (moverPos[1] - moverPrev[1]);
                      entryTimes[1] = Integer.MIN_VALUE;
                      entryTimes[0] = Integer.MIN_VALUE;
                      exitTimes[1] = Integer.MAX_VALUE;
                      exitTimes[0] = Integer.MAX_VALUE;
                      for (int axis = 0; axis < 2; axis++) {
                        // Entry time is the fraction of the step, out of 1024, at which the near
                        // edges meet. With this actor's right edge at 0, the other's left edge at
                        // 2048 and a move of 4096 against a still target, the relative motion is
                        // -4096 and entry is (-2048 << 10) / -4096 = 512, halfway through the
                        // step.
                        if (moverPrev[axis] + moverBox[axis + 2] < otherPrev[axis] + otherBox[axis]
                            && moveDelta[axis] < 0) {
                          entryTimes[axis] = (moverPrev[axis] + moverBox[axis + 2]
                              - (otherPrev[axis] + otherBox[axis]) << 10) / moveDelta[axis];
                        } else if (otherPrev[axis] + otherBox[axis + 2] < moverPrev[axis] + moverBox[axis]
                            && moveDelta[axis] > 0) {
                          entryTimes[axis] = (moverPrev[axis] + moverBox[axis]
                              - (otherPrev[axis] + otherBox[axis + 2]) << 10) / moveDelta[axis];
                        }
                        // Exit time is computed the same way from the far edges. An axis with no
                        // relative motion toward the other keeps the MIN_VALUE entry and MAX_VALUE
                        // exit set above.
                        if (otherPrev[axis] + otherBox[axis + 2] > moverPrev[axis] + moverBox[axis]
                            && moveDelta[axis] < 0) {
                          exitTimes[axis] = (moverPrev[axis] + moverBox[axis]
                              - (otherPrev[axis] + otherBox[axis + 2]) << 10) / moveDelta[axis];
                        } else if (moverPrev[axis] + moverBox[axis + 2] > otherPrev[axis] + otherBox[axis]
                            && moveDelta[axis] > 0) {
                          exitTimes[axis] = (moverPrev[axis] + moverBox[axis + 2]
                              - (otherPrev[axis] + otherBox[axis]) << 10) / moveDelta[axis];
                        }
                      }
                      // The two boxes touch only between the later of the axis entries and the
                      // earlier of the axis exits. If neither axis produced an entry, contactTimes[0]
                      // stays MIN_VALUE and the pair counts as overlapping without a swept hit, so
                      // contact remains 1.
                      contactTimes[0] = Math.max(entryTimes[0], entryTimes[1]);
                      contactTimes[1] = Math.min(exitTimes[0], exitTimes[1]);
                      // An axis that never entered is moved to MAX_VALUE so it always compares as
                      // the later axis. Contact then becomes 2 when axis 0 entered first, 3 when
                      // axis 1 did, and 4 when both entered at the same time.
                      if (entryTimes[0] == Integer.MIN_VALUE) {
                        entryTimes[0] = Integer.MAX_VALUE;
                      }
                      if (entryTimes[1] == Integer.MIN_VALUE) {
                        entryTimes[1] = Integer.MAX_VALUE;
                      }
                      if (contactTimes[0] != Integer.MIN_VALUE && contactTimes[0] <= contactTimes[1]) {
                        if (entryTimes[0] == entryTimes[1]) {
                          contact = 4;
                        } else if (entryTimes[0] < entryTimes[1]) {
                          contact = 2;
                        } else {
                          contact = 3;
                        }
                        entryTimes[1] = 0;
                        entryTimes[0] = 0;
                        // A passable bounds component still raises the contact events below but
                        // leaves entryTimes at 0, so the position is not rewound and no blocked flag
                        // is set.
                        if (!passable) {
                          if (contact == 2 || contact == 4) {
                            entryTimes[0] = 1;
                          }
                          if (contact == 3 || contact == 4) {
                            entryTimes[1] = 1;
                          }
                          if (push) {
                            // move back to just before the moment of contact
                            int fraction = contactTimes[0];
                            // Backs off 128/1024, an eighth of the step, before the contact time.
                            // A hit at 512 becomes 384, which puts the actor 37.5% of the way
                            // along its move. When one axis entered later, only the other axis is
                            // rewound, so the actor can still slide along the surface.
                            fraction -= 128;
                            if (entryTimes[0] == entryTimes[1]) {
                              moverPos[0] = moverPrev[0] + ((moverPos[0] - moverPrev[0]) * fraction >> 10);
                              moverPos[1] = moverPrev[1] + ((moverPos[1] - moverPrev[1]) * fraction >> 10);
                            } else if (entryTimes[0] > entryTimes[1]) {
                              moverPos[0] = moverPrev[0] + ((moverPos[0] - moverPrev[0]) * fraction >> 10);
                            } else {
                              moverPos[1] = moverPrev[1] + ((moverPos[1] - moverPrev[1]) * fraction >> 10);
                            }
                          }
                        }
                      }
                    }
                  }
                  if (contact > 1) {
                    setContactId(base, n);
                    if (entryTimes[0] != 0 || entryTimes[1] != 0) {
                      actor.setPosX(moverPos[0]);
                      actor.setPosY(moverPos[1]);
                      // areaResult holds the last value returned by a mode-3 behaviour's apply, or
                      // 0 if none ran. When that value is non-zero, any blocking contact marks
                      // both axes as blocked.
                      if (areaResult == 0) {
                        blockedX |= entryTimes[0];
                        blockedY |= entryTimes[1];
                      } else {
                        blockedY = 1;
                        blockedX = 1;
                      }
                    }
                    if (contact == 2 || contact == 4) {
                      applyToSlot(n, 62);
                      applyToSlot(actorId, 60);
                    }
                    if (contact == 3 || contact == 4) {
                      applyToSlot(n, 63);
                      applyToSlot(actorId, 61);
                    }
                  }
                  // The timer in this component works as a touching flag. Event 64 fires once when
                  // contact starts, and event 65 fires once after a whole pass with no contact.
                  if (contact > 0) {
                    if (getTouching(base) == 0) {
                      applyToSlot(actorId, 64);
                      setTouching(base, 1);
                    }
                    touching = 1;
                  }
                }
              }
              if (getTouching(base) == 1 && touching == 0) {
                applyToSlot(actorId, 65);
                setTouching(base, 0);
              }
            }
            // These flags are read by the move component (type 8) on its next tick: a 0 there lets
            // it record the old position, and a 1 leaves the stored position unchanged. This is
            // why the collision pass has to finish before the move step reads them.
            SpriteEntryPool.states[moveLink + 6] = blockedX;
            SpriteEntryPool.states[moveLink + 7] = blockedY;
          }
          return;
        }

        case 6: {
          int parentId;
          if ((parentId = SpriteEntryPool.states[base + 5]) != -1) {
            SpriteEntryPool parent = SpriteEntryPool.getEntry(parentId);
            if (SpriteEntryPool.states[base + 1] == 1 && parentId != -1) {
              actor.setPosX(parent.posX + SpriteEntryPool.states[base + 2]);
              actor.setPosY(parent.posY + SpriteEntryPool.states[base + 3]);
            }
            if (SpriteEntryPool.states[base + 4] == 1) {
              int angleLink = actor.slotOfKey(9);
              int parentAngleLink = parent.slotOfKey(9);
              if (angleLink != -1 && parentAngleLink != -1) {
                setFacing(actor, angleLink, SpriteEntryPool.states[parentAngleLink + 1]);
              }
            }
          }
          return;
        }

        case 7: {
          short animLink = actor.slotByKey[17];
          int animId = -1;
          if (animLink != -1) {
            animId = SpriteEntryPool.states[animLink + 5];
          }
          // Animation ids are 1-based, so the slot is id - 1. When attrs[animLink + 4] is 1, an
          // unpainted animation stops advancing.
          if (animId != -1 && (SpriteEntryPool.states[animLink + 4] != 1 || !animations[animId - 1].unpainted)) {
            animations[animId - 1].advance(step);
            // Completion sets flag 7 and sends event 59 to this actor's node.
            if (animations[animId - 1].isComplete()) {
              actor.markSlotDirty(7);
              applyToNode(slotOf(actor.getSlot()), 59);
            }
            if (!actor.visible && SpriteEntryPool.states[animLink + 3] == 1) {
              // Positions carry 10 fractional bits. Shifting right by 10 and subtracting the
              // camera gives pixel coordinates on the screen.
              int screenX = (actor.posX >> 10) - viewLeft;
              int screenY = (actor.posY >> 10) - viewTop;
              SpriteAnimator anim;
              (anim = animations[animId - 1]).setPosition(screenX, screenY);
              anim.computeBounds();
            }
          }
          return;
        }

        case 8: {
          int speed;
          // Speed is scaled by this tick's step and then by the direction components, all in
          // 1/1024 units. Speed 4096, step 512 and direction x 1024 give stepX = 2048.
          int stepX = (speed = SpriteEntryPool.states[base + 1] * step >> 10) * SpriteEntryPool.states[base + 4] >> 10;
          int stepY = speed * SpriteEntryPool.states[base + 5] >> 10;
          int oldX = actor.posX;
          int oldY = actor.posY;
          int newX = oldX + stepX;
          int newY = oldY + stepY;
          if (SpriteEntryPool.states[base + 6] == 0) {
            setPrevX(base, oldX);
          }
          if (SpriteEntryPool.states[base + 7] == 0) {
            setPrevY(base, oldY);
          }
          actor.setPosX(newX);
          actor.setPosY(newY);
          return;
        }

        case 9:
          return;

        case 10: {
          // When the countdown reaches 0 or less, flag 10 is set and event attrs[base + 2] + 57 is
          // raised. The state also changes to 10 when attrs[base + 3] is 1.
          int remaining = SpriteEntryPool.states[base + 1] - step;
          SpriteEntryPool.states[base + 1] = remaining;
          if (remaining <= 0) {
            actor.markSlotDirty(10);
            applyToSlot(actor.getSlot(), SpriteEntryPool.states[base + 2] + 57);
            if (SpriteEntryPool.states[base + 3] == 1) {
              actor.unbindKey(10);
            }
          }
          return;
        }

        case 11: {
          int value;
          // Regeneration runs only while the value is strictly between 0 and the maximum in
          // attrs[base + 2]. Each time the timer passes 512, the value grows by attrs[base + 3],
          // which phase 1 has halved, and is capped at the maximum. For example, 95 plus 10 with a
          // maximum of 100 gives 100.
          if ((value = SpriteEntryPool.states[base + 1]) > 0 && value < SpriteEntryPool.states[base + 2]) {
            int timer;
            if ((timer = SpriteEntryPool.states[base + 6] + step) > 512) {
              int next;
              if ((next = value + SpriteEntryPool.states[base + 3]) > SpriteEntryPool.states[base + 2]) {
                next = SpriteEntryPool.states[base + 2];
              }
              setHealth(base, next);
              timer = 0;
            }
            setHitTimer(base, timer);
          }
          return;
        }

        case 12:
          return;

        case 13: {
          int actorId = actor.getSlot();
          int shots;
          // Once the shot count reaches the clip size in attrs[base + 3], the component only
          // counts reload time. When that time passes attrs[base + 2], the count is cleared and
          // event 149 is sent.
          if ((shots = getShotCount(base)) > SpriteEntryPool.states[base + 3] - 1) {
            int reload;
            if ((reload = SpriteEntryPool.states[base + 7] + step) > SpriteEntryPool.states[base + 2]) {
              reload = 0;
              setShotCount(base, 0);
              applyToSlot(actorId, 149);
            }
            SpriteEntryPool.states[base + 7] = reload;
            return;
          }
          if (SpriteEntryPool.states[base + 9] == 1) {
            int timer;
            int aimLink;
            if ((timer = SpriteEntryPool.states[base + 6] + step) > SpriteEntryPool.states[base + 1] && (aimLink = actor.slotOfKey(4)) != -1) {
              int targetId = SpriteEntryPool.states[aimLink + 5];
              int aimAngle = getAngle(aimLink);
              // The shot counter advances on every firing. A shot actor is spawned only on every
              // third one (0, 3, 6, and so on), and only if the shooter is paused. The hit and its
              // event are applied on every firing.
              boolean spawnShot = shots % 3 == 0;
              SpriteEntryPool shooter = actor;
              if (targetId != -1) {
                shotStart[0] = shooter.posX;
                shotStart[1] = shooter.posY;
                int boundsLink;
                if ((boundsLink = shooter.getAnimationSlot()) != -1 && locateMarker(SpriteEntryPool.states[boundsLink + 5])) {
                  shotStart[0] += boundX << 10;
                  shotStart[1] += boundY << 10;
                }
                int attachLink;
                if ((attachLink = shooter.slotOfKey(6)) != -1) {
                  shooter = SpriteEntryPool.getEntry(SpriteEntryPool.states[attachLink + 5]);
                }
                SpriteEntryPool target = SpriteEntryPool.getEntry(targetId);
                shotEnd[0] = target.posX;
                shotEnd[1] = target.posY;
                int shotType = SpriteEntryPool.states[base + 5];
                boolean crossing = false;
                int railId = -1;
                int shooterRail = shooter.slotOfKey(15);
                int targetRail = target.slotOfKey(15);
                if (shooterRail != -1) {
                  railId = SpriteEntryPool.states[shooterRail + 3];
                }
                // A target on an active rail, hit with shot type 29, is tested against group 33
                // instead of 36. If the shooter and the target share the same rail cover, that
                // cover is no longer excluded as a blocker.
                if (targetRail != -1 && SpriteEntryPool.states[targetRail + 1] == 1) {
                  crossing = shotType == 29;
                  if (railId == SpriteEntryPool.states[targetRail + 3]) {
                    railId = -1;
                  }
                }
                int group = crossing ? 33 : 36;
                int shooterId = shooter.getSlot();
                short blockerId = -1;
                int heldId = -1;
                int parentId = -1;
                // Distances from computeMinOffset are fractions of the segment from shooter to
                // target, out of 1024. Only blockers at 1024 or less count. On a tie, the later
                // actor in the list wins.
                int nearest = 1024;
                int holdLink;
                if ((holdLink = shooter.slotOfKey(3)) != -1) {
                  heldId = SpriteEntryPool.states[holdLink + 2];
                }
                int parentLink;
                if ((parentLink = shooter.slotOfKey(6)) != -1) {
                  parentId = SpriteEntryPool.states[parentLink + 5];
                }
                // find the nearest actor on the line of fire
                for (int n = 0; n < activeCount; n++) {
                  SpriteEntryPool other;
                  int otherBounds;
                  int otherBoundsId;
                  if ((other = SpriteEntryPool.getEntry(nodeId(n))).slot != shooterId && other.slot != heldId
                      && other.slot != parentId && other.slot != railId
                      && isLinkedTo(other.getActorType(), group)
                      && (otherBounds = other.slotOfKey(5)) != -1 && SpriteEntryPool.states[otherBounds + 2] != 1
                      && (otherBoundsId = SpriteEntryPool.states[otherBounds + 5]) != -1) {
                    blockerPos[0] = other.posX;
                    blockerPos[1] = other.posY;
                    fillScaledBounds(otherBoundsId, blockerBox);
                    int distance;
                    if ((distance = computeMinOffset(shotStart, shotEnd, blockerPos, blockerBox, shotRange)) <= nearest) {
                      blockerId = other.slot;
                      nearest = distance;
                    }
                  }
                }
                shotRange[0] = nearest;
                if (blockerId != -1) {
                  shotDelta[0] = shotStart[0] - shotEnd[0];
                  shotDelta[1] = shotStart[1] - shotEnd[1];
                  SpriteEntryPool hit = SpriteEntryPool.getEntry(blockerId);
                  if (spawnShot && shooter.visible) {
                    if (blockerId != targetId) {
                      // The shot is shortened to end at the blocker. For example, nearest = 512
                      // places the end point halfway to the target.
                      shotEnd[0] = shotStart[0] + ((shotEnd[0] - shotStart[0]) * shotRange[0] >> 10);
                      shotEnd[1] = shotStart[1] + ((shotEnd[1] - shotStart[1]) * shotRange[0] >> 10);
                    }
                    SpriteEntryPool shot;
                    (shot = SpriteEntryPool.acquire(shotType, shotStart[0], shotStart[1], shooter.layerIndex, (byte) 0)).setActivated(true);
                    addNode(shot);
                    int pathLink;
                    if ((pathLink = shot.slotOfKey(14)) != -1) {
                      upAxis[0] = 0;
                      upAxis[1] = 1024;
                      if (shotDelta[0] > 0) {
                        angleBetween(shotDelta, upAxis);
                      } else {
                        angleBetween(shotDelta, upAxis);
                      }
                      startFlight(pathLink, shot, shotEnd[0], shotEnd[1]);
                    }
                    int shotAngleLink;
                    if ((shotAngleLink = shot.slotOfKey(9)) != -1) {
                      setFacing(shot, shotAngleLink, aimAngle);
                    }
                  }
                  int hitLink;
                  if ((hitLink = hit.slotOfKey(11)) != -1) {
                    applyDamage(hit, hitLink, SpriteEntryPool.states[base + 4], shotType == 29 ? 0 : 1);
                  }
                  // Event 153 is sent when the shooter lies at a greater x than the target, and
                  // 151 otherwise.
                  int event = shotDelta[0] > 0 ? 153 : 151;
                  applyToSlot(hit.getSlot(), event);
                }
              }
              timer = 0;
              shots++;
              setShotCount(base, shots);
            }
            SpriteEntryPool.states[base + 6] = timer;
            // Event 148 tells the actor that the clip has just run out.
            if (shots > SpriteEntryPool.states[base + 3] - 1) {
              applyToSlot(actorId, 148);
            }
          }
          return;
        }

        case 14: {
          int elapsed = SpriteEntryPool.states[base + 8] + step;
          SpriteEntryPool.states[base + 8] = elapsed;
          int duration = SpriteEntryPool.states[base + 9];
          // Travel is speed times tileSize times elapsed, kept in world units.
          long travelled = SpriteEntryPool.states[base + 5] * tileSize * elapsed >> 10;
          int startX = SpriteEntryPool.states[base + 1];
          int startY = SpriteEntryPool.states[base + 2];
          int endX = SpriteEntryPool.states[base + 3];
          int endY = SpriteEntryPool.states[base + 4];
          int distance = SpriteEntryPool.states[base + 10];
          // attrs[base + 10] is the full path length and must be non-zero, otherwise the division
          // throws.
          long moveX = travelled * (endX - startX) / distance;
          long moveY = travelled * (endY - startY) / distance;
          int x = startX + (int) moveX;
          int y = startY + (int) moveY;
          int lift = 0;
          if (SpriteEntryPool.states[base + 6] == 1) {
            // arc height peaks halfway through the flight
            lift = (elapsed > duration >> 1 ? duration - elapsed : elapsed) * 24576 / (duration >> 1);
          }
          actor.setPosX(x);
          actor.setPosY(y - lift);
          // Past the duration, the actor is snapped exactly to the end point. This drops any
          // rounding error and any remaining lift, and event 173 announces the landing.
          if (elapsed > duration) {
            actor.setPosX(SpriteEntryPool.states[base + 3]);
            actor.setPosY(SpriteEntryPool.states[base + 4]);
            actor.unbindKey(14);
            applyToSlot(actor.getSlot(), 173);
          }
          return;
        }

        case 15:
          return;

        case 16: {
          int hitsLink;
          if ((hitsLink = actor.slotOfKey(11)) != -1) {
            maxHealth = SpriteEntryPool.states[hitsLink + 2];
            healthSegments = 10;
            int health;
            // The health display is the health divided into tenths of the maximum, rounded up.
            // Health 25 with a maximum of 100 gives 2 and then 3, because 25 % 10 is not 0. The
            // maximum in maxHealth must be non-zero.
            healthSegments = (health = SpriteEntryPool.states[hitsLink + 1]) * 10 / maxHealth;
            if (health % 10 != 0) {
              healthSegments++;
            }
          }
          int holdLink;
          int heldId;
          if ((holdLink = actor.slotOfKey(3)) != -1 && (heldId = SpriteEntryPool.states[holdLink + 2]) != -1) {
            SpriteEntryPool held = SpriteEntryPool.getEntry(heldId);
            int weaponLink;
            if ((weaponLink = held.slotOfKey(13)) != -1) {
              int shotType = SpriteEntryPool.states[weaponLink + 5];
              weaponSprite.variant = shotType == 29 ? 1 : 2;
              hudVisible = true;
            }
          }
          break;
        }

        default:
          break;
        }
        return;
      }
      return;
    }

    if (phase == 3) {
      if (SpriteEntryPool.states[base] != 0) {
        return;
      }
      switch (type) {
      case 17: {
        Graphics graphics = (Graphics) data;
        int screenX = (actor.posX >> 10) - viewLeft;
        int screenY = (actor.posY >> 10) - viewTop;
        if (actor.visible) {
          int animId = SpriteEntryPool.states[base + 5];
          int flip = SpriteEntryPool.states[base + 3];
          SpriteAnimator anim;
          (anim = animations[animId - 1]).setPosition(screenX, screenY);
          anim.paintBounds(graphics, flip == 1);
        }
        break;
      }

      default:
        break;
      }
      return;
    }

    if (phase == 1) {
      // A component whose entry could not be had (base -1) is not added.
      if (base == -1) {
        return;
      }
      // sectionDims holds each type's total size at [type] and the count of parameters it is
      // given at [type + 18]. Slot 0 at base is the enabled marker, so copying starts at 1.
      byte paramCount = sectionDims[type + 17 + 1];
      int[] attrs = SpriteEntryPool.getStates();
      // copy the given parameters; -32767 marks a parameter as unset
      for (int n = 1; n < paramCount; n++) {
        short value;
        // -32767 means "not given": the parameter keeps its current value, and a value that is
        // also unset becomes 0.
        if ((value = ((short[]) data)[offset + n - 1]) != -32767) {
          attrs[n + base] = value;
        } else if (attrs[n + base] == -32767) {
          attrs[n + base] = 0;
        }
      }
      switch (type) {
      case 0:
        actor.setLocked(true);
        break;

      case 1: {
        // Offsets are given in tiles and stored in world units, tileSize across and bandHeight
        // down.
        SpriteEntryPool.states[base + 1] *= tileSize;
        SpriteEntryPool.states[base + 2] *= bandHeight;
        SpriteEntryPool.states[base + 4] *= tileSize;
        byte followIndex = -1;
        // followList is a follow list of up to 8 ids, and followLast is the index of its last
        // entry, with -1 meaning empty. The first actor added becomes the leader and sets the
        // camera target at once.
        if (followLast < 7) {
          boolean listed = false;
          for (byte n = 0; n < 8; n++) {
            if (followList[n] == actor.slot) {
              listed = true;
              break;
            }
          }
          if (!listed) {
            if (followLast == -1) {
              cameraMode = 1;
            }
            followList[++followLast] = actor.getSlot();
            followIndex = followLast;
          }
        }
        if (followIndex == 0) {
          setTarget(actor.posX + SpriteEntryPool.states[base + 1], actor.posY + SpriteEntryPool.states[base + 2], true);
        }
        break;
      }

      case 2:
        actor.markSlotDirty(2);
        break;

      case 4:
        setAngle(base, -1);
        setTargetId(base, -1);
        SpriteEntryPool.states[base + 4] *= tileSize;
        steerTowardTarget(actor, base);
        break;

      case 5: {
        int boundsLink;
        if ((boundsLink = actor.getAnimationSlot()) != -1) {
          setBoundsId(base, SpriteEntryPool.states[boundsLink + 5]);
          break;
        }
        setBoundsId(base, -1);
        break;
      }

      case 7:
        refreshSprite(actor, base);
        break;

      case 8:
        setPrevX(base, actor.posX);
        setPrevY(base, actor.posY);
        setSpeed(base, SpriteEntryPool.states[base + 1] * tileSize);
        setHeading(actor, base, 0);
        break;

      case 9: {
        int angle = SpriteEntryPool.states[base + 1];
        setAngleValue(base, -1);
        setFacing(actor, base, angle);
        actor.markSlotDirty(9);
        break;
      }

      case 11:
        SpriteEntryPool.states[base + 3] = SpriteEntryPool.states[base + 3] / 2;
        break;

      case 12:
        actor.markSlotDirty(12);
        break;

      case 15:
        setCoverGap(base, -1);
        setCoverId(base, -1);
        actor.markSlotDirty(15);
        break;

      case 17: {
        if (SpriteEntryPool.states[base + 4] == 0) {
          int animId;
          if ((animId = SpriteEntryPool.states[base + 5]) == 0 || animId == -32767) {
            animId = allocSlot();
            setAnimationId(base, animId);
          }
          int row = SpriteEntryPool.states[base + 1];
          int column = SpriteEntryPool.states[base + 2];
          if (row == 0 && !layerLoaded[0][column]) {
            // On row 0, a column whose key flag is off is mapped to its opposite, swapping 0 with
            // 2 and 1 with 3.
            column = column > 1 ? column - 2 : column + 2;
          }
          setSlotSequence(animId, row, column);
        }
        break;
      }

      default:
        break;
      }
      // Attributes past the given parameters that are still unset are cleared to 0.
      byte size = sectionDims[type];
      for (int n = paramCount; n < size; n++) {
        if (SpriteEntryPool.states[n + base] == -32767) {
          SpriteEntryPool.states[n + base] = 0;
        }
      }
      return;
    }

    if (phase == 2) {
      switch (type) {
      case 1: {
        int actorId = actor.getSlot();
        // Removing an entry shifts the rest of the list down. If the leader is removed, the follow
        // mode resets, the next entry gets event 147, and actionTarget is cleared.
        for (byte n = 0; n < 8; n++) {
          if (followList[n] == actorId) {
            followList[n] = -1;
            for (byte m = n; m < 7; m++) {
              followList[m] = followList[m + 1];
            }
            followLast--;
            if (n == 0) {
              cameraMode = 0;
              if (followLast > -1) {
                applyToSlot(followList[0], 147);
              }
              actionTarget = -1;
            }
          }
        }
        break;
      }

      case 2:
        actor.setLocked(true);
        break;

      case 17: {
        int animId = SpriteEntryPool.states[base + 5];
        if (SpriteEntryPool.states[base + 4] == 0) {
          SpriteAnimator anim;
          (anim = animations[animId - 1]).resetBounds();
          anim.setSequenceAndVariant(0, 0);
          anim.restart();
          // Clearing slotUsed lets allocSlot hand this animation out again.
          slotUsed[animId - 1] = 0;
        }
        setAnimationId(base, -32767);
        break;
      }

      default:
        break;
      }
      byte size = sectionDims[type];
      // Every attribute except the enabled marker is reset to the unset marker, so the next
      // initialisation treats them as not given.
      for (int n = 1; n < size; n++) {
        SpriteEntryPool.states[n + base] = -32767;
      }
      return;
    }

    switch (type) {
    case 18:
      return;

    case 19:
      actor.setActivated(((short[]) data)[offset] == 1);
      return;

    case 20: {
      short[] params = (short[]) data;
      short group = params[offset];
      int boundsLink = actor.slotOfKey(5);
      int boundsId;
      if (boundsLink != -1 && (boundsId = SpriteEntryPool.states[boundsLink + 5]) != -1) {
        int[] area = getScaledBounds(boundsId);
        int[] origin = {actor.posX, actor.posY};
        int[] otherArea = new int[4];
        int[] otherOrigin = new int[2];
        for (int n = 0; n < SpriteEntryPool.highWater; n++) {
          SpriteEntryPool other;
          if ((other = SpriteEntryPool.getEntry(n)).actorType != -1 && isLinkedTo(other.actorType, group)) {
            otherOrigin[0] = other.posX;
            otherOrigin[1] = other.posY;
            int otherBounds;
            if ((otherBounds = other.getAnimationSlot()) != -1) {
              fillScaledBounds(SpriteEntryPool.states[otherBounds + 5], otherArea);
            }
            if (rectsOverlap(area, origin, otherArea, otherOrigin)) {
              addNode(other);
            }
          }
        }
      }
      return;
    }

    case 21: {
      short[] params = (short[]) data;
      short first = params[offset + 1];
      short second = params[offset + 2];
      short third = params[offset + 3];
      short confirm = params[offset + 5];
      dialogTextIds[0] = first;
      dialogTextIds[1] = -1;
      dialogTextIds[2] = -1;
      dialogTextIndex = 0;
      dialogActive = true;
      boxFill = 4605510;
      boxBorder = 10855845;
      boxX = 10;
      boxWidth = bufferWidth - 20;
      boxHeight = bufferHeight - 20;
      boxVisible = true;
      // This always resolves to 10, because boxHeight is bufferHeight - 20.
      boxY = bufferHeight - (boxHeight + 10);
      showDialogText(first, false);
      dialogTextIds[0] = first;
      dialogTextIds[1] = second;
      dialogTextIds[2] = third;
      dialogTextIndex = 0;
      dialogClearsScreen = confirm != 0;
      return;
    }

    case 22: {
      int aimLink;
      if ((aimLink = actor.slotOfKey(4)) != -1) {
        if (SpriteEntryPool.states[aimLink + 5] != -1) {
          applyToSlot(actor.slot, 142);
          return;
        }
        applyToSlot(actor.slot, 143);
      }
      return;
    }

    case 23: {
      short[] params = (short[]) data;
      short speed = params[offset];
      short angle = params[offset + 1];
      short mode = params[offset + 2];
      int moveLink;
      if ((moveLink = actor.slotOfKey(8)) != -1) {
        if (speed != -1) {
          setSpeed(moveLink, speed * tileSize);
        }
        if (angle != -1) {
          setHeading(actor, moveLink, angle);
        }
        setEightDirections(moveLink, mode);
      }
      return;
    }

    case 24: {
      short[] params = (short[]) data;
      short angle = params[offset];
      short spin = params[offset + 1];
      short flag = params[offset + 2];
      int angleLink;
      if ((angleLink = actor.slotOfKey(9)) != -1) {
        SpriteEntryPool.states[angleLink + 3] = flag;
        if (angle != -1) {
          setFacing(actor, angleLink, angle);
        }
        if (spin != -1) {
          int spriteLink;
          if ((spriteLink = actor.slotOfKey(7)) != -1) {
            SpriteEntryPool.states[angleLink + 2] = spin;
            setActorAnimation(actor, spriteLink, spin + updateDirection(angleLink, SpriteEntryPool.states[angleLink + 1]), false);
          }
        }
      }
      return;
    }

    case 25: {
      short[] params = (short[]) data;
      short attachX = params[offset];
      short attachY = params[offset + 1];
      short mode = params[offset + 2];
      int attachLink;
      if ((attachLink = actor.slotOfKey(6)) != -1) {
        setAttachOffsetX(attachLink, attachX);
        setAttachOffsetY(attachLink, attachY);
        setAttachFacingMode(attachLink, mode);
        if (mode == 1) {
          int parentId = SpriteEntryPool.states[attachLink + 5];
          SpriteEntryPool parent;
          int parentMoveLink = (parent = SpriteEntryPool.getEntry(parentId)).slotOfKey(8);
          int angleLink = actor.slotOfKey(9);
          if (parentMoveLink != -1 && angleLink != -1) {
            setHeading(parent, parentMoveLink, SpriteEntryPool.states[parentMoveLink + 2]);
            setFacing(actor, angleLink, SpriteEntryPool.states[parentMoveLink + 2]);
          }
          return;
        }
        int angleLink = actor.slotOfKey(9);
        int aimLink = actor.slotOfKey(4);
        int aimAngle;
        if (angleLink != -1 && aimLink != -1 && (aimAngle = getAngle(aimLink)) > -1) {
          setFacing(actor, angleLink, aimAngle);
        }
      }
      return;
    }

    case 26: {
      int holdLink;
      SpriteEntryPool held;
      if ((holdLink = actor.slotOfKey(3)) != -1
          && getObject((held = SpriteEntryPool.getEntry(SpriteEntryPool.states[holdLink + 2])).getLayerIndex()).isActive()) {
        held.setVisible(false);
      }
      return;
    }

    case 27: {
      int holdLink;
      SpriteEntryPool held;
      if ((holdLink = actor.slotOfKey(3)) != -1
          && getObject((held = SpriteEntryPool.getEntry(SpriteEntryPool.states[holdLink + 2])).getLayerIndex()).isActive()) {
        held.setVisible(true);
      }
      return;
    }

    case 28: {
      short[] params = (short[]) data;
      short flag = params[offset];
      int holdLink;
      if ((holdLink = actor.slotOfKey(3)) != -1) {
        setHoldActive(holdLink, flag);
      }
      return;
    }

    case 29: {
      int weaponLink;
      if ((weaponLink = actor.slotOfKey(13)) != -1) {
        setFiring(weaponLink, 1);
        // Event 148 is raised at once if the clip is already empty.
        if (getShotCount(weaponLink) > SpriteEntryPool.states[weaponLink + 3] - 1) {
          applyToSlot(actor.slot, 148);
        }
      }
      return;
    }

    case 30: {
      int weaponLink;
      if ((weaponLink = actor.slotOfKey(13)) != -1) {
        setFiring(weaponLink, 0);
      }
      return;
    }

    case 31:
      freeNode(slotOf(actor.getSlot()));
      return;

    case 32: {
      int holdLink;
      if ((holdLink = actor.slotOfKey(3)) != -1) {
        freeNode(slotOf(SpriteEntryPool.states[holdLink + 2]));
        actor.unbindKey(3);
      }
      return;
    }

    case 33:
      requestedState = 108;
      return;

    case 34:
      requestedState = 109;
      return;

    case 35: {
      short[] params = (short[]) data;
      short axis = params[offset];
      int railLink;
      int boundsLink;
      if ((railLink = actor.slotOfKey(15)) != -1 && (boundsLink = actor.slotOfKey(5)) != -1) {
        int otherId;
        SpriteEntryPool other = SpriteEntryPool.getEntry(otherId = SpriteEntryPool.states[boundsLink + 4]);
        if (otherId != -1 && isLinkedTo(other.getActorType(), 35)) {
          setCoverId(railLink, otherId);
          SpriteEntryPool.states[railLink + 2] = axis;
          // The stored distance is the absolute gap along the chosen axis, in world units.
          setCoverGap(railLink, Math.abs(axis == 1 ? other.posY - actor.posY : other.posX - actor.posX));
        }
      }
      return;
    }

    case 36: {
      int railLink;
      int otherId;
      if ((railLink = actor.slotOfKey(15)) != -1 && (otherId = SpriteEntryPool.states[railLink + 3]) != -1) {
        SpriteEntryPool other = SpriteEntryPool.pool[otherId];
        int axis = SpriteEntryPool.states[railLink + 2];
        int boundsLink = actor.slotOfKey(5);
        int otherBoundsLink = other.slotOfKey(5);
        if (boundsLink != -1 && otherBoundsLink != -1) {
          int boundsId = SpriteEntryPool.states[boundsLink + 5];
          int otherBoundsId = SpriteEntryPool.states[otherBoundsLink + 5];
          int x = actor.posX >> 10;
          int y = actor.posY >> 10;
          int otherX = other.posX >> 10;
          int otherY = other.posY >> 10;
          if (axis == 1) {
            int gap = other.posY - actor.posY;
            // The link holds when the gap along the rail axis is within the stored distance plus
            // 128, and the two boxes overlap on the other axis. A hold sends event 156. Any
            // failure clears the status and the partner and sends event 157.
            if (Math.abs(gap) <= SpriteEntryPool.states[railLink + 4] + 128
                && getBoundsMinX(boundsId) + x <= getBoundsMaxX(otherBoundsId) + otherX
                && getBoundsMaxX(boundsId) + x >= getBoundsMinX(otherBoundsId) + otherX) {
              setCoverActive(railLink, 1);
              applyToSlot(actor.getSlot(), 156);
              return;
            }
          } else {
            int gap = other.posX - actor.posX;
            if (Math.abs(gap) <= SpriteEntryPool.states[railLink + 4] + 128
                && getBoundsMinY(boundsId) + y <= getBoundsMaxY(otherBoundsId) + otherY
                && getBoundsMaxY(boundsId) + y >= getBoundsMinY(otherBoundsId) + otherY) {
              setCoverActive(railLink, 1);
              applyToSlot(actor.getSlot(), 156);
              return;
            }
          }
        }
      }
      setCoverActive(railLink, 0);
      setCoverId(railLink, -1);
      applyToSlot(actor.getSlot(), 157);
      return;
    }

    case 37: {
      int railLink;
      if ((railLink = actor.slotOfKey(15)) != -1) {
        setCoverActive(railLink, 0);
      }
      return;
    }

    case 38: {
      short[] params = (short[]) data;
      short state = params[offset];
      int slot;
      if ((slot = slotOf(actor.getSlot())) != -1) {
        unwindStates(slot);
        exitTopState(slot);
        setNodeState(slot, state);
        enterState(slot, state);
      }
      return;
    }

    case 39: {
      short[] params = (short[]) data;
      short state = params[offset];
      short clear = params[offset + 1];
      int slot;
      if ((slot = slotOf(actor.getSlot())) != -1) {
        if (clear == 1) {
          unwindStates(slot);
        }
        // shift the node's state history one place and put the new state first
        int first;
        // Each node owns 16 entries in nodeTable, starting at slot << 4. Entry 0 is the node's
        // kind, and entries 3 to 15 are a 13-long state history. For slot 2, entries 35 to 46 move
        // up one place to 36 to 47, and the new state goes into 35.
        for (int n = (first = (slot << 4) + 3) + 13 - 1; n > first; n--) {
          nodeTable[n] = nodeTable[n - 1];
        }
        nodeTable[first] = state;
        enterState(slot, state);
      }
      return;
    }

    case 40: {
      short[] params = (short[]) data;
      short keep = params[offset];
      int slot;
      if ((slot = slotOf(actor.getSlot())) != -1) {
        unwindStates(slot);
        exitTopState(slot);
        if (popState(slot) == -1) {
          freeNode(slot);
          return;
        }
        if (keep != 0) {
          enterState(slot, getTopState(slot));
        }
      }
      return;
    }

    case 41: {
      short[] params = (short[]) data;
      short range = params[offset];
      short group = params[offset + 1];
      int moveLink;
      int targetId;
      if ((moveLink = actor.slotOfKey(8)) != -1
          && (targetId = findNearestTarget(actor, actor.grounded, group, -1, range * tileSize, 0)) != -1) {
        SpriteEntryPool target = SpriteEntryPool.pool[targetId];
        int[] from = {actor.posX, actor.posY};
        int[] to = {target.posX, target.posY};
        int boundsLink;
        int boundsId;
        if ((boundsLink = target.slotOfKey(5)) != -1 && (boundsId = SpriteEntryPool.states[boundsLink + 5]) != -1) {
          int[] box = getScaledBounds(boundsId);
          box[0] += to[0];
          box[1] += to[1];
          box[2] += to[0];
          box[3] += to[1];
          int major = 0;
          int minor = 1;
          int[] edge = {0, 0, 0, 0};
          // The major axis is the longer side of the target's box.
          if (box[2] - box[0] < box[3] - box[1]) {
            major = 1;
            minor = 0;
          }
          // pick the side of the box that faces this actor
          if (from[major] > box[major] && from[major] < box[major + 2]) {
            edge[major] = box[major];
            edge[major + 2] = box[major + 2];
            if (from[minor] < box[minor]) {
              int side = box[minor];
              edge[minor + 2] = side;
              edge[minor] = side;
            } else {
              int side = box[minor + 2];
              edge[minor + 2] = side;
              edge[minor] = side;
            }
          } else {
            edge[minor] = box[minor];
            edge[minor + 2] = box[minor + 2];
            if (from[major] < box[major]) {
              int side = box[major];
              edge[major + 2] = side;
              edge[major] = side;
            } else {
              int side = box[major + 2];
              edge[major + 2] = side;
              edge[major] = side;
            }
          }
          // nearest point on that side
          int[] segment = {edge[2] - edge[0], edge[3] - edge[1]};
          int[] relative = {from[0] - edge[0], from[1] - edge[1]};
          long projection;
          // The point is projected onto the chosen edge and clamped to its ends. ratio is the
          // position along the edge, out of 1024.
          if ((projection = dotProductLong(relative, segment)) <= 0L) {
            to[0] = edge[0];
            to[1] = edge[1];
          } else {
            long lengthSquared = dotProductLong(segment, segment);
            if (projection >= lengthSquared) {
              to[0] = edge[2];
              to[1] = edge[3];
            } else {
              int ratio = (int) ((projection << 10) / lengthSquared);
              to[0] = edge[0] + ((edge[2] - edge[0]) * ratio >> 10);
              to[1] = edge[1] + ((edge[3] - edge[1]) * ratio >> 10);
            }
          }
        }
        int[] direction = {from[0] - to[0], from[1] - to[1]};
        int[] up = {0, 1024};
        // angleBetween measures against straight up, and a positive x turns that into a
        // full-circle angle by taking 360 minus the result.
        int angle = direction[0] > 0 ? 360 - angleBetween(direction, up) : angleBetween(direction, up);
        applyToSlot(actor.getSlot(), 159);
        // The animation mode is cleared only while facing the target and then put back, so the
        // actor turns without changing its mode.
        int animMode = SpriteEntryPool.states[moveLink + 3];
        setEightDirections(moveLink, 0);
        setHeading(actor, moveLink, angle);
        setEightDirections(moveLink, animMode);
        return;
      }
      applyToSlot(actor.getSlot(), 160);
      return;
    }

    case 42: {
      short[] params = (short[]) data;
      short event = params[offset];
      short group = params[offset + 1];
      int boundsLink = actor.slotOfKey(5);
      int boundsId;
      if (boundsLink != -1 && (boundsId = SpriteEntryPool.states[boundsLink + 5]) != -1) {
        int[] area = getScaledBounds(boundsId);
        int[] center = {actor.getCenterX(), actor.getCenterY()};
        int[] otherArea = new int[4];
        int[] otherCenter = new int[2];
        int node = findSlot(group);
        while (node != -1) {
          while (true) {
            int memberId;
            if ((memberId = nodeId(node)) != actor.slot && isLinkedTo(nodeTable[node << 4], group)) {
              SpriteEntryPool other = SpriteEntryPool.getEntry(memberId);
              otherCenter[0] = other.getCenterX();
              otherCenter[1] = other.getCenterY();
              int otherBounds;
              if ((otherBounds = other.getAnimationSlot()) != -1) {
                fillScaledBounds(SpriteEntryPool.states[otherBounds + 5], otherArea);
              }
              if (rectsOverlap(area, center, otherArea, otherCenter)) {
                applyToNode(node, event + 57);
              }
            }
            int nextId = nodeId(node);
            if (memberId == nextId || nextId == -1) {
              node = findNextSlot(group, node);
              break;
            }
          }
        }
      }
      return;
    }

    case 43: {
      short[] params = (short[]) data;
      short event = params[offset];
      short group = params[offset + 1];
      short rangeX = params[offset + 2];
      short rangeY = params[offset + 3];
      int maxX = rangeX * tileSize;
      int maxY = rangeY * bandHeight;
      int x = actor.posX;
      int y = actor.posY;
      for (int n = 0; n < SpriteEntryPool.highWater; n++) {
        SpriteEntryPool other;
        short kind;
        if (n != actor.slot && (kind = (other = SpriteEntryPool.getEntry(n)).actorType) != -1 && isLinkedTo(kind, group)) {
          int otherX = other.posX;
          int otherY = other.posY;
          // Ranges are given in tiles and bands and compared as strict limits on each axis
          // separately.
          if (Math.abs(x - otherX) < maxX && Math.abs(y - otherY) < maxY) {
            applyToNode(slotOf(n), event + 57);
          }
        }
      }
      return;
    }

    case 44: {
      short[] params = (short[]) data;
      short event = params[offset];
      short source = params[offset + 1];
      int targetId = -1;
      if (source == 2) {
        int attachLink;
        if ((attachLink = actor.slotOfKey(6)) != -1) {
          targetId = SpriteEntryPool.states[attachLink + 5];
        }
      } else if (source == 1) {
        int holdLink;
        if ((holdLink = actor.slotOfKey(3)) != -1) {
          targetId = SpriteEntryPool.states[holdLink + 2];
        }
      } else {
        targetId = actor.slot;
      }
      int slot;
      if ((slot = slotOf(targetId)) != -1) {
        applyToNode(slot, event + 57);
      }
      return;
    }

    case 45: {
      short[] params = (short[]) data;
      short event = params[offset];
      short group = params[offset + 1];
      int node = findSlot(group);
      while (node != -1) {
        while (true) {
          int memberId = nodeId(node);
          if (isLinkedTo(nodeTable[node << 4], group) && actor.slot != memberId) {
            applyToNode(node, event + 57);
          }
          int nextId = nodeId(node);
          if (memberId == nextId || nextId == -1) {
            node = findNextSlot(group, node);
            break;
          }
        }
      }
      return;
    }

    case 46:
      actor.unbindKey(((short[]) data)[offset]);
      return;

    case 47: {
      short[] params = (short[]) data;
      short objectId = params[offset];
      boolean flag = params[offset + 1] == 1;
      TileMap object;
      switch ((object = getObject(objectId)).type) {
      case 1:
        object.setEnabled(flag);
        break;

      case 2:
        object.setVisible(flag);
        return;

      case 3:
        object.setActive(flag);
        return;

      default:
        break;
      }
      return;
    }

    case 48: {
      short[] params = (short[]) data;
      short kind = params[offset];
      short x = params[offset + 1];
      short y = params[offset + 2];
      short layer = params[offset + 4];
      short active = params[offset + 5];
      SpriteEntryPool spawned;
      addNode(spawned = SpriteEntryPool.acquire(kind, x, y, (byte) layer, (byte) 0));
      spawned.setActivated(active == 1);
      return;
    }

    case 49: {
      short[] params = (short[]) data;
      short kind = params[offset];
      short dx = params[offset + 2];
      short dy = params[offset + 3];
      short active = params[offset + 4];
      short attach = params[offset + 5];
      short hold = params[offset + 6];
      short attachMode = params[offset + 7];
      int spawnDx = dx * tileSize;
      int spawnDy = dy * bandHeight;
      SpriteEntryPool spawned;
      (spawned = SpriteEntryPool.acquire(kind, actor.posX + spawnDx, actor.posY + spawnDy, actor.getLayerIndex(), (byte) 0))
          .setActivated(active == 1);
      addNode(spawned);
      if (attach == 1) {
        if (spawned.slot < actor.slot) {
          spawned.setVisible(clipSprite(spawned, false));
        }
        int attachLink;
        // A link whose entry could not be had (-1) is left out.
        if ((attachLink = spawned.assignKey(6)) != -1) {
          setAttachOffsetX(attachLink, spawnDx);
          setAttachOffsetY(attachLink, spawnDy);
          setAttachFacingMode(attachLink, attachMode);
          enableAttachFollow(attachLink);
          setAttachParent(attachLink, actor.getSlot());
        }
        if (hold == 1) {
          int holdLink;
          if ((holdLink = actor.assignKey(3)) != -1) {
            setHeldId(holdLink, spawned.getSlot());
            setHoldActive(holdLink, 1);
          }
        }
      }
      return;
    }

    case 50: {
      short[] params = (short[]) data;
      short kind = params[offset];
      int slot = slotOf(actor.getSlot());
      if (slot != -1) {
        int memberId = nodeId(slot);
        removeRef(nodeTable[slot << 4]);
        addRef(kind, memberId);
        nodeTable[slot << 4] = kind;
        SpriteEntryPool.getEntry(memberId).setActorType(kind);
      }
      return;
    }

    case 51: {
      short[] params = (short[]) data;
      short first = params[offset];
      short second = params[offset + 1];
      // Only pairs whose first value is below 7 are recorded. A pair that is already listed is not
      // added a second time.
      if (first < 7) {
        for (int n = 0; n < recordedPairCount; n++) {
          int index = n << 1;
          if (recordedPairs[index] == first && recordedPairs[index + 1] == second) {
            return;
          }
        }
        int index = recordedPairCount << 1;
        recordedPairs[index] = (byte) first;
        recordedPairs[index + 1] = (byte) second;
        recordedPairCount++;
        return;
      }
      return;
    }

    case 52: {
      short[] params = (short[]) data;
      short fromSelf = params[offset];
      actionTarget = fromSelf == 1 ? actor.getSlot() : getLeaderSlot();
      return;
    }

    case 53: {
      int holdLink;
      SpriteEntryPool held;
      int aimLink;
      int targetId;
      // Spawning a marker requires markersLeft to be above 0, and action 56 decrements it.
      if (markersLeft > 0 && (holdLink = actor.slotOfKey(3)) != -1
          && (aimLink = (held = SpriteEntryPool.getEntry(SpriteEntryPool.states[holdLink + 2])).slotOfKey(4)) != -1
          && (targetId = SpriteEntryPool.states[aimLink + 5]) != -1) {
        SpriteEntryPool target;
        int x = (target = SpriteEntryPool.getEntry(targetId)).posX;
        int y = target.posY;
        int boundsLink;
        if ((boundsLink = target.getAnimationSlot()) != -1) {
          y += getBoundsMaxY(SpriteEntryPool.states[boundsLink + 5]) << 10;
        }
        SpriteEntryPool marker;
        addNode(marker = SpriteEntryPool.acquire(31, x, y, actor.getLayerIndex(), (byte) 0));
        int newHoldLink;
        if ((newHoldLink = held.assignKey(3)) != -1) {
          setHeldId(newHoldLink, marker.getSlot());
          setHoldActive(newHoldLink, 0);
        }
        applyToSlot(actor.getSlot(), 168);
      }
      return;
    }

    case 54: {
      short[] params = (short[]) data;
      short kind = params[offset];
      int x = actor.posX;
      int y = actor.posY;
      int boundsLink;
      if ((boundsLink = actor.getAnimationSlot()) != -1 && locateMarker(SpriteEntryPool.states[boundsLink + 5])) {
        x += boundX << 10;
        y += boundY << 10;
      }
      // the first active behaviour of mode 2 gives the layer
      byte layer;
      int n = 0;
      while (true) {
        if (n >= behaviors.length) {
          layer = -1;
          break;
        }
        if (behaviors[n].type == 2 && behaviors[n].active) {
          layer = (byte) n;
          break;
        }
        n++;
      }
      SpriteEntryPool spawned;
      addNode(spawned = SpriteEntryPool.acquire(kind, x, y, layer, (byte) 0));
      int pathLink;
      int aimLink;
      int targetId;
      if ((pathLink = spawned.slotOfKey(14)) != -1 && (aimLink = actor.slotOfKey(4)) != -1
          && (targetId = SpriteEntryPool.states[aimLink + 5]) != -1) {
        SpriteEntryPool target = SpriteEntryPool.getEntry(targetId);
        startFlight(pathLink, spawned, target.getCenterX(), target.getCenterY());
      }
      return;
    }

    case 55: {
      short[] params = (short[]) data;
      short range = params[offset];
      short group = params[offset + 1];
      short push = params[offset + 2];
      short ignoreRail = params[offset + 3];
      int actorId = actor.getSlot();
      int[] delta = new int[2];
      int maxDistance = range * tileSize;
      for (int n = 0; n < SpriteEntryPool.highWater; n++) {
        SpriteEntryPool other;
        int otherType;
        if (n != actorId && (otherType = (other = SpriteEntryPool.getEntry(n)).getActorType()) != -1 && n != actorId
            && !other.isFinished() && isLinkedTo(otherType, group)) {
          delta[0] = actor.posX - other.posX;
          delta[1] = actor.posY - other.posY;
          int distance;
          int hitLink;
          if ((distance = vectorLength(delta)) >= 0 && distance < maxDistance && (hitLink = other.slotOfKey(11)) != -1) {
            int railLink;
            if (ignoreRail != 1 && (railLink = other.slotOfKey(15)) != -1 && SpriteEntryPool.states[railLink + 1] == 1) {
              int[] from = {actor.posX, actor.posY};
              int[] to = {other.posX, other.posY};
              int coverId;
              if ((coverId = SpriteEntryPool.states[railLink + 3]) != -1 && slotOf(coverId) != -1) {
                SpriteEntryPool cover;
                int coverBoundsLink = (cover = SpriteEntryPool.getEntry(coverId)).slotOfKey(5);
                int coverBoundsId = SpriteEntryPool.states[coverBoundsLink + 5];
                int[] hit = new int[2];
                // skip actors shielded by their cover
                if (computeMinOffset(from, to, new int[]{cover.posX, cover.posY}, getScaledBounds(coverBoundsId), hit) <= 1024) {
                  continue;
                }
              }
            }
            applyDamage(other, hitLink, push, ignoreRail);
            int event = 153;
            // At zero distance there is no direction, so the hit defaults to event 153. Otherwise
            // angles past 180 give 153 and the rest give 151.
            if (distance != 0) {
              int[] up = {0, 1024};
              event = (delta[0] > 0 ? 360 - angleBetween(delta, up) : angleBetween(delta, up)) > 180 ? 153 : 151;
            }
            applyToSlot(other.getSlot(), event);
          }
        }
      }
      return;
    }

    case 56:
      markersLeft--;
      break;

    default:
      break;
    }
  }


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


    private static void resetCamera() {
        viewLeft = 0;
        viewTop = 0;
        viewRight = 0;
        viewBottom = 0;
        panPosition[0] = 0;
        panPosition[1] = 0;
        panTarget[0] = 0;
        panTarget[1] = 0;
        // Positions carry 10 fractional bits. A tileSize of 16 gives 64 << 10 = 65536.
        minPanSpeedLimit = (GameScreen.tileSize << 2) << 10;
        delta[0] = 0;
        delta[1] = 0;
        panSpeedLimit = minPanSpeedLimit;
        panAcceleration = 512;
        for (byte b = 0; b < 8; b++) {
            // -1 marks an empty slot.
            followList[b] = -1;
        }
        followLast = -1;
        cameraMode = 0;
    }


    private static int getLeaderSlot() {
        // The result is -1 until followLast is non-negative.
        if (followLast > -1) {
            return followList[0];
        }
        return -1;
    }


    // Sets a new target position; when jumping, the view snaps there at once, otherwise a step toward it is computed.
    private static void setTarget(int x, int y, boolean clip) {
        // Repeating the current target leaves the step and panSpeed untouched.
        if (x == panTarget[0] && y == panTarget[1]) {
            return;
        }
        panTarget[0] = x;
        panTarget[1] = y;
        panSpeed = 0;
        // In mode 1 the current position is first copied from cameraFocus.
        if (cameraMode == 1) {
            panPosition[0] = cameraFocus[0];
            panPosition[1] = cameraFocus[1];
        }
        int[] deltaRef;
        int axis;
        int value;
        if (clip) {
            panPosition[0] = panTarget[0];
            panPosition[1] = panTarget[1];
            if (cameraMode == 1) {
                cameraFocus[0] = panPosition[0];
                cameraFocus[1] = panPosition[1];
                clampOrigin();
                redrawAllTiles();
                drawTiles(viewLeft, viewTop);
            }
            deltaRef = delta;
            axis = 0;
            int[] deltaAlias = delta;
            value = 0;
            // A jump leaves no step. The branch below writes delta[0] = 0 through deltaRef.
            deltaAlias[1] = 0;
        } else {
            // The step starts at half the remaining distance on each axis.
            delta[0] = panTarget[0] - panPosition[0] >> 1;
            delta[1] = panTarget[1] - panPosition[1] >> 1;
            normalize(delta, delta);
            // Non-negative components below 128 are raised to 128. Negative ones pass unchanged.
            delta[0] = delta[0] < 128 && delta[0] >= 0 ? 128 : delta[0];
            delta[1] = delta[1] < 128 && delta[1] >= 0 ? 128 : delta[1];
            // The sign comes from the direction to the target. The y sign is applied by the
            // assignment after the branch.
            delta[0] = panTarget[0] - panPosition[0] < 0 ? -delta[0] : delta[0];
            deltaRef = delta;
            axis = 1;
            value = panTarget[1] - panPosition[1] < 0 ? -delta[1] : delta[1];
        }
        deltaRef[axis] = value;
    }


    // Centres the view on the tracked point, kept inside the world bounds.
    private static void clampOrigin() {
        short halfW = (short) (bufferWidth >> 1);
        short halfH = (short) (bufferHeight >> 1);
        short focusX = (short) (cameraFocus[0] >> 10);
        short focusY = (short) (cameraFocus[1] >> 10);
        if (focusX < halfW) {
            focusX = halfW;
        }
        if (focusY < halfH) {
            focusY = halfH;
        }
        // worldWidth and worldHeight are the right and bottom limits here. If the world is narrower
        // than the view, this clamp wins over the left one. With halfW 120 and limit 200, viewLeft
        // becomes -40.
        if (focusX + halfW > worldWidth) {
            focusX = (short) (worldWidth - halfW);
        }
        if (focusY + halfH > worldHeight) {
            focusY = (short) (worldHeight - halfH);
        }
        // The previous camera position is saved before it is replaced.
        drawnViewX = GameScreen.viewLeft;
        drawnViewY = GameScreen.viewTop;
        viewLeft = (short) (focusX - halfW);
        viewTop = (short) (focusY - halfH);
        // viewRight and viewBottom hold the view's right and bottom edges. A camera at 100 with
        // width 240 gives 340.
        viewRight = (short) (viewLeft + bufferWidth);
        viewBottom = (short) (viewTop + bufferHeight);
    }


    // With clamp set, pushes the actor inside the view; otherwise reports whether it is visible.
    private static boolean clipSprite(SpriteEntryPool actor, boolean clamp) {
        boolean result = false;
        int px = actor.posX >> 10;
        int py = actor.posY >> 10;
        short left = (short) (px - actor.halfWidth);
        short right = (short) (px + actor.halfWidth);
        short top = (short) (py - actor.halfHeight);
        short bottom = (short) (py + actor.halfHeight);
        if (clamp) {
            // Right is checked after left, so an actor wider than the view ends flush with the
            // right edge.
            if (left < viewLeft) {
                // The edge plus half size is shifted back by 10 bits into position units.
                actor.setPosX(viewLeft + actor.halfWidth << 10);
            }
            if (right > viewRight) {
                actor.setPosX(viewRight - actor.halfWidth << 10);
            }
            if (top < viewTop) {
                actor.setPosY(viewTop + actor.halfHeight << 10);
            }
            if (bottom > viewBottom) {
                actor.setPosY(viewBottom - actor.halfHeight << 10);
            }
            // The clamp mode always reports true.
            result = true;
        } else {
            if (left > viewLeft || right < viewRight || top > viewTop || bottom < viewBottom) {
                if (left >= viewLeft && left <= viewRight || right >= viewLeft && right <= viewRight) {
                    if (top >= viewTop && top <= viewBottom || bottom >= viewTop && bottom <= viewBottom || top <= viewTop && bottom >= viewBottom) {
                        result = true;
                    }
                    return result;
                }
                if ((top < viewTop || top > viewBottom) && (bottom < viewTop || bottom > viewBottom) || (left < viewLeft || left > viewRight) && (right < viewLeft || right > viewRight) && (left > viewLeft || right < viewRight)) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }


    private static void redrawAllTiles() {
        // Setting the last origin to -bufferCols makes the tile shift at least bufferCols for any non-negative
        // origin, which forces drawTiles into a full redraw.
        drawnTileX = -bufferCols;
        drawnTileY = -bufferRows;
        drawnViewX = GameScreen.viewLeft;
        drawnViewY = GameScreen.viewTop;
        drawTiles(GameScreen.viewLeft, GameScreen.viewTop);
    }


    // Redraws only the tile columns and rows that scrolled into the wrapping buffer.
    private static void drawTiles(int x, int y) {
        // bufferCols and bufferRows are the buffer's size in tiles and wrap it as a ring. With tileSize 16, x
        // 100 and bufferCols 16: offsetX 4, viewTileX 6, wrapX 6, pixelX 96.
        offsetX = x % tileSize;
        offsetY = y % tileSize;
        viewTileX = x / tileSize;
        viewTileY = y / tileSize;
        int tileDx = viewTileX - drawnTileX;
        int tileDy = viewTileY - drawnTileY;
        if (tileDx != 0 || tileDy != 0) {
            int wrapX = viewTileX % bufferCols;
            int wrapY = viewTileY % bufferRows;
            int pixelX = wrapX * tileSize;
            int pixelY = wrapY * tileSize;
            // A shift smaller than the buffer redraws only the new strips. A larger jump, or the
            // first call, redraws everything in up to four pieces split at the wrap point.
            if (tileDx < bufferCols && tileDx > -bufferCols && tileDy < bufferRows && tileDy > -bufferRows) {
                int colPixelX = cachedPixelX;
                int colTileX = cachedTileX;
                int colStart = drawnTileX + bufferCols;
                int colCount = tileDx;
                int rowPixelY = cachedPixelY;
                int rowTileY = cachedTileY;
                int rowStart = drawnTileY + bufferRows;
                int rowCount = tileDy;
                // Scrolling right, the new columns begin just past the old right edge (drawnTileX +
                // bufferCols) at the old wrapped position. Scrolling left, they begin at the new origin.
                if (tileDx < 0) {
                    colPixelX = pixelX;
                    colTileX = wrapX;
                    colStart = viewTileX;
                    colCount = -tileDx;
                }
                if (tileDy < 0) {
                    rowPixelY = pixelY;
                    rowTileY = wrapY;
                    rowStart = viewTileY;
                    rowCount = -tileDy;
                }
                if (tileDx != 0) {
                    // If the strip ends before the buffer's right edge it is drawn in one piece.
                    // Otherwise it is split where it wraps to column 0.
                    if (colTileX + colCount < bufferCols) {
                        drawObjects(tileBufferGraphics, colPixelX, pixelY, colStart, viewTileY, colCount, bufferRows - wrapY);
                        if (pixelY != 0) {
                            drawObjects(tileBufferGraphics, colPixelX, 0, colStart, viewTileY + (bufferRows - wrapY), colCount, wrapY);
                        }
                    } else {
                        drawObjects(tileBufferGraphics, colPixelX, pixelY, colStart, viewTileY, bufferCols - colTileX, bufferRows - wrapY);
                        drawObjects(tileBufferGraphics, 0, pixelY, colStart + (bufferCols - colTileX), viewTileY, colCount - (bufferCols - colTileX), bufferRows - wrapY);
                        if (pixelY != 0) {
                            drawObjects(tileBufferGraphics, colPixelX, 0, colStart, viewTileY + (bufferRows - wrapY), bufferCols - colTileX, wrapY);
                            if (tileDx < 0) {
                                drawObjects(tileBufferGraphics, 0, 0, colStart + 1, viewTileY + (bufferRows - wrapY), colCount - (bufferCols - colTileX), wrapY);
                            } else {
                                drawObjects(tileBufferGraphics, 0, 0, colStart, viewTileY + (bufferRows - wrapY), colCount - (bufferCols - colTileX), wrapY);
                            }
                        }
                    }
                }
                if (tileDy != 0) {
                    if (rowTileY + rowCount < bufferRows) {
                        drawObjects(tileBufferGraphics, pixelX, rowPixelY, viewTileX, rowStart, bufferCols - wrapX, rowCount);
                        if (pixelX != 0) {
                            drawObjects(tileBufferGraphics, 0, rowPixelY, viewTileX + (bufferCols - wrapX), rowStart, wrapX, rowCount);
                        }
                    } else {
                        drawObjects(tileBufferGraphics, pixelX, rowPixelY, viewTileX, rowStart, bufferCols - wrapX, bufferRows - rowTileY);
                        drawObjects(tileBufferGraphics, pixelX, 0, viewTileX, rowStart + (bufferRows - rowTileY), bufferCols - wrapX, rowCount - (bufferRows - rowTileY));
                        if (pixelX != 0) {
                            drawObjects(tileBufferGraphics, 0, rowPixelY, viewTileX + (bufferCols - wrapX), rowStart, wrapX, bufferRows - rowTileY);
                            if (tileDy < 0) {
                                drawObjects(tileBufferGraphics, 0, 0, viewTileX + (bufferCols - wrapX), rowStart + 1, wrapX, rowCount - (bufferRows - rowTileY));
                            } else {
                                drawObjects(tileBufferGraphics, 0, 0, viewTileX + (bufferCols - wrapX), rowStart, wrapX, rowCount - (bufferRows - rowTileY));
                            }
                        }
                    }
                }
            } else {
                drawObjects(tileBufferGraphics, pixelX, pixelY, viewTileX, viewTileY, bufferCols - wrapX, bufferRows - wrapY);
                if (wrapX != 0) {
                    drawObjects(tileBufferGraphics, 0, pixelY, viewTileX + (bufferCols - wrapX), viewTileY, wrapX, bufferRows - wrapY);
                }
                if (wrapY != 0) {
                    drawObjects(tileBufferGraphics, pixelX, 0, viewTileX, viewTileY + (bufferRows - wrapY), bufferCols - wrapX, wrapY);
                }
                if (wrapX != 0 && wrapY != 0) {
                    drawObjects(tileBufferGraphics, 0, 0, viewTileX + (bufferCols - wrapX), viewTileY + (bufferRows - wrapY), wrapX, wrapY);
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
        drawnTileX = viewTileX;
        drawnTileY = viewTileY;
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


    public static final boolean findSeparation(int[] lineStart, int[] lineEnd, int[] pathStart, int[] pathEnd, int[] offset) {
        offset[0] = Integer.MAX_VALUE;
        offset[1] = Integer.MAX_VALUE;
        GameScreen.intersectSegments(offset, pathStart, pathEnd, lineStart, lineEnd);
        // Both fractions must lie within 0..1024. On a miss, offset is reset to zero.
        if (offset[0] >= 0 && offset[0] <= 1024 && offset[1] >= 0 && offset[1] <= 1024) {
            return true;
        }
        offset[0] = 0;
        offset[1] = 0;
        return false;
    }


    // Sweeps the box corners along the movement and keeps the earliest hit on the given segment.
    public static final boolean sweepCollision(int[] lineStart, int[] lineEnd, int[] pathStart, int[] pathEnd, int[] pts, int[] offset, int[] dir) {
        boolean hitFound = false;
        cornerStart[0] = pathStart[0];
        cornerStart[1] = pathStart[1];
        cornerEnd[0] = pathEnd[0];
        cornerEnd[1] = pathEnd[1];
        moveDelta[0] = pathEnd[0] - pathStart[0];
        moveDelta[1] = pathEnd[1] - pathStart[1];
        int length;
        // The movement runs from pathStart to pathEnd. It is swept only when non-zero and its
        // projection on dir is zero or negative.
        if ((length = GameScreen.vectorLength(moveDelta)) != 0 && (GameScreen.dotProduct(moveDelta, dir) << 10) / length <= 0) {
            int best = Integer.MAX_VALUE;
            int[] hit = new int[2];
            // Odd pts entries are y offsets and even ones are x offsets, so the two loops visit
            // four corners.
            for (int i = 1; i < 4; i += 2) {
                cornerStart[1] = pathStart[1] + pts[i];
                cornerEnd[1] = pathEnd[1] + pts[i];
                for (int j = 0; j < 4; j += 2) {
                    cornerStart[0] = pathStart[0] + pts[j];
                    cornerEnd[0] = pathEnd[0] + pts[j];
                    hit[1] = Integer.MAX_VALUE;
                    hit[0] = Integer.MAX_VALUE;
                    GameScreen.intersectSegments(hit, cornerStart, cornerEnd, lineStart, lineEnd);
                    if (hit[0] >= 0 && hit[0] <= 1024 && hit[1] >= 0 && hit[1] <= 1024) {
                        if (hit[0] < best) {
                            best = hit[0];
                        }
                        hitFound = true;
                    }
                }
            }
            if (hitFound) {
                // Only offset[0] is written, and only on a hit. offset[1] keeps the caller's
                // value.
                offset[0] = best;
            }
            return hitFound;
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
        canvasVariance = Integer.parseInt(gameInstance.getProperty("Glu-Canvas-Variance", "0"));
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
        if (useDoubleBuffer && (backBuffer == null || bufferH > bufferHeight || width > bufferWidth)) {
            backBuffer = null;
            backBuffer = Image.createImage(width, bufferH);
        }
        bufferWidth = width;
        centerX = width >>> 1;
        bufferHeight = bufferH;
    }

	/**
	 * Static game shell: one thread runs the update loop and state machine, and paint draws the
	 * current state. Both lock on gameInstance.
	 */

    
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
            justPaused = false;
            try {
                long now, frameMs;
                // wait until at least 10 ms have passed since the previous frame
                while ((frameMs = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {
                } 
                lastFrameTime = now;
                // The idle check uses the raw gap before the one-second clamp. A threshold of 0
                // (the default property value) disables it.
                if (idleThreshold > 0 && frameMs > idleThreshold)
                    pauseGame(false); 
                // A gap over one second reuses the previous step instead, so a stall never feeds
                // one huge step into the game logic. For example, a 3000 ms gap after a 40 ms
                // frame is treated as 40 ms again.
                if (frameMs > 1000L)
                    frameMs = frameDelta; 
                frameDelta = frameMs;
                if (loopStopped) {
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
                        if ((gameState == 101 || showLoading) &&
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
                                        queueAction(menuData[2]);
                                    } else if (hasFlag(16777216)) {
                                        // 1000 in this slot means the action comes from the
                                        // selected row's own entry in labelKinds. A non-null
                                        // result replaces that row's label text.
                                        if (menuData[4] == 1000) {
                                            String name;
                                            if ((name = queueAction(labelKinds[menuCursor])) != null)
                                                labels[menuCursor] = name; 
                                        } else {
                                            queueAction(menuData[4]);
                                        } 
                                    }
                                } else if (menuKind == 0) {
                                    int row = 0;
                                    addTicks(action);
                                    updateTextScroll();
                                    boolean okPressed = hasFlag(8388608);
                                    boolean cancelPressed = hasFlag(16777216);
                                    if (okPressed || cancelPressed)
                                        if (okPressed && buttonIds[2] != 1000) {
                                            queueAction(buttonIds[2]);
                                        } else if (cancelPressed && buttonIds[4] != 1000) {
                                            queueAction(buttonIds[4]);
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
                                        queueAction(splashData[2]); 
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
                                            closeSplash();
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
                                        saveFlagRecord();
                                        refreshStrings();
                                    } else if (pendingAction == 1007) {
                                        pendingMenu = 11;
                                        closeSplash();
                                        setHighlight(true);
                                    } else if (pendingAction == 1008) {
                                        pendingMenu = 11;
                                        closeSplash();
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
                                            playOrSelectLevel();
                                        } 
                                    } else if (pendingAction == 1020) {
                                        playOrSelectLevel();
                                    } else if (pendingAction == 1014) {
                                        changeState(11);
                                    } else if (pendingAction == 1010) {
                                        if (gameState == 104)
                                            changeState(106); 
                                    } else if (pendingAction == 1012) {
                                        playOrSelectLevel();
                                    } else if (pendingAction == 1016) {
                                        playOrSelectLevel();
                                    } else if (pendingAction == 1011) {
                                        deleteStore(1);
                                        pendingMenu = -2;
                                        closeSplash();
                                    } else if (pendingAction == 1013) {
                                        writeRecord(1, 1, new byte[] { 5 });
                                    } else if (pendingAction >= 2000 && pendingAction < 3000) {
                                        levelIndex = pendingAction - 2000;
                                        changeState(7);
                                    } else if (pendingAction >= 3000) {
                                        selectLocale(localeCodes[pendingAction - 3000]);
                                    } 
                                    // The action is consumed exactly once, whichever branch ran.
                                    pendingAction = 1000;
                                } 
                            } 
                            int nextState = 0;
                            // States 100 and up are driven here. The second switch below has no
                            // cases for them, so each state is advanced by only one switch per
                            // frame. A result of 0 keeps the current state.
                            if (gameState >= 100) {
                                int ticks = step;
                                int next = 0;
                                switch (gameState) {
                                    case 100:
                                        menuActive = false;
                                        next = 101;
                                        break;
                                    case 101:
                                        if (!levelLoading)
                                            next = 102; 
                                        break;
                                    case 102:
                                    {
                                        boolean pausePressed = hasFlag(2097152);
                                        // A pause request made while pausing is disabled is
                                        // dropped, so it cannot fire later once pausing is allowed
                                        // again.
                                        if (introFlag && pauseRequested)
                                            pauseRequested = false; 
                                        if (!introFlag && (pausePressed || pauseRequested)) {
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
                                        // Advances levelIndex up to 5 and restarts the in-game
                                        // sequence at 100. After that it goes to 107.
                                        if (levelIndex < 5) {
                                            levelIndex++;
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
                            switch (gameState) {
                                case 1:
                                    gameState = 2;
                                    break;
                                case 2:
                                {
                                    try {
                                        DataInputStream in;
                                        // Resource layout: an int count followed by that many
                                        // ints, then an unsigned byte locale count (at most 255),
                                        // then per locale a UTF code, a UTF name and an int id. An
                                        // IOException leaves whatever was read so far.
                                        resourceIds = new int[(in = openResource(537395592)).readInt()];
                                        for (int i = 0; i < resourceIds.length; i++)
                                            resourceIds[i] = in.readInt(); 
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
                                    if (softkeysReversed = parseBoolean(gameInstance.getProperty("Glu-Softkey-Reverse", null))) {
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
                                    leftCommand = new Command("+", 1, leftPriority);
                                    rightCommand = new Command("-", 1, rightPriority);
                                    ignoreNotify = parseBoolean(gameInstance.getProperty("Glu-Ignore-Notify", null));
                                    gameInstance.getProperty("Glu-Wap-Type", "0");
                                    useDoubleBuffer = parseBoolean(gameInstance.getProperty("Glu-Use-Double-Buffer", null));
                                    cheatsEnabled = parseBoolean(gameInstance.getProperty("Glu-Cheats-Enable", null));
                                    testLocalisation = parseBoolean(gameInstance.getProperty("Glu-Test-Localisation", null));
                                    idleThreshold = Integer.parseInt(gameInstance.getProperty("Glu-Idle-Threshold", "0"));
                                    selectLocale(gameInstance.getProperty("Glu-Locale", null));
                                    resizeBuffer(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
                                    int restored = 0;
                                    // Settings record 0 starts with the music flag as a boolean.
                                    // An unreadable record is deleted, and music defaults to off.
                                    if (hasSavedRecords(0)) {
                                        try {
                                            byte[] record = readRecord(0, 1);
                                            musicOn = new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
                                            restored = 1;
                                        } catch (Exception ex) {
                                            deleteStore(0);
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
                                        selectLocale(localeCodes[scrollOffset + selectedRow]);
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
                                    debugMode = true;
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
                                    boxCount = 0;
                                    currentMenu = -1;
                                    menuBox = allocBox();
                                    textBox = allocBox();
                                    arrowBox = allocBox();
                                    accumC = allocBox();
                                    pendingMenu = -1;
                                    pendingAction = 1000;
                                    font = defaultFont;
                                    byte[] bytes = loadResource(570556813);
                                    (arrowSprite = new GameScreen(bytes)).loadImage(bytes, 1);
                                    initMenu();
                                    dialogSlot = allocBox();
                                    boxWidth = 0;
                                    boxHeight = 0;
                                    boxFill = 0;
                                    boxVisible = true;
                                    dialogTextIds = new int[] { -1, -1, -1 };
                                    dialogTextIndex = 0;
                                    dialogActive = false;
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
                                        if (gameState == 15) {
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
                                        pressKeyHint = null;
                                        hintTextB = null;
                                        titleImage = null;
                                        splashImage = null;
                                        System.gc();
                                        openMenu(1);
                                        menuActive = true;
                                        // Any key drops the title assets before opening the main
                                        // menu. State is assigned directly here, not through
                                        // changeState.
                                        gameState = 6;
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
                    if (gameState == 11) {
                        gameThread = null;
                        ((MIDlet)gameInstance).notifyDestroyed();
                    } 
                } 
                if (!loopStopped) {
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
                if (gameState != 101 && !showLoading) {
                    if (gameState >= 100) {
                        switch (gameState) {
                            case 102:
                                drawGame(target);
                                break;
                            case 108:
                                drawGame(target);
                                drawTitle(target, bodyText);
                                break;
                            case 109:
                                drawGame(target);
                                drawTitle(target, footerText);
                                break;
                            default:
                                break;
                        } 
                    } else {
                        switch (gameState) {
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
                                titleImage.drawAt(target, centerX, defaultFont.getHeight());
                                if (keyHeld[2])
                                    defaultFont.drawString(target, hintTextB, centerX, (bufferHeight << 1) / 3, 17); 
                                // blink the hint twice per second
                                if (System.currentTimeMillis() % 1000L / 500L > 0L)
                                    defaultFont.drawString(target, pressKeyHint, centerX, bufferHeight * 5 / 6, 17); 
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
                            paintPopup(target);
                        } else if (menuKind == 1) {
                            drawMenuFrame(target);
                            int rowHeight;
                            int gap = (rowHeight = menuRowHeight) / 4;
                            int width = bufferWidth;
                            // Arrows appear only when there are more labels than visible rows.
                            // Room for the top arrow is reserved before the first row.
                            int scrollable = labelCount > visibleRows ? 1 : 0;
                            int y = menuTop;
                            int arrowGap = arrowSprite.getImageHeight() / 4;
                            if (scrollable != 0)
                                y += arrowSprite.getImageHeight() + arrowGap; 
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
                                int arrowX = (width - arrowSprite.getImageWidth()) / 2;
                                int bottom = y - gap;
                                arrowSprite.draw(target, arrowX, menuTop);
                                // The same arrow image is drawn with transform 1 below the last
                                // row as the second arrow.
                                arrowSprite.draw(target, arrowX, bottom + arrowGap, 1);
                            } 
                        } else if (menuKind == 0) {
                            drawMenuFrame(target);
                            drawTextBox(target);
                        } else if (menuKind == 4) {
                            if (splashImage != null) {
                                if (splashImage != null) {
                                    target.setColor(0);
                                    target.fillRect(0, 0, bufferWidth, bufferHeight);
                                    int x = (bufferWidth - splashImage.getImageWidth()) / 2;
                                    int y = (bufferHeight - splashImage.getImageHeight()) / 2;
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
                    paintPopup(target);
                } 
            } 
            // The finished back buffer is copied to the screen unless the loop has just been
            // paused.
            if (!justPaused && useDoubleBuffer && backBuffer != null)
                graphics.drawImage(backBuffer, 0, 0, 0); 
            needsRepaint = false;
            return;
        } catch (Exception ex) {
            // A failed paint stops the game loop the same way a failed update does.
            gameThread = null;
            return;
        } 
    }


   // Intersects segment start1-end1 with segment start2-end2; writes the parameter along each segment
   // (fixed point, 10 fractional bits) to result.
   private static boolean intersectSegments(int[] result, int[] start1, int[] end1, int[] start2, int[] end2) {
      boolean found = false;
      // The products go through the shared static long arrays so they do not overflow int, which
      // means two threads must not call this at once.
      segmentDirA[0] = end1[0] - start1[0];
      segmentDirA[1] = end1[1] - start1[1];
      segmentDirB[0] = end2[0] - start2[0];
      segmentDirB[1] = end2[1] - start2[1];
      long denominator;
      // The denominator is the cross product of the two direction vectors. Zero means the segments
      // are parallel or one has zero length; then result is left untouched and false is returned.
      if((denominator = segmentDirA[0] * segmentDirB[1] - segmentDirA[1] * segmentDirB[0]) != 0L) {
         startDelta[0] = start2[0] - start1[0];
         startDelta[1] = start2[1] - start1[1];
         // Additive operators bind tighter than the shift, so the whole cross product is scaled by
         // 1024. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives denominator 100 and 50 * 1024 /
         // 100 = 512 for both results, the midpoint of each segment.
         result[0] = (int)((startDelta[0] * segmentDirB[1] - startDelta[1] * segmentDirB[0] << 10) / denominator);
         result[1] = (int)((startDelta[0] * segmentDirA[1] - startDelta[1] * segmentDirA[0] << 10) / denominator);
         found = true;
      }

      // True only means the lines cross. The caller must check that each result lies in 0..1024
      // for the segments themselves to meet.
      return found;
   }


   /**
    * values must be sorted ascending, and a negative high searches the whole array. Returns the
    * index of a match or -1. With duplicates, any of the equal indices may come back.
    */
   public static int binarySearch(int[] values, int key, int low, int high) {
      if(high < 0) {
         high = values.length - 1;
      }

      while(low <= high) {
         int middle;
         int value;
         // + binds tighter than >>, so this is the midpoint (low + high) / 2 for non-negative
         // bounds.
         if((value = values[middle = low + high >> 1]) == key) {
            return middle;
         }

         if(key < value) {
            high = middle - 1;
         } else if(key > value) {
            low = middle + 1;
         }
      }

      return -1;
   }


   public static void sleep(long millis) {
      try {
         // An interrupt is swallowed, so the sleep may end early without notice.
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         ;
      }
   }


   private static String storeName(int slot) {
      // Slot 2 gives the store name "cod5.1p_2".
      return new StringBuffer().append(String.valueOf("cod5.1p")).append("_").append(String.valueOf(slot)).toString();
   }


   private static void deleteStore(int slot) {
      try {
         RecordStore.deleteRecordStore(storeName(slot));
      } catch (Exception e) {
         ;
      }
   }


   private static boolean hasSavedRecords(int slot) {
      RecordStore store = null;
      int count = 0;

      try {
         count = (store = RecordStore.openRecordStore(storeName(slot), false)).getNumRecords();
      } catch (Exception e) {
         ;
      }

      closeStore(store);
      if(count != 0) {
         return true;
      }
      return false;
   }


   private static byte[] readRecord(int slot, int recordId) {
      RecordStore store = null;
      byte[] data = null;

      try {
         data = (store = RecordStore.openRecordStore(storeName(slot), false)).getRecord(1);
      } catch (Exception e) {
         // Null when the store is missing or the read fails.
         ;
      }

      closeStore(store);
      return data;
   }


   private static boolean writeRecord(int slot, int recordId, byte[] data) {
      boolean written = false;
      RecordStore store = null;
      String name = storeName(slot);

      try {
         try {
            try {
               store = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {
               closeStore(null);
               store = RecordStore.openRecordStore(name, true);
            }

            // The payload always lives in record 1. On a fresh store setRecord throws
            // InvalidRecordIDException and addRecord creates the record, which RMS numbers 1 as
            // the first.
            store.setRecord(1, data, 0, data.length);
            written = true;
         } catch (InvalidRecordIDException e) {
            // the store has no first record yet
            store.addRecord(data, 0, data.length);
            written = true;
         }
      } catch (Exception e) {
         ;
      }

      closeStore(store);
      // False means the store could not be opened or written. The store is closed on every path.
      return written;
   }


   private static void closeStore(RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

   }


   private static String replaceAll(String text, String pattern, String replacement) {
      int index = 0;
      // A null replacement removes every occurrence.
      if(replacement == null) {
         replacement = "";
      }

      // The search restarts from the beginning each pass. The pattern must be non-empty and the
      // replacement must not contain it, or the loop never ends.
      while((index = text.indexOf(pattern)) != -1) {
         text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + pattern.length())).toString();
      }

      return text;
   }


   private static boolean parseBoolean(String value) {
      // Accepts "true" in any case, or "1". Null and anything else are false.
      if(value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
         return true;
      }
      return false;
   }


   /** The front-end states draw on a plain black backdrop that covers the whole buffer. */
   private static void drawBackground(Graphics g) {
      clearScreen(g);
   }

   private static void clearScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, bufferWidth, bufferHeight);
   }


   public static void pushClip(Graphics g) {
      // Every pushClip needs a matching popClip; popping an empty stack throws
      // EmptyStackException.
      clipStack.push(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
   }


   public static void popClip(Graphics g) {
      int[] clip = (int[])clipStack.pop();
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
   }


   private static void resetClip(Graphics g) {
      g.setClip(0, 0, bufferWidth, bufferHeight);
   }


   private static void drawOverlay(Graphics g) {
      if(hudVisible && !dialogActive) {
         weaponSprite.paint(g);
         int baseX = weaponSprite.offsetX;
         int baseY = weaponSprite.offsetY;
         int x = baseX + ((weaponIconWidth >> 1) + markerSprite.bounds[4]);

         for(int i = 0; i < markersLeft; ++i) {
            markerSprite.setPosition(x, baseY);
            markerSprite.paint(g);
            x += markerSprite.bounds[4];
         }

         int slotX = healthBarX;
         healthCapSprite.setPosition(slotX, baseY);
         healthCapSprite.paint(g);

         // Ten slots are drawn. The first healthSegments use healthFullSprite and the rest
         // healthEmptySprite, each advanced by bounds[4], with healthCapSprite capping both ends.
         for(int i = 0; i < 10; ++i) {
            if(i >= healthSegments) {
               healthEmptySprite.setPosition(slotX, baseY);
               healthEmptySprite.paint(g);
            } else {
               healthFullSprite.setPosition(slotX, baseY);
               healthFullSprite.paint(g);
            }

            slotX += healthEmptySprite.bounds[4];
         }

         healthCapSprite.setPosition(slotX, baseY);
         healthCapSprite.paint(g);
      }

      if(cheatsEnabled && godMode) {
         g.setColor(16711680);
         g.fillRect(bufferWidth - 10, weaponSprite.offsetY, 10, 10);
      }

   }


   public static void handleKey(int keyCode, boolean pressed) {
      int action = keyToAction(keyCode);
      if(pressed) {
         int direction = 1;
         int otherDirection = -1;
         if(softkeysReversed) {
            direction = -1;
            otherDirection = 1;
         }

         // soft keys trigger the matching command
         if(keyCode == leftKeyCode || keyCode == -leftKeyCode || keyCode == rightKeyCode || keyCode == -rightKeyCode) {
            // Soft keys match with either sign. With softkeysReversed the two soft keys swap roles,
            // matching the swapped labels in setMessages.
            if(keyCode != leftKeyCode && keyCode != -leftKeyCode) {
               direction = otherDirection;
            }

            Command command = leftCommand;
            if(direction == -1) {
               command = rightCommand;
            }

            // Commands are dispatched only while charBuffer is non-null; the key is consumed
            // either way.
            if(null != charBuffer) {
               handleCommand(command);
            }

            return;
         }

         // The back key raises the same flag value, 10485760, as a command whose priority equals
         // rightPriority.
         if(keyCode == backKeyCode) {
            setFlag(10485760);
            return;
         }

         // The values 4194304 and 2097152 are set as flags but never latched into heldKeys.
         if(action != 4194304 && action != 2097152) {
            heldKeys |= action;
         }

         setFlag(action);
      } else {
         releaseHeldKeys(action);
      }
   }


   private static int keyToAction(int keyCode) {
      switch(keyCode) {
      case 35:
         return 1024;
      case 42:
         return 512;
      case 48:
         return 1048576;
      case 49:
         return 524288;
      // Digit keys may carry two bits. 262400 is 262144 plus 256, the bit the UP game action
      // returns, so key 2 also acts as up. Likewise 4 carries LEFT's 64, 6 RIGHT's 32 and 8 DOWN's
      // 128. Key 5 carries 16777216 plus 16, the same pair FIRE returns, plus 32768.
      case 50:
         return 262400;
      case 51:
         return 131072;
      case 52:
         return 65600;
      case 53:
         return 16810000;
      case 54:
         return 16416;
      case 55:
         return 8192;
      case 56:
         return 4224;
      case 57:
         return 2048;
      default:
         // Key codes the canvas cannot map make getGameAction throw; that leaves 0, which falls
         // through to 33554432 like any unmapped game action.
         int gameAction = 0;

         try {
            gameAction = ((Canvas)canvas).getGameAction(keyCode);
         } catch (Exception e) {
            ;
         }

         // Cases are the MIDP Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, and 9 to
         // 12 GAME_A to GAME_D.
         switch(gameAction) {
         case 1:
            return 256;
         case 2:
            return 64;
         case 5:
            return 32;
         case 6:
            return 128;
         case 8:
            return 16777232;
         case 9:
            return 8;
         case 10:
            return 4;
         case 11:
            return 2;
         case 12:
            return 1;
         default:
            return 33554432;
         }
      }
   }


   private static boolean hasFlag(int flag) {
      if((currentKeys & flag) == flag) {
         return true;
      }
      return false;
   }


   private static void setFlag(int flag) {
      pendingKeys |= flag;
   }


   private static void releaseHeldKeys(int flag) {
      heldKeys &= ~flag;
   }


   public static void handleCommand(Command command) {
      if(command != null) {
         int priority;
         if((priority = command.getPriority()) == leftPriority) {
            setFlag(20971520);
         } else if(priority == rightPriority) {
            setFlag(10485760);
         }

      }
   }


   private static void resetState() {
      worldWidth = 0;
      worldHeight = 0;
      objectsRead = 0;
      behaviors = null;
   }


   public static final TileMap getObject(int index) {
      // Returns null before a level is loaded. The index is not checked against the array.
      if(behaviors != null) {
         return behaviors[index];
      }

      return null;
   }


   private static int findHit(int[] p0, int[] p1, int[] p2) {
      int hit = 0;

      // Only active objects of kind 3 are tested, and the first positive hit wins. Otherwise the
      // last value tested is returned, or 0 when none was tested. behaviors must be loaded.
      for(int i = 0; i < behaviors.length; ++i) {
         if(behaviors[i].type == 3 && behaviors[i].active) {
            if((hit = behaviors[i].hitTest(p0, p1, p2)) > 0) {
               return hit;
            }
         }
      }

      return hit;
   }


   // Reads one step of the level data; returns true when loading is finished.
   private static boolean loadStep() {
      try {
         if(behaviors != null) {
            // objectsRead doubles as the index of the next object. Once it equals the count read from
            // the header, the level is complete.
            if(objectsRead == behaviors.length) {
               dataStream.close();
               dataStream = null;
               int width = bufferWidth;
               int height = bufferHeight;
               layoutWidth = width;
               layoutHeight = height;
               // Example: width 240 with tileSize 16 gives 256 and bufferCols 16. Width 250 gives 256
               // plus 16 = 272 and bufferCols 17. The buffer is always one or two tiles wider than the
               // screen.
               bgWidth = layoutWidth / tileSize * tileSize + tileSize;
               if(layoutWidth % tileSize != 0) {
                  bgWidth += tileSize;
               }

               bgHeight = layoutHeight / tileSize * tileSize + tileSize;
               if(layoutHeight % tileSize != 0) {
                  bgHeight += tileSize;
               }

               bufferCols = bgWidth / tileSize;
               bufferRows = bgHeight / tileSize;
               // The background buffer and overlay band are created once and reused by later
               // loads, even if the sizes computed above differ.
               if(tileBuffer == null) {
                  tileBuffer = Image.createImage(bgWidth, bgHeight);
                  tileBufferGraphics = tileBuffer.getGraphics();
                  Graphics overlayGraphics;
                  (overlayGraphics = (overlayImage = Image.createImage(tileSize, bandHeight)).getGraphics()).setClip(0, 0, tileSize, bandHeight);
                  overlayGraphics.setColor(2298368);
                  overlayGraphics.fillRect(0, 0, tileSize, bandHeight);
               }

               drawnViewX = 0;
               drawnViewY = 0;
               viewLeft = (short)bgWidth;
               viewTop = (short)bgHeight;

               for(int i = 0; i < SpriteEntryPool.highWater; ++i) {
                  SpriteEntryPool actor;
                  if(isLinkedTo((actor = SpriteEntryPool.getEntry(i)).actorType, 4) || actor.actorType == 14) {
                     addNode(actor);
                  }
               }

               return true;
            }

            // Each call reads one tagged object. A tag other than 1, 2 or 3 consumes only the tag
            // byte and does not advance objectsRead.
            switch(dataStream.readByte()) {
            case 1:
               behaviors[objectsRead++] = new TileMap(dataStream);
               break;
            case 2:
               behaviors[objectsRead] = new TileMap(objectsRead);
               behaviors[objectsRead++].readEntries(dataStream);
               break;
            case 3:
               behaviors[objectsRead++] = new TileMap(dataStream, 3);
            }

            return false;
         } else {
            // The first call, before behaviors exists, loads the frames and then the header:
            // object count and two shorts.
            if(!loadSpriteSheets(dataStream)) {
               return false;
            }

            try {
               byte count = dataStream.readByte();
               behaviors = new TileMap[count];
               worldWidth = dataStream.readShort();
               worldHeight = dataStream.readShort();
               return false;
            } catch (IOException e) {
               try {
                  dataStream.close();
                  return true;
               } catch (IOException closeError) {
               }
            }

            return true;
         }
      } catch (IOException e) {
         try {
            dataStream.close();
         } catch (IOException closeError) {
         }

         return true;
      }
   }


   private static void drawObjects(Graphics g, int offsetX, int offsetY, int left, int top, int width, int height) {
      for(int i = 0; i < behaviors.length; ++i) {
         if(behaviors[i].type == 1 && behaviors[i].active) {
            behaviors[i].draw(g, (short)offsetX, (short)offsetY, left, top, left + width, top + height);
         }
      }

   }


   private static void addTicks(int ticks) {
      animTicks += ticks;
   }


   private static void drawMenuFrame(Graphics g) {
      if(headerVisible) {
         headerImage.drawAt(g, bufferWidth >> 1, font.getHeight());
      }

      drawFooter(g);
   }


   private static void drawFooter(Graphics g) {
      // The baseline sits 1.5 font heights above the bottom, so height 320 with a 16-pixel font
      // gives y 296. The right message is right-aligned with the same 5-pixel margin as the left.
      int y = bufferHeight - font.getHeight() * 3 / 2;
      font.drawString(g, leftMessage, 5, y);
      font.drawString(g, rightMessage, bufferWidth - (font.stringWidth(rightMessage) + 5), y);
   }


   private static void setMessages(int leftId, int rightId) {
      // softkeysReversed swaps the two sides to match the swapped soft keys in handleKey.
      if(softkeysReversed) {
         int swap = leftId;
         leftId = rightId;
         rightId = swap;
      }

      if(leftId != 0) {
         leftMessage = readString(leftId);
      } else {
         leftMessage = "";
      }

      if(rightId != 0) {
         rightMessage = readString(rightId);
      } else {
         rightMessage = "";
      }

   }


   private static void layoutItem(int item) {
      int fontHeight = font.getHeight();
      int top = 0;
      // The box keeps 4 pixels on each side and leaves 1.25 font heights below for the footer,
      // e.g. 20 pixels with a 16-pixel font. When the dialog header is shown, the box starts below
      // it.
      int bottomMargin = fontHeight + fontHeight / 4;
      if(headerVisible) {
         top = fontHeight + (headerHeight + font.getHeight());
      }

      boxOffsetX[item] = 4;
      boxOffsetY[item] = top;
      boxSizeW[item] = bufferWidth - 8;
      boxSizeH[item] = bufferHeight - (top + bottomMargin);
   }


   private static int[] getRows(int state) {
      return cheatsEnabled?menuLayouts[state]:menuLayoutsAlt[state];
   }


   private static void initMenu() {
      headerImage = new GameScreen(loadResource(570556712));
   }


   private static void resetMenu() {
      headerVisible = false;
      headerHeight = headerImage.getImageHeight();
      savedMenuOffset = -1;
      savedMenuCursor = -1;
      menuRowHeight = font.getHeight() + 2;
   }


   /** Closes the open menu on resume; leaving a list keeps its cursor, as any other change does. */
   private static void closeMenu() {
      openMenu(-1);
   }

   private static void openMenu(int state) {
      // Leaving state 1 or 2 saves menuCursor and menuOffset. The block at the end restores them
      // when either state is entered again.
      if(currentMenu != state && (currentMenu == 2 || currentMenu == 1)) {
         savedMenuCursor = menuCursor;
         savedMenuOffset = menuOffset;
      }

      boolean alternate = false;
      if(gameState >= 100 || gameState == 8) {
         alternate = true;
      }

      switch(state) {
      // The requests -3 and -2 resolve to 4 or 3 and to 2 or 1. The first of each pair is taken
      // when gameState is at least 100 or exactly 8.
      case -3:
         state = alternate?4:3;
         break;
      case -2:
         state = alternate?2:1;
      }

      currentMenu = state;
      if(state < 0) {
         menuKind = 0;
      } else {
         if(currentMenu == 1) {
            highlightedLabel = readString(0);
         }

         menuKind = getRows(currentMenu)[0];
         // A row holds its kind at [0] and its text id at [1]. The left and right message ids sit
         // at [5] and [3].
         int[] row;
         if((row = getRows(currentMenu))[0] == 0) {
            if(dialogBox == -1) {
               dialogBox = allocBox();
            }

            buttonIds = row;
            headerVisible = true;
            int item;
            layoutItem(item = dialogBox);
            String text;
            if(row[1] == 570360204) {
               String template = readString(570360204);
               String[] values = new String[]{"Call of Duty: World at War".toUpperCase(), appVersion, readString(570360118), readString(570360113), readString(570360114), ""};

               // fill the numbered placeholders %0s, %1s, ...
               for(int i = 0; i < values.length; ++i) {
                  template = replaceAll(template, new StringBuffer().append("%").append(i).append("s").toString(), values[i]);
               }

               // Any plain %s left after the numbered pass becomes "s".
               text = replaceAll(template, "%s", "s");
            } else {
               text = readString(row[1]);
            }

            openTextBox(text, item, false, false);
            setMessages(row[5], row[3]);
         } else if(row[0] == 1) {
            initLayout(row);
         } else if(row[0] == 3) {
            activeScreen = new GameScreen(loadResource(570556809));
            loaderPhase = 2;
            // Subtraction binds before the shift, so this centres the loader: width 240 and an
            // image 100 wide give x 70.
            loaderX = bufferWidth - activeScreen.getImageWidth() >> 1;
            loaderY = bufferHeight - activeScreen.getImageHeight() >> 1;
            evictCache(570556809);
            startDialog();
            updatePopup(0);
         } else if(menuKind == 4) {
            splashData = row;
            setMessages(0, 0);
            splashImage = new GameScreen(loadRawResource(row[1]));
            evictCache(row[1]);
            headerVisible = false;
         }

         if((currentMenu == 2 || currentMenu == 1) && savedMenuCursor != -1 && savedMenuOffset != -1) {
            menuCursor = savedMenuCursor;
            menuOffset = savedMenuOffset;
         }
      }
   }


   private static String queueAction(int labelId) {
      pendingAction = labelId;
      return getToggleLabel(labelId);
   }


   private static String getToggleLabel(int labelId) {
      int textId = 0;
      if(labelId == 1003) {
         textId = highlightMode?570360148:570360149;
      } else {
         // Only labels 1003 and 1004 have text. Others give null, though queueAction still records
         // the id.
         if(labelId != 1004) {
            return null;
         }

         textId = musicOn?570360144:570360145;
      }

      return readString(textId);
   }


   private static void playOrSelectLevel() {
      if(readStateByte() == -1) {
         levelIndex = 0;
         changeState(7);
      } else {
         pendingMenu = 9;
         closeSplash();
      }

   }


   private static void closeSplash() {
      // Only menu kind 4 passes this test.
      if(menuKind != 3 && menuKind != 1 && menuKind != 0 && menuKind == 4) {
         headerVisible = true;
         splashImage = null;
      }
   }


   private static void swapBytes(byte[] target, byte[] source) {
      // Exchanges source with target from offset 41 on. Target needs at least source.length + 41
      // bytes, and afterwards source holds the old target bytes.
      for(int i = 0; i < source.length; ++i) {
         byte swap = target[i + 41];
         target[i + 41] = source[i];
         source[i] = swap;
      }

   }


   private static int readStateByte() {
      byte[] data;
      // -1 means no record could be read; a stored first byte of -1 reads the same.
      if((data = readRecord(1, 1)) == null) {
         return -1;
      }
      return data[0];
   }


   private static void drawTitle(Graphics g, char[] text) {
      g.setColor(0);
      g.fillRect(0, 0, bufferWidth, bufferHeight / 3);
      g.fillRect(0, bufferHeight - bufferHeight / 3, bufferWidth, bufferHeight / 3);
      defaultFont.drawChars(g, headerText, bufferWidth >> 1, bufferWidth / 3 - defaultFont.getHeight() - 2);
      defaultFont.drawChars(g, text, bufferWidth >> 1, bufferHeight - bufferWidth / 3 + 2);
   }


   private static void startDialog() {
      captionDirty = true;
      revealTimer = 0;
      if(caption == null) {
         caption = readString(570360117);
      }

      revealedChars = caption.length() - 3;
   }


   private static int allocBox() {
      // Returns the current count and then advances it, so ids are handed out in order.
      int id = boxCount;
      ++boxCount;
      return id;
   }


   private static void copyItem(int from, int to) {
      boxOffsetX[to] = boxOffsetX[from];
      boxOffsetY[to] = boxOffsetY[from];
      boxSizeW[to] = boxSizeW[from];
      boxSizeH[to] = boxSizeH[from];
   }


   private static void shiftY(int item, int amount) {
      boxOffsetY[item] += amount;
   }


   private static void growHeight(int item, int amount) {
      boxSizeH[item] += amount;
   }


   private static void selectLocale(String name) {
      localeIndex = 0;
      // "multi" selects -1 and an unknown name leaves 0; the resource cache is emptied either way.
      if(!"multi".equals(name)) {
         for(int i = 0; i < localeCodes.length; ++i) {
            if(localeCodes[i].equals(name)) {
               localeIndex = i;
               break;
            }
         }
      } else {
         localeIndex = -1;
      }

      cache.clear();
   }


   private static byte[] loadRawResource(int id) {
      // indirect ids are resolved through the menu id table
      if((id & 520093696) == 100663296) {
         id = resourceIds[id & 32767];
      }

      byte[] data = null;
      Integer idObj = new Integer(id);
      Object obj = null;
      // The cache is keyed by the resolved id, so direct and indirect ids for one resource share
      // an entry.
      if((obj = cache.get(idObj)) instanceof byte[]) {
         data = (byte[])obj;
      }

      if(data == null) {
         DataInputStream stream;
         if((stream = openResource(id)) != null) {
            try {
               // pageEntryBytes, when set, replaces the stream contents. A non-negative lastLength
               // reads exactly that many bytes. Otherwise the stream is copied to its end through
               // copyBuffer.
               if(pageEntryBytes != null) {
                  data = pageEntryBytes;
                  stream.close();
               } else if(lastLength >= 0) {
                  data = readBytes(stream, lastLength);
               } else {
                  int bytesRead = 0;
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();

                  while((bytesRead = stream.read(copyBuffer)) != -1) {
                     baos.write(copyBuffer, 0, bytesRead);
                  }

                  data = baos.toByteArray();
                  baos.close();
                  stream.close();
               }

               // Only non-null data is cached; a read error returns null without caching.
               if(data != null) {
                  cache.put(idObj, data);
               }
            } catch (IOException e) {
               ;
            }
         }
      }

      // In debug mode the entry is dropped right after use, so every call reads the resource
      // again.
      if(debugMode) {
         cache.remove(idObj);
      }

      return data;
   }


    // Ids carry their source in the high bits: cached data, an entry of a packed page, or a plain resource file.
    public static DataInputStream openResource(int id) {
        // Bits 24-28 equal to 6 mark an indirect id. Its low 15 bits index resourceIds for the real
        // id.
        if ((id & 0x1f000000) == 0x6000000) {
            id = resourceIds[id & 0x7fff];
        }

        // Reset so callers never see the length or bytes of a previous call.
        lastLength = -1;
        pageEntryBytes = null;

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
                    page = localeIds[localeIndex] & '翿';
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
                // pageStreamPos is the byte position already read in pageStream, which only moves
                // forward, so an entry lying behind that position needs the page reopened, which
                // resets the position to the end of the table.
                if (offset < pageStreamPos) {
                    loadPageTable(page);
                }

                int skip;
                if ((skip = offset - pageStreamPos) > 0) {
                    pageStream.skipBytes(skip);
                }

                pageEntryBytes = readBytes(pageStream, length);
                DataInputStream entryStream = new DataInputStream(new ByteArrayInputStream(pageEntryBytes));
                // Keeps pageStreamPos equal to the stream position, so the next entry from this page
                // can be reached by skipping forward.
                pageStreamPos += skip + length;
                return entryStream;
            } else {
                String path;
                InputStream resourceStream;
                // Plain resources are named by the low 15 bits in hex: id 0x1a2 opens "/1a2". A
                // missing file gives null.
                if ((resourceStream = GameScreen.class.getResourceAsStream(path = "/" + Integer.toHexString(id & '翿'))) == null) {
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
            if (pageStream != null) {
                pageStream.close();
            }

            pageStream = openResource(currentPage = pagedId & '翿');
            // Page layout: flags (bit 15 sequential keys, bit 14 int offsets), count, optional
            // first key, then per entry an optional key and an offset, then one int end offset.
            int flags = pageStream.readUnsignedShort();
            boolean sequentialKeys = (flags & '耀') != 0;
            boolean wideOffsets = (flags & 0x4000) != 0;
            int count;
            entryKeys = new int[count = pageStream.readUnsignedShort()];
            entryOffsets = new int[count + 1];
            // Header size in bytes: flags and count (4), one u16 offset per entry, and the closing
            // int (4). Wide offsets add 2 more bytes per entry, and explicit keys add 2 per entry.
            // For example, 3 entries with narrow offsets and explicit keys give 4 + 6 + 4 + 6 =
            // 20.
            pageStreamPos = 4 + (count << 1) + 4;
            if (wideOffsets) {
                pageStreamPos += count << 1;
            }

            int firstKey = 0;
            if (sequentialKeys) {
                firstKey = pageStream.readUnsignedShort();
                pageStreamPos += 2;
            }

            int i = 0;

            while (i < count) {
                if (sequentialKeys) {
                    entryKeys[i] = firstKey + i;
                } else {
                    entryKeys[i] = pageStream.readUnsignedShort();
                    pageStreamPos += 2;
                }

                // Keys are tagged with the page and bit 29 so they have the same form as the ids
                // callers pass. Lookups compare only the low 15 bits.
                entryKeys[i] |= currentPage << 16 | 1 << 29;
                entryOffsets[i] = wideOffsets ? pageStream.readInt() : pageStream.readUnsignedShort();
                ++i;
            }

            // The extra closing offset lets each entry's length be taken as the next offset minus
            // its own.
            entryOffsets[count] = pageStream.readInt();
        } catch (IOException e) {
        }

    }


    private static String readString(int key) {
        // With testLocalisation set, current-page string ids are shown as their number instead of
        // their text.
        if (testLocalisation && (key & 1 << 29) != 0 && (key >> 16 & 255) == 255) {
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
                        bytes = loadRawResource(key);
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

        // batchIndex is static, so another thread can read the batch progress. isFrozen pauses
        // loading between items.
        batchIndex = 0;
        while (batchIndex < ids.length) {
            while (isFrozen) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }

            result[batchIndex] = loadRawResource(ids[batchIndex]);
            if (batchIndex % 5 == 0) {
                Thread.yield();
            }

            ++batchIndex;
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

                resourceBankSizes = new short[3];

                for(i = 0; i < 3; ++i) {
                    resourceBankSizes[i] = stream.readShort();
                }

                imageResourceNumbers = new short[165];
                imageCodeTables = new byte[165];
                sprites = new GameScreen[165];

                for(i = 0; i < 165; ++i) {
                    imageResourceNumbers[i] = stream.readShort();
                    imageCodeTables[i] = stream.readByte();
                }

                spriteImageSlots = new short[236];
                spriteTransforms = new byte[236];
                paletteB = new byte[236];

                for(i = 0; i < 236; ++i) {
                    spriteImageSlots[i] = stream.readShort();
                    spriteTransforms[i] = stream.readByte();
                    paletteB[i] = stream.readByte();
                }

                rectColors = new int[22];
                rectWidths = new short[22];
                rectHeights = new short[22];
                rectMarkers = new byte[22];

                for(i = 0; i < 22; ++i) {
                    rectColors[i] = stream.readInt();
                    rectWidths[i] = stream.readShort();
                    rectHeights[i] = stream.readShort();
                    rectMarkers[i] = stream.readByte();
                }

                swapTableSizes = new short[1];
                swapSourceIds = new short[1][];
                swapTargetIds = new short[1][];

                short group;
                short size;
                for(group = 0; group < 1; ++group) {
                    size = stream.readShort();
                    swapTableSizes[group] = size;
                    swapSourceIds[group] = new short[size];
                    swapTargetIds[group] = new short[size];

                    for(i = 0; i < size; ++i) {
                        swapSourceIds[group][i] = stream.readShort();
                        swapTargetIds[group][i] = stream.readShort();
                    }
                }

                groupLoaded = new boolean[7];
                partSetCounts = new short[7];
                partSetSizes = new byte[7][];
                partSetSprites = new short[7][][];
                partSetOffsets = new int[7][][];
                sequenceCounts = new short[7];
                sequenceLengths = new short[7][];
                sequenceFrames = new short[7][][];
                sequenceDurations = new int[7][][];
                layerCounts = new byte[7];
                layerLoaded = new boolean[7][];
                layerSpriteBits = new byte[7][][];
                layerSwapTables = new byte[7][];

                stream.close();
            } catch (Exception e) {
            }
        }
    }


    // Loads every queued group and layer, then the sprites its key block selects.
    public static void flushRequests() {
        // showLoading stays true while the queue is drained. The queue is emptied only after every
        // request.
        showLoading = true;
        for(int request = 0; request < requestCount; ++request) {
            byte group = requestQueue[request << 1];
            byte layer = requestQueue[(request << 1) + 1];

            try {
                if (!groupLoaded[group]) {
                    // Set before reading. A read that fails clears it again and skips the
                    // request, so a later request reads the group anew.
                    groupLoaded[group] = true;
                    DataInputStream stream = openResource(group + 587661712);
                    evictCache(group + 587661712);
                    short frameCount = stream.readShort();
                    partSetCounts[group] = frameCount;
                    partSetSizes[group] = new byte[frameCount];
                    partSetSprites[group] = new short[frameCount][];
                    partSetOffsets[group] = new int[frameCount][];

                    for(int i = 0; i < frameCount; ++i) {
                        byte partCount = stream.readByte();
                        partSetSizes[group][i] = partCount;
                        partSetOffsets[group][i] = new int[partCount];
                        partSetSprites[group][i] = new short[partCount];

                        for(int j = 0; j < partCount; ++j) {
                            partSetSprites[group][i][j] = stream.readShort();
                            // Two signed shorts are packed high/low. The low half is masked so its
                            // sign does not spill over: -1 and 2 give 0xFFFF0002.
                            partSetOffsets[group][i][j] = stream.readShort() << 16 | 0xffff & stream.readShort();
                        }
                    }

                    short rowCount = stream.readShort();
                    sequenceCounts[group] = rowCount;
                    sequenceLengths[group] = new short[rowCount];
                    sequenceFrames[group] = new short[rowCount][];
                    sequenceDurations[group] = new int[rowCount][];

                    for(int i = 0; i < rowCount; ++i) {
                        byte cellCount = stream.readByte();
                        sequenceLengths[group][i] = (short)cellCount;
                        sequenceFrames[group][i] = new short[cellCount];
                        sequenceDurations[group][i] = new int[cellCount];

                        for(int j = 0; j < cellCount; ++j) {
                            sequenceFrames[group][i][j] = stream.readShort();
                            sequenceDurations[group][i][j] = 10 * stream.readShort();
                        }
                    }

                    byte layerCount = stream.readByte();
                    layerCounts[group] = layerCount;
                    layerLoaded[group] = new boolean[layerCount];
                    layerSpriteBits[group] = new byte[layerCount][];
                    layerSwapTables[group] = new byte[layerCount];

                    for(int i = 0; i < layerCount; ++i) {
                        int bitCount;
                        byte[] block;
                        // The block is sized bitCount + 4. This always covers the 4 header bytes
                        // plus ceil(bitCount / 8) bit bytes. Bytes 2-3 come from the stream
                        // together with the bits.
                        writeShort(block = new byte[(bitCount = stream.readUnsignedShort()) + 4], 0, (short)bitCount);
                        stream.readFully(block, 2, 2 + (bitCount + 7) / 8);
                        layerSpriteBits[group][i] = block;
                        layerSwapTables[group][i] = stream.readByte();
                    }

                    // Each frame gets its part ids repeated for every further layer, remapped to that layer's key table.
                    for(int i = 0; i < frameCount; ++i) {
                        byte partCount = partSetSizes[group][i];
                        short[] original = partSetSprites[group][i];
                        partSetSprites[group][i] = new short[partCount * layerCount];
                        short[] remapped = partSetSprites[group][i];

                        for(int j = 0; j < partCount; ++j) {
                            remapped[j] = original[j];
                        }

                        int out = partCount;

                        for(int l = 1; l < layerCount; ++l) {
                            byte keyTable = layerSwapTables[group][l];
                            // swapSourceIds is built with a single table, so layerSwapTables must be 0
                            // here. Any other value throws, and the surrounding catch drops the
                            // rest of this group's setup.
                            short[] keys = swapSourceIds[keyTable];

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
                groupLoaded[group] = false;
                continue;
            }

            // Each group and layer pair is expanded only once.
            if (!layerLoaded[group][layer]) {
                layerLoaded[group][layer] = true;
                // Bit set of the resources still to be loaded: bit count, set count, then the bits.
                byte[] pending;
                // Layout matches the key blocks: bit count at bytes 0-1, set-bit count at bytes
                // 2-3, bits from byte 4 with the lowest bit first. 19 bytes give 4 + 15, i.e. 120
                // bits, so every imageResourceNumbers value must be below 120.
                writeShort(pending = new byte[19], 0, (short)120);
                int[] ids = null;
                int visited = 0;

                // Pass 0 gathers, without duplicates, the resources of sprites that have no image
                // yet and batch-loads them. Pass 1 decodes each one into its sprite and then
                // evicts it from the cache.
                for(int pass = 0; pass < 2; ++pass) {
                    for(int i = 0; i < 236; ++i) {
                        if (isBitSet(layerSpriteBits[group][layer], i)) {
                            if (visited % 15 == 0) {
                                try {
                                    Thread.yield();
                                } catch (Exception e) {
                                }
                            }

                            ++visited;
                            short resource = imageResourceNumbers[spriteImageSlots[i]];
                            GameScreen sprite = getSprite(i, true);
                            byte step = spriteTransforms[i];
                            // Bit step + 24 of sizeBits marks a step this sprite already has, so
                            // that sprite is skipped in both passes.
                            if ((sprite.sizeBits & 1 << step + 24) == 0) {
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
                                    byte[] data = loadRawResource(toResourceId(resource));
                                    // imageCodeTables of -1 means no code table. Otherwise the same
                                    // table is applied before and after loadImage.
                                    if (imageCodeTables[spriteImageSlots[i]] != -1) {
                                        swapBytes(data, codeTables[imageCodeTables[spriteImageSlots[i]]]);
                                    }

                                    sprite.loadImage(data, step);
                                    if (imageCodeTables[spriteImageSlots[i]] != -1) {
                                        swapBytes(data, codeTables[imageCodeTables[spriteImageSlots[i]]]);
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

        requestCount = 0;
        showLoading = false;
    }


    private static void enqueue(int group, int layer) {
        // Two bytes per request, so requestQueue needs 2 * queue length bytes. group and layer are
        // cut to a byte.
        requestQueue[requestCount << 1] = (byte)group;
        requestQueue[(requestCount << 1) + 1] = (byte)layer;
        ++requestCount;
    }


    /**
     * Ids below 236 are sprites. Ids from 236 up index the 22 level records.
     */
    static boolean isSprite(int id) {
        return id < 236;
    }


    static boolean isUnfilledRect(int id) {
        return id >= 236 && rectColors[id - 236] == -1;
    }


    static GameScreen getSprite(int id, boolean create) {
        // Lookup goes through spriteImageSlots, so several ids can share one instance, created on first
        // request.
        GameScreen sprite = sprites[spriteImageSlots[id]];
        if (create && sprite == null) {
            sprite = new GameScreen();
            sprites[spriteImageSlots[id]] = sprite;
        }

        return sprite;
    }


    static byte getSpriteTransform(int id) {
        return spriteTransforms[id];
    }


    private static int toResourceId(int id) {
        int level = 0;
        int rest = id;

        // Finds the level whose cumulative size range holds id, but adds the whole id. With
        // resourceBankSizes {50, 40, 30}, id 60 gives 570687895 + 65536 + 60. The sum of resourceBankSizes must
        // exceed id.
        while(rest >= resourceBankSizes[level]) {
            rest -= resourceBankSizes[level];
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


    private static void setSlotSequence(int slot, int animSequence, int animVariant) {
        animations[slot - 1].setSequenceAndVariant(animSequence, animVariant);
    }


    private static boolean locateMarker(int slot) {
        // Side effect: every query sets markerId to 2.
        markerId = 2;
        return animations[slot - 1].hitTest();
    }


    private static int getBoundsMinX(int slot) {
        return animations[slot - 1].hitBounds[0];
    }


    private static int getBoundsMinY(int slot) {
        return animations[slot - 1].hitBounds[1];
    }


    private static int getBoundsMaxX(int slot) {
        return animations[slot - 1].hitBounds[2];
    }


    private static int getBoundsMaxY(int slot) {
        return animations[slot - 1].hitBounds[3];
    }


    private static int[] getScaledBounds(int slot) {
        SpriteAnimator animation = animations[slot - 1];
        // Shifts to 10-bit fixed point: 3 becomes 3072.
        return new int[]{animation.hitBounds[0] << 10, animation.hitBounds[1] << 10, animation.hitBounds[2] << 10, animation.hitBounds[3] << 10};
    }


    private static void fillScaledBounds(int slot, int[] dest) {
        SpriteAnimator animation = animations[slot - 1];
        dest[0] = animation.hitBounds[0] << 10;
        dest[1] = animation.hitBounds[1] << 10;
        dest[2] = animation.hitBounds[2] << 10;
        dest[3] = animation.hitBounds[3] << 10;
    }


    private static void setScroll(int cursor, int offset) {
        menuOffset = offset;
        menuCursor = cursor;
    }


    private static void refreshStrings() {
        for(int i = 0; i < labelCount; ++i) {
            String label;
            if ((label = getToggleLabel(labelKinds[i])) != null) {
                labels[i] = label;
            }
        }

    }


    // params[6] holds the entry count; entries follow from params[7] as (text id, kind) pairs.
    private static void initLayout(int[] params) {
        menuData = params;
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
                    && (keyHeld[2] ? (menuData != menuLayouts[9] || i < 0) && kind != 1016 : kind != 1017 && kind != 1018)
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

        headerVisible = true;
        int lineHeight = menuRowHeight;
        int gap = lineHeight / 2;
        int row = menuBox;
        layoutItem(row);
        int available = boxSizeH[row];
        int height;
        // Total height is n rows minus one trailing gap. With line height 10, gap 5 and 4 labels
        // this is 55.
        if ((height = labelCount * (lineHeight + gap) - gap) <= boxSizeH[row]) {
            visibleRows = labelCount;
        } else {
            // On overflow visibleRows becomes the number of rows that fit after 2.5 times instance
            // height of padding. The height is recomputed so the list stays centred.
            int padding = (arrowSprite.getImageHeight() << 1) + arrowSprite.getImageHeight() / 2;
            height = (visibleRows = (available - padding) / (lineHeight + gap)) * (lineHeight + gap) - gap + padding;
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


    public static int combineTransforms(int mask, int shift) {
        // Bit 2 of mask is kept, and bits 1 and 0 are shifted by shift >> 2 before the xor with
        // shift. mask 3, shift 4 gives 3 ^ 4 = 7. For shift below 4 the result is (mask & 7) ^
        // shift.
        return shift ^ (mask & 4 | mask << (shift >> 2) & 2 | mask >> (shift >> 2) & 1);
    }


    private static void enterMenu(int menuId) {
        openMenu(menuId);
        menuActive = true;
        currentKeys = 0;
        if (gameState >= 100) {
            gameState = 8;
        } else {
            gameState = 6;
        }

    }


    private static void changeState(int state) {
        switch (state) {
            case 6:
            case 15:
            case 17:
                {
                    resetLevel(true);
                    initMenu();
                    int index = 0;
                    System.gc();
                    menuActive = false;
                    startDialog();
                    startWorker(4);
                    break;
                }
            case 8:
                if (dialogActive) {
                    int[] saved = savedTextState;
                    saved[0] = boxTextId;
                    saved[1] = firstLine;
                    saved[2] = textOffsetX;
                    saved[3] = textOffsetY;
                    saved[4] = revealTick;
                    saved[5] = revealCount;
                    saved[7] = visibleLines;
                    saved[6] = textFinished ? 1 : 0;
                    saved[8] = 1;
                }
                savedMenuCursor = -1;
                savedMenuOffset = -1;
                openMenu(2);
                menuActive = true;
                currentKeys = 0;
                break;
            case 9:
                menuActive = false;
                state = 102;
                currentKeys = 0;
                closeMenu();
                if (dialogActive) {
                    showDialogText(dialogTextIds[dialogTextIndex], true);
                }
                break;
            case 10:
                menuActive = false;
                state = 105;
                break;
            case 12:
                openMenu(11);
                menuActive = true;
                break;
            default:
                break;
        }
        if (state >= 100) {
            int screen = state;
            pauseRequested = false;
            switch (screen) {
                case 100:
                    headerText = readString(570360139).toCharArray();
                    bodyText = readString(570360141).toCharArray();
                    footerText = readString(570360140).toCharArray();
                    break;
                case 101:
                    levelLoading = true;
                    startDialog();
                    startWorker(6);
                    break;
                case 103:
                    enterMenu(12);
                    break;
                case 104:
                    if (!keyHeld[2] && levelIndex > readStateByte()) {
                        writeRecord(1, 1, new byte[]{(byte) levelIndex});
                    }
                    if (levelIndex == 5) {
                        enterMenu(15);
                        break;
                    }
                    enterMenu(13);
                    break;
                case 105:
                    resetLevel(false);
                    break;
                case 106:
                    resetLevel(true);
                    break;
                case 108:
                case 109:
                    stateTimer = 2000;
                    break;
                default:
                    break;
            }
        } else {
            switch (state) {
                case 5:
                    startWorker(0);
                    break;
                case 7:
                    heldKeys = 0;
                    menuActive = false;
                    break;
                case 16:
                    titleImage = new GameScreen(loadResource(570556712));
                    pressKeyHint = readString(570360129);
                    if (keyHeld[2]) {
                        hintTextB = readString(0);
                    }
                    break;
                case 17:
                    openMenu(-11);
                    menuActive = true;
                    break;
                default:
                    break;
            }
            redrawBackground = true;
        }
        gameState = state;
    }


    /**
     * Takes the tick period of each component type t from facts[t]. A failed read gives a
     * one-element table, which keeps the defaults.
     */
    private static void loadFacts(int[] facts) {
        if (facts.length < 17) {
            return;
        }
        clampTickPeriod = facts[0];
        persistTickPeriod = facts[2];
        holdTickPeriod = facts[3];
        aimTickPeriod = facts[4];
        collisionTickPeriod = facts[5];
        attachTickPeriod = facts[6];
        animationTickPeriod = facts[7];
        moveTickPeriod = facts[8];
        facingTickPeriod = facts[9];
        countdownTickPeriod = facts[10];
        healthTickPeriod = facts[11];
        weaponTickPeriod = facts[13];
        flightTickPeriod = facts[14];
        railTickPeriod = facts[15];
        hudTickPeriod = facts[16];
    }

    /** The game data is in: resources read from now on leave the cache again, as after the strings. */
    private static void finishLoading() {
        debugMode = true;
    }

    public static void loadGameData() {
        long pause = 20L;
        try {
            Thread.sleep(pause);
        } catch (InterruptedException e1) {}
        debugMode = false;
        int[] facts = readIntArray(621281671);
        loadFacts(facts);
        DataInputStream stream = openResource(50332046);
        nodeTable = new short[640];
        drawList = new short[80];
        slotByNode = new short[70];
        tickPeriods = new short[17];
        tickTimers = new short[17];
        tickModes = new byte[17];
        sectionOffsets = new short[19];
        sectionDims = new byte[36];
        // each section: offset grows by its size, dims hold two sizes 18 apart
        sectionOffsets[1] = (short) (sectionOffsets[0] + 5);
        sectionDims[0] = 1;
        sectionDims[18] = 1;
        tickPeriods[0] = (short) clampTickPeriod;
        sectionBudget += 5;
        sectionOffsets[2] = (short) (sectionOffsets[1] + 40);
        sectionDims[1] = 5;
        sectionDims[19] = 5;
        tickPeriods[1] = 1;
        sectionBudget += 8;
        sectionOffsets[3] = (short) (sectionOffsets[2] + 40);
        sectionDims[2] = 1;
        sectionDims[20] = 1;
        tickPeriods[2] = (short) persistTickPeriod;
        sectionBudget += 40;
        sectionOffsets[4] = (short) (sectionOffsets[3] + 60);
        sectionDims[3] = 3;
        sectionDims[21] = 2;
        tickPeriods[3] = (short) holdTickPeriod;
        sectionBudget += 20;
        sectionOffsets[5] = (short) (sectionOffsets[4] + 140);
        sectionDims[4] = 7;
        sectionDims[22] = 5;
        tickPeriods[4] = (short) aimTickPeriod;
        sectionBudget += 20;
        sectionOffsets[6] = (short) (sectionOffsets[5] + 280);
        sectionDims[5] = 7;
        sectionDims[23] = 4;
        tickPeriods[5] = (short) collisionTickPeriod;
        sectionBudget += 40;
        sectionOffsets[7] = (short) (sectionOffsets[6] + 120);
        sectionDims[6] = 6;
        sectionDims[24] = 5;
        tickPeriods[6] = (short) attachTickPeriod;
        sectionBudget += 20;
        sectionOffsets[8] = (short) (sectionOffsets[7] + 200);
        sectionDims[7] = 5;
        sectionDims[25] = 5;
        tickPeriods[7] = (short) animationTickPeriod;
        sectionBudget += 40;
        sectionOffsets[9] = (short) (sectionOffsets[8] + 200);
        sectionDims[8] = 10;
        sectionDims[26] = 4;
        tickPeriods[8] = (short) moveTickPeriod;
        sectionBudget += 20;
        sectionOffsets[10] = (short) (sectionOffsets[9] + 200);
        sectionDims[9] = 5;
        sectionDims[27] = 4;
        tickPeriods[9] = (short) facingTickPeriod;
        sectionBudget += 40;
        sectionOffsets[11] = (short) (sectionOffsets[10] + 160);
        sectionDims[10] = 4;
        sectionDims[28] = 4;
        tickPeriods[10] = (short) countdownTickPeriod;
        sectionBudget += 40;
        sectionOffsets[12] = (short) (sectionOffsets[11] + 160);
        sectionDims[11] = 8;
        sectionDims[29] = 6;
        tickPeriods[11] = (short) healthTickPeriod;
        sectionBudget += 20;
        sectionOffsets[13] = (short) (sectionOffsets[12] + 80);
        sectionDims[12] = 2;
        sectionDims[30] = 2;
        tickPeriods[12] = 1;
        sectionBudget += 40;
        sectionOffsets[14] = (short) (sectionOffsets[13] + 200);
        sectionDims[13] = 10;
        sectionDims[31] = 6;
        tickPeriods[13] = (short) weaponTickPeriod;
        sectionBudget += 20;
        sectionOffsets[15] = (short) (sectionOffsets[14] + 440);
        sectionDims[14] = 11;
        sectionDims[32] = 8;
        tickPeriods[14] = (short) flightTickPeriod;
        sectionBudget += 40;
        sectionOffsets[16] = (short) (sectionOffsets[15] + 100);
        sectionDims[15] = 5;
        sectionDims[33] = 3;
        tickPeriods[15] = (short) railTickPeriod;
        sectionBudget += 20;
        sectionOffsets[17] = (short) (sectionOffsets[16] + 1);
        sectionDims[16] = 1;
        sectionDims[34] = 1;
        tickPeriods[16] = (short) hudTickPeriod;
        sectionBudget++;
        sectionOffsets[18] = (short) (sectionOffsets[17] + 240);
        sectionDims[17] = 6;
        sectionDims[35] = 5;
        sectionBudget += 40;
        totalSectionSize = sectionOffsets[18];
        slotUsed = new byte[100];
        animations = new SpriteAnimator[100];
        for (int i = 0; i < 100; i++) {
            animations[i] = new SpriteAnimator();
            animations[i].hiddenPartsOnly = true;
        }
        SpriteEntryPool.initPool();
        try {
            short nodeCount = stream.readShort();
            short linkCount = stream.readShort();
            short rangeCount = stream.readShort();
            short pairCount = stream.readShort();
            short tableCount = stream.readShort();
            parentTypes = new short[nodeCount];
            initialStates = new short[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                parentTypes[i] = stream.readShort();
                initialStates[i] = stream.readShort();
            }
            groupStarts = new short[linkCount];
            for (int i = 0; i < linkCount; i++) {
                groupStarts[i] = stream.readShort();
            }
            groupKeys = new short[rangeCount];
            commandStarts = new short[rangeCount];
            for (int i = 0; i < rangeCount; i++) {
                groupKeys[i] = stream.readShort();
                commandStarts[i] = stream.readShort();
            }
            commandOps = new short[pairCount];
            paramOffsets = new short[pairCount];
            for (int i = 0; i < pairCount; i++) {
                commandOps[i] = stream.readShort();
                paramOffsets[i] = stream.readShort();
            }
            commandParams = new short[tableCount];
            for (int i = 0; i < tableCount; i++) {
                commandParams[i] = stream.readShort();
            }
        } catch (IOException e1) {}
        typeNodeRefs = new short[parentTypes.length];
        clearNodes();
        finishLoading();
    }


    private static void openTextBox(String text, int layout, boolean reveal, boolean unusedFlag) {
        showArrows = false;
        firstLine = 0;
        revealTick = 0;
        revealCount = 0;
        textFinished = !reveal;
        textOffsetX = 0;
        textOffsetY = 0;
        textBoxVisible = true;
        atLastLine = false;
        revealMode = reveal;
        boxClosing = false;
        centerLines = true;
        boxText = text;
        copyItem(layout, textBox);
        copyItem(layout, arrowBox);
        int lineCount;
        int textHeight = (lineCount = (wrappedText = font.wrap(text, boxSizeW[textBox]))[1].length) * font.getLineHeight();
        if (!reveal && textHeight > lineCount) {
            if (boxSizeH[textBox] <= 0) {
                boxSizeH[textBox] = textHeight;
            } else {
                // make room for the scroll arrows above and below
                int arrowHeight = arrowSprite.getImageHeight();
                showArrows = true;
                shiftY(textBox, arrowHeight);
                growHeight(textBox, -arrowHeight << 1);
            }
        }
        visibleLines = Math.min(lineCount, boxSizeH[textBox] / font.getLineHeight());
        if (reveal) {
            int usedHeight = visibleLines * font.getLineHeight();
            if (usedHeight < boxSizeH[textBox]) {
                int spare = boxSizeH[textBox] - usedHeight;
                shiftY(textBox, spare / 2);
                growHeight(textBox, -spare);
                shiftY(arrowBox, spare / 2);
                growHeight(arrowBox, -spare);
            }
        }
    }


    private static void updateTextScroll() {
        int lineCount;
        int lastVisible = Math.min((lineCount = wrappedText[2].length) - 1, firstLine + visibleLines - 1);
        int revealEnd = wrappedText[1][lastVisible] + wrappedText[2][lastVisible];
        revealCount = revealEnd;
        atLastLine = lastVisible >= lineCount - 1;
        boolean confirm = hasFlag(16) || (introFlag && hasFlag(4194304));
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
        boolean up = hasFlag(256);
        boolean down = hasFlag(128);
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
        int width = bufferWidth;
        int height = bufferHeight;
        int lineCount = wrappedText[1].length;
        char[] chars = wrappedText[0];
        char[] starts = wrappedText[1];
        char[] lengths = wrappedText[2];
        int limit = revealMode ? revealCount : -1;
        int top = textOffsetY + boxOffsetY[textBox];
        int padding;
        if (revealMode) {
            padding = 0;
        } else {
            padding = (boxSizeH[textBox] - visibleLines * font.getLineHeight()) / 2;
        }
        int y = top + padding;
        for (int line = 0; line < visibleLines; line++) {
            int x = textOffsetX + boxOffsetX[textBox];
            char start = starts[line + firstLine];
            int length = lengths[line + firstLine];
            if (limit > -1 && start + length > limit) {
                length = limit - start;
            }
            if (length > 0) {
                if (centerLines) {
                    int lineWidth = font.getWidth(boxText, start, lengths[line + firstLine]);
                    x += (boxSizeW[textBox] - lineWidth) / 2;
                }
                font.drawChars(graphics, chars, start, length, x, y, 0, 0, width, height, 20);
            }
            y += font.getLineHeight();
        }
        if (showArrows) {
            int left = textOffsetX + boxOffsetX[arrowBox];
            int arrowX = left + (boxSizeW[arrowBox] - arrowSprite.getImageWidth()) / 2;
            sinFixed(animTicks / 4);
            if (firstLine != 0) {
                arrowSprite.draw(graphics, arrowX, textOffsetY + boxOffsetY[textBox] - arrowSprite.getImageHeight());
            }
            if (firstLine + visibleLines < lineCount) {
                int boxTop = textOffsetY + boxOffsetY[textBox];
                arrowSprite.draw(graphics, arrowX, boxTop + boxSizeH[textBox], 1);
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
            DataInputStream stream = openResource(index + 587268352);
            SpriteSheet sheet = new SpriteSheet(stream);
            if (withImage) {
                sheet.sprite = new GameScreen(loadResource(index + 570491153));
                evictCache(index + 570491153);
            }
            sheets[index] = sheet;
            tileSize = Math.min(tileSize, sheet.frameWidth);
            bandHeight = Math.min(bandHeight, sheet.frameHeight);
            stream.close();
            return;
        } catch (IOException e1) {
            return;
        }
    }


    // The setters below write single words of an actor component in the shared data array.
    private static void setContactId(int component, int value) {
        SpriteEntryPool.states[component + 4] = value;
    }


    private static void setBoundsId(int component, int value) {
        SpriteEntryPool.states[component + 5] = value;
    }


    private static int getTouching(int component) {
        return SpriteEntryPool.states[component + 6];
    }


    private static void setTouching(int component, int value) {
        SpriteEntryPool.states[component + 6] = value;
    }


    private static void enableAttachFollow(int component) {
        SpriteEntryPool.states[component + 1] = 1;
    }


    private static void setAttachOffsetX(int component, int value) {
        SpriteEntryPool.states[component + 2] = value;
    }


    private static void setAttachOffsetY(int component, int value) {
        SpriteEntryPool.states[component + 3] = value;
    }


    private static void setAttachFacingMode(int component, int value) {
        SpriteEntryPool.states[component + 4] = value;
    }


    private static void setAttachParent(int component, int value) {
        SpriteEntryPool.states[component + 5] = value;
    }


    private static void setCoverActive(int component, int value) {
        SpriteEntryPool.states[component + 1] = value;
    }


    private static void setCoverId(int component, int value) {
        SpriteEntryPool.states[component + 3] = value;
    }


    private static void setCoverGap(int component, int value) {
        SpriteEntryPool.states[component + 4] = value;
    }


    // Maps an angle to eight directions or to four, and stores the result.
    private static int updateDirection(int component, int angle) {
        int direction;
        if (SpriteEntryPool.states[component + 3] == 1) {
            angle += 23;
            direction = angle < 360 ? angle / 45 : (angle - 360) / 45;
        } else {
            direction = angle <= 315 && angle >= 45 ? angle > 135 && angle < 225 ? 2 : angle > 180 ? 3 : 1 : 0;
        }
        SpriteEntryPool.states[component + 4] = direction;
        return direction;
    }


    private static void setFacing(SpriteEntryPool actor, int component, int angle) {
        int baseAnimation = SpriteEntryPool.states[component + 2];
        int animComponent = actor.slotOfKey(7);
        if (baseAnimation != -1 && animComponent != -1 && angle != SpriteEntryPool.states[component + 1]) {
            setAngleValue(component, angle);
            setActorAnimation(actor, animComponent, baseAnimation + updateDirection(component, angle), false);
        }
    }


    private static void setAngleValue(int component, int value) {
        SpriteEntryPool.states[component + 1] = value;
    }


    private static void applyDamage(SpriteEntryPool actor, int component, int damage, int direction) {
        if (cheatsEnabled && godMode && actor.getActorType() == 14) {
            damage = 0;
        }
        int health = SpriteEntryPool.states[component + 1];
        int weakSide = SpriteEntryPool.states[component + 4];
        if (health > 0 && damage > 0 && (weakSide == -1 || weakSide == direction)) {
            int remaining;
            if ((remaining = health - damage) <= 0) {
                remaining = 0;
                applyToSlot(actor.getSlot(), 66);
                actor.markFinished();
                int linked;
                if ((linked = actor.slotOfKey(3)) != -1) {
                    SpriteEntryPool.getEntry(SpriteEntryPool.states[linked + 2]).markFinished();
                }
            } else {
                applyToSlot(actor.getSlot(), 68);
                boolean spawnEffect = SpriteEntryPool.states[component + 5] == 1;
                if (spawnEffect && actor.visible) {
                    int handle;
                    SpriteEntryPool effect;
                    int effectComponent;
                    // an effect still owned by this actor is reused
                    if ((effect = (handle = SpriteEntryPool.states[component + 7]) > -1 ? SpriteEntryPool.getEntry(handle) : null) != null && effect.actorType == 27
                            && (effectComponent = effect.slotOfKey(6)) != -1 && SpriteEntryPool.states[effectComponent + 5] == actor.slot) {
                        spawnEffect = false;
                    }
                    if (spawnEffect) {
                        SpriteEntryPool newEffect;
                        addNode(newEffect = SpriteEntryPool.acquire(27, actor.posX, actor.posY, actor.layerIndex, (byte) 0));
                        newEffect.setActivated(true);
                        short newHandle = newEffect.slot;
                        SpriteEntryPool.states[component + 7] = newHandle;
                        int slot;
                        if ((slot = newEffect.assignKey(6)) != -1) {
                            setAttachOffsetX(slot, 0);
                            setAttachOffsetY(slot, 0);
                            setAttachFacingMode(slot, 0);
                            enableAttachFollow(slot);
                            setAttachParent(slot, actor.getSlot());
                        }
                    }
                }
            }
            if (direction < 3) {
                applyToSlot(actor.getSlot(), direction + 70);
            }
            setHitTimer(component, 0);
            setHealth(component, remaining);
            return;
        }
    }


    private static void setHealth(int component, int value) {
        SpriteEntryPool.states[component + 1] = value;
    }


    private static void setHitTimer(int component, int value) {
        SpriteEntryPool.states[component + 6] = value;
    }


    private static void setHeading(SpriteEntryPool actor, int component, int angle) {
        int facing;
        if ((facing = actor.slotOfKey(9)) != -1) {
            setFacing(actor, facing, angle);
            SpriteEntryPool.states[component + 2] = angle;
        }
        if (SpriteEntryPool.states[component + 3] == 1) {
            setDirectionX(component, directionTable[angle / 45]);
            setDirectionY(component, directionTable[angle / 45 + 6]);
            return;
        }
        setDirectionX(component, sinFixed(angle));
        setDirectionY(component, -sinFixed(angle + 90));
    }


    private static void setSpeed(int component, int value) {
        SpriteEntryPool.states[component + 1] = value;
    }


    private static void setEightDirections(int component, int value) {
        SpriteEntryPool.states[component + 3] = value;
    }


    private static void setDirectionX(int component, int value) {
        SpriteEntryPool.states[component + 4] = value;
    }


    private static void setDirectionY(int slot, int value) {
        SpriteEntryPool.states[slot + 5] = value;
    }


    /**
     * Offsets are relative to a segment's base in SpriteEntryPool.states. One offset can mean different
     * things per segment kind; +9 is also the duration written by startFlight.
     */
    private static void setPrevX(int slot, int value) {
        SpriteEntryPool.states[slot + 8] = value;
    }


    private static void setPrevY(int slot, int value) {
        SpriteEntryPool.states[slot + 9] = value;
    }


    /**
     * Records start (+1,+2) and target (+3,+4), then derives duration (+9) and distance (+10).
     * Attribute +5 times tileSize is the divisor, so both must be nonzero.
     */
    private static void startFlight(int slot, SpriteEntryPool actor, int x, int y) {
        int startX = actor.posX;
        int startY = actor.posY;

        SpriteEntryPool.states[slot + 1] = startX;
        SpriteEntryPool.states[slot + 2] = startY;
        SpriteEntryPool.states[slot + 3] = x;
        SpriteEntryPool.states[slot + 4] = y;

        int worldSpeed = SpriteEntryPool.states[slot + 5] * tileSize;

        int[] delta = new int[2];
        delta[0] = startX - x;
        delta[1] = startY - y;
        int distance = vectorLength(delta);
        // Keeps the stored distance at least 1 when start and target coincide.
        distance = Math.max(distance, 1);
        // flightTime in 10-bit fixed point
        int flightTime = (distance << 10) / worldSpeed;
        SpriteEntryPool.states[slot + 9] = flightTime;
        SpriteEntryPool.states[slot + 10] = distance;

        int segmentsIndex = actor.getAnimationSlot();
        if (SpriteEntryPool.states[slot + 7] == 1 && segmentsIndex != -1) {
            int typeIndex = SpriteEntryPool.states[segmentsIndex + 5];
            // Cache indices are 1-based, so entry k lives at animations[k - 1].
            SpriteAnimator animation = animations[typeIndex - 1];
            int[] weights = animation.durations;
            int weightTotal = animation.getTotalLength();

            int total = 0;

            // rescale the frame weights so they add up to the new flightTime
            for (int i = 0; i < weights.length; i++) {
                // Integer division truncates, so the sum can fall short of flightTime. For example,
                // {1,1,1} with flightTime 1024 gives 341 each, a total of 1023. That is why the real
                // sum is stored rather than flightTime. weightTotal must be nonzero.
                weights[i] = weights[i] * flightTime / weightTotal;
                total += weights[i];
            }
            animation.setTotalLength(total);
        }
    }


    private static void setHoldActive(int slot, int value) {
        SpriteEntryPool.states[slot + 1] = value;
    }


    private static void setHeldId(int slot, int value) {
        SpriteEntryPool.states[slot + 2] = value;
    }


    private static int getShotCount(int slot) {
        return SpriteEntryPool.states[slot + 8];
    }


    private static void setShotCount(int slot, int value) {
        SpriteEntryPool.states[slot + 8] = value;
    }


    private static void setFiring(int slot, int value) {
        SpriteEntryPool.states[slot + 9] = value;
    }


    /**
     * Rebuilds the sprite only when the angle index changed or force is set. A cache hit reuses
     * the entry and leaves +1 untouched.
     */
    private static void setActorAnimation(SpriteEntryPool actor, int slot, int angleIndex, boolean force) {
        if (angleIndex != SpriteEntryPool.states[slot + 1] || force) {
            int segments = actor.getAnimationSlot();
            if (segments == -1) {
                return;
            }

            boolean addNew = true;
            int index;

            if (SpriteEntryPool.states[segments + 4] == 1) {
                int kind = SpriteEntryPool.states[segments + 1];
                int srcY = SpriteEntryPool.states[segments + 2];
                int srcX = angleIndex;
                int found = -1;

                // reuse a cached animation with the same kind and frame source
                for (int i = 0; i < 40; i++) {
                    SpriteAnimator animation = animations[i];
                    if (animation.sequenceId == kind && animation.variant == srcY && animation.sequenceIndex == srcX) {
                        slotUsed[i] = 1;
                        // Stored as i + 1 so that -1 can still mean "not found".
                        found = i + 1;
                        break;
                    }
                }

                index = found;
                if (found == -1) {
                    index = allocSlot();
                } else {
                    addNew = false;
                }

                setAnimationId(segments, index);
                setSlotSequence(index, kind, srcY);
            } else {
                index = SpriteEntryPool.states[segments + 5];
            }

            if (addNew) {
                int height = SpriteEntryPool.states[slot + 4];
                boolean flip = SpriteEntryPool.states[slot + 2] == 1;
                animations[index - 1].play(angleIndex, flip, height);

                // Positions are 10-bit fixed point. The arithmetic shift floors, so negative
                // positions round down.
                int tileX = actor.posX >> 10;
                int tileY = actor.posY >> 10;
                SpriteAnimator animation = animations[index - 1];
                animation.setPosition(tileX, tileY);
                animation.computeBounds();

                markerId = 1;
                animation.hitTest();
                // markerFound and the bound fields are read right after hitTest(), so they must
                // reflect that call.
                if (!markerFound) {
                    animation.computeBounds();
                    animation.hitBounds = animation.bounds;
                } else {
                    // Layout: min x, min y, max x, max y, width, height.
                    animation.hitBounds = new int[6];
                    animation.hitBounds[0] = boundX;
                    animation.hitBounds[1] = boundY;
                    animation.hitBounds[2] = boundX + boundWidth;
                    animation.hitBounds[3] = boundY + boundHeight;
                    animation.hitBounds[4] = boundWidth;
                    animation.hitBounds[5] = boundHeight;
                }

                int minX = animations[index - 1].bounds[0];
                int maxX = animations[index - 1].bounds[2];
                // Extent is the larger absolute edge. Bounds -12..30 give 30. The short cast
                // truncates values above 32767.
                actor.halfWidth = (short) Math.max(Math.abs(minX), Math.abs(maxX));

                int minY = animations[index - 1].bounds[1];
                int maxY = animations[index - 1].bounds[3];
                actor.halfHeight = (short) Math.max(Math.abs(minY), Math.abs(maxY));

                SpriteEntryPool.states[slot + 1] = angleIndex;
            }
        }
    }


    private static void refreshSprite(SpriteEntryPool actor, int slot) {
        setActorAnimation(actor, slot, SpriteEntryPool.states[slot + 1], true);
    }


    private static void setFacing(int slot, int value) {
        SpriteEntryPool.states[slot + 3] = value;
    }


    /**
     * Returns the closest candidate id or -1. The shared scratch vectors are overwritten on every
     * call.
     */
    private static int findNearestTarget(SpriteEntryPool source, boolean grounded, int primaryHash, int secondaryHash, int maxDist, int losMode) {
        int sourceKey = source.getSlot();
        short nearestId = -1;
        int best = maxDist;

        sightFrom[0] = source.posX;
        sightFrom[1] = source.posY;
        // With one hash, or secondary -1, only primary matches count.
        boolean single = primaryHash == secondaryHash || secondaryHash == -1;
        for (int s = 0; s < activeCount; s++) {
            SpriteEntryPool candidate = SpriteEntryPool.getEntry(nodeId(s));
            short linkId = candidate.actorType;
            if (candidate.slot == sourceKey || candidate.finished) {
                continue;
            }
            if (candidate.grounded != grounded) {
                continue;
            }
            int matched = 0;
            if (isLinkedTo(linkId, primaryHash)) {
                matched = 1;
            } else if (!single && isLinkedTo(linkId, secondaryHash)) {
                matched = 2;
            }
            if (matched <= 0) {
                continue;
            }
            sightTo[0] = candidate.posX;
            sightTo[1] = candidate.posY;
            candidateDelta[0] = Math.abs(sightTo[0] - source.posX);
            candidateDelta[1] = Math.abs(sightTo[1] - source.posY);
            // The per-axis box test rejects far candidates before the costlier vectorLength.
            if (candidateDelta[0] >= maxDist || candidateDelta[1] >= maxDist) {
                continue;
            }
            // a primary match outranks any secondary match found so far
            if (!single && matched == 1) {
                // The first primary match resets the best distance and stops secondary matching,
                // so a primary target wins even when farther. The box limit still applies.
                best = Integer.MAX_VALUE;
                single = true;
            }
            int dist = vectorLength(candidateDelta);
            // dist >= 0 drops lengths that overflowed to negative. A nonzero losMode also requires
            // findHit to report no hit.
            if (dist >= 0 && dist < best && (losMode == 0 || findHit(sightFrom, sightTo, hitScratch) == 0)) {
                nearestId = candidate.slot;
                best = dist;
            }
        }
        return nearestId;
    }


    private static void steerTowardTarget(SpriteEntryPool actor, int slot) {
        short actorId = actor.slot;
        int carrierSlot = actor.slotOfKey(6);
        boolean grounded;
        // A carried actor takes the grounded flag of its carrier.
        if (carrierSlot != -1) {
            grounded = SpriteEntryPool.pool[SpriteEntryPool.states[carrierSlot + 5]].grounded;
        } else {
            grounded = actor.grounded;
        }

        int bestKey;
        // Ranged search applies only to actors not ready that have a range set. Otherwise any
        // distance is allowed, but only ready candidates qualify.
        if (!actor.visible && SpriteEntryPool.states[slot + 4] != -1) {
            bestKey = findNearestTarget(actor, grounded, SpriteEntryPool.states[slot + 1], SpriteEntryPool.states[slot + 2], SpriteEntryPool.states[slot + 4], SpriteEntryPool.states[slot + 3]);
        } else {
            int primaryHash = SpriteEntryPool.states[slot + 1];
            int preferredHash = SpriteEntryPool.states[slot + 2];
            int losMode = SpriteEntryPool.states[slot + 3];
            int key = actor.getSlot();
            short nearestKey = -1;
            int nearestDist = Integer.MAX_VALUE;

            sightFrom[0] = actor.posX;
            sightFrom[1] = actor.posY;
            boolean single = primaryHash == preferredHash || preferredHash == -1;
            for (int s = 0; s < activeCount; s++) {
                SpriteEntryPool a = SpriteEntryPool.getEntry(nodeId(s));
                short linkId = a.actorType;
                if (a.slot == key || a.finished) {
                    continue;
                }
                if (a.grounded != grounded) {
                    continue;
                }
                int matched = 0;
                if (isLinkedTo(linkId, primaryHash)) {
                    matched = 1;
                } else if (!single && isLinkedTo(linkId, preferredHash)) {
                    matched = 2;
                }
                if (matched <= 0 || !a.visible) {
                    continue;
                }
                if (!single && matched == 1) {
                    nearestDist = Integer.MAX_VALUE;
                    single = true;
                }
                sightTo[0] = a.posX;
                sightTo[1] = a.posY;
                candidateDelta[0] = sightTo[0] - actor.posX;
                candidateDelta[1] = sightTo[1] - actor.posY;
                int len = vectorLength(candidateDelta);
                if (len >= 0 && len < nearestDist && (losMode == 0 || findHit(sightFrom, sightTo, hitScratch) == 0)) {
                    nearestKey = a.slot;
                    nearestDist = len;
                }
            }
            bestKey = nearestKey;
        }

        // Slot events fire only on a change: 142 when a target is gained, 143 when it is lost.
        if (bestKey != SpriteEntryPool.states[slot + 5]) {
            setTargetId(slot, bestKey);
            if (bestKey != -1) {
                applyToSlot(actorId, 142);
            } else {
                applyToSlot(actorId, 143);
            }
        }
        if (bestKey == -1) {
            return;
        }
        // Carrier flag +4 == 1 keeps the target but suppresses turning.
        if (carrierSlot != -1 && SpriteEntryPool.states[carrierSlot + 4] == 1) {
            return;
        }

        SpriteEntryPool target = SpriteEntryPool.pool[bestKey];

        int actorX = actor.posX;
        int actorY = actor.posY;
        int tx = target.posX;
        int ty = target.posY;

        facingDelta[0] = actorX - tx;
        facingDelta[1] = actorY - ty;

        facingAxis[0] = 0;
        // Reference axis is (0, 1.0) in 10-bit fixed point.
        facingAxis[1] = 1 << 10;

        // A zero delta has no direction, so the angle is left as is.
        if (facingDelta[0] != 0 || facingDelta[1] != 0) {
            // Mirroring by the side of x turns the angle into a full 0..360 heading.
            int angle = facingDelta[0] > 0 ? 360 - angleBetween(facingDelta, facingAxis) : angleBetween(facingDelta, facingAxis);
            int curAngle = getAngle(slot);
            if (angle != curAngle) {
                int facingLink = actor.slotOfKey(9);
                if (facingLink != -1) {
                    // The move segment is updated before the new angle is stored.
                    setFacing(actor, facingLink, angle);
                }
                setAngle(slot, angle);
            }
        }
    }


    private static void setTargetId(int slot, int value) {
        SpriteEntryPool.states[slot + 5] = value;
    }


    private static int getAngle(int slot) {
        return SpriteEntryPool.states[slot + 6];
    }


    private static void setAngle(int slot, int value) {
        SpriteEntryPool.states[slot + 6] = value;
    }


    private static void setAnimationId(int slot, int value) {
        SpriteEntryPool.states[slot + 5] = value;
    }

	/**
	 * All state lives in static fields, so every instance of this class shares it.
	 */

    /**
     * Acts only while the loop is marked running (loopStopped false). With stopThread the thread
     * reference is dropped and loopStopped goes back to true, which lets startLoop start a new
     * thread. justPaused is set on every call.
     */
    protected static void pauseGame(boolean stopThread) {
        if (!loopStopped) {
            if (stopThread) {
                gameThread = null;
                loopStopped = true;
                isFrozen = true;
            }

            pauseRequested = true;
            releaseHeldKeys(-1);
            redrawBackground = true;
        }

        justPaused = true;
    }


    /**
     * loopStopped doubles as a guard: it is false while a loop thread exists, so repeated calls start
     * no second thread.
     */
    protected static void startLoop() {
        if (loopStopped) {
            loopStopped = false;
            isFrozen = false;
            captionDirty = true;
            lastFrameTime = System.currentTimeMillis();
            frameDelta = 1000L;
            gameThread = new Thread(canvas);
            gameThread.start();
        }

    }

    /**
     * workerJob is written before start(), so the new thread sees this index; a later call
     * overwrites it.
     */
    private static void startWorker(int index)
    {
        workerJob = index;
        workers[index] = new Thread(gameInstance);
        workers[index].start();
    }

    /**
     * The text box is inset 15 pixels on each side, so both sizes shrink by 30. With applyLayout
     * the HUD metrics are copied from savedTextState, which must hold at least 8 entries; entry 6
     * equal to 1 sets textFinished.
     */
    private static void showDialogText(int textId, boolean restoreState)
    {
        boxOffsetX[dialogSlot]       = boxX + 15;
        boxOffsetY[dialogSlot]  = boxY + 15;
        boxSizeW[dialogSlot]        = boxWidth - 30;
        boxSizeH[dialogSlot]     = boxHeight - 30;
        if (!restoreState)
            openTextBox(readString(textId + 570360163), dialogSlot, true, false);
        else
        {
            String text=     readString(textId + 570360163);
           
            int[] sizes = savedTextState;
            openTextBox(text, dialogSlot, true, false);
            boxTextId   = sizes[0];
            firstLine    = sizes[1];
            textOffsetX = sizes[2];
            textOffsetY     = sizes[3];
            revealTick        = sizes[4];
            revealCount    = sizes[5];
            visibleLines       = sizes[7];
            textFinished     = sizes[6]==1;
        }
    }


    public static final void loadLevel(int level)
    {
        resetState();

        dataStream = openResource(level + 587268386);
        SpriteEntryPool actor = SpriteEntryPool.acquire(level + 6, 0, 0, (byte) -1, (byte) 0);
        levelActorSlot  = actor.getSlot();
        addNode(actor);
        resetCamera();
        startFooterTimer();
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
            sheetCount        = 0;
            requiredCount          = 0;
            requiredSheets = null;
            sheets  = null;
        }
        clearNodes();
        SpriteEntryPool.resetPool();
        resetCamera();
        footerTimer = -1;
        dialogClearsScreen      = false;
        dialogActive   = false;
        levelActorSlot              = -1;
        requestedState          = 0;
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
            // Every sprite load gets mode -1 when layerLoaded[5][0] is off.
            if (!layerLoaded[5][0])
                mode = -1;

            healthEmptySprite = new SpriteAnimator();
            healthFullSprite = new SpriteAnimator();
            healthCapSprite  = new SpriteAnimator();
            markerSprite   = new SpriteAnimator();
            weaponSprite      = new SpriteAnimator();
            int size=5;
            healthEmptySprite.setSequenceAndVariant(size, mode);
            healthFullSprite.setSequenceAndVariant(size, mode);
            healthCapSprite.setSequenceAndVariant(size,mode);
            markerSprite.setSequenceAndVariant(size, mode);
            weaponSprite.setSequenceAndVariant(size, mode);
            healthEmptySprite.play(3, false, 0);
            healthFullSprite.play(6 - 2, false, 0);
            healthCapSprite.play(7 - 2, false, 0);
           
            markerSprite.play(0, false, 0);
            weaponSprite.play(1, false, 0);
            weaponSprite.computeBounds();
            markerSprite.computeBounds();
            healthEmptySprite.computeBounds();
            weaponIconWidth    = weaponSprite.bounds[4];
            healthBarX        = bufferWidth - tileSize - healthEmptySprite.bounds[4]*10;
            // Shift binds weaker than +, so this is (tileSize + weaponIconWidth) / 2.
            weaponSprite.setPosition(tileSize + weaponIconWidth >> 1, bandHeight >> 1);
            markersLeft = 3;
            hudVisible    = false;
            applyToSlot(levelActorSlot, 154);
            int textId = 570360157 + levelIndex;
            introFlag  = true;
            introTicks = 0;
            // The text slot is allocated once and reused on later calls.
            if (introTextSlot == -1)
                introTextSlot = allocBox();

            int slot = introTextSlot;
            int width = bufferWidth;
            // One big-font line stays free at the bottom for the prompt drawGame draws
            // there.
            int height = bufferHeight - defaultFont.getHeight();
            int[] xs = boxOffsetX;
            int[] ys = boxOffsetY;
            int[] widths = boxSizeW;
            int[] heights = boxSizeH;
            xs[slot] = 0;
            ys[slot] = 0;
            widths[slot] = width;
            heights[slot] = height;
            openTextBox(readString(textId), introTextSlot, true, false);
        }

        return ready;
    }


    private static void startFooterTimer()
    {
        // 2000 starts the footer countdown consumed by tickTimer.
        footerTimer = 2000;
        setMessages(0, 570360135);
    }


    /**
     * footerTimer is a countdown: -1 idle, positive ticks remaining, 0 expired. The 0 state lasts
     * exactly one call before returning to -1, so code polling it sees expiry once. Example: 2000
     * with elapsed 1500 leaves 500, a call with 600 gives 0, the next gives -1.
     */
    private static void tickTimer(int elapsed) {
        if (footerTimer >= 0) {
            if (footerTimer == 0) {
                footerTimer = -1;
                return;
            }

            if (elapsed >= footerTimer) {
                footerTimer = 0;
                return;
            }

            footerTimer -= elapsed;
        }

    }

    private static int updateGame(int deltaTicks)
    {
        // Every timer below runs on half the tick count.
        int step = deltaTicks >> 1;
        if (cheatsEnabled)
        {
            // previousHeldKeys holds the previous input bits; XOR finds the changed ones, and the
            // toggle fires only on the press of bit 512, not on its release.
            if (((heldKeys ^ previousHeldKeys) & 0b1000000000) > 0)
            {
                if (((heldKeys & 512) == 512 ? true : false)!=false)
                {
                    if (!showCounters)
                        showCounters = true;
                    else
                        showCounters = false;

                }
            }

            if (hasFlag(16*512)!=false)
            {
                godMode = !godMode;
            }

            if (hasFlag(1 << 9)!=false)
            {
                requestedState = 109;
            }

        }

        if (introFlag)
        {
            int elapsed = step;
            if (introFlag)
            {
                introFlag = !textFinished;
                updateTextScroll();
                if (!introFlag)
                    applyToSlot(levelActorSlot, 195);
            }

            // At most 200 is added per tick and the count wraps past 400; drawGame shows the
            // prompt while it is above 200, so the prompt blinks.
            if ((introTicks += Math.min(200, elapsed)) > 400)
                introTicks = 0;

        }
        else if (dialogActive)
        {
            if (dialogActive)
            {
                updateTextScroll();
                if (textFinished  )
                {
                    ++dialogTextIndex;
                    // The item list ends at its length or at the first -1, whichever comes first.
                    if (dialogTextIndex != dialogTextIds.length && dialogTextIds[dialogTextIndex] != -1)
                        showDialogText(dialogTextIds[dialogTextIndex], false);
                    else
                    {
                        boxVisible = false;
                        dialogActive   = false;
                    }
                }
            }

            tickTimer(step);
        }
        else
        {
            int target = actionTarget;
            int changed = heldKeys ^ previousHeldKeys;
            // Stored before the loop, so the loop tests the new state of each changed bit.
            previousHeldKeys = heldKeys;

            // Bits 1<<4 through 1<<24 map to keys 0..20; a press posts event 76+key (76..96), a
            // release 97+key (97..117).
            int bit = 16;
            if (bit <= 16777216 && changed != 0)
                for (int key = 0; bit <= 16777216 && changed != 0; bit <<= 1)
                {
                    if ((changed & bit) != 0) //flag changed
                    {
                        if ((previousHeldKeys & bit) != 0) //flag on
                        {
                            SpriteEntryPool.applyToActor(target, key + 76);
                        }
                        else
                        {
                            SpriteEntryPool.applyToActor(target, key + 97);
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
                short duration = tickPeriods[k];
                if (timerStep > 0)
                {
                    tickTimers[k] += timerStep;
                    if (timerStep < duration  )
                    {
                        if (tickTimers[k] > duration)
                        {
                            tickTimers[k] -= duration;
                            tickModes[k] = 2;
                        }
                        else
                        {
                            tickModes[k] = 1;
                        }
                    }
                    else
                    {
                        tickModes[k] = 3;
                    }
                }

            }

            // Actors update between setting and clearing the timer states, so each state is
            // visible to them for exactly this frame.
            SpriteEntryPool actor;
            int k;
            for (k = 0; k < SpriteEntryPool.highWater; ++k)
            {
                actor = SpriteEntryPool.getEntry(k);
                actor.tickComponents(actorStep);
            }

            for (k = 0; k < 17; ++k)
            {
                if (tickModes[k] == 3)
                {
                    // A timer overrun by a whole step restarts from 0.
                    tickTimers[k] = 0;
                }

                tickModes[k] = 0;
            }

            int moveStep = step;
            // panSpeed ramps up by panAcceleration per step and never exceeds panSpeedLimit; below it
            // scales the movement as a factor over 1024.
            if (panSpeed < panSpeedLimit)
            {
                panSpeed = panSpeed + (panAcceleration * moveStep);
                if (panSpeed > panSpeedLimit)
                    panSpeed = panSpeedLimit;

            }

            int amount;
            for (k = 0; k < 2; ++k)
            {
                if (panPosition[k] != panTarget[k])
                {
                    amount = delta[k] * panSpeed >> 10;
                    amount = amount * moveStep >> 10;
                    if (panPosition[k] < panTarget[k])
                    {
                        panPosition[k] += amount;
                        if (panPosition[k] > panTarget[k])
                            panPosition[k] = panTarget[k];
                    }
                    else
                    {
                        panPosition[k] -= amount;
                        if (panPosition[k] < panTarget[k])
                            panPosition[k] = panTarget[k];
                    }
                }
            }

            // Mode 1 follows the moving offset until it reaches its target, then locks onto actor
            // followList[0] (mode 2), or stops (mode 0) when followLast is -1.
            if (cameraMode == 1)
            {
                cameraFocus[0] = panPosition[0];
                cameraFocus[1] = panPosition[1];
                if (panPosition[0] == panTarget[0] && panPosition[1] == panTarget[1])
                {
                    if (followLast != -1)
                    {
                        cameraMode = 2;
                        panTarget[1] = panPosition[1] = 0;
                        actionTarget = followList[0];
                        panTarget[0] = panPosition[0] = 0;
                        applyToSlot(followList[0], 146);
                    }
                    else
                    {
                        cameraMode = 0;
                    }
                }
            }
            else
            {
                if (cameraMode == 2)
                {
                    cameraFocus[0] = SpriteEntryPool.getEntry(followList[0]).posX + panPosition[0];
                    cameraFocus[1] = SpriteEntryPool.getEntry(followList[0]).posY + panPosition[1];
                }
            }

            // The camera moves at most one tile per axis per pass, and tiles are drawn at every
            // intermediate position, so a jump longer than a tile still fills each strip it
            // crosses.
            clampOrigin();
            while (drawnViewX != viewLeft || drawnViewY != viewTop)
            {
                if (drawnViewX < viewLeft)
                {
                    drawnViewX = Math.min(drawnViewX + tileSize, viewLeft);
                }else
                {
                    if (drawnViewX > viewLeft)
                        drawnViewX = Math.max(drawnViewX - tileSize, viewLeft);
                }

                if (drawnViewY < viewTop)
                {
                    drawnViewY = Math.min(drawnViewY + tileSize, viewTop);
                }else
                {
                    if (drawnViewY > viewTop)
                        drawnViewY = Math.max(drawnViewY - tileSize, viewTop);
                }

                drawTiles(drawnViewX, drawnViewY);
            }

            for (k = 0; k < SpriteEntryPool.highWater; ++k)
            {
                actor = SpriteEntryPool.getEntry(k);
                if (actor.layerIndex != -1)
                {
                    boolean nowVisible = clipSprite(actor, false);
                    if (nowVisible != actor.visible)
                    {
                        if (nowVisible)
                            addNode(actor);
                        else if (actor.slotOfKey(2) == -1)
                        {
                            if (actor.locked!=false || actor.finished!=false)
                            {
                                freeNode(slotOf(k));
                            }
                            else
                            {
                                int slot;
                                if ((slot = slotOf(k)) != -1)
                                {
                                    int ownerId = nodeId(slot);
                                    SpriteEntryPool owner = SpriteEntryPool.getEntry(ownerId);
                                    owner.dropTickedComponents();
                                    owner.dropDrawnComponents();
                                    removeNode(slot);
                                   
                                }
                            }
                        }

                        actor.setVisible(nowVisible);
                    }
                }
            }

            // build the draw list: front layer first, then the rest by depth, then the back layer
            drawListCount = 0;
            // In drawList, front entries grow up from 0, back entries grow down from 39 and
            // unsorted ones start at 40. This holds only while all entries together number at most
            // 40. An actor whose property 12 value is neither 0 nor 1 is left out of the list.
            int frontCount = 0;
            int backCount = 0;

            int index2;
            for (index2 = 0; index2 < activeCount; index2++)
            {
                if ((actor = SpriteEntryPool.getEntry(nodeId(index2))).visible && actor.activated)
                {
                    int property;
                    if ((property = actor.slotOfKey(12)) == -1)
                    {
                        drawList[drawListCount + 40] = actor.slot;
                        drawListCount++;
                    }
                    else
                    {
                        if ((SpriteEntryPool.states[property + 1]) == 0)
                        {
                            drawList[40 - backCount++ - 1] = actor.slot;
                        }
                        else if (SpriteEntryPool.states[property + 1] == 1)
                        {
                            drawList[frontCount++] = actor.slot;
                        }
                    }
                }
            }

            int minSlot = 0;

            // Selection sort by getDepth, lowest first; each picked entry is marked -1 so it is
            // not picked again. Cost grows with the square of the count.
            for (index2 = frontCount; index2 < frontCount + drawListCount; ++index2)
            {
                int smallestZ = Integer.MAX_VALUE;

                for (int slot = 0; slot < drawListCount; slot++)
                {
                    if (drawList[slot + 40] != -1)
                    {
                        int depth = SpriteEntryPool.getEntry(drawList[slot + 40]).getDepth();
                        if (depth < smallestZ)
                        {
                            smallestZ = depth;
                            minSlot = slot;
                        }
                    }
                }

                drawList[index2] = drawList[minSlot + 40];
                drawList[minSlot + 40] = -1;
            }

            drawListCount += frontCount;

            // Back entries come out in reverse order of collection: the last one stored, at the
            // lowest index, is appended first.
            while (backCount > 0)
            {
                drawList[drawListCount] = drawList[40 - --backCount - 1];
                ++drawListCount;
            }

            tickTimer(step);
        }

        if (isSpecialMode!=false)
        {
            redrawAllTiles();
            isSpecialMode = false;
        }

        return requestedState;
    }


    private static void drawGame(Graphics g)
    {
        if (introFlag)
        {
            g.setColor(0);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
            drawTextBox(g);
            if (introTicks > 200)
            {
                String text = readString(570360138);
                defaultFont.drawString(g, text, (bufferWidth - defaultFont.stringWidth(text)) / 2, bufferHeight - defaultFont.getHeight());
            }

        }
        else
        {
            if (!dialogActive || !dialogClearsScreen)
            {
                Graphics gra = g;
                // The tile is drawn up to four times so it wraps on both axes when the scroll
                // offset is not on a tile edge. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (cachedPixelX != 0 && cachedPixelY != 0) //X,Y
                {
                    gra.drawImage(tileBuffer, -cachedPixelX - offsetX, -cachedPixelY - offsetY, 20);
                    gra.drawImage(tileBuffer, bgWidth - cachedPixelX - offsetX, -cachedPixelY - offsetY, 20);
                    gra.drawImage(tileBuffer, -cachedPixelX - offsetX, bgHeight - cachedPixelY - offsetY, 20);
                    gra.drawImage(tileBuffer, bgWidth - cachedPixelX - offsetX, bgHeight - cachedPixelY - offsetY, 20);
                }
                else
                {
                    if (cachedPixelX != 0) //X
                    {
                        gra.drawImage(tileBuffer, -cachedPixelX - offsetX, -offsetY, 20);
                        gra.drawImage(tileBuffer, bgWidth - cachedPixelX - offsetX, -offsetY, 20);
                    }
                    else if (cachedPixelY != 0) //Y
                    {
                        gra.drawImage(tileBuffer, -offsetX, -cachedPixelY - offsetY, 20);
                        gra.drawImage(tileBuffer, -offsetX, bgHeight - cachedPixelY - offsetY, 20);
                    }
                    else
                    {
                        gra.drawImage(tileBuffer, -offsetX, -offsetY, 20);
                    }
                }

                Graphics g2 = g;
                for (int i = 0; i < drawListCount; i++)
                {
                    int index = drawList[i];
                   SpriteEntryPool.pool[index].runComponents(0, g2, true);
                }

                if (cheatsEnabled)
                {
                    if (showCounters)
                    {
                        // Counts turn red above 20 visible nodes or 52 actors in total.
                        if (activeCount > 4 * 5)
                            g2.setColor(255, 0, 0);
                        else
                            g2.setColor(0, 255, 0);

                        g2.drawString("Characters: " + activeCount, 10, 10, 0);
                        if (SpriteEntryPool.highWater > 4 * 13)
                            g2.setColor(255, 0, 0);
                        else
                            g2.setColor(0, 255, 0);

                        g2.drawString("TotalChars: " + SpriteEntryPool.highWater, 10, 24, 0);
                    }
                }

                drawOverlay(g);
            }

            Graphics g1 = g;
            if (dialogActive     )
            {
                if (dialogClearsScreen)
                {
                    g1.setColor(0);
                    g1.fillRect(0, 0, bufferWidth, bufferHeight);
                }

                if (boxVisible)
                {
                    Graphics gfx = g1;
                    if (boxVisible)
                    {
                        int boxW = boxWidth;
                        int boxH = boxHeight;
                        int left = boxX       + (boxWidth     - boxW) / 2;
                        int top = boxY    + (boxHeight - boxH) / 2;
                        gfx.setColor(boxBorder);
                        gfx.fillRect(left, top, boxW, boxH);
                        gfx.setColor(boxFill);
                        // The fill is inset 7 pixels per side, leaving the border color as a
                        // frame.
                        gfx.fillRect(left + (2 + 5), top + (5 + 2), boxW - 14, boxH - 14);
                    }

                    drawTextBox(g1);
                }

            }

            // The footer shows while the countdown runs and on the one call after it expires.
            if (footerTimer != -1)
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
        // in resourceIds.
        if ((resourceId & 0x1f000000) == 100663296)
        {
            int index = resourceId & 0x7fff;
            if ((resourceId & 16711680) == 0)
            {
                int baseRes = resourceIds[index];
                int patchRes = resourceIds[index + 2];
                base = loadResource(baseRes);
                patch = loadRawResource(patchRes);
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

        return loadRawResource(resourceId);
    }


    private static void updatePopup(int elapsed)
    {
        boolean timedOut = false;
        // popupTime grows by at most 200 per call; in phase 2 the popup times out once it passes
        // 800.
        popupTime += Math.min(elapsed, 200);
        if (loaderPhase == 2 && popupTime > 800)
            timedOut = true;

        // groupsLoading makes this run once per load; phase 3 ends only after groupsLoading is false
        // again.
        if ((timedOut || hasFlag(8 * 2097152) && !hasFlag(4194304)) && !groupsLoading)
        {
            loaderPhase = 3;
            enqueue(0, 0);
            enqueue(0, 1);
            enqueue(1, 0);
            enqueue(3, 0);
            enqueue(4, 0);
            enqueue(5, 0);
            startWorker(5);
            groupsLoading = true;
            if (!timedOut && activeScreen != null)
            {
                // Shift binds weaker than -, so this centres the screen: (bufferWidth - width) /
                // 2.
                loaderX = bufferWidth - activeScreen.getImageWidth() >> 1;
                loaderY = bufferHeight - activeScreen.getImageHeight() >> 1;
            }
        }

        if (loaderPhase == 3 && !groupsLoading)
        {
            activeScreen = null;
            queueAction(16);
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
            if (sineTable == null)
                sineTable = new byte[]
                {
                    0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91,
                    95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                    -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
                    -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6,
                    -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1
                };

            value = sineTable[index];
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
        int dot = dotProduct(vectorA, vectorB);
        int lengthA = vectorLength(vectorA);
        int lengthB = vectorLength(vectorB);
        int scaledDot = dot << 10;
        int lengths = lengthA * lengthB >> 10;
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

        if (asinTable == null)
            asinTable = new int[]
            {
                0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90
            };        
        int angle = asinTable[cos * (asinTable.length - 1) >> 10];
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
