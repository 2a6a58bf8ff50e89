/*
 * Launches with fixed meter steps and drives 80 ms frames. It checks how the camera, score and HUD
 * texts follow the projectile, and reads screen pixels to tell the ground view from the sky view.
 * It also covers the strike and dive that Fire triggers, and the rest and score screen that end a
 * round. Every test makes its own launch in the shared emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The flight: the arc, the camera, the score and the sky view, strikes, dives and coming to rest
 * (jobs 3, 4, 5 and 9).
 */
public class FlightTest extends Emulator {
   /**
    * Colours as 0xRRGGBB, as pixel returns them.
    */
   static final int SKY = 0x7bf7ff;
   static final int ROAD = 0x6e6e6e;
   static final int PROJECTILE = 0xf03c78;

   @BeforeClass
   public static void startEmulator() throws Exception {
      start(null);
   }

   /** Keeps the current target far ahead, out of the projectile's way. */
   static void targetFarAhead() {
      level.characters[level.currentIndex].posX = level.projectile.x + 5000;
   }

   @Test
   public void theProjectileFliesAnArcFollowedByTheCameraAndTheScore() {
      launch(12, 4);
      targetFarAhead();
      Projectile projectile = level.projectile;
      int startX = projectile.x;
      int top = projectile.y;
      boolean sawSky = false;
      for (int i = 0; i < 40; ++i) {
         frame(80);
         // The camera keeps the projectile 40 px from the left edge, and the score is the x
         // travelled since launch, in px.
         assertEquals(projectile.x - 40, level.cameraX);
         assertEquals(projectile.x - startX, CatapultLevel.score);
         top = Math.min(top, projectile.y);
         if (level.heightMeter > 20) {
            sawSky = true;
            // Above height 20 the sky view draws. Projectile.drawInSky centres the sprite on row
            // 104 of the 208-row screen, and with the camera 40 px back, column 47 lies 7 px
            // inside the sprite.
            assertEquals(SKY, pixel(120, 200));
            assertEquals(PROJECTILE, pixel(47, 104));
         }
      }

      assertTrue(sawSky);
      // The arc rose more than 60 px above the screen top and came down again, back to the ground
      // view where the road shows.
      assertTrue(top < -60);
      assertTrue(projectile.y > top);
      assertTrue(level.heightMeter <= 20);
      assertEquals(ROAD, pixel(120, 200));
      // The HUD line's text, drawn over the projectile from row 2 down, differs with the fonts:
      // read a row of the projectile above or below it.
      int hudBottom = 2 + Math.max(main.fontHeight(5), main.fontHeight(6));
      // A projectile partly above the top is read at row 0; a lower one is read at its own top
      // row, or just below the HUD text if that is lower.
      int row = projectile.y < 2 ? Math.max(projectile.y, 0) : Math.max(projectile.y, hudBottom);
      assertEquals(PROJECTILE, pixel(47, row));
      // The height shows as three digits and score / 16 as six, each followed by an apostrophe.
      assertEquals(String.format("%03d'", level.heightMeter), level.heightText);
      assertEquals(String.format("%06d'", CatapultLevel.score / 16), level.scoreText);
   }

   @Test
   public void fireAtAGoodHeightStrikesAndPushesTheFlightOn() {
      launch(12, 4);
      targetFarAhead();
      frame(80);
      // Height 6 to 20 is where Fire strikes.
      assertTrue(level.heightMeter >= 6 && level.heightMeter <= 20);
      press(FIRE);
      assertEquals(8, CatapultLevel.state);
      assertEquals(4, level.shots);
      assertEquals(0xffc30f, pixel(120, 200));
      int x = level.projectile.x;
      // The projectile holds its x through the strike; resumeFlight then sets velocityY to 150 and
      // adds 60 to the launch's velocityX, so 80 + 60 = 140.
      assertTrue(runUntilState(3, 50, 100));
      assertEquals(x, level.projectile.x);
      assertEquals(150, level.projectile.velocityY);
      assertEquals(140, level.projectile.velocityX);
      frame(80);
      assertTrue(level.projectile.x > x);
   }

   @Test
   public void aStrikeNeedsAShotAndAGoodHeightAndNoDive() {
      launch(12, 4);
      targetFarAhead();
      frame(80);
      // With no shots left, Fire is ignored and flight state 3 goes on.
      level.shots = 0;
      press(FIRE);
      assertEquals(3, CatapultLevel.state);

      // The weakest launch never reaches height 6, and Fire below that neither strikes nor spends
      // any of the 5 shots.
      launch(0, 0);
      targetFarAhead();
      while (level.heightMeter >= 6) {
         frame(80);
      }
      assertTrue(level.heightMeter >= 3);
      press(FIRE);
      assertEquals(3, CatapultLevel.state);
      assertEquals(5, level.shots);
   }

   @Test
   public void fireAboveTheSkyLineDivesUntilTheGround() {
      // Angle 7 throws straight up at 200, high enough to pass height 20.
      launch(12, 7);
      targetFarAhead();
      while (level.heightMeter <= 20) {
         frame(80);
      }
      press(FIRE);
      assertTrue(level.projectile.diving);
      assertEquals(3, CatapultLevel.state);

      // No strike while diving, and the dive falls 20 px a frame.
      press(FIRE);
      assertEquals(3, CatapultLevel.state);
      int y = level.projectile.y;
      frame(80);
      // DIVE_SPEED is 200 tenths of a px per frame, which moves y down 20 px.
      assertEquals(y + 20, level.projectile.y);
      for (int i = 0; i < 60 && level.projectile.diving; ++i) {
         frame(80);
      }
      // Landing clears diving and starts a bounce, in Projectile.update.
      assertFalse(level.projectile.diving);
      assertTrue(level.projectile.bouncing);
   }

   @Test
   public void theProjectileComesToRestAndTheGameEndsOnTheScoreScreen() {
      launch(0, 0);
      targetFarAhead();
      // The weakest launch bounces until it is too slow, and Projectile.update then sets state 12.
      assertTrue(runUntilState(12, 400, 80));
      assertTrue(level.projectile.bouncing);
      int x = level.projectile.x;
      long score = CatapultLevel.score / 16;
      // The 500 ms frames carry the level through state 4 to state 0 while the projectile stays
      // put; at 0 the shown score is kept in lastScore and the level is reset.
      assertTrue(runUntilState(4, 20, 500));
      assertEquals(x, level.projectile.x);
      assertTrue(runUntilState(0, 30, 500));
      assertEquals(score, main.lastScore);
      assertFalse(level.projectile.launched);
      assertEquals(0, CatapultLevel.score);
   }
}
