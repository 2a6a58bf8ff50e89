/*
 * Animates a sprite-sheet character for the catapult level and runs scripted sequences that move
 * the projectile, the monkey and on-screen markers. The sheet is laid out as idle frames, then run
 * frames, then extra frames, and frameIndex points into it. startRun and startExit set the loop
 * length before advance is called once per frame. When launching, advance hands off to step, whose
 * action code picks one of several phased scripts timed by level.frameDelta, phase and phaseTimer.
 * The scripts write straight into shared level fields such as chocX, showLabel, message, targetX
 * and the static score.
 */
import javax.microedition.lcdui.Graphics;

public class Player {
   private Main main;
   private GameScreen screen;
   private CatapultLevel level;

   public Sprite sprite;
   private int idleFrames;
   private int runFrames;
   private int exitFrames;
   private int frameIndex = 0;
   public int posX;
   public int posY;
   public int spriteWidth;
   public int spriteHeight;
   public int phase;
   public int phaseTimer;
   public String name;
   public int loopFrames;

   public Player(Main main, CatapultLevel level) {
      this.main = main;
      this.screen = main.gameScreen;
      this.level = level;
   }

   /**
    * exitFrames is set to the run count as well, so the exit loop is as long as the run loop. The
    * sheet is one row of idle+run+extra frames, and posY puts the sprite's bottom edge on groundY.
    */
   public void load(String name, int idle, int run, int extra) {
      this.name = name;
      this.runFrames = run;
      this.exitFrames = run;
      this.idleFrames = idle;
      this.sprite = this.main.resources.loadSprite(new StringBuffer().append("/res/spritesize/").append(Main.spriteSize).append("/").append(name).append("_set.png").toString(), this.idleFrames + run + extra, 1, 0);
      this.spriteWidth = this.sprite.width;
      this.spriteHeight = this.sprite.height;
      this.posY = this.level.groundY - this.spriteHeight;
   }

   /**
    * Draws at groundY minus the current sprite height rather than at posY, so the sprite stays on
    * the ground; cameraX turns world x into screen x.
    */
   public void draw(Graphics g, int cameraX) {
      if (this.sprite != null) {
         this.spriteWidth = this.sprite.width;
         this.sprite.draw(g, this.posX - cameraX, this.level.groundY - this.sprite.height, this.frameIndex, 0, 0);
      }

   }

   /**
    * Level indices 2 and 3 start on frames 1 and 2; every other level starts on frame 0.
    */
   public void updateFrame() {
      this.frameIndex = 0;
      if (this.level.currentIndex == 3) {
         this.frameIndex = 2;
      }

      if (this.level.currentIndex == 2) {
         this.frameIndex = 1;
      }

   }

   public void startRun() {
      this.loopFrames = this.runFrames;
      this.frameIndex = 1;
      if (this.level.currentIndex == 3 || this.level.currentIndex == 2) {
         this.frameIndex = 0;
      }

   }

   /**
    * Outside levels 0, 4 and 5 the frame jumps to the first one after the idle and run frames,
    * while those three levels keep the current frame. Phase state is reset so that step begins a
    * fresh script.
    */
   public void startExit() {
      this.loopFrames = this.exitFrames;
      if (this.level.currentIndex != 5 && this.level.currentIndex != 0 && this.level.currentIndex != 4) {
         this.frameIndex = this.idleFrames + this.runFrames;
      }

      this.phaseTimer = 0;
      this.phase = 0;
   }

