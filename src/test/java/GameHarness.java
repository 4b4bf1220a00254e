/*
 * Shared helpers for the test classes: startGame launches the MIDlet headless, press sends a key
 * and waits until the game thread has taken it, and state, subState, get and set reach private
 * Game fields by reflection. Menu, pause and board helpers build on press, and shortReadsGame
 * makes a separate Game whose resource reads come in pieces.
 */
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode (memory record stores) and
 * drives it through the emulator's key events.  Each test class gets its own JVM.
 */
public abstract class GameHarness {

	static Game game;

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6,
		RIGHT_SOFT = -7;

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Starts the MIDlet and waits for the menu, skipping the logo with a key. */
	static void startGame() {
		// Loading the MIDlet with the system class loader makes the emulator's Game the same class
		// the tests cast to and read statics from.
		Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
		waitFor(() -> display() != null && display().getCurrent() instanceof Game);
		game = (Game) display().getCurrent();
		waitFor(() -> state() == 1);
		press(OK);
		waitFor(() -> state() == 4);
	}

	/** Presses a key and waits until the game has handled it. */
	static void press(int key) {
		// Setting lastKey to 999 first means even a repeat of the same key is waited for; the
		// press is done once lastKey holds it and pendingKey is back at 999.
		Game.lastKey = 999;
		display().keyPressed(key);
		display().keyReleased(key);
		waitFor(() -> Game.lastKey == key && Game.pendingKey == 999);
	}

	static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 20000);
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Fails the test once the timeout passes, 20 seconds by default, instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static int state() {
		return (Integer) get("state");
	}

	static int subState() {
		return (Integer) get("subState");
	}

	static Object get(String name) {
		try {
			Field field = Game.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field field = Game.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(game, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** From the menu: 开始, the mode, the instructions, and on to play. */
	static void startLevel(int mode) {
		choose(6);
		assertTrue(state() == 6);
		if (mode == 1) press(DOWN);
		press(OK);
		assertTrue(state() == 7);
		press(OK);
		waitFor(() -> state() == 11 && subState() == 6);
	}

	static void pause() {
		press(LEFT_SOFT);
		assertTrue(state() == 17);
	}

	static void resume() {
		press(RIGHT_SOFT);
		assertTrue(state() == 11);
	}

	/** While paused: empties the board and holds back new blocks. */
	static void clearBoard() {
		for (int i = 0; i < 100; i += 1) game.cells[i] = -1;
		// A high dropTimer keeps a new row from coming during a test; test8 measures its countdown
		// from this value.
		game.dropTimer = 100000;
		game.actionState = 0;
	}

	/** Moves the main menu to the item with the given state id and chooses it. */
	static void choose(int id) {
		choose("menuPanel", id);
	}

	static void choose(String picker, int id) {
		ItemPicker menu = (ItemPicker) get(picker);
		while (menu.currentValue() != id) press(DOWN);
		press(OK);
	}

	/**
	 * A Game of a class loaded anew, whose resource streams, like some phones', hand out at
	 * most 100 bytes a read or skip.
	 */
	static Object shortReadsGame() throws Exception {
		ClassLoader loader = new ClassLoader(Game.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve)
				throws ClassNotFoundException {
				// Only Game is defined anew; every other class still comes from the parent, so the
				// copy shares their statics while keeping its own.
				if (!name.equals("Game")) return super.loadClass(name, resolve);
				try {
					// Paths.get needs a file URI, so Game.class must sit in a directory rather
					// than a jar.
					URI file = getParent().getResource("Game.class").toURI();
					byte[] code = Files.readAllBytes(Paths.get(file));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				// Resource lookups by the new Game class reach this loader, so all of its
				// resources come through this filter.
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}

					public long skip(long n) throws IOException {
						return super.skip(Math.min(n, 100));
					}
				};
			}
		};
		// The cast passes one null argument, a Game with no MIDlet, rather than a null argument
		// array.
		return loader.loadClass("Game").getConstructor(GameMIDlet.class)
			.newInstance((Object) null);
	}
}
