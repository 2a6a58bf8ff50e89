/*
 * Covers the game from the title to launch: the title's scenery and power meter, the two Fire
 * presses that aim and launch, and the soft keys that pause, resume, toggle sound and ask before
 * quitting. It also covers the MIDlet being paused and restarted, the screen being hidden, the
 * cheat keys doing nothing without the property, and the Up and Down keys changing the bonus
 * timer. Most tests step frames by hand; the hide test runs GameScreen's own loop and stops it
 * again at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the title, aiming, the soft keys and the MIDlet's own pauses (jobs 1, 2, 10, 11, 12,
 * 13 and 16).
 */
public class StartAndMenuTest extends Emulator {

   @BeforeClass
   public static void startEmulator() throws Exception {
      start(null);
   }

   @Test
   public void startShowsTheTitleWithItsBouncingPowerMeter() {
      // Pixels are read across the title's scenery. Both bottom corners must show drawSoftKey's
      // fill, 15921659, which is 0xf2f1fb.
      newGame();
      frame(10);
      assertEquals(0, CatapultLevel.state);
      assertEquals(0x7affff, pixel(88, 120));
      assertEquals(0x6e6e6e, pixel(120, 190));
      assertEquals(0x78461e, pixel(14, 175));
      assertEquals(0xf5f5fa, pixel(88, 10));
      assertEquals(0x3c3c5a, pixel(46, 16));
      assertEquals("Sound On", main.softKey1Label);
      assertEquals("Pause", main.softKey2Label);
      assertEquals(0xf2f1fb, pixel(0, 207));
      assertEquals(0xf2f1fb, pixel(175, 207));

      // The meter starts with 3 lights and gains one a step up to 15, then loses them again.
      assertEquals(0xff3c00, pixel(60, 28));
      assertEquals(0x3c3c5a, pixel(65, 28));
      // A 100 ms frame is one meter step, so column 120 lights after 13 further steps and goes
      // dark on the next one.
      frames(13, 100);
      assertEquals(0xff3c00, pixel(120, 28));
      frame(100);
      assertEquals(0x3c3c5a, pixel(120, 28));
   }

   @Test
   public void fireAimsThenLaunchesWithThePowerAndAnglePicked() {
      newGame();
      // The first Fire fixes the power and enters aiming state 1, with the projectile not yet
      // launched; the second Fire launches it.
      press(FIRE);
      assertEquals(1, CatapultLevel.state);
      assertEquals(0x3c3c5a, pixel(66, 32));
      assertFalse(level.projectile.launched);
      press(FIRE);
      assertEquals(3, CatapultLevel.state);
      assertTrue(level.projectile.launched);
      // With no meter steps the throw is flat (velocityX 40, velocityY 0); power 12 with angle 7
      // throws straight up at 200.
      assertEquals(40, level.projectile.velocityX);
      assertEquals(0, level.projectile.velocityY);

      launch(12, 7);
      assertEquals(3, CatapultLevel.state);
      assertEquals(0, level.projectile.velocityX);
      assertEquals(200, level.projectile.velocityY);
   }

   @Test
   public void softKeysPauseResumeAndAskBeforeQuitting() {
      launch(12, 4);
      // The game leaves pause on the right soft key, key 5 (53) or Fire. Each time, the projectile
      // holds its x over five paused frames and moves on the first frame after.
      int[] resumeKeys = { RIGHT_SOFT, 53, FIRE };
      for (int i = 0; i < resumeKeys.length; ++i) {
         press(RIGHT_SOFT);
         assertTrue(level.paused);
         assertEquals("Quit", main.softKey1Label);
         assertEquals("Resume", main.softKey2Label);
         int x = level.projectile.x;
         frames(5, 80);
         assertEquals(x, level.projectile.x);
         press(resumeKeys[i]);
         assertFalse(level.paused);
         assertEquals("Pause", main.softKey2Label);
         frame(80);
         assertTrue(level.projectile.x > x);
      }

      // Quit asks Yes/No; No closes the question and returns to the paused menu, not to the game.
      press(RIGHT_SOFT);
      press(LEFT_SOFT);
      assertTrue(Main.dialogOpen);
      assertEquals("Yes", main.softKey1Label);
      assertEquals("No", main.softKey2Label);
      press(RIGHT_SOFT);
      assertFalse(Main.dialogOpen);
      assertTrue(level.paused);
      assertEquals("Quit", main.softKey1Label);
      press(RIGHT_SOFT);
      assertFalse(level.paused);
      // In the paused menu the left soft key is Quit, so sound was never toggled.
      assertTrue(Main.soundOn);
   }

