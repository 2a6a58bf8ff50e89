/**
 * A stretch of ground: where it starts, how long it runs and how high it is.
 */
public class Segment {
   public int start;
   public int length;
   public int height;

   public Segment(int start, int length, int height) {
      this.start = start;
      this.length = length;
      this.height = height;
   }
}
