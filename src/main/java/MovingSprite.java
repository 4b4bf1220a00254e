import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class MovingSprite extends Animation.<br>
 * ---------------------------------------<br>
 * Methods to create a moving and animated sprite.  This class is used as
 * the base class for the NumberSprite class.
 */
public class MovingSprite extends Animation 
{
	
	public int posX = -1, posY = -1;

	public MovingSprite() {
	}

	/**
	 * This also restarts the animation from frame 0.
	 */
	public void setPosition(int iPosX, int iPosY) {
	    setPos(iPosX, iPosY);
        start();
	}

	public void stopMoving() {
        stop();
	}
  

	public int moveAndDraw(Graphics g, Image image, int[][] controlFrames,
		int frameWidth, int frameHeight, int iToX, int iToY,
		int movementX, int movementY) {

    	if (playing) {

			// Return value will indicate:
			// 0		- Still moving
			// 1		- The animation finished a loop
			// 2		- Both target coordinates are reached
			// 3		- Both of the above

			int iReturnValue = 0;
			// The step is applied before the arrival check, so the first drawn position is already
			// one step from the start.
			posX += movementX;
			posY += movementY; 

			// Each axis that has arrived at its target coordinate adds 1.

			// Check horizontal direction against target X.

			if (movementX < 0 && posX <= iToX) {
				// An overshooting step is clamped onto the target. Example: posX 2, step -3,
				// target 0 gives 0.
				posX = iToX; iReturnValue += 1;
			}

			if (movementX > 0 && posX >= iToX) {
				posX = iToX; iReturnValue += 1;
			}

			// With zero movement, an axis counts as arrived only if it already sits on the target.
			if (movementX == 0 && posX == iToX) {
				iReturnValue += 1;
			}

			// Check vertical direction against target Y.

			if (movementY < 0 && posY <= iToY) {
				posY = iToY; iReturnValue += 1;
			}

			if (movementY > 0 && posY >= iToY) {
				posY = iToY; iReturnValue += 1;
			}

			if (movementY == 0 && posY == iToY) {
				iReturnValue += 1;
			}

			// Arriving on only one axis does not count.

		 	if (iReturnValue == 1) { iReturnValue = 0; }
			
			// Draw the frame.
	
			if (drawFrame(g, image, posX + offsetX,
				   				    posY + offsetY, controlFrames,
									frameWidth, frameHeight) == 1) {
																	
				// We finished a loop of the animation in drawFrame().

				iReturnValue += 1;
			}

			return iReturnValue;

    	} else return 0;
	}  

	private void setPos(int xPos, int yPos) {
		this.posX = xPos;
		this.posY = yPos;
	}
}
