/*
 * Boots the game: the first startApp builds one Game canvas, shows it and starts it, and both
 * destroyApp and exitGame stop that Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Class GameMIDlet extends MIDlet.<br>
 * ---------------------------------------<br>
 * The start class: creates the Game canvas, shows it and starts its threads.
 */

public class GameMIDlet extends MIDlet {

	private Game game;

	public void startApp() {
		// startApp can run again after a pause; the null check keeps one Game and one start.
		if (game == null) {
			game = new Game(this);
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (game != null) game.stop();
	}

	/**
	 * Called by the Game when the menu's exit item is reached.
	 */
	public void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}
}
