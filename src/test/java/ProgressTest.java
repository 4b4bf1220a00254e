/*
 * Plays one saved game through its progress events (level end, save and load, lost lives, name
 * entry, ending, pause menu) by pausing the running game, editing its board and counters,
 * resuming, then waiting for the state and subState the game reaches. NAME_ASCENDING order is
 * needed because each test continues where the previous one left off: test2 loads the record test1
 * saved, and test3 plays the game test2 loaded.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends GameHarness {

	@BeforeClass
	public static void start() {
		startGame();
	}

	/** While playing: the next tick completes the incoming row. */
	static void raiseRowNow(boolean topOut) {
		// The board is edited only while paused, so the game tick never sees a half-built board.
		pause();
		clearBoard();
		game.cells[95] = 1;
		// With topOut a second cell is placed at index 5; test3 shows that this rise then costs a
		// life instead of only adding a row.
		if (topOut) game.cells[5] = 1;
		game.incomingCount = 10;
		resume();
	}

	/** While playing: the game ends on the next tick with the given score. */
	static void loseTheLastLife(int score) {
		pause();
		// With lives at 1 the top-out below ends the game, and the score set here is the one the
		// ranking sees.
		game.lives = 1;
		Game.totalScore = score;
		resume();
		raiseRowNow(true);
	}

	static void toMenu() {
		pause();
		choose("pauseMenu", 4);
		assertEquals(4, state());
	}

	@Test
	public void test1LevelEndSavesAndNextLevelStarts() throws Exception {
		choose(6);
		press(OK);
		press(OK);
		waitFor(() -> subState() == 4);
		// The start sound plays first and the music replaces it later, so the second check has to
		// wait.
		assertEquals(Game.startSound, SoundController.current);
		waitFor(() -> Game.musicSound.equals(SoundController.current));
		pause();
		// Row counts already at the target make the raised row end the level.
		game.completedRows = game.targetRows;
		Game.totalScore = 100;
		resume();
		raiseRowNow(false);
		waitFor(() -> subState() == 7);
		assertEquals(Game.levelUpSound, SoundController.current);
		waitFor(() -> get("resultScreen") != null);
		// The box's time on screen is measured from when it appears to when it goes, and must
		// reach 2000 ms.
		long shown = System.currentTimeMillis();
		waitFor(() -> get("resultScreen") == null);
		long up = System.currentTimeMillis() - shown;
		assertTrue("result box up for " + up + " ms", up >= 2000);
		waitFor(() -> game.levelIndex == 1 && subState() == 6);
		// 1690 = 100 set above + 990 + 600, which the message gives as 99 empty cells and 3 lives.
		assertEquals("99 empty cells and 3 lives", 100 + 990 + 600, Game.totalScore);
		assertEquals("level 2 of 0.bin", 36, game.dropInterval);

		RecordStore store = RecordStore.openRecordStore(Game.saveStoreName, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		int[] saved = new int[5];
		for (int i = 0; i < 5; i += 1) saved[i] = in.readInt();
		// Record 1 holds five ints; the 1, 3 and 1690 match the levelIndex, lives and score that
		// test2 gets back on load.
		assertArrayEquals(new int[]{0, 0, 1, 3, 1690}, saved);
	}

	@Test
	public void test2LoadResumesTheSavedGame() {
		toMenu();
		// The score is zeroed first so that the 1690 below can only have come from the save.
		Game.totalScore = 0;
		choose(9);
		waitFor(() -> state() == 11 && subState() == 6);
		assertEquals(1, game.levelIndex);
		assertEquals(3, game.lives);
		assertEquals(1690, Game.totalScore);
		assertEquals(0, game.gameMode);
	}

	@Test
	public void test3ToppingOutCostsALifeAndRestartsTheLevel() {
		raiseRowNow(true);
		waitFor(() -> subState() == 8);
		assertEquals(Game.deadSound, SoundController.current);
		waitFor(() -> subState() == 6);
		assertEquals(2, game.lives);
		assertEquals(1, game.levelIndex);
		assertEquals(0, game.completedRows);
	}

	@Test
	public void test4LastLifeBelowTheTableGoesToTheMenu() {
		// A score of 0 does not enter the ranking, so the game returns straight to state 4.
		loseTheLastLife(0);
		waitFor(() -> state() == 4);
	}

	@Test
	public void test5NameEntryPutsTheScoreInTheRanking() {
		startLevel(0);
		loseTheLastLife(500);
		waitFor(() -> state() == 20);
		HelpPanel ranking = (HelpPanel) get("rankingPanel");
		press(UP);
		assertEquals(21, ranking.cursor);
		press(DOWN);
		press(RIGHT);
		press(OK);
		press(DOWN);
		press(OK);
		press(LEFT);
		press(OK);
		assertEquals("BIH", ranking.name);
		press(DOWN);
		press(DOWN);
		press(LEFT);
		press(LEFT);
		assertEquals(26, ranking.cursor);
		press(OK);
		press(RIGHT);
		// The saved name is "BI" and not the "BIH" built above, so the presses since that check
		// removed its last letter.
		press(OK);
		assertEquals(13, state());
		assertEquals("BI", ranking.names[0]);
		assertEquals(500, ranking.scores[0]);
		press(OK);

		// A new panel reads the ranking back, so these checks show the entry was stored and not
		// only held in memory.
		HelpPanel reloaded = new HelpPanel();
		assertEquals("BI", reloaded.names[0]);
		assertEquals(500, reloaded.scores[0]);
		assertEquals(0, reloaded.scores[1]);
	}

	@Test
	public void test6RightSoftKeyLeavesTheEntryWithNoRow() {
		startLevel(0);
		loseTheLastLife(300);
		waitFor(() -> state() == 20);
		HelpPanel ranking = (HelpPanel) get("rankingPanel");
		press(OK);
		press(RIGHT_SOFT);
		assertEquals(13, state());
		assertEquals("", ranking.name);
		// The right soft key adds no row: scores[1] stays 0 and test5's 500 keeps row 0.
		assertEquals(0, ranking.scores[1]);
		press(RIGHT_SOFT);
	}

	@Test
	public void test7FinishingLevelEightShowsTheEnding() {
		startLevel(0);
		pause();
		// Index 7 is the eighth level; finishing it leads to the ending in state 22, and
		// levelIndex is not advanced.
		game.levelIndex = 7;
		game.completedRows = game.targetRows;
		resume();
		raiseRowNow(false);
		waitFor(() -> state() == 22 && !(Boolean) get("firstFrame"));
		assertEquals(7, game.levelIndex);
		press(OK);
		waitFor(() -> state() == 20);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		assertEquals(4, state());
	}

	@Test
	public void test8PauseMenuItems() {
		startLevel(0);
		pause();
		choose("pauseMenu", 11);
		assertEquals(11, state());
		pause();
		choose("pauseMenu", 19);
		assertEquals(19, state());
		press(OK);
		assertEquals(17, state());
		choose("pauseMenu", -1);
		ItemPicker options = (ItemPicker) get("pauseMenu");
		assertEquals("声音:关闭", options.items[2]);
		assertEquals(1, Settings.options[2]);
		Settings.options[2] = 0;
		// Constructing Settings reloads the stored options, so the 1 comes back after the field is
		// overwritten with 0.
		new Settings();
		assertEquals(1, Settings.options[2]);
		resume();
		waitFor(() -> subState() == 6);
		assertNull(SoundController.current);
		toMenu();
	}

	@Test
	public void test9SoundOffStartsNoSound() {
		Settings.options[0] = 1;
		startLevel(1);
		assertNull(SoundController.current);
		assertEquals("hard map", 4, game.colorCount);
		for (int i = 0; i < 10; i += 1) assertTrue(game.incomingRow[i] != -1);
		pause();
		clearBoard();
		game.cells[90] = 0;
		game.cells[91] = 0;
		game.cells[92] = 0;
		game.cells[93] = 1;
		game.cursorIndex = 90;
		game.completedRows = 0;
		resume();
		press(OK);
		waitFor(() -> game.completedRows == 1);
		// The three colour-0 cells from 90 to 92 are popped from the cursor at 90, which counts a
		// completed row; after that the test expects colour 1 at index 80.
		assertEquals("mode 1 rises after a pop", 1, game.cells[80]);
		game.completedRows = game.targetRows;
		raiseRowNow(true);
		waitFor(() -> subState() == 7 || subState() == 8);
		assertNull(SoundController.current);
	}
}
