import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	private Image image;
	/** Image width in bits 0-11, height in bits 12-23, load flags from bit 24. */
	private int sizeBits;
	/** Node table: 16 shorts per slot (type, id, counter, then entries). */
	private static short[] charWidths;
	private static short[] nodeFlags;
	/** number of currently occupied node slots */
	private static int activeCount;
	private static int lastCount;
	
	private static boolean initialized = false;
	
	private static boolean dirty = false;
	
	/** Slot of each node id, -1 when the id has no slot. */
	private static short[] slotByNode;
	/**
	 * Maps a key to a node id directly, or holds a negative value when the key is matched by type
	 * through isLinkedTo.
	 */
	private static short[] frameY;
	private static short[] frameIndex;
	/**
	 * Per type, the value written as a new node's first entry.
	 */
	private static short[] frameH;
	/**
	 * Per entry, the first index into groupKeys of its groups.
	 */
	private static short[] angleTable2;
	private static short[] groupKeys;
	/**
	 * Per group, the first index into bridgeX and bridgeY of its commands.
	 */
	private static short[] frameDy;
	private static short[] bridgeX;
	private static short[] bridgeY;
	public static short[] frameTable;
	
	private static int cacheOffset;
	private static short[] heightMap;
	
	public static int activeMode;
	
	private static byte[] byteBuffer;
	private static int byteCursor;
	private static short[] hudHeights;
	private static short[] flagTable;
	private static byte[] byteBuffer2;
	
	private static short cameraX2 = 0;
	
	private static short cameraY2 = 0;
	private static short cursorX2 = 0;
	
	private static short currentIndex = 0;
	
	private static int[] dirtyRectX = new int[2];
	
	private static int[] clipStackX = new int[2];
	
	private static int[] clipStackY = new int[2];
	// evaluated before the static block sets tileWidth, so tileWidth is still 0 here
	private static int baseScale = GameScreen.tileWidth << 2 << 10;
	private static int[] delta = new int[2];
	private static int loadCounter = 0;
	private static int baseId = baseScale;
	
	private static int bufferSize = 512;
	
	private static int[] frameTimes = new int[8];
	
	private static byte defaultByte = -1;
	private static byte drawMode = 0;
	private static Image bgTile;
	private static Graphics graphics;
	public static Image overlayImage;
	private static int scrollX;
	private static int scrollY;
	private static int bgWidth;
	private static int bgHeight;
	private static int marginX;
	private static int marginY;
	private static int cachedPixelX;
	private static int actorCount;
	private static int bulletCount;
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
	private static int[] boundsBuffer = new int[2];
	private static boolean[] keyHeld = new boolean[3];
	
	private static GameCanvas canvas;
	public static Game_CoD5_1P midlet;
	private static int stateCounter = 0;
	public static Thread[] threads = new Thread[7];
	public static int baseSize;
	private static boolean firstRun = true;
	
	private static boolean enabled = true;
	private static boolean loadedFlag = false;
	public static Display display;
	private static int bufferHeight;
	private static int bufferWidth;
	private static int centerX;
	
	private static boolean paused;
	
	private static Image cachedImage = null;
	private static long startTime;
	private static long frameDelta;
	private static long elapsedTime;
	public static int frameCounter = 0;
	private static Thread gameThread;
	private static Thread loaderThread;
	private static boolean cheatsEnabled;
	public static boolean debugMode2 = true;
	private static int canvasVariance;
	
	private static String appVersion;
	private static boolean canInput = true;
	private static boolean highlightMode;
	private static boolean musicOn;
	private static int cursorStep;
	private static int[] itemCounts;
	private static int turnRate;
	private static boolean confirmPending;
	private static boolean inputLocked;
	private static int[] enemyCounts;
	private static int menuRow;
	private static int menuColumn;
	private static boolean boxVisible;
	private static int ammo;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int lastKey;
	private static int cursorState;
	private static int lastSelected;
	public static boolean isSpecialMode;
	private static GameScreen activeScreen;
	private static int loaderX;
	private static int loaderY;
	private static int loaderPhase;
	private static int loaderStep;
	static boolean checkFlag;
	
	private static byte[] frameBuffer;
	
	private static int[] atanTable;
	private static final long[] timeA;
	private static final long[] timeB;
	private static final long[] timeC;
	private static Stack screenStack;
	private static int stackDepth;
	private static int stackTop;
	private static Sprite firstMenu;
	private static Sprite secondMenu;
	private static Sprite cursorSprite;
	private static Sprite fourthMenu;
	private static Sprite fifthMenu;
	private static int hoverIndex;
	private static int cursorX;
	private static int cursorLimit;
	private static boolean fadeActive;
	private static int dragDx;
	private static int dragDy;
	private static int dragStartX;
	private static int dragStartY;
	private static int keyRight;
	private static int backKeyCode;
	private static boolean hasSelection;
	private static Command backCommand;
	private static Command cancelCommand;
	private static int highPriority;
	private static int maxValue;

	private static char[] charBuffer;

	private static int charIndex;

	private static boolean introFlag;

	private static int prevKey;

	private static int introTicks;

	private static int keyHoldTime;

	private static int keyDelay;

	private static Animation[] animationList;

	private static DataInputStream dataStream;

	private static byte fileType;
	private static int resourceIndex;
	private static GameScreen loadingScreen;
	private static int loadProgress;
	private static boolean loadComplete;
	private static String titleText;
	private static String subtitleText;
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
	private static GameScreen menuScreen;
	private static TextPanel menuPanel;
	private static String menuTitle;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static boolean menuOpen;
	public static int menuSelection;
	private static char[] textBuffer;
	private static char[] lineBuffer;
	private static char[] wordBuffer;
	private static int textLength;
	public static boolean soundEnabled;
	private static int scrollSpeed;
	private static int scrollOffset;
	private static String pendingMessage;
	private static boolean showHud;
	private static boolean showMap;
	private static int selectedItem;
	private static int[] itemIds;
	private static int itemTotal;
	private static int[] itemX;
	private static int[] itemY;
	private static int[] itemTypes;
	private static int[] itemStates;
	private static int itemCursor;
	private static boolean itemsDirty;
	private static boolean itemsVisible;
	private static int messageTimer;
	private static boolean messageShown;
	private static int messageX;
	private static int messageY;
	private static int[] textWidths;
	private static int[] textOffsets;
	private static DataInputStream textStream;
	private static byte[] textData;
	private static byte[] readBuffer;
	private static Hashtable stringCache;
	private static String[] stringKeys;
	private static String[] stringValues;
	private static int[] stringOffsets;
	private static int[] stringLengths;
	private static int stringCount;
	private static byte[] nameBytes;
	private static int nameLength;
	private static boolean nameEdited;
	private static short[] spriteIds;
	private static byte[][] spriteData;
	private static short[] spriteOffsets;
	private static GameScreen[] images;
	private static byte[] imageFlags;
	private static short[] imageIds;
	private static byte[] packData;
	private static byte[] packIndex;
	static int[] levelFlags;
	static short[] levelWidths;
	static short[] levelHeights;
	static byte[] levelCounts;
	
	private static short[] levelData;
	private static short[][] keyTable;
	static short[][] groupKeysB;
	
	private static boolean[] groupLoaded;
	private static short[] tileMap;
	static byte[][] frameBytes;
	static short[][][] frameShorts;
	static int[][][] frameInts;
	
	private static short[] itemSprites;
	
	private static short[][] frameRows;
	static short[][][] frameShortsB;
	static int[][][] frameIntsB;
	private static byte[] rawCells;
	
	private static boolean[][] keyFlags;
	private static byte[][][] keyBlocks;
	static byte[][] keyBytesB;
	
	public static int saveSlot;
	public static boolean hasSave;
	public static int spawnX;
	public static int spawnY;
	public static int exitX;
	public static int exitY;
	private static byte[] slotUsed;
	private static Sprite[] animations;
	private static int markCount;
	private static byte[] markBytes;
	private static String[] textLines;
	private static int[] lineWidths;
	private static int lineCount;
	private static int lineTop;
	private static int lineHeight;
	private static int visibleLines;
	private static int firstLine;
	private static int[] pageStarts;
	private static int pageCount;
	private static int currentPage;
	private static int targetPage;
	private static int pageTimer;
	private static int[] arrowFrames;
	private static GameScreen arrowImage;
	private static int arrowFrame;
	private static boolean arrowsVisible;
	private static int blinkRate;
	private static TextPanel dialogPanel;
	private static int dialogPadding;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static GameScreen dialogImage;
	private static String dialogTitle;
	private static String dialogText;
	private static boolean dialogOpen;
	private static String statusText;
	private static int statusTimer;
	private static boolean leftPressed;
	private static boolean rightPressed;
	private static boolean upPressed;
	private static boolean downPressed;
	private static int touchX;
	private static int touchY;
	private static int touchStartX;
	private static int touchStartY;
	private static boolean touchActive;
	private static char[][] glyphRows;
	private static int glyphWidth;
	private static int glyphHeight;
	private static boolean glyphsLoaded;
	private static int viewX;
	private static int viewY;
	private static int viewScale;
	public static int tileWidth;
	private static int tileHeight;
	private static int tileOffsetX;
	private static int tileOffsetY;
	private static byte[] tileData;
	private static byte tileMode;
	private static MapLayer[] layers;
	private static int posX;
	private static int posY;
	private static int[] startPoint;
	private static int[] endPoint;
	private static int[] pivotPoint;
	private static int[] scratchPoint;
	private static int[] sourceRect;
	private static int[] velocity;
	private static int[] offset;
	private static int[] targetRect;
	private static int scaleX;
	private static int scaleY;
	private static int stepSize;
	private static int unitSize;
	private static int accumX;
	private static int accumY;
	private static int[] sineTable;
	private static int rotX;
	private static int rotY;
	private static int rotCos;
	private static int rotSin;
	private static int[] lineStart;
	private static int[] lineEnd;
	private static int[] lineDir;
	private static int[] lineNormal;
	private static int[] hitPoint;
	private static int[] hitNormal;
	private static int[] hitRect;
	private static int hitDistance;
	private static int hitScale;
	private static int[] boxMin;
	private static int[] boxMax;
	private static int[] boxCenter;
	private static int[] boxExtent;
	private static int[] probeStart;
	private static int[] probeEnd;
	private static int probeDistance;

	static
	{
		Font.getFont(0, 0, 8);
		new StringBuffer();
		new Hashtable<>();
		System.currentTimeMillis();
		Font.getFont(0, 0, 8);
		highlightMode = true;
		musicOn = true;
		enemyCounts = new int[9];
		lastKey = -1;
		cursorState = 0;
		lastSelected = -1;
		isSpecialMode = false;
		timeA = new long[2];
		timeB = new long[2];
		timeC = new long[2];
		new Random(System.currentTimeMillis());
		screenStack = new Stack<>();
		charBuffer = new char[] { ' ' };
		charIndex = -1;
		introFlag = false;
		prevKey = -1;
		introTicks = 0;
		animationList = null;
		dataStream = null;
		fileType = 0;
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
		soundEnabled = false;
		scrollSpeed = 1;
		scrollOffset = 0;
		pendingMessage = null;
		showHud = true;
		showMap = true;
		selectedItem = -1;
		readBuffer = new byte[128];
		stringCache = new Hashtable<>();
		nameBytes = new byte[40];
		nameLength = 0;
		nameEdited = false;
		markCount = 0;
		markBytes = new byte[40];
		textLines = new String[20];
		lineWidths = new int[20];
		currentPage = -1;
		targetPage = -1;
		blinkRate = 1;
		dialogPadding = 4;
		tileWidth = 16;
		tileHeight = 16;
		tileOffsetX = 0;
		tileOffsetY = 0;
		tileData = null;
		tileMode = -1;
		layers = null;
		new Hashtable<>();
		new Vector<>(0, 1);
		posX = Actor.BASE_VALUE;
		posY = Actor.BASE_VALUE;
		startPoint = new int[2];
		endPoint = new int[2];
		pivotPoint = new int[2];
		scratchPoint = new int[2];
		sourceRect = new int[4];
		velocity = new int[2];
		offset = new int[2];
		targetRect = new int[4];
		scaleX = Actor.BASE_VALUE;
		scaleY = Actor.BASE_VALUE;
		stepSize = Actor.STEP_VALUE;
		unitSize = Actor.UNIT_VALUE;
		accumX = Actor.BASE_VALUE;
		accumY = Actor.BASE_VALUE;
		sineTable = new int[]{0, 707, 1024, 707, 0, -707, -1024, -707, 0, 707, 1024, 707, 0, -707};
		rotX = Actor.BASE_VALUE;
		rotY = Actor.BASE_VALUE;
		rotCos = Actor.BASE_VALUE;
		rotSin = Actor.BASE_VALUE;
		lineStart = new int[2];
		lineEnd = new int[2];
		lineDir = new int[2];
		lineNormal = new int[2];
		hitPoint = new int[2];
		hitNormal = new int[2];
		hitRect = new int[4];
		hitDistance = Actor.BASE_VALUE;
		hitScale = Actor.UNIT_VALUE;
		boxMin = new int[2];
		boxMax = new int[2];
		boxCenter = new int[2];
		boxExtent = new int[2];
		probeStart = new int[2];
		probeEnd = new int[2];
		probeDistance = Actor.BASE_VALUE;
	}
	
	public final int getWidth2()
	{
		return this.sizeBits & 0xFFF;
	}
	
	public final int getHeight3()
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
			graphics.drawRegion(this.image, 0, 0, this.getWidth2(), this.getHeight3(), transform, x, y, anchor);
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
			charWidths[idx] = -1;
		}
		for ( idx = 0; idx < 80; idx++) {
			GameScreen.nodeFlags[idx] = 0;
		}
		for ( idx = 0; idx < 70; idx++) {
			GameScreen.slotByNode[idx] = -1;
		}
		for ( idx = 0; idx < GameScreen.frameIndex.length; idx++) {
			GameScreen.frameY[idx] = -1;
		}
		for ( idx = 0; idx < 100; idx++) {
			// Each of the 100 animations gets its six defaults zeroed and its current array
			// pointed back at defaults.
			animations[idx].defaults[0] = 0;
			animations[idx].defaults[1] = 0;
			animations[idx].defaults[2] = 0;
			animations[idx].defaults[3] = 0;
			animations[idx].defaults[4] = 0;
			animations[idx].defaults[5] = 0;
			animations[idx].current = animations[idx].defaults;
			GameScreen.slotUsed[idx] = 0;
		}
		// With the table emptied, activeCount 0 keeps the rule that slots 0 to activeCount - 1 are
		// the occupied ones.
		markCount = 0;
		activeCount = 0;
    }
 /**
  * Returns the slot of the actor's node, adding a node when it has none.
  *
  * @return slot index, or -1 when the table is full
  * @param actor actor owning the node
  */
	private static int addNode(Actor actor) {
		int slot;
		if ((slot = slotOf(actor.getId())) != -1) {
			return slot;
		}
		int type = actor.getType();
		int id = actor.getId();
		int nodeType = type;
		int nodeKey = id;
		int base = -1;
		if (activeCount != 39) {
			// Slots are contiguous, so the first free type field is at slot activeCount. Scanning
			// up to and including it always finds one.
			for (int i = 0; i <= activeCount; i++) {
				base = i<<4;
				if (charWidths[base] == -1) {
					break;
				}
			}
			// A reused slot may hold stale entries, so all 16 shorts are reset to -1 before type,
			// id and counter are written. Offsets 3 to 15 then read as empty entries.
			for (int j = 0; j < 16; j++) {
				charWidths[base+j] = -1;
			}
			charWidths[base] = (short) nodeType;
			charWidths[base + 1] = (short) nodeKey;
			charWidths[base + 2] = 0;
			activeCount++;
			slotByNode[nodeKey] = (short) (base >> 4);
			addRef(nodeType, nodeKey);
			Actor.get(nodeKey).setActive(true);
			base = base >> 4;
		}
		int newSlot = base;
		// setNodeState writes offset 3, the first entry, so the type's frameH value becomes the
		// first entry walked by the command-57 pass below.
		setNodeState(newSlot, frameH[type]);
		// Command 57 maps to key 0 in applyEntry.
		applyToNode(newSlot, 57);
		int paramIndex;
		// When the actor has parameter block 7, its facing is copied to offset 4 of that block
		// before the sprite is refreshed.
		if ((paramIndex = actor.getParamIndex(7)) != -1) {
			byte facing = actor.facing;
			Actor.paramData[paramIndex + 4] = facing;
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
    		Actor.get(id).setActive(false);
    	}
    	// The type is read before the shift below overwrites this slot with its successor, because
    	// removeRef needs the removed node's type.
    	short type = charWidths[slot << 4];
    	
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
    			charWidths[dst + k] = charWidths[src + k];
    		}
    	}
    	int last = activeCount - 1 << 4;
    	for (int k = 0; k < 16; k++) {
    		charWidths[last + k] = -1;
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
	    Actor actor = Actor.get(id);
	    removeNode(slot);
	    {
	      Actor.release(actor);
	    }
	  }
	  
	  public static void applyToNode(int slot, int command)
	  {
    	if (slot == -1) {
    		return;
    	}
    	// The counter field is borrowed during the walk to hold the index of the entry being
    	// applied. The saved value is put back at the end.
    	int refs = getRefCount(slot);
    	setRefCount(slot, 0);
    	// Entries start at offset 3 of the slot. The 13 steps cover offsets 3 to 15, the rest of
    	// the 16-short slot.
    	int pos = (slot << 4) + 3;
    	int unusedA = 0;
    	int unusedB = 0;
    	for (int step = 0; step < 13; step++)
    	{
    		setRefCount(slot, step);
    		int entry;
    		// An entry of -1 ends the list.
    		if ((entry = charWidths[pos]) == -1) {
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
        setRefCount(slot, refs);
    }

    private static boolean applyEntry(int slot, int entry, int command) {
        Actor actor = Actor.get(nodeId(slot));
        int cmdIndex;
        int cmdEnd;
        int kind;
        // The key is the command minus 57; for example, command 60 gives key 3. An entry's groups
        // run from angleTable2[entry] up to the next entry's start, or to the end of groupKeys for
        // the last entry.
        for (int key = command - 57, group = angleTable2[entry], groupEnd = ((entry == angleTable2.length - 1) ? groupKeys.length : angleTable2[entry + 1]); group < groupEnd; ++group) {
            if (groupKeys[group] == key) {
                cmdIndex = frameDy[group];
                // The same layout applies one level down. A group's commands run from
                // frameDy[group] to the next group's start, or to the end of bridgeX, and bridgeY
                // holds each command's argument.
                cmdEnd = ((group == groupKeys.length - 1) ? bridgeX.length : frameDy[group + 1]);
                while (cmdIndex < cmdEnd) {
                    final short op = bridgeX[cmdIndex];
                    final short arg = bridgeY[cmdIndex];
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
                        runCommand(1, actor, op, actor.getStat(op), 0, arg, frameTable);
                    }
                    else if (kind == 1) {
                        runCommand(1, actor, op, actor.getSpecialStat(op), 0, arg, frameTable);
                    }
                    else if (kind == 2) {
                        runCommand(-1, actor, op, 0, 0, arg, frameTable);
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
    return charWidths[(slot << 4) + 1];
  }
  
  private static int findSlot(int key)
	{
		int mapped;
		int result = -1;
		if (key == -1) {
			return result;
		}
		// A non-negative frameY entry names one node id directly. Otherwise the first active slot
		// whose type passes isLinkedTo for the key is returned.
		if ((mapped = frameY[key]) >= 0) {
			return slotOf(mapped);
		}
		for (int slot = 0; slot < activeCount; slot++)
		{
			if (isLinkedTo(charWidths[slot << 4], key)) {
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
		if (frameY[key] == nodeId(slot)) {
			return -1;
		}
		// Checks slots slot + 1 through activeCount - 1 in order.
		for (int last = activeCount - 1; slot < last;) {
			slot++;
			if (isLinkedTo(charWidths[slot << 4], key)) {
				return slot;
			}
		}
		return -1;
	}

	private static int getRefCount(int slot)
    {
    	return charWidths[(slot << 4) + 2];
    }

    private static void setRefCount(int slot, int count) {
        charWidths[(slot << 4) + 2] = (short)count;
    }

    private static void releaseNode(final int slot) {
        // Releases and pops one link per counted reference, then zeroes the counter.
        for (int i = getRefCount(slot); i > 0; --i) {
            releaseSlot(slot);
            popFirstLink(slot);
        }
        setRefCount(slot, 0);
    }

    private static void setNodeState(int slot, int state) {
        charWidths[(slot << 4) + 3] = (short)state;
    }
}
