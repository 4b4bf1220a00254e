/*
 * Static drawing helpers that set a clipping rectangle before each draw, so every call touches
 * only its own area. Text uses the small plain system font and is drawn clipped to the string,
 * centered in a box, or over a filled label. Arrows are built from lines inside a 9x9 box, and
 * tiles and digits are copied out of sprite-sheet images through Sprite.drawRegion.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class Painter.<br>
 * ---------------------------------------<br>
 * Provides methods to paint graphics in a variety of ways:  arrows (with
 * drawArrow()), text (with drawText(), etc), tiles and numbers from images.
 * Painting and clipping needs for all drawn items is managed by this class.
 */

public class Painter
{

	public static void drawTextColored(Graphics g, String sText, int x, int y,
	    int color) {

		g.setColor(color);
        Painter.drawText(g, sText, x, y);
	}
        
    /**
     * Anchor 0 is treated as top-left, so (x, y) is the string's top-left corner. The clip is
     * measured after the font is set, so it matches the drawn text.
     */
    public static void drawText(Graphics g, String sText, int x, int y) {

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL));

		// Set clipping using the height and width of the string.

		g.setClip(x, y, g.getFont().stringWidth(sText), g.getFont().getHeight());

		g.drawString(sText, x, y, 0);
	}

	public static void drawTextCentered(Graphics g, String sText, int color, 
		int x, int y, int width, int height) {

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL));

        int iWidth = g.getFont().stringWidth(sText);
        int iHeight = g.getFont().getHeight();

        // The text is centered inside the box; for example, a 60-wide box and a 20-wide string
        // give textX = x + 20. The clip is the whole box, so a wider string is cut at its edges.
        int textX = x + (((width - iWidth) / 2));
        int textY = y + (((height - iHeight) / 2 ));

        g.setClip(x, y, width, height);
        g.setColor(color);
        g.drawString(sText, textX, textY, 0);
	}	

	public static void drawLabel(Graphics g, String sMessage, int x, int y,
		int color, int bgColor) {

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL));
	
		// The width is fixed at five '0' characters, not the message width. The filled background
		// therefore erases an earlier value drawn at the same spot, and longer messages are
		// clipped.
		int iWidth = g.getFont().stringWidth("0") * 5;	
		int iHeight = g.getFont().getHeight();

		g.setClip(x, y, iWidth, iHeight);
		g.setColor(bgColor);
		g.fillRect(x, y, iWidth, iHeight);
		g.setColor(color);
		g.drawString(sMessage, x, y, 0);
		
	}
    
    public static void drawArrow(Graphics g, int x, int y, int direction,
        int color, int borderColor) {

		// Draw the arrow.  The arrow fits a 9x9 box whose midpoint on
		// both x and y is 4.

		g.setColor(color);

		g.setClip(x, y, 9, 9);

        // Each case fills the triangle with five lines of growing length, then redraws its three
        // edges in borderColor. A direction other than 0 to 3 draws nothing.
        switch (direction) {
           
            case 0:     // Pointing left.
                for (int i = 0; i < 5; i += 1)
                    g.drawLine(x + i, y + 4 - i, x + i, y + 4 + i);  

		  		g.setColor(borderColor);

                g.drawLine(x, y + 4, x + 4, y);
                g.drawLine(x, y + 4, x + 4, y + 8);
                g.drawLine(x + 4, y, x + 4, y + 8);
                break;
            case 1:     // Pointing right.
                for (int i = 0; i < 5; i += 1)
                    g.drawLine(x + i, y + i, x + i, y - i + 8);

		  		g.setColor(borderColor);

                g.drawLine(x, y, x + 4, y + 4);
                g.drawLine(x, y + 8, x + 4, y + 4);
                g.drawLine(x, y, x, y + 8);
                break;
            case 2:     // Pointing up.
                for (int i = 0; i < 5; i += 1)
                    g.drawLine(x - i + 4, y + i, x + i + 4, y + i);

		  		g.setColor(borderColor);

                g.drawLine(x + 4, y, x, y + 4);
                g.drawLine(x + 4, y, x + 8, y + 4);
                g.drawLine(x, y + 4, x + 8, y + 4);
                break;
            case 3:     // Pointing down.
                for (int i = 0; i < 5; i += 1)
                    g.drawLine(x + i, y + i, x + 8 - i, y + i);

		  		g.setColor(borderColor);

                g.drawLine(x, y, x + 4, y + 4);
                g.drawLine(x + 8, y, x + 4, y + 4);
                g.drawLine(x, y, x + 8, y);
                break;
        } 


    }


    public static void drawTiles(Graphics g, Image image, int x, int y,
        int srcX, int srcY, int[] order) {

        for (int i = 0; i < order.length; i += 1) {

            if (order[i] < 0) continue;

            // Tile numbers index a sheet seven tiles wide, with a 9-pixel column stride and a
            // 10-pixel row stride. For example, tile 9 is column 2, row 1, read from srcX + 18,
            // srcY + 10.
            int iSrcX = srcX + (order[i] % 7) * 9;
			int iSrcY = srcY + (order[i] / 7) * 10;

			// x advances before drawing, so the first tile lands at x + 10. Negative entries leave
			// no gap, because the continue skips this step.
			x += 10;

            Sprite.drawRegion(g, image, x, y, iSrcX, iSrcY, 9, 9);
           
        }
    }

    public static void drawNumber(Graphics g, Image image, int x, int y,
        int srcX, int srcY, int number, int iWidth, int iHeight) {

        String sNumber = "" + number;
        g.setClip(x, y, iWidth * sNumber.length(), iHeight);

        for (int i = 0; i < sNumber.length(); i += 1) {       
            // Digits 0 to 9 sit side by side in the image from srcX, so a digit's source x is srcX
            // + digit * iWidth.
            Sprite.drawRegion(g, image, 
                x + i * iWidth, y,
                srcX + Character.digit(sNumber.charAt(i), 10) * iWidth,
                srcY,
                iWidth, iHeight);
        }
    }

}
