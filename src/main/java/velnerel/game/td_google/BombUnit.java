/*
 * SkillUnit variant with two behaviours of its own. Its attack frame spawns a falling overlay
 * actor near the target and lands one hit. Its cast heals actorType 3 creeps within attackRange by
 * range, then restores savedState and ends the pause.
 */
package velnerel.game.td_google;

import velnerel.lib.Geometry;

public final class BombUnit extends SkillUnit {
	public BombUnit() {
		width = 60;
		height = 70;
		typeId = 42;
		autoSpawn = true;
		kind = 5;
	}

    @Override
    final void onReachEnd() {
        if (!stunned) {
            shapeStyle.select(3, weight);
            if (shapeStyle.frameIndex == 3) {
                if (!attackReady) {
                    MovingActor bomb = new MovingActor();
                    bomb.overlayType = 8;
                    // The overlay starts at target.posX - 10 plus randomInRange(0, 20), half the
                    // target's height above its posY.
                    int minX = target.posX - 10;
                    int bombY = target.posY - target.height / 2;
                    int bombX = minX + GameScreen.randomInRange(0, 20);
                    bomb.setMove(bombX, bombY, 100, 30 * 10);
                    Component.game.battle.addOverlay(bomb);
                    if (target != null) {
                        if (target.receiveHitFrom(this)) {
                            target = null;
                        }
                    }
                    attackReady = true;
                }
            } else {
                attackReady = false;
            }
        }

    }


    @Override
    final void onFinish() {
        for (int i = 0; i < stage.activeObjects.size(); i++) {
            MovingActor actor = (MovingActor) stage.activeObjects.get(i);
            if (actor.actorType == 3) {
                Creep creep = (Creep) actor;
                if (Geometry.distance(creep.posX, creep.posY, posX, posY) <= attackRange) {
                    creep.heal(range);
                }
            }
        }
        phase = savedState;
        endPause();
    }
}
