/*
 * Holds the five-place ranking and the high-score name entry. The constructor reads the table
 * through Settings.loadRecord and saveTable writes it back, each place a UTF name then an int
 * score. select inserts a finished name in memory only, so saveTable must follow for it to
 * persist.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class HelpPanel.<br>
 * ---------------------------------------<br>
 * The ranking table of five names and scores, kept in a record store, and
 * the name entry for a new high score: a grid of 7 by 4 cells holding the
 * letters A to Z, a delete cell (26) and an end cell (27).
 */

public class HelpPanel {

	public String[] names = new String[5];
	public int[] scores = new int[5];
	public String name = "";
	public int cursor = 0;

	public HelpPanel() {
		for (int i = 0; i < names.length; i += 1) names[i] = "---";
		try {
			DataInputStream in = Settings.loadRecord(Game.rankingStoreName);
			// A null stream (nothing saved) skips the loop; a short record throws, keeping the
			// places read before the failure and defaults after it.
			for (int i = 0; in != null && i < names.length; i += 1) {
				names[i] = in.readUTF();
				scores[i] = in.readInt();
			}
		} catch (Exception e) {
			System.out.println("read ranking error:  " + e.getMessage());
		}
	}

	public boolean hasMore() {
		// Strictly greater, so a tie with fifth place earns nothing; against the default zero
		// scores any positive total qualifies.
		return Game.totalScore > scores[scores.length - 1];
	}

	public void paintTable(Graphics g, Image background) {
		Sprite.drawRegion(g, background, 0, 0, 0, 0, Game.screenWidth, Game.screenHeight);
		Painter.drawTextColored(g, "-====排名====-", 48, 30, 0xF7FF1A);
		for (int i = 0; i < names.length; i += 1) {
			Painter.drawTextColored(g, (i + 1) + ".", 24, 60 + i * 24, 0xffffff);
			Painter.drawTextColored(g, names[i], 44, 60 + i * 24, 0xffffff);
			Painter.drawTextColored(g, "" + scores[i], 112, 60 + i * 24, 0xffffff);
		}
	}

	public void paintEntry(Graphics g, Image background) {
		Sprite.drawRegion(g, background, 0, 0, 0, 0, Game.screenWidth, Game.screenHeight);
		Painter.drawTextColored(g, "得分: " + Game.totalScore, 30, 24, 0xF7FF1A);
		Painter.drawTextColored(g, "名字: " + name + "_", 30, 46, 0xffffff);
		for (int i = 0; i < 28; i += 1) {
			// Cell i sits in column i % 7 and row i / 7, so cell 26 lands at x 123, y 152.
			int x = 18 + (i % 7) * 21, y = 80 + (i / 7) * 24;
			String label = (i < 26) ? "" + (char) ('A' + i) : (i == 26) ? "删" : "完";
			if (i == cursor) {
				g.setClip(x - 3, y - 2, 19, 20);
				g.setColor(0xFF6E0C);
				g.fillRect(x - 3, y - 2, 19, 20);
			}
			Painter.drawTextColored(g, label, x, y, 0xffffff);
		}
	}

	public void moveUp() {
		// Adding 21 is one row up modulo 28, wrapping the top row to the bottom: 3 becomes 24.
		cursor = (cursor + 21) % 28;
	}

	public void moveDown() {
		cursor = (cursor + 7) % 28;
	}

	public void moveLeft() {
		// Keeps the row and steps the column back with wrap: 7 becomes 13.
		cursor = (cursor / 7) * 7 + (cursor + 6) % 7;
	}

	public void moveRight() {
		cursor = (cursor / 7) * 7 + (cursor + 1) % 7;
	}

	/**
	 * Returns the cell chosen; 27 ends the entry and puts the name in the table.
	 */
	public int select() {
		// Names stop at six letters; further letter picks are ignored.
		if (cursor < 26 && name.length() < 6) name += (char) ('A' + cursor);
		if (cursor == 26 && name.length() > 0) name = name.substring(0, name.length() - 1);
		if (cursor == 27) {
			int place = names.length - 1;
			// Shifts down every place the total beats, dropping the old fifth: with scores 50, 40,
			// 30, 20, 10 and a total of 35 the loop stops at place 2, giving 50, 40, 35, 30, 20; a
			// tie goes below the earlier entry.
			while (place > 0 && Game.totalScore > scores[place - 1]) {
				names[place] = names[place - 1];
				scores[place] = scores[place - 1];
				place -= 1;
			}
			names[place] = name;
			scores[place] = Game.totalScore;
			cancelEntry();
			return 27;
		}
		return cursor;
	}

	public void cancelEntry() {
		name = "";
		cursor = 0;
	}

	public void saveTable() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < names.length; i += 1) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			Settings.saveRecord(Game.rankingStoreName, bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("write ranking error:  " + e.getMessage());
		}
	}
}
