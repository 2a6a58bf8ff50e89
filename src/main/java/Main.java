import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game, runs one game frame each time the screen paints, and holds the
 * texts, fonts, sounds and soft-key labels the level uses.
 */
public class Main extends MIDlet {
   public static CatapultLevel catapultLevel;
   // The folder under /res/spritesize/ that holds the sprites for this screen width.
   public static int spriteSize = 176;
   public static boolean soundOn = true;
   public static boolean soundDisabled = false;
   public static SoundManager soundManager;
   public static boolean dialogOpen;
   public static boolean cheatsEnabled;
   // Changed by the Up and Down keys.
   public static int bonusTimer;

   public GameScreen gameScreen;
   public Graphics graphics;
   public int screenWidth;
   public int screenHeight;
   public ImageLoader resources;
   public Sprite iconSprite;
   public boolean startPaused;
   public boolean softKey1Shown;
   public boolean softKey2Shown;
   public String softKey1Label;
   public String softKey2Label;
   public int pursuitDistance;
   public long lastScore;
   public int lastHeight;

   public String textPause = "Pause";
   public String textPaused = "Paused";
   public String textContinue = "Continue";
   public String textHeight = "Height ";
   public String textScore = "Score ";
   public String textNext = "Next";
   public String textQuit = "Quit";
   public String textResume = "Resume";
   public String textYes = "Yes";
   public String textNo = "No";
   public String textMissed = "Missed!";
   public String textBonus = "Bonus";
   public String textMatch = "Match! Fire to launch";
   public String textIntro = "Fly!";
   public String textLanded = "Landed!";
   public String textGameOverTitle = "Game over";
   public String textGameOverLine = "What a flight!";
   public String textFinalScore = "Score";
   public String textRoundEnd = "Round over";
   public String textStrike = "Strike!";
   public String msgWin = "You win!";
   public String msgHit = "Hit!";

   // 0 while a game runs; a level result or Player's call waits here for the frame step.
   private int state;
   private Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   private Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private Font digitFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

   /**
    * The first call builds the game; a call after pauseApp resets the level, which then opens on
    * the resume screen.
    */
   protected void startApp() {
      if (this.gameScreen == null) {
         cheatsEnabled = "true".equals(this.getAppProperty("Cheats"));
         this.gameScreen = new GameScreen(this, 0, true);
         this.graphics = this.gameScreen.bufferGraphics;
         this.screenWidth = this.gameScreen.getWidth();
         this.screenHeight = this.gameScreen.getHeight();
         this.pursuitDistance = this.screenWidth;
         this.resources = new ImageLoader();
         soundManager = new SoundManager();
         catapultLevel = new CatapultLevel(this);
         this.loadStages();
      } else if (this.startPaused) {
         catapultLevel.reset();
      }

      // Setting the screen that is already current would hide it once more, which pauses the level.
      if (Display.getDisplay(this).getCurrent() != this.gameScreen) {
         Display.getDisplay(this).setCurrent(this.gameScreen);
      }

      this.gameScreen.start();
   }

   protected void pauseApp() {
      this.gameScreen.stop();
      this.startPaused = true;
      soundManager.suspended = true;
      soundManager.refresh();
   }

   protected void destroyApp(boolean unconditional) {
      this.gameScreen.stop();
      soundManager.suspended = true;
      soundManager.refresh();
   }

   /**
    * Continue on the resume screen: sound may play again.
    */
   public void onResume() {
      soundManager.suspended = false;
   }

   private void loadStages() {
      for (int stage = 0; stage <= 17; ++stage) {
         catapultLevel.loadStage(stage);
      }
   }

   /**
    * One game frame, run by GameScreen.renderFrame before the back buffer reaches the screen.
    */
   public void runFrame() {
      long now = System.currentTimeMillis();
      int delta = (int)(now - GameScreen.lastFrameTime);
      GameScreen.lastFrameTime = now;
      int result = catapultLevel.update(delta);
      if (result != 0) {
         this.setState(result);
      }

      if (this.state == 4) {
         this.destroyApp(true);
         this.notifyDestroyed();
      } else if (this.state == 16) {
         // A new game on the title.
         this.state = 0;
         catapultLevel.reset();
         this.loadStages();
      }

      if (this.softKey1Shown) {
         this.drawSoftKey(this.softKey1Label, 1);
      }

      if (this.softKey2Shown) {
         this.drawSoftKey(this.softKey2Label, this.screenWidth - 1 - this.stringWidth(this.softKey2Label, 5));
      }
   }

   private void drawSoftKey(String label, int x) {
      int y = this.screenHeight - this.fontHeight(5) - 1;
      this.graphics.setColor(15921659);
      this.graphics.fillRect(x - 1, y - 1, this.stringWidth(label, 5) + 2, this.fontHeight(5) + 2);
      this.drawString(label, x, y, 5, false);
   }

   public void setState(int state) {
      this.state = state;
   }

   /**
    * Keys reach the game through GameScreen.keyPressed, so there is nothing to poll.
    */
   public void pollInput() {
   }

   /**
    * Group 1 is the in-game HUD: its icon strip.
    */
   public void loadGroup(int group) {
      if (group == 1) {
         this.iconSprite = this.resources.loadSprite(new StringBuffer().append("/res/spritesize/").append(spriteSize).append("/ingame_icons.png").toString(), 9, 1, 0);
      }
   }

   public void loadItem(int sound) {
      soundManager.load(sound);
   }

   public void playSound(int sound) {
      soundManager.play(sound);
   }

   /**
    * Font 0 is for messages, 5 for labels and 6 for digits. Text is black, on the light boxes the
    * level fills first; centred text is centred on the screen and ignores x.
    */
   public void drawString(String text, int x, int y, int font, boolean centred) {
      Font f = this.font(font);
      if (centred) {
         x = (this.screenWidth - f.stringWidth(text)) / 2;
      }

      this.graphics.setFont(f);
      this.graphics.setColor(0);
      this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public int fontHeight(int font) {
      return this.font(font).getHeight();
   }

   public int stringWidth(String text, int font) {
      return this.font(font).stringWidth(text);
   }

   private Font font(int font) {
      if (font == 5) {
         return this.labelFont;
      } else if (font == 6) {
         return this.digitFont;
      }

      return this.messageFont;
   }
}
