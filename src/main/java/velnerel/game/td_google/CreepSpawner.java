/*
 * Unit owned by a tower and driven entirely from draw. Each frame draw runs a phase machine, then
 * draws the sprite and health bar and may apply a timed heal. Phases 0 and 1 walk a leg, 4
 * attacks, 6 searches in place, 8 plays the emerge animation at the tower spot, and 9 plays
 * animation 2 once before phase 10. A leg is a straight line from spawnPos along moveAngle; its
 * length comes from the time since moveTo stamped stateTime. createSprite must run before draw,
 * because it builds shapeStyle, reads mastery 40 for the timed heal and calls onStart. totalKills
 * is static and shared by every instance.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

/**
 * Unit belonging to the Tower held in parentTower. It moves only through moveTo and advancePath,
 * because updateMovement does nothing.
 */
public class CreepSpawner extends Creep {
    /**
     * Shared by all instances; it feeds the kill-percentage damage bonus in attackTarget and the
     * achievement 22 check once it passes 100.
     */
    static int totalKills = 0;
    /**
     * Clock units between timed heals: mastery 40 multiplier + 10000 - score. For example, 500 +
     * 10000 - 2000 gives 8500.
     */
    int bonusDelay;
    /**
     * When above 0, this percent is added to both area and single-target damage; for example, 50
     * turns a roll of 40 into 60.
     */
    int damageBonusPercent = 0;
    int bonusCounter = 0;
    boolean hasTimedBonus = false;
    long bonusDeadline = 0;
    /**
     * Animation slots per tower level. Level n walks on (n - 1) * 4 + 5, idles on +6 and attacks
     * on +7, so level 2 uses slots 9, 10 and 11.
     */
    int slotOffset = 4;

    public CreepSpawner(Tower parent, BattleScreen stage) {
        this.stage = stage;
        this.parentTower = parent;

        // Phase 0 makes the first draw search for a target and advance a leg.
        this.phase = 0;
    }

    @Override
    void createSprite() {
        this.width = 40;
        this.height = 70;
        try {
            if (this.shapeStyle != null) {
                this.shapeStyle = null;
            }
            this.shapeStyle = new AnimationPlayer();
            this.shapeStyle.setAnimation(Component.assets.getAnimation(4));
            this.shapeStyle.select(0, this.weight);
        } catch (Exception e) {
        }

        LevelProgress mastery = Component.game.findMastery(40);
        // The timed heal is enabled only once mastery 40 has a current level above 0.
        this.hasTimedBonus = (mastery.getCurrentLevel() > 0);
        if (this.hasTimedBonus) {
            this.bonusDelay = mastery.getMultiplier() + 10000 - mastery.getScore();
            resetBonusTimer();
        }

        // onStart adds its mastery bonuses on top of the current stats, so each call stacks them
        // again.
        onStart();

    }

    @Override
    final void onStart() {
        this.armor += Component.game.findMastery(5020).getScore();
        this.minDamage += Component.game.findMastery(5021).getScore();
        this.maxDamage += Component.game.findMastery(5021).getScore();
        // The parent tower's cooldownReduction is overwritten, not added to, unlike this unit's
        // own stats.
        this.parentTower.cooldownReduction = Component.game.findMastery(5030).getScore();
    }

    /**
     * Left empty because position is computed in advancePath, which draw calls in phases 0 and 1.
     */
    @Override
    final void updateMovement() {
    }

    private void resetBonusTimer() {
        this.bonusDeadline = GameClock.getElapsedTime() + this.bonusDelay;
    }

    final void applyTimedHeal() {
        // Runs once per draw. It heals 5 after bonusDeadline passes and then schedules the next
        // heal bonusDelay later, so there is at most one heal per frame.
        if (this.hasTimedBonus && GameClock.getElapsedTime() > this.bonusDeadline) {
            heal(5);
            resetBonusTimer();
        }
    }

    @Override
    final void moveTo(int startX, int startY, int angle, int distance, int phase) {
        // Clears target, so callers that want a target must set it after moveTo, as findTargetUnit
        // does.
        this.target = null;
        this.spawnPos[0] = startX;
        this.spawnPos[1] = startY;
        this.moveAngle = angle;
        this.moveDistance = distance;
        this.phase = phase;
        // The leg's travel is measured from this timestamp.
        this.stateTime = GameClock.getElapsedTime();
    }

