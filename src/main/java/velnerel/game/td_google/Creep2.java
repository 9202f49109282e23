/*
 * A 150 ms projectile that flies in a straight line to where the target creep is predicted to be,
 * then damages it, may roll a random status effect, and leaves a hit effect at the aim point.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

final class Creep2
		extends PathUnit {
	public Creep2(final BattleScreen map, final int tileCol, final int tileRow, final Creep creep) {
		super(map, tileCol, tileRow, 150, creep);
		// Lifts the aim point by subtracting half the creep's height from its y.
		this.pathStartY -= creep.height / 2;
		Component.sound.play(21, false);
	}

	@Override
	final void draw(final BitmapCanvas canvas) {
		// Only phase 1, reached through start, moves and draws; phase -1 from a failed prediction
		// becomes just 0 after start and never draws.
		if (this.phase == 1) {
			long dt = GameClock.getElapsedTime() - this.startTime;
			if (GameClock.getElapsedTime() >= this.endTime) {
				this.phase = 2;
				this.expireTime = 0L;
				dt = this.duration;
			}
			this.posX = (int) (this.tileCol + Geometry.cosAngle(this.angle) * dt * this.speed);
			this.posY = (int) (this.tileRow + Geometry.sinAngle(this.angle) * dt * this.speed);
			Component.spriteSheet.drawImageAlpha(canvas, 7, 4, this.posX, this.posY, 3);
			if (this.phase == 2) {
				Component.sound.play(4, false);
				this.fire(21, 2, true);
				// Chance to apply a random status effect on impact
				if (this.target.phase < 9 && Component.game.findMastery(3070).getCurrentLevel() > 0) {
					// Example: a mastery 3080 score of 5 sets the threshold to 15 for
					// randomBelow(100).
					if (GameScreen.randomBelow(100) < 10 + Component.game.findMastery(3080).getScore()) {
						this.target.applyStatus(GameScreen.randomBelow(3));
					}
				}
				this.forward(this.pathStartX, this.pathStartY, 2, 300);
			}
		}
	}
}
