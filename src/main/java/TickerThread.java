/**
 * Class TickerThread extends Thread.<br>
 * ---------------------------------------<br>
 * Loads the game's images once, beside the paint thread, so the loading bar
 * fills while they load.
 */

public class TickerThread extends Thread {

	private Game game;

	public TickerThread(Game game) {
		this.game = game;
	}

	/**
	 * Makes one loadImages call on the Game given to the constructor and returns, ending the
	 * thread.
	 */
	public void run() {
		game.loadImages();
	}
}
