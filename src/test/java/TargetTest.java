/*
 * Tests a catapult game running in the emulator inherited from Emulator, and drive it with launch,
 * frame, press, runUntilState and pixel. The emulator starts once for the whole class, so every
 * test shares one level and main, and each test begins with launch. The two helpers write level
 * fields directly to build a scene: lowWithTargetAhead puts a target in front of the falling
 * projectile, and lockReel sets the next reel's symbol and waits for it to lock. The tests then
 * check state numbers, fields and screen colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Targets, the slot reels and the match launches, and the missed ending (jobs 6, 7 and 8).
 */
public class TargetTest extends Emulator {
   /**
    * Colours in 0xRRGGBB form, compared with what pixel returns. ICON fills the inside of a reel
    * box, and STARBURST shows at the label offset after a hit.
    */
   static final int ICON = 0xff8c00;
   static final int STARBURST = 0xfffaaa;

   @BeforeClass
   public static void startEmulator() throws Exception {
      start(null);
   }

   /** Flies on until the projectile is low, then puts the target with this index just ahead. */
   static void lowWithTargetAhead(int index) {
      // The loop waits until the projectile's bottom edge reaches y 150, so the target set below
      // is struck low in the flight.
      while (level.projectile.y + level.projectile.getHeight() < 150) {
         frame(80);
      }
      level.currentIndex = index;
      // Placing the target 10 pixels past the projectile's x makes it the next thing the
      // projectile meets.
      level.characters[index].posX = level.projectile.x + 10;
   }

   /** Locks the next slot reel while it shows this symbol. */
   static void lockReel(int symbol) {
      // A single frame(4100) is long enough for one reel to lock, which the reel test checks on
      // slot 0. Writing at filledSlots therefore chooses the symbol that the lock keeps.
      level.slotCharacters[level.filledSlots] = symbol;
      frame(4100);
   }

   @Test
   public void aHitTargetReactsAndTheFlightGoesOnWhileTheQueueMoves() {
      launch(0, 0);
      lowWithTargetAhead(2);
      int next = level.nextIndex;
      int afterNext = level.afterNextIndex;
      // After a hit the states go 6, then 7, then 3. In state 3 the projectile is still launched
      // with velocityY 100, and its y falls, so it moves up the screen.
      assertTrue(runUntilState(6, 40, 80));
      frame(10);
      assertEquals(STARBURST, pixel(level.labelOffsetX + 2, level.labelOffsetY + 2));
      assertTrue(runUntilState(7, 30, 300));
      assertTrue(runUntilState(3, 60, 300));
      assertEquals(100, level.projectile.velocityY);
      assertTrue(level.projectile.launched);
      int y = level.projectile.y;
      frame(80);
      assertTrue(level.projectile.y < y);

      // The loop runs at most 60 frames. Once the hit target leaves, the queue moves on by one:
      // the old next becomes current and the old afterNext becomes next.
      for (int i = 0; i < 60 && level.currentIndex == 2; ++i) {
         frame(80);
      }
      assertEquals(next, level.currentIndex);
      assertEquals(afterNext, level.nextIndex);
   }

   @Test
   public void theGiantChickenComesAfterManyTargetsAndItsLabelShowsBesideIt() {
      launch(12, 4);
      frame(80);
      int next = level.nextIndex;
      CatapultLevel.score = 90000;
      level.missCount = 25;
      // Putting the current target 100 pixels behind the camera makes the next frame replace it.
      // With this score and miss count, index 6 comes in and nextIndex stays as it was.
      level.characters[level.currentIndex].posX = level.cameraX - 100;
      // A seed whose first draw brings no bonus runner, which would hide the chicken.
      level.random = new Random(1);
      frame(80);
      assertFalse(level.bonusActive);
      assertEquals(6, level.currentIndex);
      assertEquals(next, level.nextIndex);

      lowWithTargetAhead(6);
      assertTrue(runUntilState(6, 40, 80));
      // The label is centred on the projectile's bottom edge, so half the starburst's height is
      // taken off, and it must stay within rows 0 to 208.
      assertEquals(level.projectile.y + level.projectile.getHeight() - level.starburstSprite2.height / 2, level.labelY);
      assertTrue(level.labelY > 0 && level.labelY < 208);
   }

