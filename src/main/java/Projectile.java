import javax.microedition.lcdui.Graphics;

/**
 * What the catapult throws. x is a world x in px, y a screen y in px (negative above the top);
 * velocities are in tenths of a px per frame, velocityY positive upward. The tenths left over by
 * each move are carried to the next, so slow speeds still move.
 */
public class Projectile {
   // Tenths of a px per frame that gravity takes from velocityY each frame.
   private static final int GRAVITY = 5;
   // The downward speed of a dive.
   private static final int DIVE_SPEED = 200;
   // A bounce keeping less upward speed than this comes to rest.
   private static final int REST_SPEED = 20;

   private Main main;
   private CatapultLevel level;
   private Sprite sprite;
   private int carryX;
   private int carryY;
   // Set and cleared by the index 0 launch sequence; drawn with its own frame.
   private boolean launchPose;

   public int x;
   public int y;
   public int prevX;
   public int prevY;
   public int velocityX;
   public int velocityY;
   public int angle;
   public boolean launched;
   public boolean diving;
   public boolean bouncing;
   public boolean invincible;
   public int pose;
   public boolean riding;
   public boolean held;
   public boolean moving;
   public int arcY;
   public boolean attached;
   public boolean hudHidden;

   public Projectile(Main main, CatapultLevel level) {
      this.main = main;
      this.level = level;
      this.reset();
   }

   public void loadSprites() {
      // Frames: 0 normal, 1 strike, 2 held, 3 launching.
      this.sprite = this.main.resources.loadSprite(new StringBuffer().append("/res/spritesize/").append(Main.spriteSize).append("/ingame_projectile.png").toString(), 4, 1, 0);
   }

   public int getWidth() {
      return this.sprite.width;
   }

   public int getHeight() {
      return this.sprite.height;
   }

   /**
    * A placement is no travel: the previous position moves with it.
    */
   public void setX(int x) {
      this.x = x;
      this.prevX = x;
   }

   public void setY(int y) {
      this.y = y;
      this.prevY = y;
   }

   /**
    * Back to before the launch: in the catapult, still.
    */
   public void reset() {
      this.setX(24);
      this.setY(this.level.groundY - 56);
      this.velocityX = 0;
      this.velocityY = 0;
      this.carryX = 0;
      this.carryY = 0;
      this.launched = false;
      this.diving = false;
      this.bouncing = false;
      this.riding = false;
      this.held = false;
      this.launchPose = false;
      this.moving = false;
      this.pose = 0;
   }

   /**
    * Flies from where it is with the velocities it has; startGame has set them and launched.
    */
   public void launch() {
      this.moving = true;
      this.bouncing = false;
      this.diving = false;
      this.pose = 0;
   }

   /**
    * Stops it where it is for the score screen; launched holds, so the score stays.
    */
   public void finish() {
      this.velocityX = 0;
      this.velocityY = 0;
      this.moving = false;
      this.diving = false;
   }

   public void setDiving(boolean diving) {
      this.diving = diving;
   }

   public void setLaunched(boolean launching) {
      this.launchPose = launching;
   }

   /**
    * One flight frame: gravity, or the steep fall of a dive, then the move. On the ground it
    * bounces, losing speed, and when too slow it comes to rest and the round ends in state 12.
    */
   public void update() {
      this.prevX = this.x;
      this.prevY = this.y;
      if (!this.moving) {
         return;
      }

      if (this.diving) {
         this.velocityY = -DIVE_SPEED;
      } else {
         this.velocityY -= GRAVITY;
      }

      this.carryX += this.velocityX;
      this.carryY -= this.velocityY;
      this.x += this.carryX / 10;
      this.y += this.carryY / 10;
      this.carryX %= 10;
      this.carryY %= 10;

      if (this.y + this.getHeight() >= this.level.groundY) {
         this.y = this.level.groundY - this.getHeight();
         this.carryY = 0;
         this.diving = false;
         this.bouncing = true;
         this.velocityY = -this.velocityY / 2;
         this.velocityX = this.velocityX * 3 / 4;
         if (this.velocityY < REST_SPEED) {
            if (this.invincible) {
               this.velocityY = REST_SPEED * 3;
               this.velocityX = Math.max(this.velocityX, REST_SPEED * 3);
            } else {
               this.velocityX = 0;
               this.velocityY = 0;
               this.moving = false;
               this.level.setState(12);
            }
         }
      }
   }

   /**
    * The end of a strike: a new push upward and forward.
    */
   public void resumeFlight() {
      this.pose = 0;
      this.bouncing = false;
      this.moving = true;
      this.velocityX += 60;
      this.velocityY = 150;
   }

   /**
    * The end of a target's reaction: a launch throws it hard, a plain landing bounces it on.
    */
   public void applyHit(int index, boolean launching) {
      this.riding = false;
      this.held = false;
      this.launchPose = false;
      this.launch();
      if (launching) {
         this.velocityX = 200;
         this.velocityY = 200;
      } else {
         this.velocityX = Math.max(this.velocityX, 60);
         this.velocityY = 100;
      }
   }

   /**
    * The y of the ride for index 3: hops of 16 px, one every 64 px of x.
    */
   public int arcAt(int x) {
      int step = x % 64;
      if (step >= 32) {
         step = 64 - step;
      }

      return this.y - step / 2;
   }

   /**
    * Box overlap with the player's frame; pixelLevel is false at the caller and only boxes are
    * tested.
    */
   public boolean hits(Player player, int cameraX, boolean pixelLevel) {
      int left = this.x - cameraX;
      int top = this.y;
      int playerLeft = player.posX - cameraX;
      return CatapultLevel.rectsOverlap(left, playerLeft, left + this.getWidth(), playerLeft + player.spriteWidth, top, player.posY, top + this.getHeight(), player.posY + player.spriteHeight);
   }

   public void draw(Graphics g, int cameraX) {
      this.sprite.draw(g, this.x - cameraX, this.riding ? this.arcY : this.y, this.frame(), 0, 0);
   }

   /**
    * The sky view follows it: it stays in the middle of the screen while the sky moves.
    */
   public void drawInSky(Graphics g) {
      this.sprite.draw(g, this.x - this.level.cameraX, this.main.screenHeight / 2 - this.getHeight() / 2, this.frame(), 0, 0);
   }

   private int frame() {
      if (this.held) {
         return 2;
      } else if (this.launchPose) {
         return 3;
      }

      return this.pose;
   }
}
