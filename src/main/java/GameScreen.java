/*
 * Drives the game's frame loop on a full-screen canvas. A thread started by start() sleeps
 * frameDelay ms, then repaints and waits on serviceRepaints. paint hands each frame to
 * renderFrame, which adjusts Main.bonusTimer from the held key, updates the level camera and calls
 * the MIDlet's runFrame. Key presses land in the static lastKey, which the static key predicates
 * read during that frame and which the loop clears after the repaint. hideNotify and showNotify
 * set flags that the loop uses to pause and resume the level, and errors in the loop and the paint
 * are stored as strings instead of being thrown.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends FullCanvas implements Runnable {
   public static int flagZero = 0;
   public static int flagEmpty = 0;
   public static int keyCodeAltLeft = -133;
   public static int keyCodeAltRight = -135;
   public static int flagBit16 = 16;
   public static int flagBit2 = 2;
   public static int flagBit4 = 4;
   public static int flagBit1 = 1;
   public static int flagBit8 = 8;
   public static int flagBit32 = 32;
   public static int flagBit64 = 64;
   public static int flagBit128 = 128;
   public static int flagBit256 = 256;
   public static int flagBit512 = 512;
   public static int flagBit1024 = 1024;
   public static int flagBit2048 = 2048;

   private MIDlet midlet;
   private int initialState;
   /**
    * The loop runs only while this field holds the running thread; stop() clears it, so the loop
    * ends at its next check.
    */
   private volatile Thread thread;
   private String hintText;
   private String statusText;
   private Image backBuffer;
   public Graphics screenGraphics;
   public Graphics bufferGraphics;
   public boolean hidden;
   public boolean visible;
   // Main loop and control flags
   public static int frameDelay = 80;
   public static boolean running = true;

   /**
    * Holds the text of the last exception caught in the loop, prefixed with r_; renderFrame keeps
    * its own in lastPaintError, prefixed with p_.
    */
   public static String lastRunError = "";

   public static String lastInitError = "";
   public static String lastPaintError = "";
   public static int selectedIndex = -1;
   public static long startTime = System.currentTimeMillis();
   public static long lastFrameTime = System.currentTimeMillis();
   /**
    * -100 means no key is pending; any other value is the code of the latest press, kept until the
    * loop clears it after one frame.
    */
   public static int lastKey = -100;

   // Fixed screen height used for layout
   public int getHeight() {
      // Always reports 208, the same height as the 176x208 back buffer, so layout does not depend
      // on the device's canvas size.
      return 208;
   }

   public GameScreen(MIDlet midlet, int initialState, boolean useBackBuffer) {
      this.hidden = false;
      this.visible = false;
      this.midlet = midlet;
      this.initialState = initialState;

      // Without a back buffer, renderFrame draws straight onto the Graphics passed to paint.
      if (useBackBuffer) {
         this.backBuffer = Image.createImage(176, 208);
         this.bufferGraphics = this.backBuffer.getGraphics();
      }

   }
    public synchronized void start() {
      // Starts at most one loop thread; a second call while the thread field is set does nothing.
      if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
      }

   }
   public synchronized void stop() {
      this.running = false;
      this.thread = null;
   }

   public void showNotify() {
      this.visible = true;
   }

   public void hideNotify() {
      this.hidden = true;
      this.visible = false;
   }

    public void resumeGameplay() {
       Main.catapultLevel.paused = false;
    }

    public void pauseGameplay() {
       Main.catapultLevel.paused = true;
    }

    public void run() {
      try {
         Thread current = Thread.currentThread();

         while(current == this.thread) {
            try {
               if (this.hidden) {
                  // Pause while the screen is hidden and wait until it is shown again
                  this.pauseGameplay();

                  // Polls every 10 ms until shown, or until stop() ends this thread. Both flags
                  // are cleared before resuming, so the next hideNotify starts a new pause.
                  while(current == this.thread) {
                     if (this.visible) {
                        this.hidden = false;
                        this.visible = false;
                        this.resumeGameplay();
                        break;
                     }

                     Thread.sleep(10L);
                  }
               }

               try {
                  // Frame pacing is a plain sleep, so one frame lasts about frameDelay (80 ms by
                  // default) plus the time taken to paint.
                  Thread.sleep(this.frameDelay);
               } catch (Exception ignored) {
               }

               // The key is checked before the repaint and cleared only after serviceRepaints, so
               // a press recorded before this check stays set through one full frame. A new key
               // pressed during the repaint is kept for the next frame.
               int seenKey = this.lastKey;
               boolean keyConsumed = seenKey != -100;
               this.repaint();
               this.serviceRepaints();
               if (keyConsumed && this.lastKey == seenKey) {
                  this.lastKey = -100;
               }
            } catch (Exception e) {
               // A failing frame is recorded and the loop goes on with the next frame.
               this.lastRunError = "r_" + e.toString();
            }
         }
      } catch (Exception ignored) {
      }

   }

   public void paint(Graphics g) {
      this.renderFrame(g);
   }

   public void renderFrame(Graphics g) {
      try {
         this.hintText = null;
         this.statusText = null;

         // Picks the target shared through screenGraphics: the paint Graphics when there is no
         // back buffer, otherwise the buffer, which is copied to the screen at the end of the
         // frame.
         if (this.backBuffer == null) {
            this.screenGraphics = g;
         } else {
            this.screenGraphics = this.bufferGraphics;
         }

         // Up lowers Main.bonusTimer only while it is positive, so it stops at 0, while down
         // raises it with no limit; for example, a timer of 1 with up held drops to 0, and a
         // further up frame leaves it at 0.
         if (!this.isUpKeyDown() || Main.bonusTimer <= 0) {
            if (this.isDownKeyDown()) {
               ++Main.bonusTimer;
            }
         } else {
            --Main.bonusTimer;
         }

         Main.catapultLevel.updateCamera();
         ((Main)this.midlet).runFrame();
         if (this.backBuffer != null) {
            g.drawImage(this.backBuffer, 0, 0, 0);
         }
      } catch (Exception e) {
         this.lastPaintError = "p_" + e.toString();
      }

   }

   public static boolean isSoftKeyRightDown() {
      return lastKey == -22 || lastKey == -7;
     }

   public static boolean isConfirmKeyDown() {
      // Accepts the 5 key, the -5 code and the same two codes that isSoftKeyRightDown treats as
      // the right soft key.
      return lastKey == KEY_NUM5 || lastKey == -5 || lastKey == -22 || lastKey == -7;
   }

   public static boolean isSoftKeyLeftDown() {
      return lastKey == -21 || lastKey == -6;
   }

   public static boolean isOkKeyDown() {
      // Same as isConfirmKeyDown, but with the left soft-key codes in place of the right ones.
      return lastKey == KEY_NUM5 || lastKey == -5 || lastKey == -21 || lastKey == -6;
   }

   public static boolean isDownKeyDown() {
      return lastKey == KEY_NUM8 || lastKey == -2;
   }

   public static boolean isUpKeyDown() {
      return lastKey == KEY_NUM2 || lastKey == -1;
   }

   public void keyPressed(int keyCode) {
      try {
         if (keyCode == -899) {
            keyCode = -1;
         } else if (keyCode == -899) {
            keyCode = -2;
         } else if (keyCode == -899) {
            keyCode = -3;
         } else if (keyCode == -899) {
            keyCode = -4;
         } else if (keyCode == -899) {
            keyCode = -5;
         }

         // Only the latest press is kept, so a second press within the same frame replaces the
         // first.
         this.lastKey = keyCode;
         // With cheats on, star cycles selectedIndex through 0 to 5 and wraps back to 0, and pound
         // resets it to -1.
         if (Main.cheatsEnabled) {
            if (keyCode == KEY_STAR) {
               ++selectedIndex;
               if (selectedIndex >= 6) {
                  selectedIndex = 0;
               }
            }

            if (keyCode == KEY_POUND) {
               selectedIndex = -1;
            }
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Releases are ignored; a press counts as down only until the loop clears it after one frame.
    */
   public void keyReleased(int keyCode) {
   }


}
