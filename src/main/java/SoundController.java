/*
 * Plays one MIDI resource at a time: play always stops the previous player first and records the
 * name in current, which stop clears.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Class SoundController.<br>
 * ---------------------------------------<br>
 * Plays the game's MIDI sounds, one at a time.  Where no player can be
 * made or started (a machine with no sound device) the sound is skipped.
 */

public class SoundController {

	private static Player player;
	public static String current;		// The sound last started, until stop().

	/**
	 * Plays /name.mid; a loopCount of -1 repeats it until stop().
	 */
	public static void play(String name, int loopCount) {
		stop();
		current = name;
		try {
			player = Manager.createPlayer(
				SoundController.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			System.out.println("sound error:  " + e);
			// current keeps the name after a failure, so playMusic will not try that track again
			// until stop.
			player = null;
		}
	}

	public static void stop() {
		current = null;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			// close runs even when stop threw.
			player.close();
			player = null;
		}
	}
}
