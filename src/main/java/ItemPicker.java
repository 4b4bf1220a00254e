import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class ItemPicker.<br>
 * ---------------------------------------<br>
 * Provides methods to create a picker.  A picker is a graphic that shows 
 * three textual items simultaneously.  The middle item is "highlighted" via 
 * its color.  The user can scroll up or down to change the 
 * "highlighted" item.
 */

public class ItemPicker {

	/**
	 * gap is added below each row's itemHeight to give the y of the next row.
	 */
	public int gap = 7, margin = 3;     // gap is the space between items.
	public String[] items;
    /**
     * This array is indexed in parallel with items, so it must be at least as long as items for
     * currentValue() to work.
     */
    public byte[] values;             // Numeric values corresponding to items.
	public int index, x, top, selectedColor = 0xffffff, itemColor = 0xB3F66D;
	public int itemWidth = 0, itemHeight = 0;

    public ItemPicker(int x, int top, String[] items, byte values[]) { 
        this.x = x;
        this.top = top;
		this.items = items;
        this.values = values;
        // A 1x1 offscreen image supplies a Graphics so items can be measured before the first
        // paint.
        Graphics g = Image.createImage(1, 1).getGraphics();
        measureItems(g);
	}

   	public void setColors(int selectedColor, int itemColor) {
		this.selectedColor = selectedColor;
		this.itemColor = itemColor;
		
   	}

    public void paint(Graphics g) {

        // Draw the previous item with the item color.

		int yPos = top;
        int prevIndex = index - 1;
        // The rows wrap around: at index 0 the last item shows above. With a single item, all
        // three rows show it. An empty items array throws.
        if (prevIndex < 0) prevIndex = items.length - 1;
        drawItem(g, x, yPos, itemColor, items[prevIndex]);

        // Draw the current item with the selected color.

        yPos += (itemHeight + gap);

        drawItem(g, x, yPos, selectedColor, items[index]);

		// Draw the next item with the item color.

		yPos += (itemHeight + gap);

		int nextIndex = index + 1;
		if (nextIndex > items.length - 1) nextIndex = 0;
        drawItem(g, x, yPos, itemColor, items[nextIndex]);

	}

   	private void drawItem(Graphics g, int x, int y, int color, String str) {
        // The clip is one row box. itemWidth fits the widest item, but itemHeight is 3 pixels
        // short of the font height, so the lowest pixels of the text are cut.
        g.setClip(x, y, itemWidth, itemHeight);
        g.setColor(color);
        g.fillRect(x, y, itemWidth, itemHeight);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL));
        // In MIDP an anchor of 0 is treated as TOP | LEFT.
        g.drawString(str, x, y, 0);

    } 

	/**
	 * Wraps from the first item to the last.
	 */
	public void previous() {
		if (index == 0) index = items.length - 1;
		else { index -= 1; }
	}
        
	public void next() {
		if (index == items.length - 1) index = 0;
		else { index += 1; }

	}

    /**
     * Returns the value at the same index as the highlighted item.
     */
    public int currentValue() {
        return values[index];
    }

	/**
	 * Sizes only ever grow. Calling this again with shorter items keeps the larger earlier sizes.
	 */
	public void measureItems(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL));
        for (int i = 0; i < items.length; i += 1) {
            int iStrWdth = g.getFont().stringWidth(items[i]);
            if (itemWidth < iStrWdth) itemWidth = iStrWdth;
            // The height is the same for every item; only the width depends on the string.
            int iStrHght = g.getFont().getHeight() - 3;
            if (itemHeight < iStrHght) itemHeight = iStrHght;
        }
    }

}
