import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's pictures from the jar's resources.
 */
public class ImageLoader {

   /**
    * Returns null when the resource is missing or is not an image.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Cuts the image into cols x rows frames. mirror 1 adds a mirrored copy of the rows below them,
    * so row 1 of a one-row strip faces the other way.
    */
   public Sprite loadSprite(String path, int cols, int rows, int mirror) {
      return new Sprite(loadImage(path), cols, rows, mirror == 1);
   }
}
