/*
 * Base for creeps with a cast effect. draw calls updateMovement, runs a phase machine, then draws
 * the sprite and default bar. Phase 3 plays animation 5 once and then calls onFinish, which
 * subclasses replace with their cast. Phase 4 calls onReachEnd on every frame while a target
 * exists, and onReachEnd uses kind as the hit frame for setReadyState. Phase 9 plays animation 4
 * once and then sets phase 10; any other phase picks a walking slot from heading. loadStats adds
 * the holdUntil schedule to the inherited stat loading.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

public class SkillUnit extends Creep {
    public SkillUnit() {
        width = 70;
        height = 80;
        typeId = 14;
        autoSpawn = true;
        kind = 6;
    }

    @Override
    final void loadStats(int rec) {
        super.loadStats(rec);

        // holdUntil is now + 1000 * (spawnDelay + a randomInRange(-2, 2) roll), so spawnDelay 10
        // with a roll of -1 gives now + 9000.
        this.holdUntil = GameClock.getElapsedTime() + (1000 * (this.spawnDelay + GameScreen.randomInRange(-2, 2)));
    }

    @Override
    void onReachEnd() {
        // Stunned units skip both the animation change and the hit. kind serves as the hit frame,
        // so StunUnit hits on frame 4 and ChainSkillUnit on frame 7.
        if (!this.stunned) {
            this.shapeStyle.select(3, this.weight);
            setReadyState(this.kind);
        }
    }

    @Override
    final boolean isBoss() {
        return false;
    }

    @Override
    void draw(BitmapCanvas g) {
        updateMovement();
        switch (this.phase) {
            case 3:
                // The pause is held on every frame of phase 3. onFinish runs on each frame after
                // the animation ends, until it changes phase; the versions here restore savedState
                // immediately.
                beginPause();
                this.facingLeft = (heading <= 180) ? false : true;
                this.shapeStyle.select(5, this.weight);
                this.shapeStyle.loop = false;
                if (this.shapeStyle.ended) {
                    onFinish();
                }
                break;
            case 4:
                if (this.target == null) {
                    // Without a target the latch is cleared, and the unit stays in phase 4 until
                    // the current animation ends, then returns to phase 0 and resumes.
                    this.attackReady = false;
                    if (this.shapeStyle.ended) {
                        this.phase = 0;
                        endPause();
                    }
                    break;
                }

                beginPause();
                startHold();
                this.facingLeft = (this.target.posX < this.posX) ? true : false;
                onReachEnd();
                break;
            case 9:
                this.facingLeft = (heading <= 180) ? false : true;
                this.shapeStyle.select(4, this.weight);
                this.shapeStyle.loop = false;
                if (this.shapeStyle.ended) {
                    this.phase = 10;
                    return;
                }
                break;
            default:
                this.facingLeft = false;
                startHold();
                // Headings 45–134 use slot 2, 135–224 slot 0, 225–314 slot 2 facing left, and
                // under 45 or over 315 slot 1. For example, heading 270 draws slot 2 mirrored.
                if (heading >= 45 && heading <= 315) {
                    if (heading < 135) {
                        this.shapeStyle.select(2, this.weight);
                    } else if (heading < 225) {
                        this.shapeStyle.select(0, this.weight);
                    } else if (heading < 315) {
                        this.facingLeft = true;
                        this.shapeStyle.select(2, this.weight);
                    }
                } else {
                    this.shapeStyle.select(1, this.weight);
                }
                // The pause is released here only in phase 0 with no target.
                if (this.phase == 0 && this.target == null) {
                    endPause();
                }
                break;
        }
        if (this.facingLeft) {
            this.shapeStyle.drawFrame(g, this.posX, this.posY);
        } else {
            this.shapeStyle.draw(g, this.posX, this.posY);
        }
        drawDefaultBar(g);
        this.moveFromY = this.posY;
    }

    void setReadyState(int hitFrame) {


        // Hits once per pass through hitFrame and re-arms on any other frame. The target is
        // dropped when receiveHitFrom returns true.
        if (this.shapeStyle.frameIndex == hitFrame) {
            if (!this.attackReady) {
                if (this.target != null && this.target.receiveHitFrom(this)) {
                    this.target = null;
                }
                this.attackReady = true;
            }
        } else {
            this.attackReady = false;
        }
    }

    @Override
    void onFinish() {
        // Gives shield = range to every other actor with actorType 3 that is within attackRange and
        // at phase 4 or lower. Then it restores savedState.
        for (int i = 0; i < this.stage.activeObjects.size(); i++) {
            MovingActor actor = (MovingActor) this.stage.activeObjects.get(i);
            if (actor.actorType == 3 && actor != this) {
                Creep creep = (Creep) actor;
                if (creep.phase > 4 || Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) > this.attackRange) {
                    continue;
                }
                // Assigned rather than added, so repeated casts do not stack.
                creep.shield = this.range;
            }
        }
        this.phase = this.savedState;
        endPause();
    }
}
