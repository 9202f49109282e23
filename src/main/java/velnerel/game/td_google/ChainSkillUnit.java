/*
 * SkillUnit variant with three behaviours of its own. Its cast gives nearby actorType 3 creeps one
 * randomly chosen pair of buffs. In phase 9 it plays animation 4 once and then makes ten
 * spawnEnemy calls through the stored BattleScreen. Its attack splashes a single damage roll over
 * actorType 2 actors beside it. draw handles only phase 9 and hands every other phase to
 * SkillUnit.draw, whose onReachEnd calls setReadyState with kind 7 as the hit frame.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

public final class ChainSkillUnit extends SkillUnit {
    /**
     * Used only for the spawnEnemy calls in draw; the splash attack reads Component.game.battle
     * instead.
     */
    BattleScreen game;

    public ChainSkillUnit(BattleScreen game) {
        this.game = game;
        this.width = 90;
        this.height = 95;
        this.typeId = 38;
        this.autoSpawn = true;
        this.kind = 7;
    }

    @Override
    final void onFinish() {
        // One choice per cast, shared by every creep it buffs: 0 gives shield plus haste, 1 gives
        // heal plus haste, any other value gives shield plus heal.
        int choice = GameScreen.randomInRange(0, 2);
        for (int i = 0; i < this.stage.activeObjects.size(); i++) {
            MovingActor actor = (MovingActor) this.stage.activeObjects.get(i);
            if (actor.actorType == 3 && actor != this) {
                Creep creep = (Creep) actor;
                if (Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange) {
                    switch (choice) {
                        case 0:
                            // Shield is range percent of maxHealth, assigned rather than added;
                            // for example maxHealth 400 and range 25 give 100.
                            creep.shield = (creep.maxHealth * this.range / 100);
                            // haste receives range scaled by 100, so range 25 passes 2500.
                            creep.haste(this.range * 100);
                            break;
                        case 1:
                            creep.heal(this.range);
                            creep.haste(this.range * 100);
                            break;
                        default:
                            creep.shield = (creep.maxHealth * this.range / 100);
                            creep.heal(this.range);
                            break;
                    }

                }

            }
        }
        // Restoring the phase kept in savedState and ending the pause lets SkillUnit.draw leave
        // phase 3; otherwise onFinish would run again on every frame.
        this.phase = this.savedState;
        endPause();
    }

    @Override
    final void draw(BitmapCanvas g) {
        switch (this.phase) {
            case 9:
                // The pause is held on every phase 9 frame. When the non-looping animation ends,
                // the ten spawns run, bonusLevel rises by 10 and phase 10 is set. The method then
                // returns without drawing, so the spawns happen only once.
                beginPause();
                // Faces left for headings above 180.
                this.facingLeft = (heading > 180);
                this.shapeStyle.select(4, this.weight);
                this.shapeStyle.loop = false;
                if (this.shapeStyle.ended) {
                    for (int i = 0; i < 10; i++) {
                        game.spawnEnemy(98, this.routeIndex, this, false);
                        this.bonusLevel++;
                    }
                    endPause();
                    this.phase = 10;
                    return;
                } else {
                    if (this.facingLeft) {
                        // drawFrame is the facing-left path, matching the other units.
                        this.shapeStyle.drawFrame(g, this.posX, this.posY);
                    } else {
                        this.shapeStyle.draw(g, this.posX, this.posY);
                    }
                }
                break;
            default:
                super.draw(g);
                break;
        }
    }

    @Override
    final void setReadyState(int readyState) {
        if (this.shapeStyle.frameIndex == readyState) {
            if (!this.attackReady) {
                if (this.target != null) {
                    // The splash centre is 80 px to the target's side of this unit; for example,
                    // posX 300 with the target at x 250 gives 220.
                    int hitX = this.posX + (this.target.posX < this.posX ? -80 : 80);
                    int damage = GameScreen.randomInRange(this.minDamage, this.maxDamage);
                    // One roll hits every actorType 2 actor at phase 6 or lower within 100 px. The
                    // target is dropped only if this hit kills it.
                    for (int i = 0; i < Component.game.battle.activeObjects.size(); i++) {
                        MovingActor actor = (MovingActor) Component.game.battle.activeObjects.get(i);
                        if (actor.actorType == 2) {
                            Creep creep = (Creep) actor;
                            if (creep.phase <= 6 && ((int) Geometry.distance(hitX, this.posY, creep.posX, creep.posY)) <= 100 && creep.applyDamage(0, damage, false, true) && creep == this.target) {
                                this.target = null;
                            }
                        }
                    }
                }
                // Set even when there is no target, so the hit frame fires at most once until
                // frameIndex moves off readyState.
                this.attackReady = true;
            }
        } else {
            this.attackReady = false;
        }
    }
}
