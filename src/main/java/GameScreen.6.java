import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
   private Image image;
   private int lastKey2;
   private static short[] charWidths;
   private static int activeCount = 0;
   private static int lastCount = 0;
   private static boolean initialized = false;
   private static boolean dirty = false;
   private static short[] frameIndex;
   private static short[] frameH;
   private static short[] angleTable2;
   private static short[] groupKeys;
   private static short[] frameDy;
   private static short[] bridgeX;
   private static short[] bridgeY;
   public static short[] frameTable;
   private static int cacheOffset;
   private static short[] heightMap;
   public static int activeMode;
   private static int byteCursor;
   private static short[] hudHeights;
   private static short[] flagTable;
   private static byte[] byteBuffer2;
   private static short cameraX2 = 0;
   private static short cameraY2 = 0;
   private static int[] clipStackX = new int[2];
   private static int[] clipStackY = new int[2];
   private static int loadCounter = 0;
   private static byte drawMode = 0;
   private static Image bgTile;
   private static Graphics graphics;
   public static Image overlayImage;
   private static int scrollX;
   private static int scrollY;
   private static int bgWidth;
   private static int bgHeight;
   private static int camX;
   private static int camY;
   private static int cameraX;
   private static int cameraY;
   private static int[] counterPair = new int[2];
   private static int[] cursorVel = new int[2];
   private static int[] boundsBuffer = new int[2];
   private static GameCanvas canvas;
   public static Game_CoD5_1P gameInstance;
   public static int fontSize;
   private static boolean firstRun = true;
   private static int bufferHeight;
   private static int bufferWidth;
   private static Image cachedImage = null;
   private static long startTime;
   private static long frameDelta;
   private static Thread gameThread;
   private static boolean cheatsEnabled;
   public static boolean debugMode2 = true;
   private static String appVersion;
   private static boolean sfxOn;
   private static boolean musicOn;
   private static boolean confirmPending;
   private static GameScreen activeScreen;
   private static int loaderX;
   private static int loaderY;
   private static int loaderPhase;
   private static final long[] bitMasks;
   private static final long[] keyMaskB;
   private static final long[] keyMaskC;
   private static Stack clipStack;
   private static int cursorStep2;
   private static Animation2 activeScreen2;
   private static Animation2 itemSpriteAlt;
   private static Animation2 cursorSprite;
   private static Animation2 fourthMenu;
   private static Animation2 fifthMenu;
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
   private static int keyHoldTime;
   private static int keyDelay;
   private static Animation[] behaviors;
   private static DataInputStream dataStream;
   private static byte fileType;
   private static int animTicks;
   private static GameScreen sharedSprite;
   private static int frameOffset;
   private static boolean dialogVisible;
   private static String leftMessage;
   private static String messageText;
   private static int[][] compactRows;
   private static int[][] fullRows;
   private static TextFont font;
   private static String defaultText;
   private static int menuKind;
   private static int nextSceneRequest;
   private static int labelIndex;
   private static int currentState;
   public static int exitCode;
   private static char[] nameChars;
   private static int lineHeight;
   private static int lineCount;
   private static String caption;
   private static boolean blinkActive;
   private static int cursorIndex;
   private static int[] buttonIds;
   private static int drawCount;
   private static int[] boxOffsetX;
   private static int[] boxOffsetY;
   private static int[] boxSizeW;
   private static int[] boxSizeH;
   private static int lastLength;
   private static boolean debugMode;
   private static byte[] fixedBytes;
   private static byte[] copyBuffer;
   private static Hashtable cache;
   private static String[] sceneNames;
   private static int[] menuIds;
   private static int pageCursor;
   private static int menuCursor;
   private static int menuOffset;
   private static int openCount;
   private static int closeCount;
   private static int searchCount;
   private static int[] bonusTable;
   private static GameScreen overlayScreen;
   private static int clipLevel;
   private static TextFont bigFont;
   public static int tileSize;
   private static int bandHeight;

   // Intersects segment start1-end1 with segment start2-end2; writes the parameter along each segment
   // (fixed point, 10 fractional bits) to result.
   private static boolean intersectSegments(int[] result, int[] start1, int[] end1, int[] start2, int[] end2) {
      boolean found = false;
      // The products go through the shared static long arrays so they do not overflow int, which
      // means two threads must not call this at once.
      bitMasks[0] = end1[0] - start1[0];
      bitMasks[1] = end1[1] - start1[1];
      keyMaskB[0] = end2[0] - start2[0];
      keyMaskB[1] = end2[1] - start2[1];
      long denominator;
      // The denominator is the cross product of the two direction vectors. Zero means the segments
      // are parallel or one has zero length; then result is left untouched and false is returned.
      if((denominator = bitMasks[0] * keyMaskB[1] - bitMasks[1] * keyMaskB[0]) != 0L) {
         keyMaskC[0] = start2[0] - start1[0];
         keyMaskC[1] = start2[1] - start1[1];
         // Additive operators bind tighter than the shift, so the whole cross product is scaled by
         // 1024. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives denominator 100 and 50 * 1024 /
         // 100 = 512 for both results, the midpoint of each segment.
         result[0] = (int)((keyMaskC[0] * keyMaskB[1] - keyMaskC[1] * keyMaskB[0] << 10) / denominator);
         result[1] = (int)((keyMaskC[0] * bitMasks[1] - keyMaskC[1] * bitMasks[0] << 10) / denominator);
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
      low = 0;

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
         count = (store = RecordStore.openRecordStore(storeName(0), false)).getNumRecords();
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
               closeStore((RecordStore)null);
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

   private static void paintFrame(Graphics g) {
      g.setClip(0, 0, bufferWidth, bufferHeight);
   }

   private static void drawOverlay(Graphics g) {
      if(fadeActive && !confirmPending) {
         fifthMenu.paint(g);
         int baseX = fifthMenu.x;
         int baseY = fifthMenu.y;
         int x = baseX + ((hoverIndex >> 1) + fourthMenu.bounds[4]);

         for(int i = 0; i < cursorStep2; ++i) {
            fourthMenu.setPosition(x, baseY);
            fourthMenu.paint(g);
            x += fourthMenu.bounds[4];
         }

         int slotX = cursorX;
         cursorSprite.setPosition(slotX, baseY);
         cursorSprite.paint(g);

         // Ten slots are drawn. The first cursorLimit use itemSpriteAlt and the rest
         // activeScreen2, each advanced by bounds[4], with cursorSprite capping both ends.
         for(int i = 0; i < 10; ++i) {
            if(i >= cursorLimit) {
               activeScreen2.setPosition(slotX, baseY);
               activeScreen2.paint(g);
            } else {
               itemSpriteAlt.setPosition(slotX, baseY);
               itemSpriteAlt.paint(g);
            }

            slotX += activeScreen2.bounds[4];
         }

         cursorSprite.setPosition(slotX, baseY);
         cursorSprite.paint(g);
      }

      if(cheatsEnabled && dirty) {
         g.setColor(16711680);
         g.fillRect(bufferWidth - 10, fifthMenu.y, 10, 10);
      }

   }

   public static void handleKey(int keyCode, boolean pressed) {
      int action = keyToAction(keyCode);
      if(pressed) {
         int direction = 1;
         int otherDirection = -1;
         if(hasSelection) {
            direction = -1;
            otherDirection = 1;
         }

         // soft keys trigger the matching command
         if(keyCode == dragStartY || keyCode == -dragStartY || keyCode == keyRight || keyCode == -keyRight) {
            // Soft keys match with either sign. With hasSelection the two soft keys swap roles,
            // matching the swapped labels in setMessages.
            if(keyCode != dragStartY && keyCode != -dragStartY) {
               direction = otherDirection;
            }

            Command command = backCommand;
            if(direction == -1) {
               command = cancelCommand;
            }

            // Commands are dispatched only while charBuffer is non-null; the key is consumed
            // either way.
            if(null != charBuffer) {
               handleCommand(command);
            }

            return;
         }

         // The back key raises the same flag value, 10485760, as a command whose priority equals
         // maxValue.
         if(keyCode == backKeyCode) {
            setFlag(10485760);
            return;
         }

         // The values 4194304 and 2097152 are set as flags but never latched into dragStartX.
         if(action != 4194304 && action != 2097152) {
            dragStartX |= action;
         }

         setFlag(action);
      } else {
         clearFlag(action);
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
      if((dragDx & flag) == flag) {
         return true;
      }
      return false;
   }

   private static void setFlag(int flag) {
      dragDy |= flag;
   }

   private static void clearFlag(int flag) {
      dragStartX &= ~flag;
   }

   public static void handleCommand(Command command) {
      if(command != null) {
         int priority;
         if((priority = command.getPriority()) == highPriority) {
            setFlag(20971520);
         } else if(priority == maxValue) {
            setFlag(10485760);
         }

      }
   }

   private static void resetState() {
      keyHoldTime = 0;
      keyDelay = 0;
      fileType = 0;
      behaviors = null;
   }

   public static final Animation getObject(int index) {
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
         if(behaviors[i].kind == 3 && behaviors[i].active) {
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
            // fileType doubles as the index of the next object. Once it equals the count read from
            // the header, the level is complete.
            if(fileType == behaviors.length) {
               dataStream.close();
               dataStream = null;
               int width = bufferWidth;
               int height = bufferHeight;
               scrollX = width;
               scrollY = height;
               // Example: width 240 with tileSize 16 gives 256 and camX 16. Width 250 gives 256
               // plus 16 = 272 and camX 17. The buffer is always one or two tiles wider than the
               // screen.
               bgWidth = scrollX / tileSize * tileSize + tileSize;
               if(scrollX % tileSize != 0) {
                  bgWidth += tileSize;
               }

               bgHeight = scrollY / tileSize * tileSize + tileSize;
               if(scrollY % tileSize != 0) {
                  bgHeight += tileSize;
               }

               camX = bgWidth / tileSize;
               camY = bgHeight / tileSize;
               // The background buffer and overlay band are created once and reused by later
               // loads, even if the sizes computed above differ.
               if(bgTile == null) {
                  bgTile = Image.createImage(bgWidth, bgHeight);
                  graphics = bgTile.getGraphics();
                  Graphics overlayGraphics;
                  (overlayGraphics = (overlayImage = Image.createImage(tileSize, bandHeight)).getGraphics()).setClip(0, 0, tileSize, bandHeight);
                  overlayGraphics.setColor(2298368);
                  overlayGraphics.fillRect(0, 0, tileSize, bandHeight);
               }

               cameraX = 0;
               cameraY = 0;
               cameraX2 = (short)bgWidth;
               cameraY2 = (short)bgHeight;

               for(int i = 0; i < Actor.count; ++i) {
                  Actor actor;
                  if(isLinkedTo((actor = Actor.get(i)).type, 4) || actor.type == 14) {
                     addNode(actor);
                  }
               }

               return true;
            }

            // Each call reads one tagged object. A tag other than 1, 2 or 3 consumes only the tag
            // byte and does not advance fileType.
            switch(dataStream.readByte()) {
            case 1:
               behaviors[fileType++] = new Animation(dataStream);
               break;
            case 2:
               behaviors[fileType] = new Animation(fileType);
               behaviors[fileType++].read(dataStream);
               break;
            case 3:
               behaviors[fileType++] = new Animation(dataStream, 3);
            }

            return false;
         } else {
            // The first call, before behaviors exists, loads the frames and then the header:
            // object count and two shorts.
            if(!loadFrames(dataStream)) {
               return false;
            }

            try {
               byte count = dataStream.readByte();
               behaviors = new Animation[count];
               keyHoldTime = dataStream.readShort();
               keyDelay = dataStream.readShort();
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
         if(behaviors[i].kind == 1 && behaviors[i].active) {
            behaviors[i].draw(g, (short)offsetX, (short)offsetY, left, top, left + width, top + height);
         }
      }

   }

   private static void addTicks(int ticks) {
      animTicks += ticks;
   }

   private static void drawDialog(Graphics g) {
      if(dialogVisible) {
         sharedSprite.drawAt(g, bufferWidth >> 1, font.getHeight());
      }

      drawFooter(g);
   }

   private static void drawFooter(Graphics g) {
      // The baseline sits 1.5 font heights above the bottom, so height 320 with a 16-pixel font
      // gives y 296. The right message is right-aligned with the same 5-pixel margin as the left.
      int y = bufferHeight - font.getHeight() * 3 / 2;
      font.drawString(g, leftMessage, 5, y);
      font.drawString(g, messageText, bufferWidth - (font.stringWidth(messageText) + 5), y);
   }

   private static void setMessages(int leftId, int rightId) {
      // hasSelection swaps the two sides to match the swapped soft keys in handleKey.
      if(hasSelection) {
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
         messageText = readString(rightId);
      } else {
         messageText = "";
      }

   }

   private static void layoutItem(int item) {
      int fontHeight = font.getHeight();
      int top = 0;
      // The box keeps 4 pixels on each side and leaves 1.25 font heights below for the footer,
      // e.g. 20 pixels with a 16-pixel font. When the dialog header is shown, the box starts below
      // it.
      int bottomMargin = fontHeight + fontHeight / 4;
      if(dialogVisible) {
         top = fontHeight + (frameOffset + font.getHeight());
      }

      boxOffsetX[item] = 4;
      boxOffsetY[item] = top;
      boxSizeW[item] = bufferWidth - 8;
      boxSizeH[item] = bufferHeight - (top + bottomMargin);
   }

   private static int[] getRows(int state) {
      return cheatsEnabled?compactRows[state]:fullRows[state];
   }

   private static void initMenu() {
      sharedSprite = new GameScreen(loadResource(570556712));
   }

   private static void resetMenu() {
      dialogVisible = false;
      frameOffset = sharedSprite.getHeight3();
      searchCount = -1;
      closeCount = -1;
      openCount = font.getHeight() + 2;
   }

   private static void setState(int state) {
      // Leaving state 1 or 2 saves menuCursor and menuOffset. The block at the end restores them
      // when either state is entered again.
      if(currentState != state && (currentState == 2 || currentState == 1)) {
         closeCount = menuCursor;
         searchCount = menuOffset;
      }

      boolean alternate = false;
      if(clipLevel >= 100 || clipLevel == 8) {
         alternate = true;
      }

      switch(state) {
      // The requests -3 and -2 resolve to 4 or 3 and to 2 or 1. The first of each pair is taken
      // when clipLevel is at least 100 or exactly 8.
      case -3:
         state = alternate?4:3;
         break;
      case -2:
         state = alternate?2:1;
      }

      currentState = state;
      if(state < 0) {
         menuKind = 0;
      } else {
         if(currentState == 1) {
            defaultText = readString(0);
         }

         menuKind = getRows(currentState)[0];
         // A row holds its kind at [0] and its text id at [1]. The left and right message ids sit
         // at [5] and [3].
         int[] row;
         if((row = getRows(currentState))[0] == 0) {
            if(cursorIndex == -1) {
               cursorIndex = nextId();
            }

            buttonIds = row;
            dialogVisible = true;
            int item;
            layoutItem(item = cursorIndex);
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

            setText(text, item, false, false);
            setMessages(row[5], row[3]);
         } else if(row[0] == 1) {
            initLayout(row);
         } else if(row[0] == 3) {
            activeScreen = new GameScreen(loadResource(570556809));
            loaderPhase = 2;
            // Subtraction binds before the shift, so this centres the loader: width 240 and an
            // image 100 wide give x 70.
            loaderX = bufferWidth - activeScreen.getWidth() >> 1;
            loaderY = bufferHeight - activeScreen.getHeight3() >> 1;
            evictCache(570556809);
            startDialog();
            updatePopup(0);
         } else if(menuKind == 4) {
            bonusTable = row;
            setMessages(0, 0);
            overlayScreen = new GameScreen(loadResource2(row[1]));
            evictCache(row[1]);
            dialogVisible = false;
         }

         if((currentState == 2 || currentState == 1) && closeCount != -1 && searchCount != -1) {
            menuCursor = closeCount;
            menuOffset = searchCount;
         }
      }
   }

   private static String getLabel(int labelId) {
      labelIndex = labelId;
      return getLabelKey(labelId);
   }

   private static String getLabelKey(int labelId) {
      int textId = 0;
      if(labelId == 1003) {
         textId = sfxOn?570360148:570360149;
      } else {
         // Only labels 1003 and 1004 have text. Others give null, though getLabel still records
         // the id.
         if(labelId != 1004) {
            return null;
         }

         textId = musicOn?570360144:570360145;
      }

      return readString(textId);
   }

   private static void onSelect() {
      if(readStateByte() == -1) {
         exitCode = 0;
         setState2(7);
      } else {
         nextSceneRequest = 9;
         updateState();
      }

   }

   private static void updateState() {
      // Only menu kind 4 passes this test.
      if(menuKind != 3 && menuKind != 1 && menuKind != 0 && menuKind == 4) {
         dialogVisible = true;
         overlayScreen = null;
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
      bigFont.drawChars(g, nameChars, bufferWidth >> 1, bufferWidth / 3 - bigFont.getHeight() - 2);
      bigFont.drawChars(g, text, bufferWidth >> 1, bufferHeight - bufferWidth / 3 + 2);
   }

   private static void startDialog() {
      blinkActive = true;
      lineCount = 0;
      if(caption == null) {
         caption = readString(570360117);
      }

      lineHeight = caption.length() - 3;
   }

   private static int nextId() {
      // Returns the current count and then advances it, so ids are handed out in order.
      int id = drawCount;
      ++drawCount;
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

   private static void shiftX(int item, int amount) {
      boxSizeH[item] += amount;
   }

   private static void selectStage(String name) {
      pageCursor = 0;
      // "multi" selects -1 and an unknown name leaves 0; the resource cache is emptied either way.
      if(!"multi".equals(name)) {
         for(int i = 0; i < sceneNames.length; ++i) {
            if(sceneNames[i].equals(name)) {
               pageCursor = i;
               break;
            }
         }
      } else {
         pageCursor = -1;
      }

      cache.clear();
   }

   private static byte[] loadResource2(int id) {
      // indirect ids are resolved through the menu id table
      if((id & 520093696) == 100663296) {
         id = menuIds[id & 32767];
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
               // fixedBytes, when set, replaces the stream contents. A non-negative lastLength
               // reads exactly that many bytes. Otherwise the stream is copied to its end through
               // copyBuffer.
               if(fixedBytes != null) {
                  data = fixedBytes;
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

}
