package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

/**
 * Ranged unit from a {@link SpawnTower} slot that attacks enemies within
 * twice its attack range.
 *
 * <p>The tower's flag selects the attack in phase 2:
 * <ul>
 *   <li>flag 0 – hits the target directly and shows floating text.</li>
 *   <li>flag 1 – launches a {@link DelayedProjectile} at the target
 *       carrying baseDamage + bonusDamage.</li>
 * </ul>
 *
 * <p><b>State machine:</b>
 * <pre>
 *   0  → look for a target, then walk the path like phase 1
 *   1  → walk the path; on arrival go to 4 (from 1) or 6
 *   2  → attack the target while it is in range
 *   4  → hold the target in melee
 *   6  → look for enemies near the unit
 *   9  → final animation; then stores the spawn time and goes to 10
 * </pre>
 */
public final class TargetingUnit extends ShooterUnit {
	
	/** Damage bonus added to every fired projectile (config key 4091). */
	int bonusDamage = 0;
	/** Base projectile damage (config key 4081), added to bonusDamage when launching. */
	int baseDamage = 0;
	
	/**
	 * Construct a TargetingUnit from a {@link Tower} slot and the current
	 * {@link BattleScreen}.
	 *
	 * @param tower the parent {@link Tower} slot object
	 * @param world the current {@link BattleScreen}
	 */
	public TargetingUnit(Tower tower, BattleScreen world) {
		super(tower, world);
	}
	
	/**
	 * Assign the sprite animation and apply the config modifiers
	 * (4062 armor, 4063 attack range, 4081 base damage, 4091 bonus damage).
	 */
	@Override
	final void createSprite() {
		try {
			if(this.shapeStyle != null){
				this.shapeStyle = null;
			}
			this.shapeStyle = new AnimationPlayer();
			this.shapeStyle.setAnimation(Component.assets.getAnimation(26));
			this.shapeStyle.select(0, weight);
		} catch (Exception e) {
		}
		
		// Each tower flag owns 5 rows, so a row is flag * 5 + offset.
		this.slotOffset = 5;		

		this.armor += Component.game.findMastery(4062).getScore();
		this.attackRange += Component.game.findMastery(4063).getScore();
		// Seperate attack damage
		this.baseDamage = Component.game.findMastery(4081).getScore();
		this.bonusDamage = Component.game.findMastery(4091).getScore();
	}
	
	/**
	 * Only while the unit is within {@code tower.range} of the tower's center:
	 * in phase 2 or without a target, approach the first enemy within
	 * {@code attackRange} of the tower's target point (shifted per typeCode);
	 * otherwise engage the current target.
	 */
	@Override
	final void findTargetUnit() {
		// Outside the tower's range no search or engage happens, and the current target is kept.
		if (this.parentTower == null || Geometry.distance(this.parentTower.spotX, this.parentTower.spotY, this.posX, this.posY) > this.parentTower.range)
			return;
		
		if (this.phase == 2 || this.target == null) {
			int x = this.parentTower.targetX;
			int y = this.parentTower.targetY;
			// OFFSETS holds an x,y pair per typeCode, so typeCode must index within half its
			// length.
			x += SpawnTower.OFFSETS[this.typeCode * 2];
			y += SpawnTower.OFFSETS[this.typeCode * 2 + 1];
			// Check on all active items on scene
			for (int loop = 0; loop < this.stage.activeObjects.size(); loop++) {
				MovingActor actor = (MovingActor)this.stage.activeObjects.get(loop);
				if (actor.actorType == 3) {
					Creep enemy = (Creep) actor;
					// Only enemies in phase 4 or lower and below tier 200 are approached.
					if (enemy.phase <= 4 && enemy.tier < 200) {
						if (Geometry.distance(enemy.posX, enemy.posY, x, y) <= this.attackRange) {
							// Stand beside the enemy, on the side facing this unit
							this.engage(enemy, (enemy.posX > this.posX ? -enemy.width : enemy.width) + enemy.posX, enemy.posY);
							return;
						}
					}
				}
			}
		} else {
			this.engageNearby(this.target);
		}
	}
	
