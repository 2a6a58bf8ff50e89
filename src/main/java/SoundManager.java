import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * One media player per sound id, loaded from /res/sound/<id>.wav the first time it is needed.
 * Sounds play only while Main.soundOn and not while the MIDlet is suspended. Where the device has
 * no audio the media errors are caught and the game stays silent.
 */
public class SoundManager {
   private javax.microedition.media.Player[] players = new javax.microedition.media.Player[16];
   private javax.microedition.media.Player current;
   public boolean suspended;

   public void load(int sound) {
      if (this.players[sound] != null) {
         return;
      }

      try {
         InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/res/sound/").append(sound).append(".wav").toString());
         javax.microedition.media.Player player = Manager.createPlayer(in, "audio/x-wav");
         player.realize();
         this.players[sound] = player;
      } catch (Exception e) {
      }
   }

   public void play(int sound) {
      if (!Main.soundOn || this.suspended) {
         return;
      }

      this.load(sound);
      this.stop();
      this.current = this.players[sound];
      if (this.current != null) {
         try {
            this.current.setMediaTime(0L);
            this.current.start();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Stops what is playing once sound is off or the MIDlet is suspended.
    */
   public void refresh() {
      if (!Main.soundOn || this.suspended) {
         this.stop();
      }
   }

   private void stop() {
      if (this.current != null) {
         try {
            this.current.stop();
         } catch (Exception e) {
         }
      }
   }
}