   @Test
   public void leftSoftKeyTogglesSound() {
      newGame();
      // On the title the left soft key toggles sound and its label, and the state stays 0.
      press(LEFT_SOFT);
      assertFalse(Main.soundOn);
      assertEquals("Sound Off", main.softKey1Label);
      assertEquals(0, CatapultLevel.state);
      press(LEFT_SOFT);
      assertTrue(Main.soundOn);
      assertEquals("Sound On", main.softKey1Label);
   }

   @Test
   public void aPausedMidletStartsAgainOnTheResumeScreen() throws Exception {
      launch(12, 4);
      // pauseApp sets startPaused and suspends sound, so the next startApp resets the level.
      MIDletBridge.getMIDletAccess(main).pauseApp();
      assertTrue(Main.soundManager.suspended);
      MIDletBridge.getMIDletAccess(main).startApp();
      // The restarted loop sees the screen hidden and shown again before it is stopped.
      Thread.sleep(4 * GameScreen.frameDelay);
      screen.stop();
      Thread.sleep(4 * GameScreen.frameDelay);
      // The level opens on resume state 13, with only a Continue soft key and no launched
      // projectile.
      frame(10);
      assertEquals(13, CatapultLevel.state);
      assertEquals("Continue", main.softKey1Label);
      assertFalse(main.softKey2Shown);
      assertFalse(level.projectile.launched);

      // Neither pause nor the sound key acts here.
      press(RIGHT_SOFT);
      assertFalse(level.paused);
      // Fire goes on to the title: startPaused and the sound suspension are cleared and the usual
      // labels come back.
      press(FIRE);
      assertEquals(0, CatapultLevel.state);
      assertFalse(main.startPaused);
      assertFalse(Main.soundManager.suspended);
      assertEquals("Sound On", main.softKey1Label);
      assertEquals("Pause", main.softKey2Label);
   }

   @Test
   public void hidingTheScreenPausesTheLevelUntilItShowsAgain() throws Exception {
      newGame();
      // The real loop runs here, so the test polls the paused flag instead of stepping frames.
      screen.start();
      screen.hideNotify();
      for (int i = 0; i < 100 && !level.paused; ++i) {
         Thread.sleep(20);
      }
      assertTrue(level.paused);
      assertEquals(0, CatapultLevel.state);
      screen.showNotify();
      for (int i = 0; i < 100 && level.paused; ++i) {
         Thread.sleep(20);
      }
      assertFalse(level.paused);
      assertEquals(0, CatapultLevel.state);
      // The loop is stopped again so that later tests can step frames by hand.
      screen.stop();
      Thread.sleep(4 * GameScreen.frameDelay);
   }

   @Test
   public void cheatKeysDoNothingWithoutTheCheatsProperty() {
      launch(12, 4);
      assertFalse(Main.cheatsEnabled);
      long score = CatapultLevel.score;
      // Star, 9, 6 and 3 are the keys that change these values when the Cheats property is set.
      press(42);
      press(57);
      press(54);
      press(51);
      assertEquals(-1, GameScreen.selectedIndex);
      assertEquals(5, level.shots);
      assertFalse(level.projectile.invincible);
      assertTrue(CatapultLevel.score < score + 16000);
   }

   @Test
   public void upAndDownChangeTheBonusTimerDownToZero() {
      newGame();
      // Keys -2 and 8 (56) each add one and -1 and 2 (50) each take one away: 0, 1, 2, then 1, 0,
      // and the last decrement stays at 0.
      Main.bonusTimer = 0;
      press(-2);
      press(56);
      assertEquals(2, Main.bonusTimer);
      press(-1);
      press(50);
      press(-1);
      assertEquals(0, Main.bonusTimer);
   }
}
