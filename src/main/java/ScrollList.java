/*
 * Draws a list of strings in two modes that share topRow. paint shows the list a page at a time
 * with a scroll bar and arrows, and animateScroll moves it upward row by row on a timer. Most
 * settings and the scroll position are static, so all instances share them, and scrollUp and
 * scrollDown change the page of any list. setItems must be called before either drawing method,
 * since it supplies items and sets scrollOffset through reset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Class ScrollList.<br>
 * ---------------------------------------<br>
 * Handles scroll lists.  The user presets this class by giving it an array
 * of items to display as a vertical scroll list, which is painted with a
 * scroll bar and can be scrolled page by page.
 * 
 * Also handles animating the items scrolling upwards.  
 */

public class ScrollList
{

	public int viewWidth = 0, viewHeight = 0;
	public String[] items;
	public static int paddingX = 0, paddingTop = 0,
		rowHeight = 18, rowGap = 2, textColor = 0xF7FF1A;
	public static boolean dirty = true;
	public static int scrollBarWidth = 9, scrollThumbColor = 0xF7FF1A,
		arrowColor = 0xFF6E0C, padY = 4, firstRowY = -rowHeight,
        topRow = 0, thumbPos = 0, elapsed = 0;
	public static boolean finished = false;
	/**
	 * viewHeight is still 0 when this initializer runs, so scrollOffset stays 0 until reset sets
	 * it to half the view height.
	 */
	public int scrollOffset = viewHeight / 2;
	public static boolean hasItems = true;

