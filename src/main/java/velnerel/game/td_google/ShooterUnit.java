/*
 * Ranged unit owned by a tower, updated and drawn only while the tower's level is 3 or below. It
 * walks straight legs to a post: the tower's targetX/targetY plus the SpawnTower.OFFSETS pair at
 * typeCode * 2. It searches for or switches targets only after a leg has first finished. fireShot
 * deals one damage roll per pass through frame 1 of the attack animation. createSprite loads
 * animation 3, sets up the mastery 40 timed heal and calls onStart, which adds mastery 4020 and
 * 4021 bonuses.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class ShooterUnit extends Creep {
	/**
	 * Clock units between timed heals: mastery 40 multiplier + 10000 - score. For example, 500 +
	 * 10000 - 2000 gives 8500.
	 */
	int bonusDelay;
	boolean hasTimedBonus = false;
	long bonusDeadline = 0;
    /**
     * Set true when advancePath first completes a leg and never cleared afterwards, so from then
     * on findTargetUnit stays enabled.
     */
    boolean reachedEnd = false;
	/**
	 * Level n uses slots from (n - 1) * 4: +0 idle, +1 walk, +2 attack, +3 death animation before
	 * phase 10. Level 3 therefore attacks on slot 10.
	 */
	int slotOffset = 4;

	public ShooterUnit(Tower parent, BattleScreen stage) {
		this.stage = stage;
		this.parentTower = parent;
		this.width = 25;
		this.height = 30;
		this.phase = 0;
		this.damageType = 1;
		this.reachedEnd = false;
	}

	@Override
	void createSprite() {
		try {
			if (this.shapeStyle != null) {
				this.shapeStyle = null;
			}
			this.shapeStyle = new AnimationPlayer();
			this.shapeStyle.setAnimation(Component.assets.getAnimation(3));
			this.shapeStyle.select(0, this.weight);
		} catch (Exception e) {
		}

		LevelProgress mastery = Component.game.findMastery(40);
		this.hasTimedBonus = (mastery.getCurrentLevel() > 0);
		if (this.hasTimedBonus) {
			this.bonusDelay = mastery.getMultiplier() + 10000 - mastery.getScore();
			resetBonusTimer();
		}

		onStart();
	}

	@Override
	final void onStart() {
		// Added on top of the current stats, so each onStart call stacks the bonuses again.
		this.armor += Component.game.findMastery(4020).getScore();
		this.minDamage += Component.game.findMastery(4021).getScore();
		this.maxDamage += Component.game.findMastery(4021).getScore();
	}

	@Override
	final void updateMovement() {
	}

	private void resetBonusTimer() {
		this.bonusDeadline = GameClock.getElapsedTime() + this.bonusDelay;
	}

	final void applyTimedHeal() {
		if (this.hasTimedBonus) {
			if (GameClock.getElapsedTime() > this.bonusDeadline) {
				heal(5);
				resetBonusTimer();
			}
		}
	}

	final boolean advancePath() {
		boolean finished = false;
		// In phase 1 a gone target, or one past phase 4, turns the leg into a return to the post,
		// and the frame reports no arrival.
		if (this.phase == 1 && (this.target == null || this.target.phase > 4)) {
			returnToBase();
		} else {
			// Travel is elapsed * baseSpeed / 1000, clamped to moveDistance. For example, 250
			// elapsed at baseSpeed 80 gives 20 px.
			int travelled = (int) (GameClock.getElapsedTime() - this.stateTime) * this.baseSpeed / 1000;
			if (this.moveDistance <= travelled) {
				finished = true;
                this.reachedEnd = finished;
				travelled = this.moveDistance;
			}
			this.posX = this.spawnPos[0] + (int) (Geometry.cosAngle(this.moveAngle) * travelled);
			this.posY = this.spawnPos[1] + (int) (Geometry.sinAngle(this.moveAngle) * travelled);
		}
		return finished;
	}

	final void engage(Creep creep, int targetX, int targetY) {
		moveTo(this.posX, this.posY, (int) Geometry.angle(this.posX, this.posY, targetX, targetY), (int) Geometry.distance(this.posX, this.posY, targetX, targetY), 1);
		// target is set after moveTo, then the creep is pointed at this unit and paused.
		this.target = creep;
		this.target.target = this;
		creep.beginPause();
	}

	final void engageNearby(Creep creep) {

            // A second creep is sought only when the current target is fighting another unit.
            // Candidates are actorType 3, not the current target, within attackRange of the post,
            // without a target, at phase 4 or lower, and tier below 200 or tier 777 with flagged
            // set.
            if (this.reachedEnd && this.phase < 9 && this.target.target != this && this.health > 0) {
                int targetX = this.parentTower.targetX + SpawnTower.OFFSETS[this.typeCode * 2];
                int targetY = this.parentTower.targetY + SpawnTower.OFFSETS[this.typeCode * 2 + 1];
                for (int i = 0; i < this.stage.activeObjects.size(); i++) {
                    MovingActor actor = (MovingActor) this.stage.activeObjects.get(i);
                    if (actor.actorType == 3) {
                        Creep creep2 = (Creep) actor;
                        if (creep2 != creep && Geometry.distance(creep2.posX, creep2.posY, targetX, targetY) <= this.attackRange && creep2.target == null && (creep2.tier < 200 || (creep2.tier == 777 && creep2.flagged)) && creep2.phase <= 4) {
                            // The approach point is one creep width short on the near side; a
                            // 30-wide creep at x 200 seen from x 100 gives x 170.
                            engage(creep2, creep2.posX + (creep2.posX > this.posX ? -creep2.width : creep2.width), creep2.posY);
                            return;
                        }
                    }
                }
            }
	}

	void findTargetUnit() {
        // Requires a finished leg, phase below 9, a parent tower and health above 0. With a target
        // it only tries to switch; otherwise it engages the first match in list order.
        if (this.reachedEnd && this.phase < 9 && this.parentTower != null && this.health > 0) {
            if (this.target != null) {
                engageNearby(this.target);
            } else {
                // For example, typeCode 1 reads OFFSETS entries 2 and 3 as the x and y offsets of
                // the post.
                int targetX = this.parentTower.targetX + SpawnTower.OFFSETS[this.typeCode * 2];
                int targetY = this.parentTower.targetY + SpawnTower.OFFSETS[this.typeCode * 2 + 1];
                for (int i = 0; i < this.stage.activeObjects.size(); i++) {
                    MovingActor actor = (MovingActor) this.stage.activeObjects.get(i);
                    if (actor.actorType == 3) {
                        Creep creep = (Creep) actor;
                        if (creep.tier < 200 || (creep.tier == 777 && creep.flagged)) {
                            if (creep.phase <= 4 && Geometry.distance(creep.posX, creep.posY, targetX, targetY) <= this.attackRange) {
                                engage(creep, creep.posX + (creep.posX > this.posX ? -creep.width : creep.width), creep.posY);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

	final void returnToBase() {
		int targetX = this.parentTower.targetX + SpawnTower.OFFSETS[this.typeCode * 2];
		int targetY = this.parentTower.targetY + SpawnTower.OFFSETS[this.typeCode * 2 + 1];
		// A phase 0 leg means draw runs findTargetUnit on every frame of the walk back.
		moveTo(this.posX, this.posY, (int) Geometry.angle(this.posX, this.posY, targetX, targetY), (int) Geometry.distance(this.posX, this.posY, targetX, targetY), 0);
	}

	/**
	 * Fires once per pass through the frame. normalHit false doubles the roll. A kill drops the target
	 * and sends the unit back.
	 */
	final void fireShot(int frame, boolean normalHit) {
		if (this.shapeStyle.frameIndex == frame) {
			if (!this.attackReady) {
				if (this.target != null) {
					boolean aimed = rollCrit();
					int damage = GameScreen.randomInRange(this.minDamage, this.maxDamage);
					if (!normalHit)
						damage *= 2;
					if (this.target.takeDamage(1, damage, aimed)) {
						this.target = null;
						returnToBase();
					}
				}
				this.attackReady = true;

				// The sound is one of 26 plus randomBelow(3) and plays on the frame even with no
				// target.
				Component.sound.play(26 + GameScreen.randomBelow(3), false);
			}
		} else {
			this.attackReady = false;
		}
	}

	@Override
	void draw(BitmapCanvas g) {
		// Above level 3 nothing runs: no phase update, sprite, health bar or timed heal.
		if (this.parentTower.level <= 3) {
			switch (this.phase) {
				case 0:
					// No break: phase 0 searches and then advances the leg like phase 1.
					findTargetUnit();
				case 1:
					this.facingLeft = (this.spawnPos[0] <= this.posX) ? false : true;
					if (advancePath()) {
						// A finished approach (phase 1) leads to attacking in phase 4; any other
						// finished leg leads to idling in phase 6.
						this.phase = (this.phase == 1) ? 4 : 6;
					}
					this.shapeStyle.select((this.parentTower.level - 1) * this.slotOffset + 1, this.weight);
					break;
				case 4:
					if (this.target == null) {
						returnToBase();
						break;
					}
					this.facingLeft = (this.target.posX < this.posX) ? true : false;
					// A target of any tier is held in phase 4 facing this unit while it is at
					// phase 4 or lower, and is dropped once past it.
					if (this.target.phase <= 4) {
						this.target.target = this;
						this.target.phase = 4;
					} else {
						this.target = null;
					}
					// Called while fighting, so the unit can switch to a free creep near the post.
					findTargetUnit();
					this.shapeStyle.select((this.parentTower.level - 1) * this.slotOffset + 2, this.weight);
					fireShot(1, true);
					break;
				case 6:
					this.facingLeft = (this.spawnPos[0] <= this.posX) ? false : true;
					findTargetUnit();
					this.shapeStyle.select((this.parentTower.level - 1) * this.slotOffset, this.weight);
					break;
				case 9:
					this.shapeStyle.select((this.parentTower.level - 1) * this.slotOffset + 3, this.weight);
					this.shapeStyle.loop = false;
					if (this.shapeStyle.ended) {
						// The target's link to this unit is cleared only while it is still active.
						// The tower's cooldown is then reset and phase 10 ends drawing.
						if (this.target != null && this.target.phase <= 4) {
							this.target.target = null;
						}
						this.target = null;
						this.parentTower.resetCooldown();
						this.phase = 10;
						return;
					}
					break;

				default:
					break;
			}
			if (this.facingLeft) {
				this.shapeStyle.drawFrame(g, this.posX, this.posY);
			} else {
				this.shapeStyle.draw(g, this.posX, this.posY);
			}
			drawHealthBar(g, 32768);
			applyTimedHeal();
			this.moveFromY = this.posY;
		}
	}
}
