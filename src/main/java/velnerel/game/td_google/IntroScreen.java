/*
 * Runs the intro as a state machine driven only by draw calls, with phase, startTime and
 * blinkCount as its state. Phase 0 only starts the clock. Phase 1 grows the logo and, after 500
 * ms, adds three menu buttons. Phase 2 draws the logo stack, a shrinking overlay, the HUD, the
 * buttons and the coin count. The button commands 20, 21 and 22 pass to game.stepCount.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class IntroScreen extends BaseScene {

	long startTime;
	int phase = 0;
	int blinkCount = 0;

	@Override
	final void onEnter() {
		
		clear();
	}
	
	@Override
	public final void draw(BitmapCanvas canvas) {

		SpriteImage spriteImg;
		long t;
		
		switch (phase) {
		
		case 0: // ready to start
			
			// Draws nothing this frame, so phase 1 timing starts from the first real frame.
			startTime = System.currentTimeMillis();
			phase = 1;
			break;
			
		case 1: // logo scale up
		
			spriteImg = spriteSheet.getImage(11, 0);
			
			t = spriteImg.bitmap.getWidth();
			t = pulse(300, startTime, (int) t);
			// Clamps the pulse result so the logo is never drawn below half its bitmap width.
			t = ((t < spriteImg.bitmap.getWidth() / 2) ? spriteImg.bitmap.getWidth() / 2 : t);
			
			spriteImg.scaleToWidth((int) t);			
			spriteImg.drawAt(canvas, GameView.centerX, GameView.centerY, 3);
			
			if (System.currentTimeMillis() - startTime > 500) {
			
				// Per-button x corrections; button i sits at centerX - 250 + i*143 + nudge, so i =
				// 2 lands at centerX + 9.
				int[] nudgeX = new int[] { 0, -5, -27 };
			
				for (int i = 0; i < 3; i++) {
			
					Button btn = new Button(GameView.centerX - 250 + i * 143 + nudgeX[i], GameView.centerY + 120, spriteSheet.getImage(11, 3 + i));
					btn.action = new ClickAction(this, 20 + i);
					
					addChild(btn);
				}
			
				phase = 2;
				// Restarts the clock so phase 2 timing begins when the buttons appear.
				startTime = System.currentTimeMillis();
			}
			break;
			
		case 2: // logo with menu buttons
			
			spriteImg = spriteSheet.getImage(11, 7);
			t = System.currentTimeMillis() - startTime;
			
			// After 200 ms, the sound plays only on the first such frame, t is clamped at 200, and
			// blinkCount counts the frames since.
			if (t > 200) {
				if (blinkCount == 0) sound.play(25, false);
				t = 200;
				blinkCount++;
			}
			
			int width = spriteImg.bitmap.getWidth();
			// Shifts the logo +10 when blinkCount is 1 and -10 when it is 2, then 0, giving a
			// two-frame shake.
			int shakeY = (blinkCount > 0 && blinkCount < 3) ? (((blinkCount % 2) == 0) ? -10 : 10) : 0;
			
			spriteSheet.drawImageAlpha(canvas, 11, 0, GameView.centerX, GameView.centerY + shakeY, 3);
			spriteSheet.drawImageAlpha(canvas, 11, 12, GameView.centerX, GameView.centerY - 165 + shakeY, 17);
			
			// Integer division steps the width factor: t = 0 gives 3x, t from 1 to 100 gives 2x,
			// and t from 101 to 200 gives 1x, where it stays.
			spriteImg.scaleToWidth((int) ((300 - t) / 100 * width));			
			spriteImg.drawAt(canvas, GameView.centerX, GameView.centerY - 20, 3);
			
			CountdownScene.drawHud(canvas, GameView.centerX - 150, GameView.centerY + 65);
			
			super.draw(canvas);
			
			textRenderer.drawNumberSpaced(canvas, spriteSheet.getImage(11, 14),
					GameView.centerX + 210, GameView.centerY + 131,
					19, 25, GameUtil.fromScaled(game.coins), 19, 20);
			
			dispatchPendingCommand();
			break;
		}
	}
	
	@Override
	public final void dispatchPendingCommand() {
		
		if (pendingCommand != -1) {
		
			game.stepCount = pendingCommand;
			pendingCommand = -1;
		}
	}
}
