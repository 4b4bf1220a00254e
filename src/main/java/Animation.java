import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class Animation.<br>
 * ---------------------------------------<br>
 * The Animation class extends Sprite and provides a class that can be used
 * to abstract various animation sequences.
 * 
 * An Animation object draws itself based on a "controlFrames" multi-dimensional
 * array which holds source positions and frame timing (to run the animation).
 * It is started with the start() method and drawFrame() is then called
 * once per game paint cycle.
 *
 * Note that this class is used to animate NumberSprite (which extends
 * MovingSprite) in the game. 
 *  
 */

public class Animation extends Sprite {

	/**
	 * Rows of controlFrames are {srcX, srcY, duration}. A duration of -1 marks the end of the
	 * sequence.
	 */
	public boolean playing = false;		// Track if animation is playing.
	public int loopCount = 0;			// Keep track of loop 2x, 3x, etc.
	private int frameTimer = -1;		// Timer for current frame.
	public int frameIndex = -1;			// -1 Indicates animation is stopped.

	public void start() {
	    
        playing = true;
		loopCount = 0;
		frameIndex = 0;
		frameTimer = -1;
	}

	public void stop() {
		playing = false;
		loopCount = 0;
		frameTimer = -1;
		frameIndex = -1;	
	}

	/**
	 * Returns 1 on the call that completes a loop, otherwise 0.
	 */
	public int drawFrame(Graphics g, Image image, int x, int y,
		int[][] controlFrames, int iWidth, int iHeight) {

		int iReturnValue = 0;

		if (playing) {

			// Check if we are at the end.

			if (frameIndex >= controlFrames.length) frameIndex = 0;

	   	  	// A timer of -1 means the current frame's duration still has to be loaded; start() and
	   	  	// stop() both set it.
	   	  	if (frameTimer == -1) frameTimer = controlFrames[frameIndex][2];
    	
			if (frameTimer > 0) 
				this.drawClipped(g, image, x, y,
					controlFrames[frameIndex][0], controlFrames[frameIndex][1],
					iWidth, iHeight);

        	frameTimer -= 1;

			// A frame with duration n is shown for n calls. Example: durations 3 and 2 draw frame
			// 0 three times and frame 1 twice, and the fifth call returns 1.
			if (frameTimer == 0) {
				frameIndex += 1;

				// Check if the current frame marks end of the animation.

				if (frameIndex == controlFrames.length || 
                    controlFrames[frameIndex][2] == -1) { 

					frameIndex = 0; 
					iReturnValue = 1;
					// loopCount keeps growing; nothing in this class stops playback after a number
					// of loops.
					loopCount += 1;

				}

				frameTimer = controlFrames[frameIndex][2];

			}
		}

		return iReturnValue;
	}

}