    final boolean advancePath() {
        boolean finished = false;
        // In phase 1 the leg is abandoned, and a leg back to the tower starts instead, when the
        // target is gone or past phase 4; finished stays false that frame.
        if (this.phase == 1 && (this.target == null || this.target.phase > 4)) {
            returnToBase();
        } else {
            // Travel is elapsed * baseSpeed / 1000, clamped to moveDistance, which ends the leg.
            // For example, 500 elapsed at baseSpeed 60 gives 30 px.
            int travel = (int) (GameClock.getElapsedTime() - this.stateTime) * this.baseSpeed / 1000;
            if (this.moveDistance <= travel) {
                finished = true;
                travel = this.moveDistance;
            }
            this.posX = this.spawnPos[0] + (int) (Geometry.cosAngle(this.moveAngle) * travel);
            this.posY = this.spawnPos[1] + (int) (Geometry.sinAngle(this.moveAngle) * travel);
        }
        return finished;
    }

    final void findTargetUnit() {
        // Searches only with no target, a parent tower and health above zero. Candidates are
        // actorType 3 actors at phase 4 or lower.
        if (this.target == null && this.parentTower != null && this.health > 0) {
            for (int i = 0; i < this.stage.activeObjects.size(); i++) {
                MovingActor actor = (MovingActor) this.stage.activeObjects.get(i);
                if (actor.actorType == 3) {
                    Creep creep = (Creep) actor;
                    if (creep.phase <= 4) {
                        // Creeps below tier 200, or tier 777 with flagged set, are engaged when
                        // within attackRange of the tower's targetX/targetY: the unit walks up to
                        // them and pauses them. Any other creep of tier 200 or more, except 777,
                        // is attacked in place (phase 4, no leg) only when within attackRange / 2
                        // + 10 of this unit, which is 70 for attackRange 120. All others are
                        // skipped.
                        if (creep.tier >= 200 && (creep.tier != 777 || !creep.flagged) || Geometry.distance(creep.posX, creep.posY, this.parentTower.targetX, this.parentTower.targetY) > this.attackRange) {
                            if (creep.tier < 200 || creep.tier == 777 || Geometry.distance(creep.posX, creep.posY, this.posX, this.posY) > (this.attackRange / 2) + 10) {
                                continue;
                            }
                            this.target = creep;
                            this.phase = 4;
                            return;
                        }
                        // The goal is width/2 + 10 short on the near side; a 40-wide creep at x
                        // 200 approached from x 100 gives x 170.
                        int targetX = creep.posX + (creep.posX > this.posX ? -((creep.width / 2) + 10) : (creep.width / 2) + 10);
                        int targetY = creep.posY;
                        // moveTo clears target, so the target link is set afterwards, and the
                        // creep then points back at this unit.
                        moveTo(this.posX, this.posY, (int) Geometry.angle(this.posX, this.posY, targetX, targetY), (int) Geometry.distance(this.posX, this.posY, targetX, targetY), 1);
                        this.target = creep;
                        this.target.target = this;
                        creep.beginPause();
                        return;
                    }
                }
            }
        }
    }

    final void returnToBase() {
        // A phase 0 leg means findTargetUnit runs on every frame of the way back.
        int targetX = this.parentTower.targetX;
        int targetY = this.parentTower.targetY;
        moveTo(this.posX, this.posY, (int) Geometry.angle(this.posX, this.posY, targetX, targetY), (int) Geometry.distance(this.posX, this.posY, targetX, targetY), 0);
    }

    final void attackTarget(int frame1, int frame2, int damage, boolean aoe) {
        // Acts once per pass through frame1 or frame2, with attackReady as a latch that re-arms on
        // any other frame. The single-target branch rolls its own damage and runs only when the
        // damage argument is 0. The sound and latch run in either case.
        if (this.shapeStyle.frameIndex == frame1 || this.shapeStyle.frameIndex == frame2) {
            if (!this.attackReady) {
                if (aoe) {
                    if (this.damageBonusPercent > 0) {
                        damage += damage * this.damageBonusPercent / 100;
                    }
                    // The area hit is centred 80 px to the target's side, and the target is
                    // released afterwards whatever the result.
                    this.stage.damageInRange(0, this.posX + (this.target.posX < this.posX ? -80 : 80), this.posY, 50, damage, 0, true, true);
                    this.target = null;
                } else if (this.target != null && damage == 0) {
                    damage = GameScreen.randomInRange(this.minDamage, this.maxDamage);
                    if (this.damageBonusPercent > 0) {
                        damage += damage * this.damageBonusPercent / 100;
                    }
                    // kill-count bonus, capped at 20 percent
                    if (totalKills > 0) {
                        // The bonus is the percentage of the stage's enemyTotal killed, capped at
                        // 20. For example, 30 kills of 100 caps at 20, turning a roll of 50 into
                        // 60; 5 kills adds 50 * 5 / 100 = 2.
                        int percentage = totalKills * 100 / this.stage.enemyTotal;
                        damage += damage * (percentage <= 20 ? percentage : 20) / 100;
                    }
                    // The achievement check uses the final boosted damage, before applyDamage.
                    if (damage >= 500) {
                        Component.game.unlockAchievement(16, true);
                    }
                    boolean kill = target.applyDamage(0, damage, rollCrit(), true);
                    // A kill raises the shared count, frees the unit and starts a leg back to the
                    // tower.
                    if (kill) {
                        totalKills++;
                        if (totalKills > 100) {
                            Component.game.unlockAchievement(22, true);
                        }
                        this.target = null;
                        returnToBase();
                    }
                }
                this.attackReady = true;
                // typeCode 1001 plays sound 13; any other typeCode plays 12.
                if (this.typeCode == 1001) {
                    Component.sound.play(13, false);
                } else {
                    Component.sound.play(12, false);
                }

            }
        } else {
            this.attackReady = false;
        }
    }

