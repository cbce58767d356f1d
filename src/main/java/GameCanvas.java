/*
 * Passes the canvas's lifecycle, key, command and touch events to static GameScreen methods, and
 * run hands the thread to GameScreen.runLoop. Touches become key codes through a fixed keypad grid
 * below y = 221, with two soft-key zones just above it. The landscape state is set at construction
 * when the width is not 240, and afterwards by sizeChanged.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that passes keys, commands and touches to GameScreen. While it is in the landscape
 * state it draws only the /dual.png image.
 */
public final class GameCanvas extends Canvas implements Runnable,CommandListener {
   /**
    * Set by every keyPressed, touch presses included, so pointerReleased can release that key even
    * when the finger is lifted elsewhere.
    */
   private int lastKeyCode; 
   private Image dualMonitor;
   private boolean isHorizontal;
    
   public GameCanvas() {
	  setFullScreenMode(true);
	  // Failures to load the image are ignored, and isHorizontal is set either way.
	  if (getWidth() != 240) {
		  try {
            dualMonitor = Image.createImage("/dual.png");
		  }
          catch (Exception e) {
	      }
		  isHorizontal = true;
	  }	   
   }

   public final void hideNotify() {
      // GameScreen.ignoreNotify lets GameScreen stop visibility changes from pausing or restarting
      // the loop.
      if (!GameScreen.ignoreNotify)
         GameScreen.pauseGame(true);
   }   
   public final void showNotify() {
      if (!GameScreen.ignoreNotify)
         GameScreen.startLoop();
   }
   public final void keyPressed(int code) {
      lastKeyCode = code;
      GameScreen.handleKey(code, true);      
   }
   public final void keyReleased(int code) {
	  GameScreen.handleKey(code, false);
   }

   public final void run() {
      GameScreen.runLoop();
   }
       
   public final void paint(Graphics g) {
      if (isHorizontal) {
         g.setColor(0xffffff);
         // The area is a fixed 295 by 240, so the image centre is (147, 120) after integer
         // division.
         g.fillRect(0,0,295,240);
         g.drawImage(dualMonitor,295/2,240/2,Graphics.HCENTER|Graphics.VCENTER);
      }
      else
         GameScreen.paint(g);
   }

   public final void commandAction(Command command, Displayable d) {
      GameScreen.handleCommand(command);
   }

   public final void sizeChanged(int w,int h) {
	   // Landscape pauses through hideNotify. Portrait drops the image and goes through
	   // showNotify, which calls GameScreen.startLoop only while GameScreen.ignoreNotify is false.
	   if (w > h) {
	      try {
	         dualMonitor = Image.createImage("/dual.png");
	      }
	      catch (Exception e) {
	      }	   
          isHorizontal = true;
          hideNotify();
       }
	   else {
	      isHorizontal = false;
	      dualMonitor = null;
	      showNotify();
       }
   }
   public final void pointerDragged(int dragX, int dragY) {
   }
   // Maps a touch on the on-screen keypad (rows of 20 px below y = 221, columns of 80 px) to a key code.
   public final void pointerPressed(int x,int y) {
      // y is taken relative to the keypad top. row is y/20 times 3, so each 20 px band adds three
      // to the index. Example: x 100, y 245 gives y 24, col 1, row 3, index 5, key '5'.
      y -= 221;
      int col = x/80;
      int row = y/20*3;
      int index = row+col+1;
      // The soft-key zones lie in the 30 px above the keypad, so they are tested before the
      // general y < 0 reject: x 1..49 sends -6 and x 191..240 sends -7.
      if (y < 0 && y > -30 && x > 0 && x < 50) {
    	  keyPressed(-6);
    	  return;
      }
      
      else if (y < 0 && y > -30 && x > 190 && x <= 240) {
    	  keyPressed(-7);
    	  return;
      }
      
      else if (y < 0) {
    	  return;
      }
      
      // Indexes 1 to 9 send their digits, 10 to 12 send '#', '0' and '*', and any other index is
      // ignored.
      switch (index) {
      case 1:
    	  keyPressed('1');
    	  return;
      case 2:
    	  keyPressed('2');
    	  return;
      case 3:
    	  keyPressed('3');
    	  return;
      case 4:
    	  keyPressed('4');
    	  return;
      case 5:
    	  keyPressed('5');
    	  return;
      case 6:
    	  keyPressed('6');
    	  return;
      case 7:
    	  keyPressed('7');
    	  return;
      case 8:
    	  keyPressed('8');
    	  return;
      case 9:
    	  keyPressed('9');
    	  return;
      case 10:
    	  keyPressed('#');
    	  return;
      case 11:
    	  keyPressed('0');
    	  return;
      case 12:
    	  keyPressed('*');
    	  return;
      default:
    	  return;
      }
   }
   
   public final void pointerReleased(int x,int y) {
	   // Releasing lastKeyCode first ends the pressed key even after a drag. The key under the
	   // release point is then also released by the same grid mapping as pointerPressed.
	   keyReleased(lastKeyCode); 
	   y -= 221;
	   int col = x/80;
	   int row = y/20*3;
	   int index = row+col+1;
	   if (y < 0 && y > -30 && x > 0 && x < 50) {
	       GameScreen.handleKey(-6,false);
	       return;
	   }
	   
	   else if (y < 0 && y > -30 && x > 190 && x <= 240) {
	       GameScreen.handleKey(-7,false);
	       return;
	   }
	   
	   else if (y < 0) {
	       return;
	   }
	   
	   switch (index) {
	   case 1:
	       GameScreen.handleKey('1',false);
	       return;
	   case 2:
	       GameScreen.handleKey('2',false);
	       return;
	   case 3:
	       GameScreen.handleKey('3',false);
	       return;
	   case 4:
	       GameScreen.handleKey('4',false);
	       return;
	   case 5:
	       GameScreen.handleKey('5',false);
	       return;
	   case 6:
	       GameScreen.handleKey('6',false);
	       return;
	   case 7:
	       GameScreen.handleKey('7',false);
	       return;
	   case 8:
	       GameScreen.handleKey('8',false);
	       return;
	   case 9:
	       GameScreen.handleKey('9',false);
	       return;
	   case 10:
	       GameScreen.handleKey('#',false);
	       return;
	   case 11:
	       GameScreen.handleKey('0',false);
	       return;
	   case 12:
	       GameScreen.handleKey('*',false);
	       return;
	   default:
	       return;
	   }
   }
}
