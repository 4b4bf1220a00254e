// Stand-in for Nokia's UI API FullCanvas, which no registry serves: a Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks Nokia's soft-key constants; addCommand is not refused as in Nokia's class.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
