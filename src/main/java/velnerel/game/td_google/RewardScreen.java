/*
 * Pages through reward frames. Each frame draws the background, the frame page of sheet iconType,
 * and a caption from sheet 28 at page, or page + 8 unless iconType is 14. The single Next button
 * (100) is locked for one second after entry and after every press. Once unlocked, a touch in the
 * central picture area acts the same as the button. Presses advance page until it passes maxCount,
 * then set step 101.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class RewardScreen extends BaseScene {

	int iconType = 0;
	int maxCount = 0;

	int page;
	long cooldownEnd = 0;
	long lastClickTime = 0;
	
	@Override
	final void onEnter() {
	
		clear();
		
		Button btn;
		
		SpriteImage btnNext = spriteSheet.getImage(14, 16);
		
		btn = new Button(GameView.centerX + 235, GameView.designHeight - 65, btnNext);
		btn.action = new ClickAction(this, 100);
		btn.animState = 1;
		// Starts locked; draw unlocks it once cooldownEnd has passed.
		btn.locked = true;
		addChild(btn);
		
		setBounds(0, 0, GameView.designWidth, GameView.designHeight);
		needsRefresh = false;
		
		cooldownEnd = System.currentTimeMillis() + 1000;
	}
	
	@Override
	public final void draw(BitmapCanvas canvas) {
		
		spriteSheet.drawImage(canvas, 14, 18, 0, 0);
		spriteSheet.drawImage(canvas, iconType, page, 215, 50);
		
		if (iconType == 14) {
		
			spriteSheet.drawImage(canvas, 28, page, 205, 432);
		
		} else {
		
			spriteSheet.drawImage(canvas, 28, page + 8, 205, 432);
		}
		
		super.draw(canvas);
		
		// Child 0 is the Next button, the only child added.
		if (((Component) children.get(0)).locked && cooldownEnd < System.currentTimeMillis()) {
		
			((Component) children.get(0)).locked = false;
		}
		
		dispatchPendingCommand();
	}
	
	@Override
	public final boolean onTouchUp(int x, int y) {
	
		boolean result;
		
		// The picture area spans x 178..711 and y 19..409; the same lock check blocks taps there
		// during the cooldown.
		if (x >= 178 && x < 712 && y >= 19 && y < 410 && ((Component) children.get(0)).locked == false) {
	
			pendingCommand = 100;
			result = true;
			
		} else {
		
			result = super.onTouchUp(x, y);
		}
		
		return result;
	}
	
	@Override
	public final void dispatchPendingCommand() {
		
		if (pendingCommand != -1) {
			
			sound.play(3, false);
			
			if (pendingCommand == 100) {
			
				lastClickTime = System.currentTimeMillis();
			
				// page runs 0..maxCount+1 before leaving; with maxCount 2, frames 0-3 show
				// and the fourth press exits.
				if (page > maxCount) {
				
					game.stepCount = 101;
					
				} else {
				
					page++;
				}
				
				((Component) children.get(0)).locked = true;
				cooldownEnd = System.currentTimeMillis() + 1000;
			
			} else
			
			if (pendingCommand == 101) {
			
				// Command 101 is copied straight into stepCount.
				game.stepCount = pendingCommand;
			}
			
			pendingCommand = -1;
		}
	}
}
