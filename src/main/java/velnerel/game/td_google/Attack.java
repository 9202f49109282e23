/*
 * Draws a stun animation on a stunned creep each frame. It stays linked both ways, through target
 * and the creep's attacker field. When the stun ends, it unlinks and enters phase 2 so it can be
 * removed.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;

/**
 * The stun effect that stays on a creep: phase 1 while the creep is stunned, then it ends.
 */
final class Attack extends MovingActor {
	Creep target;

	Attack(final Creep creep) {
		this.target = creep;
		creep.attacker = this;
		this.phase = 1;
		try {
			this.shapeStyle = new AnimationPlayer();
			this.shapeStyle.setAnimation(Component.assets.getAnimation(18));
			this.shapeStyle.select(0, 100);
		} catch (Exception e) {
		}
	}

	@Override
	void draw(final BitmapCanvas canvas) {
		if (this.phase != 1) {
			return;
		}
		if (this.target == null || !this.target.stunned || this.target.phase > 4) {
			if (this.target != null) {
				this.target.attacker = null;
			}
			this.target = null;
			this.phase = 2;
			// An expireTime of 0 makes a phase-2 check of expireTime < now pass at once, which is
			// how BattleScreen.removeFinished drops actors that are not creeps.
			this.expireTime = 0L;
			return;
		}
		// One below the creep's posY, so a sort by moveFromY puts the effect after actors at that
		// row and it draws over the creep.
		this.moveFromY = this.target.posY + 1;
		this.shapeStyle.draw(canvas, this.target.posX, this.target.posY);
	}
}
