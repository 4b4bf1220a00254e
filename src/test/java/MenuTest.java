/*
 * Walks the start-up screens, menu, help, settings, ranking and exit in name order on one game.
 * Its own start, unlike startGame, does not skip the logo, so the first test can watch states 1 to
 * 4 in turn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

	@BeforeClass
	public static void start() {
		Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
		waitFor(() -> display() != null && display().getCurrent() instanceof Game);
		game = (Game) display().getCurrent();
	}

	@Test
	public void test1LoadingLogoCopyrightTitleThenMenu() throws Exception {
		waitFor(() -> state() == 1);
		assertTrue((Boolean) get("loaded"));
		// The logo sound must be current while state 1 lasts, which needs sound on, as by default.
		waitFor(() -> Game.logoSound.equals(SoundController.current) && state() == 1);
		waitFor(() -> state() == 2);
		waitFor(() -> state() == 3);
		waitFor(() -> state() == 4);
		Object shortReads = shortReadsGame();
		Image image = (Image) shortReads.getClass().getMethod("loadPackedImage", int.class)
			.invoke(shortReads, 29943);
		// A packed image read through 100-byte reads must come out the same height as one read
		// normally.
		assertEquals(game.loadPackedImage(29943).getHeight(), image.getHeight());
	}

	@Test
	public void test2MenuWrapsAtBothEnds() {
		ItemPicker menu = (ItemPicker) get("menuPanel");
		assertEquals(6, menu.currentValue());
		press(UP);
		// UP from 6 wraps to 16, the exit item, and DOWN wraps back; keys 56 and 50 move down and
		// up.
		assertEquals(16, menu.currentValue());
		press(DOWN);
		assertEquals(6, menu.currentValue());
		press(56);
		assertEquals(9, menu.currentValue());
		press(50);
		assertEquals(6, menu.currentValue());
	}

	@Test
	public void test3HelpPagesAndGoesBack() {
		choose(14);
		assertEquals(14, state());
		press(DOWN);
		press(DOWN);
		assertEquals(2, ScrollList.topRow);
		press(UP);
		assertEquals(1, ScrollList.topRow);
		press(OK);
		assertEquals(4, state());
		choose(14);
		press(RIGHT_SOFT);
		assertEquals(4, state());
	}

	@Test
	public void test4SettingsChangeAndAreKept() {
		choose(12);
		assertEquals(12, state());
		press(RIGHT);
		assertEquals(1, Settings.options[0]);
		press(RIGHT);
		assertEquals(0, Settings.options[0]);
		press(LEFT);
		assertEquals(1, Settings.options[0]);
		press(UP);
		press(RIGHT);
		assertEquals("sound off", 1, Settings.options[2]);
		press(DOWN);
		press(DOWN);
		press(LEFT);
		press(LEFT);
		// After UP wraps from difficulty to sound, two DOWNs pass difficulty to speed, and two
		// LEFTs take speed 1 through 0 around to 4.
		assertEquals("speed wraps down", 4, Settings.options[1]);
		press(RIGHT);
		assertEquals(0, Settings.options[1]);
		press(LEFT_SOFT);
		assertEquals(4, state());

		Settings.options = new int[]{0, 1, 0};
		new Settings();
		// Rereading the store into a reset array shows that leaving the screen saved 1, 0 and 1.
		assertArrayEquals(new int[]{1, 0, 1}, Settings.options);
	}

	@Test
	public void test5RankingShowsAndGoesBack() {
		choose(13);
		assertEquals(13, state());
		press(OK);
		assertEquals(4, state());
	}

	@Test
	public void test9ExitEndsTheMidlet() {
		choose(16);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		assertNull(game.gameThread);
	}
}
