/*
 * Drives one running game through the harness: each test pauses it, sets board fields directly,
 * resumes and presses keys. The board is 100 cells, ten to a row, indexed row * 10 + column, with
 * -1 for empty. Tests rely on state left by earlier ones, so they must run in name order.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest extends GameHarness {

	@BeforeClass
	public static void start() {
		startGame();
	}

	@Test
	public void test1ModeSelectAndLevelStart() {
		choose(6);
		assertEquals(6, state());
		press(DOWN);
		assertEquals(1, game.gameMode);
		press(UP);
		assertEquals(0, game.gameMode);
		press(OK);
		assertEquals(7, state());
		press(53);
		waitFor(() -> state() == 11 && subState() == 6);
		assertEquals(3, game.colorCount);
		assertEquals(3, game.initialRows);
		assertEquals(40, game.dropInterval);
		// Mode 0 with three starting rows fills exactly the bottom three rows, cells 70 to 99.
		for (int i = 0; i < 100; i += 1) assertEquals("cell " + i, i >= 70, game.cells[i] != -1);
	}

	@Test
	public void test2CursorMovesAndWrapsOnItsRow() {
		// Horizontal moves wrap within the row, 90 left to 99 and back; vertical moves, by arrows
		// or keys 50 and 56, stop at the edges, so DOWN at 90 and UP at 9 change nothing.
		assertEquals(90, game.cursorIndex);
		press(LEFT);
		assertEquals(99, game.cursorIndex);
		press(54);
		assertEquals(90, game.cursorIndex);
		press(UP);
		press(50);
		assertEquals(70, game.cursorIndex);
		press(DOWN);
		press(56);
		press(DOWN);
		assertEquals(90, game.cursorIndex);
		press(52);
		press(RIGHT);
		assertEquals(90, game.cursorIndex);
		pause();
		game.cursorIndex = 0;
		resume();
		press(LEFT);
		assertEquals(9, game.cursorIndex);
		press(UP);
		assertEquals(9, game.cursorIndex);
	}

	@Test
	public void test3PopFallAndCloseUpLeft() {
		pause();
		clearBoard();
		int[] row = {0, 0, 0, 1, 1, 2, 2, 3, 3, 4};
		System.arraycopy(row, 0, game.cells, 90, 10);
		game.cells[80] = 5;
		game.cells[81] = 6;
		game.cursorIndex = 93;
		Game.totalScore = 0;
		resume();
		press(OK);
		assertEquals("fewer than three pop nothing", 0, Game.totalScore);
		pause();
		game.cursorIndex = 90;
		resume();
		press(OK);
		assertEquals(3, Game.totalScore);
		waitFor(() -> game.cells[99] == -1 && game.actionState == 0);
		// The three 0s pop, cells 80 and 81 fall into 90 and 91, and the emptied column 2 closes
		// by shifting columns 3 to 9 one place left.
		assertArrayEquals(new int[]{5, 6, 1, 1, 2, 2, 3, 3, 4, -1},
			Arrays.copyOfRange(game.cells, 90, 100));
		for (int i = 0; i < 90; i += 1) assertEquals(-1, game.cells[i]);
	}

	@Test
	public void test4GroupScoreGrowsWithSize() {
		pause();
		clearBoard();
		int[] row = {2, 2, 2, 2, 2, 1, 0, 1, 0, 1};
		System.arraycopy(row, 0, game.cells, 90, 10);
		game.cells[80] = 2;
		game.cursorIndex = 94;
		Game.totalScore = 0;
		resume();
		press(OK);
		// Five 2s in the row plus cell 80 above cell 90 make a six-cell group worth 12, against 3
		// for three cells.
		assertEquals(3 + 3 * 3, Game.totalScore);
	}

	@Test
	public void test5EachBombClearsItsPart() {
		// Codes 7 and 8 clear column 5 up and down from 55, 9 and 10 row 5 left and right, 11 the
		// whole row, 12 the whole column, 13 the 5 by 5 square around 55, and 15 cell 55 plus
		// every cell with i % 7 == 1.
		int[][] expected = {
			{5, 15, 25, 35, 45, 55},
			{55, 65, 75, 85, 95},
			{50, 51, 52, 53, 54, 55},
			{55, 56, 57, 58, 59},
			{50, 51, 52, 53, 54, 55, 56, 57, 58, 59},
			{5, 15, 25, 35, 45, 55, 65, 75, 85, 95},
			{33, 34, 35, 36, 37, 43, 44, 45, 46, 47, 53, 54, 55, 56, 57, 63, 64, 65, 66, 67,
				73, 74, 75, 76, 77},
			{1, 8, 15, 22, 29, 36, 43, 50, 55, 57, 64, 71, 78, 85, 92, 99}};
		Settings.options[1] = 4;
		for (int bomb = 7; bomb <= 14; bomb += 1) {
			pause();
			clearBoard();
			for (int i = 0; i < 100; i += 1) game.cells[i] = i % 7;
			game.cells[55] = (bomb == 14) ? 15 : bomb;
			game.cursorIndex = 55;
			resume();
			press(OK);
			pause();
			int[] cleared = new int[100];
			int count = 0;
			for (int i = 0; i < 100; i += 1) if (game.cells[i] == 23) cleared[count++] = i;
			assertArrayEquals("bomb " + bomb, expected[bomb - 7], Arrays.copyOf(cleared, count));
			resume();
		}
		Settings.options[1] = 1;
	}

	@Test
	public void test6RowRisesWithTimeInMode0() {
		pause();
		clearBoard();
		for (int i = 90; i < 100; i += 1) game.cells[i] = i % 3;
		for (int i = 0; i < 10; i += 1) game.incomingRow[i] = 1;
		game.incomingCount = 9;
		game.dropTimer = 1;
		game.completedRows = 0;
		game.cursorIndex = 95;
		resume();
		// After one rise the 0 from cell 90 sits at 80, the cursor follows from 95 to 85 and
		// incomingRow is reset to -1.
		waitFor(() -> game.completedRows == 1);
		assertEquals(0, game.cells[80]);
		assertEquals(85, game.cursorIndex);
		assertEquals(-1, game.incomingRow[0]);
	}

	@Test
	public void test7ClearedBoardGivesBonus() {
		pause();
		clearBoard();
		game.cells[90] = 3;
		game.cells[91] = 3;
		game.cells[92] = 3;
		game.cursorIndex = 91;
		// Popping the only three cells empties the board, which adds 1000 to the 3 for the group
		// while bonusGiven is false.
		game.bonusGiven = false;
		Game.totalScore = 0;
		resume();
		press(OK);
		waitFor(() -> Game.totalScore == 1003);
	}

	@Test
	public void test8SlowerSpeedTicksLess() throws Exception {
		int[] ticks = new int[2];
		for (int speed = 0; speed <= 4; speed += 4) {
			pause();
			clearBoard();
			Settings.options[1] = speed;
			resume();
			Thread.sleep(1000);
			// Ticks are how far dropTimer fell in one second from the 100000 clearBoard set; speed
			// index 0 must count over three times as far as index 4.
			ticks[speed / 4] = 100000 - game.dropTimer;
		}
		Settings.options[1] = 1;
		assertTrue(Arrays.toString(ticks), ticks[0] > 3 * ticks[1]);
	}

	@Test
	public void test9EveryLevelOfBothMapsLoads() throws Exception {
		pause();
		int[][][] maps = new int[2][8][];
		for (int file = 0; file < 2; file += 1) {
			for (int level = 0; level < Game.maxLevels; level += 1) {
				game.levelIndex = level;
				game.loadLevelMap("/" + game.mapFiles[file]);
				int[] v = {game.colorCount, game.initialRows, game.dropInterval, game.bombRate,
					game.targetRows};
				maps[file][level] = v;
				// Each level needs 2 to 7 colors, 1 to 9 starting rows and positive other values;
				// by level, colors never fall, the interval falls and the target grows.
				assertTrue(Arrays.toString(v), v[0] >= 2 && v[0] <= 7 && v[1] > 0 && v[1] < 10
					&& v[2] > 0 && v[3] > 0 && v[4] > 0);
				if (level > 0) {
					int[] last = maps[file][level - 1];
					assertTrue(v[0] >= last[0] && v[2] < last[2] && v[4] > last[4]);
				}
			}
		}
		for (int level = 0; level < Game.maxLevels; level += 1) {
			assertTrue(maps[1][level][0] > maps[0][level][0]);
			assertTrue(maps[1][level][2] < maps[0][level][2]);
		}
		Object shortReads = shortReadsGame();
		Class<?> type = shortReads.getClass();
		// A Game whose streams give at most 100 bytes per read or skip must read the same level 7
		// target rows as the normal Game.
		type.getField("levelIndex").setInt(shortReads, 7);
		type.getMethod("loadLevelMap", String.class).invoke(shortReads, "/1.bin");
		assertEquals(maps[1][7][4], type.getField("targetRows").getInt(shortReads));
	}
}
