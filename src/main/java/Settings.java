/*
 * Runs the settings screen and holds the three options that other classes read through the static
 * options array. The constructor loads saved values into that shared array, changeOption edits it
 * and save writes one int per option. saveRecord and loadRecord, used by HelpPanel too, keep each
 * store as a single record with ID 1, and playSound and playMusic do nothing while the sound
 * option is 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Class Settings.<br>
 * ---------------------------------------<br>
 * The settings screen and the options that the whole game reads:
 * [0] the difficulty (0 easy, 1 hard), [1] the speed (0 to 4) and
 * [2] the sound (0 on, 1 off).  The options are kept in a record store.
 */

public class Settings {

	public static int[] options = new int[]{0, 1, 0};
	/**
	 * Value counts per option, used both for the wrap in changeOption and for the range check on
	 * load; they must match the lengths of the values rows.
	 */
	private static final int[] optionCounts = new int[]{2, 5, 2};
	private String[] names = new String[]{"难度", "速度", "声音"};
	private String[][] values = new String[][]{{"简单", "困难"}, {"1", "2", "3", "4", "5"},
		{"打开", "关闭"}};
	public int row = 0;

	public Settings() {
		try {
			DataInputStream in = loadRecord(Game.optionsStoreName);
			for (int i = 0; in != null && i < options.length; i += 1) {
				options[i] = in.readInt();
				// An out-of-range stored value falls back to 0, so the values lookup in paint
				// stays in bounds.
				if (options[i] < 0 || options[i] >= optionCounts[i]) options[i] = 0;
			}
		} catch (Exception e) {
			System.out.println("read option error:  " + e.getMessage());
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		Painter.drawTextColored(g, "-====设置====-", 48, 30, 0xF7FF1A);
		for (int i = 0; i < names.length; i += 1) {
			int color = (i == row) ? 0xffffff : 0xD0D0F0;
			Painter.drawTextColored(g, names[i] + ":  " + values[i][options[i]], 60, 70 + i * 30,
				color);
			if (i == row) Painter.drawArrow(g, 44, 73 + i * 30, 1, 0xFF6E0C, 0xFF6E0C);
		}
	}

	/**
	 * direction is 0 left, 1 right, 2 up or 3 down, as in Painter.drawArrow.
	 */
	public void changeOption(int direction) {
		switch (direction) {
			case 0:
				// Adding count minus one keeps the sum non-negative before the modulo: speed 0
				// becomes (0 + 4) % 5 = 4.
				options[row] = (options[row] + optionCounts[row] - 1) % optionCounts[row];
				break;
			case 1:
				options[row] = (options[row] + 1) % optionCounts[row];
				break;
			case 2:
				row = (row + names.length - 1) % names.length;
				break;
			case 3:
				row = (row + 1) % names.length;
				break;
		}
	}

	public void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < options.length; i += 1) out.writeInt(options[i]);
			saveRecord(Game.optionsStoreName, bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("write option error:  " + e.getMessage());
		}
	}

	/**
	 * Writes data as record 1 of the named record store, as Game.saveGame does.
	 */
	public static void saveRecord(String storeName, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		// In RMS the first record added to a new store gets ID 1, which later saves then
		// overwrite.
		if (store.getNumRecords() < 1) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/**
	 * Returns record 1 of the named record store, or null where none was saved.
	 */
	public static DataInputStream loadRecord(String storeName) throws Exception {
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		// The store is created if absent, so on a first run this yields an empty store and a null
		// result.
		byte[] data = (store.getNumRecords() > 0) ? store.getRecord(1) : null;
		store.closeRecordStore();
		return (data == null) ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static void playSound(String name) {
		if (options[2] == 0) SoundController.play(name, 1);
	}

	public static void playMusic(String name) {
		// Skips a track that is already current, since play would otherwise restart it from the
		// beginning.
		if (options[2] == 0 && !name.equals(SoundController.current)) SoundController.play(name, -1);
	}
}
