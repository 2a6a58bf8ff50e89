import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the MIDlet Main in MicroEmulator with no display, on a 176 x 208 screen, and then drives
 * it the way GameScreen's loop does: a key, a painted frame, the key cleared. The loop itself is
 * stopped so that each frame's delta is the one a test asks for.
 */
public class Emulator {
   static final int FIRE = -5;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;

   static Main main;
   static GameScreen screen;
   static CatapultLevel level;

   static void start(String jadProperties) throws Exception {
      List<String> args = new ArrayList<String>();
      args.add("--resizableDevice");
      args.add("176");
      args.add("208");
      args.add("--appclassloader");
      args.add("system");
      args.add("Main");
      if (jadProperties != null) {
         File jad = File.createTempFile("catapult", ".jad");
         jad.deleteOnExit();
         FileWriter out = new FileWriter(jad);
         out.write(jadProperties);
         out.close();
         args.add("--propertiesjad");
         args.add(jad.getPath());
      }

      Headless.main(args.toArray(new String[0]));
      for (int wait = 0; wait < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Main && Main.catapultLevel != null && ((Main) MIDletBridge.getCurrentMIDlet()).gameScreen.isShown()); ++wait) {
         Thread.sleep(50);
      }

      main = (Main) MIDletBridge.getCurrentMIDlet();
      screen = main.gameScreen;
      level = Main.catapultLevel;
      screen.stop();
      Thread.sleep(4 * GameScreen.frameDelay);
   }

   /** One painted frame whose delta is the given number of milliseconds. */
   static void frame(int delta) {
      GameScreen.lastFrameTime = System.currentTimeMillis() - delta;
      screen.repaint();
      screen.serviceRepaints();
      GameScreen.lastKey = -100;
   }

   static void frames(int count, int delta) {
      for (int i = 0; i < count; ++i) {
         frame(delta);
      }
   }

   /** A key pressed, seen by one frame too short for any meter to step. */
   static void press(int keyCode) {
      screen.keyPressed(keyCode);
      frame(1);
   }

   /** A new game on the title, through Main's own end-of-game path. */
   static void newGame() {
      main.setState(16);
      frame(1);
   }

   /**
    * From a new game: the power meter stepped powerSteps times from 3, the angle meter angleSteps
    * times from 1, then the launch.
    */
   static void launch(int powerSteps, int angleSteps) {
      newGame();
      frames(powerSteps, 100);
      press(FIRE);
      frames(angleSteps, 100);
      press(FIRE);
   }

   /** Frames of the given delta until the level is in the state, at most limit of them. */
   static boolean runUntilState(int state, int limit, int delta) {
      for (int i = 0; i < limit && CatapultLevel.state != state; ++i) {
         frame(delta);
      }

      return CatapultLevel.state == state;
   }

   /** The colour on the emulator's screen, as 0xRRGGBB. */
   static int pixel(int x, int y) {
      MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }
}
