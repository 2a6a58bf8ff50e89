/**
 * Empty hooks: resetState and handleEvent do nothing when called.
 */
public class Stub {
   public static void resetState() {
   }
	public static void handleEvent(int value) {
	}
}
