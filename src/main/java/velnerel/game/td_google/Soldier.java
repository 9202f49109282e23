/*
 * Soldier's draw runs one step of a small state machine. In the default phase it scans
 * stage2.activeObjects for the first enemy in range, then switches to phase 2 and pauses its own
 * walking. Phase 2 faces the target and launches one Missile2 per clip cycle at frame 4, while
 * phase 4 pauses and strikes directly at frame 3. Losing the target returns it to phase 0 once the
 * clip ends. Phase 9 holds the death clip until removeTime passes and then sets phase 10.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

/**
 * Attacks creeps whose actorType is 2 and that are within attackRange. Phase 2 fires missiles and
 * phase 4 is melee.
 */
public final class Soldier extends Creep {
    /**
     * Screen whose activeObjects are scanned for targets and which receives fired missiles.
     */
    BattleScreen stage2;

    public Soldier(final BattleScreen battleScreen) {
        this.stage2 = null;
        this.stage2 = battleScreen;
        this.width = 30;
        this.height = 32;
        this.weight = 100;
        this.typeId = 11;
        this.attackRange = 100;
    }

    @Override
    final void draw(final BitmapCanvas bitmapCanvas) {
        this.updateMovement();
        switch (this.phase) {
            case 9: {
                // removeTime is set by applyDamage 5 s after death (2 s when frameDivisor is 4),
                // so this phase ends by time rather than by the clip finishing.
                if (this.removeTime < GameClock.getElapsedTime()) {
                    this.phase = 10;
                    return;
                }
                this.target = null;
                this.facingLeft = (this.heading > 180);
                this.shapeStyle.loop = false;
                this.shapeStyle.select(4, this.weight);
                break;
            }
            case 2: {
                if (this.target == null) {
                    this.attackReady = false;
                    if (this.shapeStyle.ended) {
                        this.phase = 0;
                        this.endPause();
                    }
                    break;
                }
                // A target beyond attackRange (100 by default) is dropped; the next frame's
                // null-target branch then waits for the clip to end before returning to phase 0.
                if (Geometry.distance(this.posX, this.posY, this.target.posX, this.target.posY) > this.attackRange) {
                    this.target = null;
                    this.endPause();
                    break;
                }
                this.facingLeft = (this.posX > this.target.posX);
                this.shapeStyle.select(3, this.weight);
                // attackReady latches per cycle: it is set when frame 4 first fires and cleared on
                // any other frame, so each pass over frame 4 spawns one missile even if that frame
                // is drawn several times.
                if (this.shapeStyle.frameIndex == 4) {
                    if (!this.attackReady) {
                        final Missile2 missile = new Missile2(this.posX, this.posY, this.target, Component.gameScreen.randomInRange(this.minDamage, this.maxDamage));
                        missile.actorType = 5;
                        missile.moveFromY = this.posY + 10000;
                        // The missile is added to the stage only if its phase is 1 after
                        // construction.
                        if (missile.phase == 1) {
                            this.stage2.addObject(missile);
                        }
                        this.attackReady = true;
                    }
                }
                else {
                    this.attackReady = false;
                }
                // A target that has reached phase 9 or later is released and walking resumes.
                if (this.target.phase >= 9) {
                    this.target = null;
                    this.endPause();
                    break;
                }
                break;
            }
            case 4: {
                if (this.target == null) {
                    this.attackReady = false;
                    if (this.shapeStyle.ended) {
                        this.phase = 0;
                        this.endPause();
                    }
                    break;
                }
                this.beginPause();
                this.facingLeft = (this.target.posX < this.posX);
                // While stunned, the soldier keeps its target and facing but skips the attack clip
                // and the damage.
                if (this.stunned) {
                    break;
                }
                this.shapeStyle.select(5, 100);
                if (this.shapeStyle.frameIndex == 3) {
                    if (!this.attackReady) {
                        // Melee deals half of a roll between minDamage and maxDamage as physical
                        // (type 1) damage, with the crit check inlined; a roll of 15 deals 7
                        // before armor. A killing hit clears the target.
                        if (this.target != null && this.target.takeDamage(1, Component.gameScreen.randomInRange(this.minDamage, this.maxDamage) / 2, Component.gameScreen.randomInRange(0, 100) <= this.critChance)) {
                            this.target = null;
                        }
                        this.attackReady = true;
                        break;
                    }
                    break;
                }
                else {
                    this.attackReady = false;
                    break;
                }
            }
            default: {
                this.facingLeft = false;
                // The scan also runs while stunned, so a stunned soldier can switch targets; it
                // takes the first match in list order among enemies in phase 6 or below.
                if ((this.target == null || this.stunned) && this.health > 0) {
                    for (int i = 0; i < this.stage2.activeObjects.size(); ++i) {
                        final MovingActor movingActor = (MovingActor) this.stage2.activeObjects.get(i);
                        if (movingActor.actorType == 2) {
                            final Creep creep = (Creep)movingActor;
                            if (creep.phase <= 6 && Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) <= this.attackRange) {
                                this.phase = 2;
                                this.target = creep;
                                this.beginPause();
                                break;
                            }
                        }
                    }
                }
                // Same heading-to-clip mapping as Shooter, except that heading 315 is excluded
                // here and gets clip 1.
                if (this.heading >= 45 && this.heading < 315) {
                    if (this.heading < 135) {
                        this.shapeStyle.select(2, this.weight);
                    }
                    else if (this.heading < 225) {
                        this.shapeStyle.select(0, this.weight);
                    }
                    else if (this.heading < 315) {
                        this.facingLeft = true;
                        this.shapeStyle.select(2, this.weight);
                    }
                }
                else {
                    this.shapeStyle.select(1, this.weight);
                }
                if (this.phase == 0 && this.target == null) {
                    this.endPause();
                    break;
                }
                break;
            }
        }
        if (this.facingLeft) {
            this.shapeStyle.drawFrame(bitmapCanvas, this.posX, this.posY);
        }
        else {
            this.shapeStyle.draw(bitmapCanvas, this.posX, this.posY);
        }
        this.drawDefaultBar(bitmapCanvas);
        this.moveFromY = this.posY;
    }
}
