import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames: cols across and rows down one image. A mirrored sprite has twice the
 * rows; each row past the image's own draws the matching image row mirrored, so it faces the other
 * way.
 */
public class Sprite {
   private Image image;
   private int rows;
   private boolean mirrored;
   public int width;
   public int height;

   public Sprite(Image image, int cols, int rows, boolean mirrored) {
      this.image = image;
      this.rows = rows;
      this.mirrored = mirrored;
      this.width = image.getWidth() / cols;
      this.height = image.getHeight() / rows;
   }

   public void draw(Graphics g, int x, int y, int frame, int row, int transform) {
      this.drawClipped(g, x, y, frame, row, -1, -1, transform, true, false);
   }

   /**
    * Draws part of a frame at x, y; -1 means no cut. With fromBottom false the first cutX columns
    * and cutY rows are dropped, so the frame seems to move up and left out of its box; with
    * fromBottom true only the first width - cutX columns and height - cutY rows are drawn, so the
    * frame seems to come in from below. flag is true at every caller and changes nothing.
    */
   public void drawClipped(Graphics g, int x, int y, int frame, int row, int cutX, int cutY, int transform, boolean flag, boolean fromBottom) {
      int srcX = frame * this.width;
      int srcY = row * this.height;
      int w = this.width;
      int h = this.height;
      if (this.mirrored && row >= this.rows) {
         srcY = (row - this.rows) * this.height;
         transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      }

      if (cutX > 0) {
         w -= cutX;
         if (!fromBottom) {
            srcX += cutX;
         }
      }

      if (cutY > 0) {
         h -= cutY;
         if (!fromBottom) {
            srcY += cutY;
         }
      }

      if (w > 0 && h > 0) {
         g.drawRegion(this.image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
