/*
 * Plays the ending as a timeline measured from entry: a gray fill, one image that fades in and
 * then scrolls left, with any child buttons drawn on top. Once the timeline ends, any touch queues
 * command 999. The only command this screen dispatches is copied into game.stepCount. On entry,
 * the config flag "TD.end" decides whether a menu button is added or a config value is written and
 * saved.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class EndingScreen extends BaseScene {
	
	/**
	 * Set in onEnter; draw measures all animation from it.
	 */
	long startTime = 0;
	/**
	 * Set by draw when the timeline reaches its end; onTouchUp reads it to bypass the children.
	 */
	boolean timeUp = false;
	
	@Override
	final void onEnter() {
	
		clear();
		
		Button btn;
		
		if (config.getBoolean("TD.end", false) == true) {
		
			SpriteImage btnMenu = spriteSheet.getImage(14, 17);
			btn = new Button(GameView.designWidth - 150, 20, btnMenu);
			btn.action = new ClickAction(this, 999);
			btn.animState = 1;
			addChild(btn);
			
			config.save();
			
		} else if (config.getBoolean("TD.end", true) == true) {
		
			config.setValue(1004);
			config.save();
		}
		
		setBounds(0, 0, GameView.designWidth, GameView.designHeight);
		needsRefresh = false;
		
		startTime = System.currentTimeMillis();
		timeUp = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {

		canvas.setColor(0x808080);
		canvas.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
		
		int alpha = 0;
		int x;
		
		// Maps elapsed milliseconds onto 0..1355 over 20 seconds; 10000 ms gives 677.
		x = (int) ((System.currentTimeMillis() - startTime) * 1355 / 20000);
		
		if (x > 1355) {
			timeUp = true;
			x = 1355;
		}
		
		// The image holds still for the first 255 steps, then slides left by the excess, so at
		// 1355 it is drawn at -1100.
		int startX = (x > 255) ? -(x - 255) : 0;
		
		spriteSheet.drawImage(canvas, 25, 0, startX, 0);
		
		super.draw(canvas);
		
		// The overlay alpha falls from 255 to 0 over the first 255 steps, about 3.8 s of the 20.
		if (x <= 255) {
			alpha = 255 - x;
			canvas.fillRectAlpha(GameView.designWidth, GameView.designHeight, alpha);
		}
		
		dispatchPendingCommand();
	}	
	
	@Override
	public final boolean onTouchUp(int x, int y) {
	
		boolean result;
		
		if (timeUp) {
		
			// Once timeUp is set, touches no longer reach the child buttons.
			pendingCommand = 999;
			result = true;
			
		} else {
		
			result = super.onTouchUp(x, y);
		}
		
		return result;
	}
	
	@Override
	public final void dispatchPendingCommand() {
	
		// A value of -1 means no command is queued.
		if (pendingCommand != -1) {
		
			game.stepCount = pendingCommand;
			pendingCommand = -1;
		}
	}
}