   /**
    * Without a launch, this advances one frame, holds on the last loop frame and returns true once
    * it is reached.
    */
   public boolean advance(boolean launching, int action) {
      if (launching) {
         return this.step(action);
      } else {
         ++this.frameIndex;
         // For example, with 2 idle frames and a loop of 3, indices run up to 4; reaching 5 clamps
         // back to 4 and reports the loop as done.
         if (this.frameIndex >= this.idleFrames + this.loopFrames) {
            this.frameIndex = this.idleFrames + this.loopFrames - 1;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The action code picks the script, and each call advances it by one frame and returns true
    * once it has finished. Most timers add level.frameDelta, so limits such as 512 and 1280 are in
    * those units, while phase 1 of action 0 counts calls.
    */
   public boolean step(int action) {

      if (action == 0) {
         if (this.phase == 0) {

            // Phase 0 waits 512 units, then switches to the frame after the loop, shows the choc
            // sprite 5 px left of and 5 px below the player, and moves to phase 1.
            this.phaseTimer += this.level.frameDelta;

            if (this.phaseTimer >= 512) {

               this.frameIndex = this.idleFrames + this.loopFrames;

               ++this.phase;

               this.level.chocShown = true;
               this.level.chocX = this.posX - 5;
               this.level.chocY = this.posY + 5;
               this.phaseTimer = 0;
            }
         } else if (this.phase == 1) {

           // The choc sprite rises diagonally 2 px per call for 9 calls, 18 px in all, and is then
           // hidden while the projectile is marked held.
           this.level.chocX -= 2;
           this.level.chocY -= 2;


            ++this.phaseTimer;
            if (this.phaseTimer == 9) {
               ++this.phase;

               this.level.projectile.held = true;
               this.level.chocShown = false;
               this.phaseTimer = 0;
            }
         } else if (this.phase == 2) {

            this.phaseTimer += this.level.frameDelta;

            // After 1280 units in hand the projectile is released and launched; phase 3 waits
            // another 1280 units, then clears the launched flag and ends the script.
            if (this.phaseTimer >= 1280) {
               this.level.projectile.held = false;
               this.level.projectile.setLaunched(true);
               ++this.phase;
               this.phaseTimer = 0;
            }
         } else if (this.phase == 3) {
            this.phaseTimer += this.level.frameDelta;
            if (this.phaseTimer >= 1280) {
               this.level.projectile.setLaunched(false);
               return true;
            }
         }


         // Keep updating the animation
         return false;
      } else if (action == 5) {

         // The monkey moves 4 px per call toward cameraX; overshooting is clamped to
         // cameraX and sets state 16.
         if (this.level.monkeyX < this.level.cameraX) {
            this.level.monkeyX += 4;
            if (this.level.monkeyX > this.level.cameraX) {
               this.level.monkeyX = this.level.cameraX;
               this.frameIndex = this.idleFrames + this.loopFrames;
               this.main.setState(16);
            }

            return false;

         } else {


            if (this.phase == 0) {
               ++this.frameIndex;
               if (this.frameIndex > this.idleFrames + this.loopFrames + this.exitFrames) {
                  this.frameIndex = this.idleFrames + this.loopFrames;
               }

               this.posX += 8;
               // Runs 8 px per call until it is more than pursuitDistance past cameraX.
               if (this.posX - this.level.cameraX > this.main.pursuitDistance) {
                  this.phase = 1;
               }

               return false;
            } else if (this.phase == 1) {

               // Once far enough ahead, the player is parked 100 px further on and the win message
               // stays up until phaseTimer reaches 1280.
               this.posX = this.level.cameraX + this.main.pursuitDistance + 100;
               this.level.showLabel = true;
               this.level.message = this.main.msgWin;
               this.phaseTimer += this.level.frameDelta;
               return this.phaseTimer >= 1280;
            }
         }
      } else if (action == 2) {
         // Frame 3 is held for 512 units before the hit message appears, and after another 512
         // units the frame moves to 4, which ends the script on the next call.
         if (this.frameIndex == 3) {
            this.phaseTimer += this.level.frameDelta;
            if (this.phaseTimer >= 512) {

               if (!this.level.showLabel) {

                   this.level.showLabel = true;
                   this.level.message = this.main.msgHit;
               } else {
                  ++this.frameIndex;
               }

               this.phaseTimer = 0;
               return false;
            }
         } else if (this.frameIndex == 4) {
            return true;
         }

         return false;
      } else if (action == 3) {
         // Phase 0 pushes the player, the projectile and targetX 8 px per call until 9472 units
         // pass, keeping the frame between 2 and 3 once it goes past 3. It then places the label
         // and impact markers, stops the projectile one step further on and switches to phase 1.
         this.phaseTimer += this.level.frameDelta;
         if (this.phase == 0) {
            if (this.phaseTimer >= 9472) {
               this.phaseTimer = 0;
               this.frameIndex = 0;
               this.phase = 1;
               // Place the impact and marker sprites around the projectile and the player
               this.level.labelX = this.level.projectile.x - this.level.starburstSprite2.width / 4;
               this.level.labelY = this.level.projectile.y + this.level.projectile.getHeight() - this.level.starburstSprite2.height / 2 - 5;
               this.level.labelOffsetX = this.posX - this.level.cameraX + this.spriteWidth / 2 - this.level.starburstSprite.width / 2;
               this.level.labelOffsetY = this.level.projectile.y - 2;
               this.level.projectile.moving = false;
               this.level.projectile.x += 8;
               this.level.projectile.arcY = this.level.projectile.arcAt(this.level.projectile.x);
               // Adds only the distance since prevX, so each pixel of travel scores once.
               CatapultLevel.score += this.level.projectile.x - this.level.projectile.prevX;
               this.level.projectile.prevX = this.level.projectile.x;
               this.level.updateCamera();
               return false;
            }

            ++this.frameIndex;
            if (this.frameIndex > 3) {
               this.frameIndex = 2;
            }

            this.posX += 8;
            this.level.projectile.x += 8;
            this.level.projectile.arcY = this.level.projectile.arcAt(this.level.projectile.x);
            CatapultLevel.score += this.level.projectile.x - this.level.projectile.prevX;
            this.level.projectile.prevX = this.level.projectile.x;
            this.level.targetX += 8;
            this.level.updateCamera();
            return false;
         } else if (this.phase == 1) {
            // Phase 1 steps from frame 0 to frame 1, then finishes on the following call while
            // holding frame 1.
            ++this.frameIndex;
            if (this.frameIndex > 1) {
               this.frameIndex = 1;
               return true;
            } else {
               return false;
            }
         }

      } else if (action == 4) {
         // Shows the wave sprite 16 px right of and above the player, and finishes at once.
         this.frameIndex = this.idleFrames + this.runFrames;
         this.level.waveShown = true;
         this.level.waveX = this.posX + 16;
         this.level.waveY = this.posY - 16;
         return true;

      } else {
   		 // Any other action code plays on through the exit frames and finishes when it reaches the
   		 // last one, at idle+loop+exit.
   		 ++this.frameIndex;
          if (this.frameIndex > this.idleFrames + this.loopFrames + this.exitFrames) {
             this.frameIndex = this.idleFrames + this.loopFrames + this.exitFrames;
             return true;
          } else {
             return false;
          }

      }

      // Reached when action 5 or action 3 has a phase outside the ones its script handles.
      return false;
   }
}
