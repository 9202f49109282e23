package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;

/**
 * Melee unit with a 30×35 sprite.
 *
 * Animation frames (base + offset):
 *   +0..+2 = walking, chosen by heading
 *   +3 = attack (frame 3 hits the target)
 *   +4 = played in phase 9, after which the unit is done
 *   +5 = initial animation, played once
 */
public class MeleeUnit extends Creep {
	/** Reference to the active battle screen. */
	BattleScreen world = null;
	/** Base frame index into the sprite sheet. */
	int animationOffset = 0;
	/** True once the initial (+5) animation has finished playing. */
	boolean finished;

	/**
	 * Construct a MeleeUnit for the given battle screen.
	 * Sets sprite width, height and creep type.
	 *
	 * @param world the current {@link BattleScreen}
	 */
	public MeleeUnit(BattleScreen world) {
		this.world = world;
		this.width = 30;
		this.height = 35;
		this.typeId = 13;
		this.finished = false;
	}

	/**
	 * Update state (delegating movement to Creep) then draw the animation frame.
	 *
	 * State machine:
	 * - phase 4: if a target is set, face it and attack; otherwise go back to phase 0.
	 * - phase 9: play the +4 animation, then switch to phase 10 without drawing.
	 * - default: if not yet finished, play the initial frame (+5) once.
	 *   Afterwards pick a walking animation based on heading direction.
	 *
	 * @param canvas the native canvas to composite onto
	 */
	@Override
	final void draw(BitmapCanvas canvas) {
		boolean flip = false;
		updateMovement();
		switch (phase) {
			case 9:
				// Headings above 180 draw mirrored, matching the walking rule below.
				if (heading <= 180) {
					flip = false;
				} else {
					flip = true;
				}
				this.shapeStyle.loop = false;
				this.shapeStyle.select(this.animationOffset + 4, this.weight);
				// The return skips drawing, the health bar and the moveFromY update once the unit
				// reaches phase 10.
				if (this.shapeStyle.ended) {
					this.phase = 10;
					return;
				}
				break;
			case 4:
				if (target == null) {
					phase = 0;
					endPause();
				} else {
					beginPause();
					if (target.posX < posX) {
						flip = true;
					} else {
						flip = false;
					}
					if (!stunned) {
						this.shapeStyle.select(this.animationOffset + 3, 100);
						// Only frame 3 of the attack deals damage. attackReady latches so the hit
						// lands once while that frame shows, and any other frame re-arms it.
						if (this.shapeStyle.frameIndex == 3) {
							if (attackReady == false) {
								if (target != null)
									if (target.receiveHitFrom(this))
										target = null;
								attackReady = true;
							}
						} else
							attackReady = false;
					}
				}
				break;
			default:
				if (finished == false) {
					beginPause();
					if (heading > 180) {
						flip = true;
					} else {
						flip = false;
					}
					this.shapeStyle.select(this.animationOffset + 5, 100);
					this.shapeStyle.loop = false;
					if (this.shapeStyle.ended) {
						finished = true;
						this.phase = 0;
						endPause();
					}
				} else {
					// Walking rows by heading: below 45 or above 315 gives +1, 45–134 gives +2,
					// 135–224 gives +0, and 225–314 gives +2 mirrored. A heading of exactly 315
					// matches no branch and keeps the previous animation.
					if (heading < 45 || heading > 315)
						this.shapeStyle.select(this.animationOffset + 1, this.weight);
					else {
						if (heading < 135)
							this.shapeStyle.select(this.animationOffset + 2, this.weight);
						else if (heading < 225)
							this.shapeStyle.select(this.animationOffset + 0, this.weight);
						else if (heading < 315) {
							this.shapeStyle.select(this.animationOffset + 2, this.weight);
							flip = true;
						}
					}
					// The timer stops only while idle in phase 0 with no target.
					if (phase == 0 && this.target == null) {
						endPause();
					}
				}
				break;
		}
		// Mirror horizontally for left-facing movement
		if (flip)
			this.shapeStyle.drawFrame(canvas, posX, posY);
		else
			this.shapeStyle.draw(canvas, posX, posY);
		drawDefaultBar(canvas);
		moveFromY = posY;
	}
}
