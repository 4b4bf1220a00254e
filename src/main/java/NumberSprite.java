import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class NumberSprite extends MovingSprite.<br>
 * ---------------------------------------<br>
 * Draws a number as animated digit sprites that move towards a target
 * position.
 */

public class NumberSprite extends MovingSprite {

	public int counter = 0;
	public int startX = -1, startY = -1;
	public int value;
	
	public NumberSprite() {
	}

	public void setNumber(int initialX, int initialY, int number) {
        this.setPosition(initialX, initialY);
		value = number;
		startX = initialX;
		// The digits travel from the initial position toward a target 20 pixels higher.
		startY = initialY - 20;
	}

	public int drawDigits(Graphics g, Image imgDigits,
		int[][] controlFrames, int dgWidth, int dgHeight, 
			int dgMovementX, int dgMovementY) {

		if (playing) {
			String sValue = "" + value;

			int retVal = 0;
			int xSrcInitial = controlFrames[0][0];
			int undoStep = 0;

			for (int i = 0; i < sValue.length(); i += 1) { 
				// Point every frame at the source image of this digit.
				for (int j = 0; j < controlFrames.length; j += 1) {
					// This writes into the caller's controlFrames, so every frame shows the
					// current digit's glyph at the base srcX + digit * dgWidth.
					controlFrames[j][0] = xSrcInitial + 
						Character.digit(sValue.charAt(i), 10) * dgWidth;
				} 
				// Each digit restarts the animation. From the second digit on, y first undoes the
				// previous digit's step, so all digits share one y and advance one step per call.
				// Example: posY 100 with step -2 gives 98 for every digit.
				this.setPosition(this.startX + i * dgWidth, this.posY - undoStep * dgMovementY);
				undoStep = 1;
				retVal = this.moveAndDraw(g, imgDigits, controlFrames, dgWidth, dgHeight,
					(this.startX + (i * dgWidth)), this.startY, dgMovementX, dgMovementY);
			}

			// Only the last digit's result is returned.
			return retVal;

		} else return 0;
	}	
}
