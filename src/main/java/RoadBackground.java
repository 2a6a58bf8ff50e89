/*
 * Builds a randomly laid-out roadside of 30 decoration tiles once, then draws the sky, a repeating
 * road strip and those tiles, scrolled by the level's score. The constructor loads the road image
 * and four tile images into static fields. It picks tile types with limits on repeats, spaces the
 * tiles out starting at x 300, and records the total length in roadLength. drawRoad maps the score
 * plus a one-shot labelShift onto that length each frame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadBackground {
   private GameScreen screen;
   private ImageLoader loader;
   private boolean active;
   private boolean ready;
   public Vector entities;
   public Segment groundSegment;
   public static Image roadImage;
   public static Image[] tileImages;
   public int[] tileSpacing;
   public byte[] tileTypes;
   public int[] tileX;

   public static int scrollOffset = 0;
   public static int roadLevel = -990;
   public static int roadLength = 0;

   public RoadBackground(GameScreen screen, ImageLoader loader, Sprite sprite, String name) {
      tileImages = new Image[4];
      roadImage = ImageLoader.loadImage("/road.png");

      int index;
      for(index = 0; index < tileImages.length; ++index) {
         tileImages[index] = ImageLoader.loadImage(new StringBuffer().append("/img").append(index).append(".png").toString());
      }

      this.tileSpacing = new int[30];
      Random random = new Random();
      this.tileTypes = new byte[this.tileSpacing.length];
      this.tileX = new int[this.tileSpacing.length];
      int placed = 0;
      int skipped = 0;

      int tile;
      for(tile = 0; tile < this.tileSpacing.length; ++tile) {
         // Math.abs of the remainder gives a type from 0 to 3.
         this.tileTypes[tile] = (byte)Math.abs(random.nextInt() % tileImages.length);
         if (tile >= 2) {
            byte previous = this.tileTypes[tile - 1];
            byte beforePrevious = this.tileTypes[tile - 2];
            // Ensure no triple repeat images
            while(previous == this.tileTypes[tile] && beforePrevious == this.tileTypes[tile]) {
               this.tileTypes[tile] = (byte)Math.abs(random.nextInt() % tileImages.length);
            }

            // Tile type 3 may not follow another type 3 within two tiles
            if (this.tileTypes[tile] == 3 && (previous == 3 || beforePrevious == 3)) {
               this.tileTypes[tile] = 0;
            }

            // Tile type 2 may not follow another type 2 within two tiles
            if (this.tileTypes[tile] == 2 && (previous == 2 || beforePrevious == 2)) {
               this.tileTypes[tile] = 1;
            }
         }

         // Gap between tiles, from 20 to 49
         this.tileSpacing[tile] = Math.abs(random.nextInt() % 30) + 20;
      }

      this.tileX[0] = 300;

      for(tile = 1; tile < this.tileSpacing.length; ++tile) {
         // Each tile starts after the previous tile's width plus its own gap; for example, a 40 px
         // first tile and a gap of 25 put the second tile at 365.
         this.tileX[tile] = this.tileX[tile - 1] + this.tileSpacing[tile] + tileImages[this.tileTypes[tile - 1]].getWidth();
      }

      // roadLength leaves 100 px past the start of the last tile.
      roadLength = this.tileX[this.tileX.length - 1] + 100;
      this.entities = new Vector();
      this.groundSegment = new Segment(0, 600, 40);
      this.entities.addElement(this.groundSegment);
      this.screen = screen;
      this.loader = loader;
      this.active = true;
      this.ready = false;
   }

   // Draws the sky, the scrolling road and the roadside tiles
   public void drawRoad(int offsetX, int offsetY) {
      if (this.active) {
         Graphics g = this.screen.screenGraphics;
         g.setColor(8060927);
         g.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
         g.fillRect(0, 0, this.screen.getWidth(), this.screen.getHeight());

         // The scroll wraps at the last tile's x and then adds 100, so the layout repeats as the
         // score grows, and labelShift is used once and then cleared. For example, a last tile at
         // 1500 and a score of 1600 give a scroll of 200.
         int scroll = (int)((CatapultLevel.score + CatapultLevel.labelShift)%this.tileX[this.tileX.length - 1] + 100L);
         CatapultLevel.labelShift = 0;
         // The road strip is offset by the scroll modulo a quarter of its width, so it repeats in
         // steps of that quarter.
         g.drawImage(roadImage, -(scroll % (roadImage.getWidth() / 4)), this.screen.getHeight() - roadImage.getHeight(), 0);
         g.setColor(0);

         for(int index = 0; index < this.tileX.length; ++index) {
            // Tiles stand on the road strip, their bottoms 5 px below its top edge; all 30 are
            // drawn each frame, including those off screen.
            g.drawImage(tileImages[this.tileTypes[index]], this.tileX[index] - scroll, this.screen.getHeight() - tileImages[this.tileTypes[index]].getHeight() + 5 - roadImage.getHeight(), 0);
         }

      }
   }
}
