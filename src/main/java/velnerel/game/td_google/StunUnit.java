/*
 * SkillUnit variant that hits on frame 4 (its kind). Its cast calls haste(range * 100) on every
 * other actorType 3 creep within attackRange, whatever its phase, then restores savedState.
 */
package velnerel.game.td_google;

import velnerel.lib.Geometry;

public final class StunUnit extends SkillUnit {
	public StunUnit() {
		width = 60;
		height = 70;
		typeId = 39;
		autoSpawn = true;
		kind = 4;
	}

    @Override
    final void onFinish() {
		for (int i = 0; i < this.stage.activeObjects.size(); i++) {
			MovingActor actor = (MovingActor) this.stage.activeObjects.get(i);
			if (actor.actorType == 3 && actor != this) {
				Creep creep = (Creep) actor;
				if (Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange) {
					creep.haste(this.range * 100);
				}

			}
		}
		this.phase = this.savedState;
		endPause();
    }
}
