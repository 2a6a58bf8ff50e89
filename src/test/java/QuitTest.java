import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Yes in the quit question ends the MIDlet (job 10).
 */
public class QuitTest extends Emulator {

   @BeforeClass
   public static void startEmulator() throws Exception {
      start(null);
   }

   @Test
   public void yesInTheQuitQuestionEndsTheMidlet() {
      launch(12, 4);
      press(RIGHT_SOFT);
      press(LEFT_SOFT);
      assertTrue(Main.dialogOpen);
      press(LEFT_SOFT);
      assertFalse(Main.dialogOpen);
      // The emulator has let go of the MIDlet.
      assertNull(MIDletBridge.getMIDletContext(main));
   }
}