	public ScrollList(int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	private void reset() {
		// These are static fields reached through this, so resetting one list resets the shared
		// scroll state of every list.
		this.dirty = true;
		this.topRow = 0;
        this.thumbPos = 0;
		this.elapsed = 0;
		this.finished = false;
        this.scrollOffset = this.viewHeight / 2;
	}

	public void setItems(String[] items) {
		reset();
		this.items = items;
		ScrollList.hasItems = true;
	}
	
	public static void scrollDown() {
		ScrollList.dirty = true;
		ScrollList.topRow += 1;
		ScrollList.thumbPos += 1;
	}

	public static void scrollUp() {
		ScrollList.dirty = true;
		ScrollList.topRow -= 1;
		ScrollList.thumbPos -= 1;
	}

	public int centerX(int padX, int width) {
		if (hasItems) {
			// Centers text of the given width in the view minus padding and scroll bar. For
			// example, a 176-wide view and a 50-wide string give (176 - 50 - 9 - 1) / 2 = 58;
			// negative results become 0.
			int iReturnValue = (viewWidth - padX * 2 - width - scrollBarWidth - 1)/2;
			if (iReturnValue >= 0) return iReturnValue;
			else return 0;
		} else return 0;
	}

	public void paint(Graphics g) {
    
		if (ScrollList.dirty) {

        	int rowOffset = ScrollList.rowHeight + ScrollList.rowGap;
        	// Here topRow is a page number. rows must be at least 1 and items must not be empty,
        	// or the modulo or the thumb division divides by zero. For example, a 160-high view
        	// holds 8 rows of 20 pixels, so 20 items make 3 pages.
        	int rows = (viewHeight - ScrollList.paddingTop) / rowOffset;
			int pageCount = 0;
			if (items.length % rows == 0) {
        		pageCount = items.length / rows;
			} else {
				pageCount = (items.length / rows) + 1;
			}

			if (topRow > (pageCount - 1)) topRow = pageCount - 1;
			else if (topRow < 0) topRow = 0;
	
	        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	        
        	g.setColor(0, 0, 0);
        	g.fillRect(0, 0, viewWidth, viewHeight);

			g.setColor(255, 0, 0);
			g.fillRect((viewWidth - scrollBarWidth - 1), ScrollList.padY + 4,
				ScrollList.scrollBarWidth,
				viewHeight - (ScrollList.padY * 2) - 8);
			g.setColor(ScrollList.scrollThumbColor);
			// The thumb is the track height split by the page count (for example, 143 / 3 = 47
			// pixels) and moves down one thumb per page.
			int indicatorHeight = ((viewHeight - (ScrollList.padY * 2) - 8) - 1) / 
				pageCount;

			if (thumbPos > pageCount - 1) thumbPos = pageCount - 1;
			else if (thumbPos < 0) thumbPos = 0;

			g.fillRect((viewWidth - ScrollList.scrollBarWidth), ScrollList.padY + 4 + 1 +
				(indicatorHeight * thumbPos), ScrollList.scrollBarWidth - 2,
				indicatorHeight);

			// Up arrow.
			if (thumbPos != 0) {	
				Painter.drawArrow(g, viewWidth - ScrollList.scrollBarWidth - 1, 1,
					2, ScrollList.arrowColor, ScrollList.arrowColor);
			}

			// Down arrow.
			if (thumbPos != pageCount - 1) {
				Painter.drawArrow(g, viewWidth - ScrollList.scrollBarWidth - 1,
					(viewHeight - ScrollList.padY - 1), 3, ScrollList.arrowColor,
					ScrollList.arrowColor);
			}

	        ScrollList.textColor = 0xF7FF1A;

    	    for (int i = 0; (i < rows) && ((topRow * rows) + i < items.length); i += 1) {
				// The width is measured with whatever font g holds at this point, before
				// drawTextCentered sets the small font.
				int width = g.getFont().stringWidth(items[(topRow*rows) + i]);
       		    Painter.drawTextCentered(g, items[(topRow*rows) + i], 
					ScrollList.textColor, 
					this.centerX(ScrollList.paddingX, width),
					ScrollList.paddingTop + (rowOffset * i),
					width, rowHeight);
    	    }

		}
	}

   	public void animateScroll(Graphics g, long delta) {

		this.elapsed += delta;

        // delta accumulates, so a frame is drawn only once at least 50 units have passed, and then
        // the count restarts.
        if (this.elapsed >= 50) {
        	if (!finished) {

			this.elapsed = 0;

        	int rowOffset = ScrollList.rowHeight + ScrollList.rowGap;
			// Draws enough rows to fill the view plus two; for example, (160 + 18) / 20 + 2 = 10.
			// In this mode topRow is the index of the first visible item.
			int iRows = ((viewHeight - firstRowY) / rowOffset) + 2;	

        	g.setClip(0, 0, viewWidth, viewHeight);

	        g.setColor(0, 0, 0);
        	g.fillRect(0, 0, viewWidth, viewHeight);
        	ScrollList.textColor = 0xffffff;

        	for (int i = 0; i < iRows && topRow + i < items.length; i += 1) {
				int width = g.getFont().stringWidth(items[topRow + i]);
				int offsetX = (viewWidth - (ScrollList.paddingX * 2) - width) / 2;
				if (offsetX < 0) offsetX = 0;
       		    Painter.drawTextCentered(g, items[topRow + i],
				    ScrollList.textColor, offsetX,
					scrollOffset + (rowOffset * i) + firstRowY,
					width, ScrollList.rowHeight);
    	    }

		    // Rows move up 2 pixels per frame. After a full row, the offset wraps to one row
		    // height and the next item becomes the top row.
		    this.scrollOffset -= 2;

		    if (this.scrollOffset <= 0) {
			    this.scrollOffset = rowOffset;
        	    topRow += 1;
			}
	
			// For example, with 30 items and 10 rows the scroll stops at topRow 24 and sets
			// finished, after which nothing more is drawn.
			if (topRow > items.length - (iRows / 2) - 1) {
				// Stop once the last item has scrolled up to the middle
				// of the view.
				topRow = items.length - (iRows / 2) - 1; 

				ScrollList.finished = true;
			}

			}
        }
	}	
}