	/**
	 * Drive the TargetingUnit state machine and draw the current frame.
	 */
	@Override
	final void draw(BitmapCanvas canvas) {
		switch(phase) {
			case 0:
				findTargetUnit();
			case 1:
				// Faces back toward the spawn point while walking.
				if (this.spawnPos[0] > this.posX)
					this.facingLeft = true;
				else
					this.facingLeft = false;
				if (this.advancePath()) {
					if (this.phase == 1)
						this.phase = 4;
					else
						this.phase = 6;
				}
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 1, this.weight);
				break;
			case 2:
				findTargetUnit();
				if (this.target == null)
					this.facingLeft = false;
				else if (this.target.posX < this.posX)
					this.facingLeft = true;
				else
					this.facingLeft = false;
				// Checks the phase again because findTarget can change it. The range is doubled,
				// so an attackRange of 60 allows shots up to 120 px.
				if (this.phase == 2 && this.target != null
						&& Geometry.distance(this.target.posX, this.target.posY, this.posX, this.posY) <= this.attackRange * 2
						&& this.target.phase <= 4) {
					this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 2, this.weight * 2);
					// The shot fires on frame 1. attackReady latches it to once per pass through
					// that frame.
					if (this.shapeStyle.frameIndex == 1) {
						if (this.attackReady == false) {
							if (this.target != null) {
								if (this.parentTower.flag == 0) {
									// The text appears at the target's mid-height, with a random
									// offset on each axis.
									this.stage.addHitEffect(this.target.posX + Component.gameScreen.randomSigned(), this.target.posY - target.height / 2 + Component.gameScreen.randomSigned(), 5, 150);
									if (this.target.receiveHitFrom(this)) {
										this.target = null;
										this.phase = 6;
									}
									Component.sound.play(30, false);
								}
								else if (parentTower.flag == 1) {
									// The snapshot is taken before the projectile is built from
									// the target.
									this.target.recordSnapshot();
									DelayedProjectile proj = new DelayedProjectile(stage, this.posX, this.posY - height / 2, this.target);
									proj.start(this.parentTower, this.baseDamage + this.bonusDamage); 								
									proj.actorType = 6;
									proj.moveFromY = 10000;
									// The projectile is added, and the sound played, only if
									// launch left it in phase 1; otherwise it is dropped.
									if (proj.phase == 1) {
										this.stage.addObject(proj);
										Component.sound.play(29, false);
									}
								}
							}
							this.attackReady = true;
						}
					} else
						this.attackReady = false;
					break;
				}
				// target lost, out of range or no longer attackable
				this.target = null;
				returnToBase();
				break;
			case 4:
				if (this.target == null) {
					returnToBase();
					break;
				}
				if (this.target.posX < this.posX)
					this.facingLeft = true;
				else
					this.facingLeft = false;
				if (this.target.phase <= 4) {
					this.target.target = this;
					this.target.phase = 4;
				} else {
					this.target = null;
				}
				this.findTargetUnit();
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 4, this.weight);
				this.fireShot(1, true);
				break;
			case 6:
				if (this.spawnPos[0] > this.posX)
					this.facingLeft = true;
				else
					this.facingLeft = false;
				this.findTargetUnit();
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset, this.weight);
				if (this.phase == 6) {
					for (int loop = 0; loop < this.stage.activeObjects.size(); loop++) {
						MovingActor actor = (MovingActor)this.stage.activeObjects.get(loop);
						if (actor.actorType == 3) {
							Creep enemy = (Creep)actor;
							if (Geometry.distance(enemy.posX, enemy.posY, this.posX, this.posY) < this.attackRange * 2) {
								if (enemy.phase <= 4) {
									// Tier 777 enemies are picked only when flagged; all other
									// tiers qualify. The break leaves the loop, so the first match
									// wins.
									if (enemy.tier != 777 || enemy.tier == 777 && enemy.flagged) {
										this.target = enemy;
										this.phase = 2;
										break;
									}
								}
							}
						}
					}
				}
				break;
			case 9:
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 3, this.weight); 
				this.shapeStyle.loop = false;
				if (this.shapeStyle.ended) {
					// Releases the target only while it is still engaged, so it stops fighting a
					// unit that is leaving.
					if (this.target != null) {
						if (this.target.phase <= 4) {
							this.target.target = null;
						}
					}
					this.target = null;
					SpawnTower spawner = (SpawnTower) this.parentTower;
					// Assumes the tower is a SpawnTower. The spawn time is stored per typeCode.
					spawner.lastSpawnTime[this.typeCode] = GameClock.getElapsedTime();
					this.phase = 10;
					return;
				}
				break;
			default:
				break;
		}
		if(this.facingLeft)
			this.shapeStyle.drawFrame(canvas, this.posX, this.posY);
		else
			this.shapeStyle.draw(canvas, this.posX, this.posY);
		drawHealthBar(canvas, 32768);
		applyTimedHeal();
		this.moveFromY = this.posY;
	}
}
