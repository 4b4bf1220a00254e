/*
 * Runs the end-of-level results sequence as a state machine. animate is called once per frame and
 * moves state from 0 to 5, returning true only once the closing box has shrunk to nothing. The box
 * grows, the counts and score are drawn, and the bonus is worked out. Then the cleared count and
 * lives are counted down into Game.totalScore, and the box shrinks again. It reads and writes the
 * static counters in Game directly, so the payout consumes those values.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen to display after level is finished.
 */

public class ResultScreen {

	public int state = 0;
	public int timer = 0;
	public int boxTargetW = 100, boxTargetH = 100, boxW = 0, boxH = 0;
    public int clearedLabelWidth, clearedLabelHeight, clearedLabelX, clearedLabelY;
    public int livesLabelWidth, livesLabelHeight, livesLabelX, livesLabelY;
	public int bonusTotal, clearedStep, clearedAmount, livesStep, livesAmount;
	public int totalSteps, stepDelta;
	public int finalScore, phase = 0;
	
	public ResultScreen() {

        state = 0;
		timer = 0;

		clearedLabelWidth = Game.clearedLabelImage.getWidth();
		clearedLabelHeight = Game.clearedLabelImage.getHeight();

		// Each label is centered in a 52-pixel column starting at x 38, and vertically centered on
		// a 7-pixel marker row. For example, a label 11 high at row 93 gets y 91.
		clearedLabelX = 38 + ((52 - clearedLabelWidth) / 2);
		clearedLabelY = 93 - ((clearedLabelHeight - 7) / 2);

        livesLabelWidth = Game.livesLabelImage.getWidth();
        livesLabelHeight = Game.livesLabelImage.getHeight();

        livesLabelX = 38 + ((52 - livesLabelWidth) / 2);
        livesLabelY = 114 - ((livesLabelHeight - 7) / 2);


    }
	
