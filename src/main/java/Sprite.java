import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class Sprite is the base class for all drawable objects.  It also includes
 * static methods for clipping.  All drawn objects are clipped:  Images,
 * Strings, etc are always drawn clipped.  This ensures that drawing
 * operations never spill onto other areas presented to the user.
 */

public class Sprite {

    /**
     * A value of -1 leaves the second clip rectangle unset; setClipRect only intersects with it
     * when its x is 0 or more.
     */
    private int clipX = -1, clipY = -1, clipWidth = -1, clipHeight = -1;
    public static int offsetX = 0, offsetY = 0;

	public void drawClipped(Graphics g, Image image, int x, int y,
    	int clipX, int clipY, int clipWidth, int clipHeight) {

   		Sprite.setClipRect(g, x, y, clipWidth, clipHeight,
      		this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		// The image is shifted so that source point (clipX, clipY) lands on (x, y). Example: clipX
		// 18 draws the image at x - 18, and the clip shows only clipWidth by clipHeight of it.
		g.drawImage(image, x - clipX, y - clipY, 0);

   	}
    
    private static void setClipRect(Graphics g, int c1x, int c1y,
   		int c1width, int c1height, int c2x, int c2y,
        int c2width, int c2height) { 

       	// Check if a second clipping rectangle is set.

    	g.setClip(c1x, c1y, c1width, c1height);
		if (c2x >= 0) {
            
            // Intersect the rectangles.

			int p1x = c1x;
			int p1y = c1y;
			int p2x = c1x + c1width;
			int p2y = c1y + c1height;
			// Intersection keeps the larger left and top edges and the smaller right and bottom
			// edges.
			if (c2x > p1x) p1x = c2x;	
			if (c2y > p1y) p1y = c2y;	
			if (c2x + c2width < p2x) p2x = c2x + c2width;	
			if (c2y + c2height < p2y) p2y = c2y + c2height;

          	// Set the intersected clipping region. 

			g.setClip(p1x, p1y, p2x - p1x, p2y - p1y);
		}
	}

	public static void drawRegion(Graphics g, Image image, int x, int y, 
    	int xSrc, int ySrc, int width, int height) {

        // This replaces any clip already set on g instead of intersecting with it.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - xSrc, y - ySrc, 0);
	}

}
