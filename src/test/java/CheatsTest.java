/*
 * Runs the game with the Cheats application property set, and checks the cheat keys against the
 * level's selected index, score, shots and flight state, and the bonus runner's moves and colour
 * during a long flight. Every test drives the single shared emulator by key presses and
 * fixed-delta frames, and each one starts from its own new game or launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cheat keys with the Cheats property set, and the bonus runner of a long flight (jobs 14 and
 * 15).
 */
public class CheatsTest extends Emulator {
   /**
    * The colour, as 0xRRGGBB, that pixel must read two pixels inside the runner's top-left corner.
    */
   static final int RUNNER = 0xc8a082;

   @BeforeClass
   public static void startEmulator() throws Exception {
      // This JAD text makes getAppProperty("Cheats") return "true", which Main.startApp turns into
      // cheatsEnabled.
      start("Cheats: true\n");
   }

   @Test
   public void starStepsTheSelectedIndexAndPoundClearsIt() {
      newGame();
      assertTrue(Main.cheatsEnabled);
      // Star (key code 42) steps selectedIndex from -1, so six presses give 0 to 5; the seventh
      // wraps it to 0, and pound (35) sets it back to -1.
      for (int i = 0; i < 6; ++i) {
         press(42);
         assertEquals(i, GameScreen.selectedIndex);
      }
      press(42);
      assertEquals(0, GameScreen.selectedIndex);
      press(35);
      assertEquals(-1, GameScreen.selectedIndex);
   }

   @Test
   public void flightCheatsAddPointsPinShotsAndKeepTheProjectileFlying() {
      // Power 12 and angle 4 is the launch that FlightTest finds at strike height after one 80 ms
      // frame.
      launch(12, 4);
      frame(80);
      long score = CatapultLevel.score;
      // Key 9 (57) adds at least 16000 to the score, which is 1000 points on the HUD, since the
      // HUD shows score / 16.
      press(57);
      assertTrue(CatapultLevel.score >= score + 16000);
      // Key 6 (54) pins the shots at 3: the strike that follows enters state 8 but spends no shot,
      // although a strike takes one in FlightTest.
      press(54);
      assertEquals(3, level.shots);
      press(FIRE);
      assertEquals(8, CatapultLevel.state);
      frame(80);
      assertEquals(3, level.shots);

      assertTrue(runUntilState(3, 50, 100));
      press(51);
      // The target is moved out of reach. With key 3 (51) pressed, the state stays 3 for 1000
      // frames and never becomes 12, because Projectile.update gives an invincible projectile new
      // speed where any other would come to rest.
      level.characters[level.currentIndex].posX = level.projectile.x + 100000;
      for (int i = 0; i < 1000; ++i) {
         frame(80);
         assertEquals(3, CatapultLevel.state);
      }
      assertTrue(level.projectile.bouncing);
   }

   @Test
   public void aRunnerCrossesTheGroundAgainAndAgainInALongFlight() {
      launch(12, 4);
      frame(80);
      press(57);
      press(57);
      press(54);
      int runners = 0;
      int wanderFrames = 0;
      // Each step does one of three things: it waits out a strike in 400 ms frames, it fires when
      // the projectile is falling and in view at height 6 or more, or it runs an 80 ms frame and
      // checks the runner.
      for (int i = 0; i < 20000 && runners < 2; ++i) {
         Projectile projectile = level.projectile;
         if (CatapultLevel.state == 8) {
            frame(400);
         } else if (projectile.velocityY < 0 && projectile.y >= 0 && level.heightMeter >= 6) {
            press(FIRE);
         } else {
            boolean wasActive = level.bonusActive;
            int phase = level.bonusPhase;
            int x = level.bonusX;
            frame(80);
            // Frames in phase 1 are counted; a runner must have spent more than 120 of them there
            // before it leaves.
            if (wasActive && phase == 1) {
               ++wanderFrames;
            }
            // In phase 0 the runner moves 8 px right each frame; in phase 2 it moves 8 px left
            // with facing 0.
            if (wasActive && level.bonusActive && phase == 0) {
               assertEquals(x + 8, level.bonusX);
            }
            if (wasActive && level.bonusPhase == 2 && phase == 2) {
               assertEquals(x - 8, level.bonusX);
               assertEquals(0, level.bonusFacing);
            }
            // Away from the HUD's boxes in the bottom corners.
            if (level.bonusActive && level.heightMeter <= 20 && level.bonusX > 30 && level.bonusX < 140) {
               assertEquals(RUNNER, pixel(level.bonusX + 2, level.bonusY + 2));
            }
            // A runner leaves; the next may come in the same frame.
            if (wasActive && phase == 2 && (!level.bonusActive || level.bonusPhase == 0)) {
               ++runners;
               assertTrue(wanderFrames > 120);
               wanderFrames = 0;
            }
         }
         // With these cheats no round ends: every step leaves the level in flight or strike.
         assertTrue(CatapultLevel.state == 3 || CatapultLevel.state == 8);
      }
      assertEquals(2, runners);
   }

   @Test
   public void theRunnersSecondRowIsItsFirstMirrored() {
      // The sprite is one 2 x 1 frame, red then blue. Row 1 is past the image's only row, so
      // drawClipped draws row 0 with TRANS_MIRROR, and the canvas reads red, blue, blue, red.
      Image strip = Image.createRGBImage(new int[] { 0xffff0000, 0xff0000ff }, 2, 1, false);
      Sprite runner = new Sprite(strip, 1, 1, true);
      Image canvas = Image.createImage(4, 1);
      runner.draw(canvas.getGraphics(), 0, 0, 0, 0, 0);
      runner.draw(canvas.getGraphics(), 2, 0, 0, 1, 0);
      int[] rgb = new int[4];
      canvas.getRGB(rgb, 0, 4, 0, 0, 4, 1);
      assertEquals(0xff0000, rgb[0] & 0xffffff);
      assertEquals(0x0000ff, rgb[1] & 0xffffff);
      assertEquals(0x0000ff, rgb[2] & 0xffffff);
      assertEquals(0xff0000, rgb[3] & 0xffffff);
      assertEquals(2, runner.width);
      assertEquals(1, runner.height);
   }
}
