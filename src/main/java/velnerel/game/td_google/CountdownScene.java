/*
 * Runs a timed result sequence driven only by draw, which advances an integer phase on each frame.
 * It records a start time, pulses a banner for half a second, then adds two buttons that post
 * commands 10 and 11. In limit mode it jumps to a static panel. Otherwise, after a short pause, it
 * reveals up to three stars one every 300 ms, with a sound per star. The reward panel is drawn in
 * every phase after the intro, and any posted command is copied into game.stepCount.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class CountdownScene extends BaseScene {
	/**
	 * Time in ms when the current phase or star step began; each transition resets it so the
	 * elapsed checks measure from there.
	 */
	long stateStart;
	/**
	 * Number of stars shown so far, never above game.battle.resultTier.
	 */
	int count = 0;
	/**
	 * Starts at -1 so the first phase-3 frame counts as a change and plays a sound for the first
	 * star.
	 */
	int lastCount = -1;
	int phase = 0;

	@Override
	final void onEnter() {
		clear();
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
		switch (phase) {
			// Phase 0: Initialize
			case 0:
				stateStart = System.currentTimeMillis();
				phase = 1;
				break;

			// Phase 1: Show intro
			case 1:
				SpriteImage image = spriteSheet.getImage(11, 0);
				int width = image.bitmap.getWidth();

				// The pulsed width is kept at half the image width or more; a 400-pixel image
				// never shrinks below 200.
				int pulseWidth = pulse(300, stateStart, width);
				if (pulseWidth < width / 2) {
					pulseWidth = width / 2;
				}

				image.scaleToWidth(pulseWidth);
				image.drawAt(canvas, GameView.centerX, GameView.centerY, 0x00000003);

				// The buttons are added here once, because the phase changes in the same step and
				// this branch is not reached again.
				if (System.currentTimeMillis() - stateStart > 500L) {
					for (int i = 0; i < 2; ++i) {
						Component button = new Button(GameView.centerX - 180 + i * 230, GameView.centerY + 120, spriteSheet.getImage(11, i + 3));
						button.action = new ClickAction(this, i + 10);
						addChild(button);
					}

					stateStart = System.currentTimeMillis();
					// A new stateStart makes phase 2's 100 ms pause, or limit mode, start from the
					// moment the buttons appear.
					phase = BattleScreen.limitMode ? 10 : 2;
					if (phase == 10) {
						sound.play(33, false);
					}
				}

				break;

			// Phase 2: Short pause before the star reveal
			case 2:
				if (System.currentTimeMillis() - stateStart > 100L) {
					phase = 3;
					stateStart = System.currentTimeMillis();
				}

				spriteSheet.drawImageAlpha(canvas, 11, 0, GameView.centerX, GameView.centerY, 0x00000003);
				spriteSheet.drawImageAlpha(canvas, 11, 12, GameView.centerX, GameView.centerY - 160, 0x00000011);
				int baseX = GameView.centerX - 120;
				int baseY = GameView.centerY;
				for (int i = 0; i < 3; ++i) {
					spriteSheet.drawImageAlpha(canvas, 11, 2, i * 120 + baseX, baseY, 0x00000003);
				}

				super.draw(canvas);
				drawHud(canvas, GameView.centerX - 150, GameView.centerY + 65);
				dispatchPendingCommand();
				break;

			// Phase 3: Show result stars
			case 3:
				int baseX2 = GameView.centerX - 120;
				int baseY2 = GameView.centerY;
				spriteSheet.drawImageAlpha(canvas, 11, 0, GameView.centerX, GameView.centerY, 0x00000003);
				spriteSheet.drawImageAlpha(canvas, 11, 12, GameView.centerX, GameView.centerY - 160, 0x00000011);
				int i = 0;
				while (i < 3) {
					spriteSheet.drawImageAlpha(canvas, 11, 2, baseX2 + i * 120, baseY2, 0x00000003);
					++i;
				}

				long elapsed = System.currentTimeMillis() - stateStart;
				int resultTier = game.battle.resultTier;

				// Animate: reveal stars one by one
				if (elapsed > 300L) {
					++this.count;
					if (this.count > resultTier) {
						this.count = resultTier;
					}
					stateStart = System.currentTimeMillis();
				} else if (this.count < resultTier) {
					// Overlay frame is elapsed/100 plus 9, so sprites 9, 10 and 11 play across one
					// 300 ms step.
					int frame = (int) (elapsed / 100L);

					// Star being revealed is drawn enlarged at first
					if (elapsed < 200L) {
						spriteSheet.drawFrameAt(canvas, 11, 1, baseX2 + this.count * 120, baseY2, 180, 160, 0x00000003);
					} else {
						spriteSheet.drawImageAlpha(canvas, 11, 1, baseX2 + this.count * 120, baseY2, 0x00000003);
					}

					// Reveal animation overlay
					spriteSheet.drawImageAlpha(canvas, 11, frame + 9, baseX2 + this.count * 120, GameView.centerY, 0x00000003);
				}

				// Draw stars already earned
				i = 0;
				while (i < 3) {
					if (this.count > i) {
						spriteSheet.drawImageAlpha(canvas, 11, 1, baseX2 + i * 120, baseY2, 0x00000003);
					}
					++i;
				}

				super.draw(canvas);
				drawHud(canvas, GameView.centerX - 150, GameView.centerY + 65);

				// Sound id is count plus 22; once count reaches resultTier, no further sound
				// plays.
				if (this.count != lastCount && this.count < resultTier) {
					sound.play(this.count + 22, false);
				}

				lastCount = this.count;
				dispatchPendingCommand();
				break;

			// Phase 10: Result display (limit mode)
			case 10:
				spriteSheet.drawImageAlpha(canvas, 11, 0, GameView.centerX, GameView.centerY, 0x00000003);
				spriteSheet.drawImageAlpha(canvas, 11, 15, GameView.centerX, GameView.centerY - 160, 0x00000011);

				super.draw(canvas);
				drawHud(canvas, GameView.centerX - 150, GameView.centerY + 65);
				dispatchPendingCommand();
				break;
		}
	}

	static void drawHud(BitmapCanvas canvas, int x, int y) {
		drawPanel(canvas, x, y, game.battle.reward);
	}

	static void drawPanel(BitmapCanvas canvas, int x, int y, int value) {
		spriteSheet.drawImage(canvas, 11, 6, x, y);
		HudRenderer.drawNumber(canvas, spriteSheet.getImage(11, 8), x + 250, y + 2, 35, 44, value, 20);
	}

	@Override
	public final void dispatchPendingCommand() {
		// This copies any posted command straight to game.stepCount and clears it so it runs only
		// once.
		if (pendingCommand != -1) {
			game.stepCount = pendingCommand;
			pendingCommand = -1;
		}
	}
}
