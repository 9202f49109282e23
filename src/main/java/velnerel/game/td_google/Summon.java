/*
 * Plays an egg's one-shot hatch animation at its start point, then asks the battle for the bat and
 * stops drawing.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;

/**
 * The bat master's egg: it plays its hatch animation once, then a bat walks on from the owner's
 * place on the owner's route.
 */
final class Summon extends MovingActor {
	BattleScreen game;
	Creep owner;

	Summon(final BattleScreen game, final Creep owner) {
		this.game = game;
		this.owner = owner;
		this.phase = 1;
		try {
			this.shapeStyle = new AnimationPlayer();
			this.shapeStyle.setAnimation(Component.assets.getAnimation(41));
			this.shapeStyle.loop = false;
			this.shapeStyle.select(0, 150);
		} catch (Exception e) {
		}
	}

	@Override
	void draw(final BitmapCanvas canvas) {
		if (this.phase != 1) {
			return;
		}
		if (this.shapeStyle.ended) {
			// The bat, enemy type 8, is spawned on the owner's route with the owner as its source;
			// phase 2 then keeps later draws empty.
			this.game.spawnEnemy(8, this.owner.routeIndex, this.owner, false);
			this.phase = 2;
			this.expireTime = 0L;
			return;
		}
		this.shapeStyle.draw(canvas, this.moveFromX, this.moveFromY);
	}
}