    final void attackSimple(int frame1, int frame2) {
        attackTarget(frame1, frame2, 0, false);
    }

    @Override
    void draw(BitmapCanvas g) {
        // 1 when the current leg runs leftwards (spawnPos x greater than posX); phase 4 recomputes
        // it from the target's side.
        int mirrored = this.spawnPos[0] <= this.posX ? 0 : 1;
        switch (this.phase) {
            case 0:
                // No break: after the search, phase 0 also advances the leg exactly as phase 1
                // does.
                findTargetUnit();
            case 1:
                if (advancePath()) {
                    // A finished leg leads to phase 4 if it was an approach or a target is held;
                    // otherwise it leads to 6, which waits and searches.
                    this.phase = (this.phase == 1 || this.target != null) ? 4 : 6;
                }
                this.shapeStyle.select((this.parentTower.level - 1) * this.slotOffset + 4 + 1, this.weight);
                break;
            case 4:
                // Losing the target starts a phase 0 leg home, so the search resumes on the next
                // frame.
                if (this.target == null) {
                    returnToBase();
                    break;
                }
                mirrored = this.target.posX < this.posX ? 1 : 0;
                // Targets below tier 200 are held in phase 4 facing this unit while they are at
                // phase 4 or lower, and are dropped once past it. Higher tiers are never forced
                // this way.
                if (this.target.phase <= 4) {
                    if (this.target.tier < 200) {
                        this.target.target = this;
                        this.target.phase = 4;
                    }
                } else if (this.target.tier < 200) {
                    this.target = null;
                }
                System.out.println("parentTower.nLevel:" + this.parentTower.level + ", offset:" + this.slotOffset);
                this.shapeStyle.select((this.parentTower.level - 1) * this.slotOffset + 4 + 3, 100);
                attackSimple(2, 4);
                // A target of tier 200 or more is released after each complete attack animation,
                // so the unit walks back and searches again.
                if (this.shapeStyle.ended && this.target != null && this.target.tier >= 200) {
                    this.target = null;
                    returnToBase();
                    break;
                }
                break;
            case 6:
                findTargetUnit();
                this.shapeStyle.select((this.parentTower.level - 1) * this.slotOffset + 4 + 2, this.weight);
                break;
            case 8:
                // The emerge animation plays once, 30 px below the tower spot. It uses slot 1 when
                // the angle from spot to target lies in (0, 180] and slot 0 otherwise. The early
                // returns skip the health bar and the timed heal.
                this.moveFromY = this.parentTower.spotY + 30;
                int direction = (int) Geometry.angle(this.parentTower.spotX, this.parentTower.spotY, this.parentTower.targetX, this.parentTower.targetY);
                this.shapeStyle.select((direction <= 0 || direction > 180) ? 0 : 1, this.weight);
                this.shapeStyle.loop = false;
                this.shapeStyle.draw(g, this.parentTower.spotX, this.parentTower.spotY + 30);
                if (this.shapeStyle.ended) {
                    direction = (int) Geometry.angle(this.parentTower.spotX, this.parentTower.spotY, this.parentTower.targetX, this.parentTower.targetY);
                    // On the last frame the unit is placed 20 px to the same side and sent to its
                    // post.
                    this.posX = this.parentTower.spotX + ((direction > 0 && direction <= 180) ? 20 : -20);
                    this.posY = this.parentTower.spotY + 30;
                    returnToBase();
                    return;
                }
                return;
            case 9:
                this.shapeStyle.select(2, 200);
                this.shapeStyle.loop = false;
                if (this.shapeStyle.ended) {
                    // The tower's cooldown is reset once animation 2 ends; phase 10 then stops
                    // further drawing of this unit.
                    this.parentTower.resetCooldown();
                    this.phase = 10;
                    return;
                }
                break;
        }
        if (mirrored != 0) {
            this.shapeStyle.drawFrame(g, this.posX, this.posY);
        } else {
            this.shapeStyle.draw(g, this.posX, this.posY);
        }
        drawHealthBar(g, 32768);
        applyTimedHeal();
        this.moveFromY = this.posY;
    }
}
