package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;

/**
 * Unit with a 35×30 sprite; picks a walking animation by heading direction
 * and hits its target when the attack frame is reached.
 *
 * <p>Animation frames (base + offset):</p>
 * <ul>
 *   <li>{@code animationBase + 0..2} — walking, chosen by heading</li>
 *   <li>{@code animationBase + 3} — attack (hits on frame {@code kind})</li>
 *   <li>{@code animationBase + 4} — phase 9 animation, then faded out until removeTime</li>
 * </ul>
 *
 * @see Creep
 */
public class ArcherUnit extends Creep {
	/** Base frame index into the sprite sheet. */
	int animationBase = 0;
	
	/**
	 * Construct an ArcherUnit with default sprite dimensions and type codes.
	 */
	public ArcherUnit() {
		this.width = 35;
		this.height = 30;
		this.typeId = 5;
		// kind 1 is the attack frame on which the hit lands.
		this.kind = 1;
	}
	
	/**
	 * Attack step.
	 * <ul>
	 *   <li>If stunned: no action.</li>
	 *   <li>Otherwise sets the attack animation; when its frame reaches {@code kind},
	 *       applies {@link Creep#receiveHitFrom(Creep)} to {@link #target}
	 *       exactly once (guarded by {@link #attackReady}).</li>
	 * </ul>
	 */
	@Override
	final void onReachEnd() {
		if (!stunned) {
			shapeStyle.select(this.animationBase + 3, weight);
			if (shapeStyle.frameIndex == kind) {
				if (attackReady == false) {
					// Latched before the hit, so the frame is used up even when the target is
					// null.
					attackReady = true;
					if (this.target != null)
						if (this.target.receiveHitFrom(this))
							target = null;
				}
			} else
				attackReady = false;
		}
	}
	
	/**
	 * Update movement and draw one frame.
	 *
	 * <p>Animation state machine:</p>
	 * <ul>
	 *   <li>phase 9 — play the +4 animation, then draw it grayscale and fading
	 *       until removeTime, after which the phase becomes 10.</li>
	 *   <li>phase 4 — face and attack the target; without a live target go
	 *       back to phase 0 once the animation has ended.</li>
	 *   <li>otherwise — select a walking animation based on {@link #heading}.</li>
	 * </ul>
	 *
	 * @param canvas the native canvas to composite onto
	 */
	@Override
	void draw(BitmapCanvas canvas) {
		updateMovement();

		if (phase == 9) {
			// Checked first, so nothing is drawn once removeTime has passed.
			if (removeTime < GameClock.getElapsedTime()) {
				phase = 10;
				return;
			}
			facingLeft = heading > 180;
			shapeStyle.loop = false;
			shapeStyle.select(animationBase + 4, weight);
			if (shapeStyle.ended) {
				long remainingMs = removeTime - GameClock.getElapsedTime();
				// The fade covers only the last second: 500 ms left gives alpha 127.
				if (remainingMs > 0 && remainingMs < 1000) {
					canvas.setAlpha((int)((remainingMs * 255) / 1000)); // 1000ms fade
				}
				canvas.setGrayscale();
				if (facingLeft) shapeStyle.drawFrame(canvas, posX, posY);
				else         shapeStyle.draw(canvas, posX, posY);
				moveFromY = posY;
				// Clears the filter and alpha so later draws on the canvas are not grey or faded.
				// The return skips the health bar.
				canvas.clearFilter();
				canvas.setAlpha(255);
				return;
			}
		} else if (phase == 4) {
			if (target == null) {
				attackReady = false;
				// Waits for the current animation to end before going idle, so a swing is not cut
				// off.
				if (shapeStyle.ended) {
					phase = 0;
					endPause();
				}
			} else if (target.health <= 0) {
				attackReady = false;
				if (shapeStyle.ended) {
					phase = 0;
					endPause();
				}
			} else {
				beginPause();
				facingLeft = target.posX < posX;
				onReachEnd();
			}
		} else {
			// Reset on every walking frame; only headings 225–314 mirror. A heading of exactly 315
			// keeps the previous animation.
			facingLeft = false;
			if (heading < 45 || heading > 315) {
				shapeStyle.select(animationBase + 1, weight);
			} else {
				if (heading < 135) {
					shapeStyle.select(animationBase + 2, weight);
				} else if (heading < 225) {
					shapeStyle.select(animationBase + 0, weight);
				} else if (heading < 315) {
					facingLeft = true;
					shapeStyle.select(animationBase + 2, weight);
				}
			}
			if (phase == 0 && target == null) {
				// Stop timer
				endPause();
			}
		}

		if (facingLeft) shapeStyle.drawFrame(canvas, posX, posY);
		else         shapeStyle.draw(canvas,      posX, posY);
		drawDefaultBar(canvas);
		moveFromY = posY;
	}
}