	public boolean animate(Graphics g) {

        switch (state) {

            // Display a box growing.

            case 0: {

				int x = (Game.screenWidth - boxW) / 2,
                    y = (Game.screenHeight - boxH) / 2;

		   		g.setClip(x, y, boxW, boxH);
		   		g.setColor(0);		               
		   		g.fillRect(x, y, boxW, boxH);
		   		g.setColor(0xffffff);		               
			   	g.fillRect(x + 1, y + 1, boxW - 2, boxH - 2);

			   	// The box grows 2 pixels per call from 0 to 100 by 100, taking 50 calls; the next
			   	// state starts on the following call.
			   	if (boxW == boxTargetW && boxH == boxTargetH) {
                   	state += 1;
		      	} else { 

				   	boxW += 2;	
					if (boxW > boxTargetW) boxW = boxTargetW;

				   	boxH += 2;	
					if (boxH > boxTargetH) boxH = boxTargetH;
			   	}
                
                break;
            }

			// Wait a moment, then draw the results dialog.

			case 1:
			
				// timer is shared by the waiting states and is reset to 0 whenever a wait ends, so
				// each wait starts fresh.
				if (timer > 10) {
                    timer = 0;
		            Sprite.drawRegion(g, Game.dialogImage, 60, 63, 
						0, 46, 57, 16);
					Sprite.drawRegion(g, Game.clearedLabelImage, clearedLabelX, clearedLabelY,
						0, 0, clearedLabelWidth, clearedLabelHeight);	
		
		            Sprite.drawRegion(g, Game.dialogImage, 90, 93, 57, 46, 7, 7);
                	Painter.drawTextColored(g, "" + Game.clearedCount, 102, 91, 0x0);

					Sprite.drawRegion(g, Game.livesLabelImage, livesLabelX, livesLabelY,
						0, 0, livesLabelWidth, livesLabelHeight);
		            Sprite.drawRegion(g, Game.dialogImage, 90, 114, 57, 46, 7, 7);
					Painter.drawTextColored(g, "" + Game.livesLeft, 102, 112, 0x0);
                    
                    Painter.drawTextColored(g, "" + Game.totalScore, 76, 135, 0x0);
			

					state += 1;

				} else timer += 1;

				break;

			// Give the user time to read, then compute the payout steps.
			
			case 2:
				if (timer > 200) {
                    
					timer = 0;
					
					// Counts above 20 are paid out in about 20 steps of a larger amount; for
					// example, 45 cleared gives an amount of 3. Smaller counts drop by 1 per call.
					if (Game.clearedCount > 20) {
						clearedStep = 20;
						clearedAmount = (Game.clearedCount / clearedStep) + 1;
					} else {
						clearedStep = Game.clearedCount;
						clearedAmount = 1;
					}

					if (Game.livesLeft > 20) {
						livesStep = 20;
						livesAmount = (Game.livesLeft / livesStep) + 1;
					} else {
						livesStep = Game.livesLeft;
						livesAmount = 1;
					}


					// Example: 45 cleared with 3 lives left gives 450 + 600 = 1050.
					bonusTotal = 
						Game.clearedCount * 10 +
						Game.livesLeft * 200;
					finalScore = Game.totalScore + bonusTotal;

					// stepDelta spreads the bonus evenly over the planned steps, and the guard
					// avoids dividing by zero when both counts are 0. For 45 cleared and 3 lives,
					// totalSteps is 23 and stepDelta is 1050 / 23 = 45.
					totalSteps = clearedStep + livesStep;
					if (totalSteps == 0) totalSteps = 1;
					stepDelta = bonusTotal / totalSteps;
					state += 1;

				} else timer += 1;

				break;

			// Display the payout animation.
			
			case 3:

				// Count down the first counter into the score.

				if (phase == 0) {

					// The counter is only clamped after it goes below zero, so 45 falling by 3
					// takes 16 calls. Phase 1 then begins in the same call.
					Game.clearedCount -= clearedAmount;
					Game.totalScore += stepDelta;
						    	
					if (Game.clearedCount < 0) { 
						Game.clearedCount = 0;
						phase = 1;
					}
					
					Painter.drawLabel(g, "" + Game.clearedCount, 102, 91, 0x0, 0xffffff);
					Painter.drawLabel(g, "" + Game.totalScore, 76, 135, 0x0, 0xffffff);
						
				}

				// Count down the second counter into the score.
				
				if (phase == 1) {

					Game.livesLeft -= livesAmount;
					Game.totalScore += stepDelta;

					if (Game.livesLeft < 0) { 
						Game.livesLeft = 0;	
						// Assigning the exact final score replaces the sum of rounded stepDelta
						// additions, which can differ from bonusTotal.
						Game.totalScore = finalScore;
						state += 1;
					}

					Painter.drawLabel(g, "" + Game.livesLeft, 102, 112, 0x0, 0xffffff);
					Painter.drawLabel(g, "" + Game.totalScore, 76, 135, 0x0, 0xffffff);

				}

				break;
				
			// Give the user time to see the viewscreen.
			
			case 4:
				if (timer > 200) {
                    
					timer = 0;
					state += 1;

				} else timer += 1;
				break;	

			// Shrink the dialog.
			
            case 5: {

					int x = (Game.screenWidth - boxW) / 2,
	                    y = (Game.screenHeight - boxH) / 2;

		   			g.setClip(x, y, boxW, boxH);
		   			g.setColor(0);		               
			   		g.fillRect(x, y, boxW, boxH);
			   		g.setColor(0xffffff);		               
				   	g.fillRect(x + 1, y + 1, boxW - 2, boxH - 2);

				   	// Shrinking by 4 per call brings a 100-pixel box to zero in 25 calls. The zero
				   	// size is detected on the call after that, which returns true.
				   	if (boxW == 0 && boxH == 0) {
                        	return true;
		      		} else { 
	
					   	boxW -= 4;	
				       	if (boxW < 0) boxW = 0;

					   	boxH -= 4;	
				   	    if (boxH < 0) boxH = 0;
			   		}
                
	            	break;

				}

        }

        return false; 

    }
}