   @Test
   public void hittingTheCurrentTargetWithoutAMatchEndsInTheMissedNote() {
      launch(0, 0);
      lowWithTargetAhead(1);
      long score = CatapultLevel.score / 16;
      // Hitting target 1 when no reel matches gives state 9, then 4, then 0. The score ends up in
      // lastScore divided by 16.
      assertTrue(runUntilState(9, 40, 80));
      assertFalse(main.softKey2Shown);
      assertTrue(runUntilState(4, 30, 500));
      assertTrue(runUntilState(0, 30, 500));
      assertEquals(score, main.lastScore);
      assertFalse(level.projectile.launched);
   }

   @Test
   public void reelsScrollInsideTheirBoxesAndLockOneByOne() {
      launch(12, 4);
      int boxY = 3 + main.fontHeight(5);
      int symbol = level.slotCharacters[2];
      frames(3, 80);
      assertTrue(level.slotCharacters[2] != symbol);
      while (level.slotProgress == 0) {
         frame(80);
      }
      // This checks columns 131, 136 and 141. Row boxY+1 and row boxY+14 are black, and the 12
      // rows between them are ICON.
      for (int x = 131; x < 143; x += 5) {
         assertEquals(0, pixel(x, boxY + 1));
         for (int y = boxY + 2; y < boxY + 14; ++y) {
            assertEquals(ICON, pixel(x, y));
         }
         assertEquals(0, pixel(x, boxY + 14));
      }

      frame(4100);
      assertTrue(level.slotFilled[0]);
      assertFalse(level.slotFilled[1]);
      assertEquals(0xff0000, pixel(130, boxY + 1));
      symbol = level.slotCharacters[0];
      frames(3, 80);
      assertEquals(symbol, level.slotCharacters[0]);
   }

   @Test
   public void threeSevensGiveAShotUnderThreeAndKeyZeroEmptiesAFullRow() {
      launch(12, 4);
      // Three locked 7s raise shots from 2 to 3 and clear the row. A second set of three leaves
      // shots at 3.
      level.shots = 2;
      lockReel(7);
      lockReel(7);
      lockReel(7);
      assertEquals(3, level.shots);
      assertEquals(0, level.filledSlots);
      lockReel(7);
      lockReel(7);
      lockReel(7);
      assertEquals(3, level.shots);

      lockReel(7);
      lockReel(0);
      lockReel(7);
      assertEquals(3, level.filledSlots);
      // Key code 48 is the 0 key in MIDP.
      press(48);
      assertEquals(0, level.filledSlots);
   }

   @Test
   public void aMatchedTargetPlaysItsLaunchSequenceAndIsThrownOn() {
      for (int index = 0; index < 6; ++index) {
         launch(0, 0);
         lockReel(index);
         lowWithTargetAhead(index);
         assertTrue(runUntilState(5, 40, 80));
         // The wave and the monkey stay shown until the next target comes.
         boolean waveBefore = level.waveShown, monkeyBefore = level.monkeyShown;
         press(FIRE);
         // Index 1 goes to state 11, and every other index goes to state 6.
         assertEquals(index == 1 ? 11 : 6, CatapultLevel.state);

         boolean choc = false, held = false, riding = false, wave = false, monkey = false;
         String before = level.message;
         String message = null;
         for (int i = 0; i < 300 && CatapultLevel.state != 3; ++i) {
            frame(300);
            choc |= level.chocShown;
            held |= level.projectile.held;
            riding |= level.projectile.riding;
            wave |= level.waveShown && !waveBefore;
            monkey |= level.monkeyShown && !monkeyBefore;
            if (level.showLabel && level.message != before) {
               message = level.message;
            }
         }

         String at = "index " + index;
         assertEquals(at, 3, CatapultLevel.state);
         assertEquals(200, level.projectile.velocityX);
         assertEquals(200, level.projectile.velocityY);
         assertEquals(0, level.filledSlots);
         assertFalse(level.projectile.riding);
         assertTrue(level.projectile.launched);
         assertEquals(at, index == 0, choc && held);
         assertEquals(at, index == 3, riding);
         assertEquals(at, index == 4, wave);
         assertEquals(at, index == 5, monkey);
         assertEquals(index == 2 ? "Hit!" : index == 5 ? "You win!" : null, message);
      }
   }
}
