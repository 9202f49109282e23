package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

/**
 * Unit created from a {@link Tower} slot.
 * Walks its path, fights its target and, on a cooldown of {@code cooldownMs},
 * plays a skill animation (phase 5): typeCode 1001 attacks, typeCode 1002
 * heals units near it (or all of them, by {@code procChance}).
 */
public class SkillUnit2 extends CreepSpawner {	
	/** Added to range when computing the heal percentage. */
	int bonusPower;
	/** Subtracted from weight for the attack and skill animations. */
	int frameTimeCut;
	/** Radius in pixels within which the typeCode 1002 skill heals units. */
	int effectRange = 70;
	/** Cooldown between skill uses in milliseconds; derived from spawnDelay. */
	int cooldownMs = 10000;
	/** Percent chance used by the skill; from config key 5080. */
	int procChance = 0;
	/** Phase before the skill started; restored after the skill animation ends. */
	int previousState = 0;
	/** Timestamp (ms) of the last skill use; used to enforce cooldownMs. */
	long lastTriggerTime = 0;
	/** Guard flag for typeCode 1002: true once the skill sound has been played. */
	boolean soundPlayed = false;

	/**
	 * Construct a SkillUnit2 from a {@link Tower} slot and the current battle screen.
	 * Records the initial timer timestamp so the first cooldown window starts fresh.
	 *
	 * @param tower the parent {@link Tower} slot object
	 * @param world the current {@link BattleScreen}
	 */
	public SkillUnit2(Tower tower, BattleScreen world) {
		super(tower, world);
		// The cooldown counts from construction, so the first skill comes no earlier than
		// cooldownMs after creation.
		this.lastTriggerTime = GameClock.getElapsedTime();
	}

	/**
	 * Sprite and behaviour configuration.
	 *
	 * Config keys:
	 *   5060 / 10 - frameTimeCut, taken off each animation frame's time
	 *   5061      - added to attackRange
	 *   5070      - added to minDamage and maxDamage
	 *   5080      - procChance
	 *   5090      - damageBonusPercent
	 */
	@Override
	void createSprite() {
		this.slotOffset = 8;
		this.width = 40;
		this.height = 65;
		try {
			if(this.shapeStyle != null){
				this.shapeStyle = null;
			}
			this.shapeStyle = new AnimationPlayer();
			this.shapeStyle.setAnimation(Component.assets.getAnimation(22));
			this.shapeStyle.select(0, weight);
		} catch (Exception e) {
		}
		this.autoSpawn = true;
		
		// Integer division, so a value of 25 gives 2.
		frameTimeCut = Component.game.findMastery(5060).getScore() / 10;
		attackRange += Component.game.findMastery(5061).getScore();
		minDamage += Component.game.findMastery(5070).getScore();
		// The same amount goes onto both bounds, so the width of the damage range is kept.
		maxDamage += Component.game.findMastery(5070).getScore();
		
		// spawnDelay is scaled by 1000, so a spawnDelay of 10 gives a 10000 ms cooldown.
		cooldownMs = this.spawnDelay * 1000;
		procChance = Component.game.findMastery(5080).getScore();
		
		damageBonusPercent = Component.game.findMastery(5090).getScore();
	}
	
	/**
	 * Start the skill (phase 5) once the cooldown has passed and the current
	 * animation has ended. For typeCode 1001 the unit must also be in phase 4
	 * and win a {@code procChance} roll.
	 *
	 * @return false always
	 */
	private boolean tryStartSkill() {
		boolean reset = false;
		
		switch(this.typeCode) {
			case 1001:
				if (this.phase == 4) {
					if (this.shapeStyle.ended) { // wait for the current animation to finish first
						if (GameClock.getElapsedTime() - this.lastTriggerTime > cooldownMs) {
							// The skill starts only when the roll falls below procChance. A failed
							// roll leaves lastTriggerTime unchanged, so the roll is repeated on
							// later frames.
							if (Component.gameScreen.randomBelow(100) < procChance) {
								this.previousState = this.phase;
								this.phase = 5;
								this.lastTriggerTime = GameClock.getElapsedTime();
							}
						}
					}
				}
				break;
			case 1002:
				// typeCode 1002 ignores the phase, so the skill can start from phase 4 or 6, and
				// previousState records which one.
				if (GameClock.getElapsedTime() - this.lastTriggerTime > cooldownMs) {
					if (this.shapeStyle.ended) {
						this.previousState = this.phase;
						this.phase = 5;
						this.lastTriggerTime = GameClock.getElapsedTime();
					}
				}
				break;
			default:
				break;
		}
		
		// Always false; callers ignore the result.
		return reset;
	}
	
	/**
	 * Main draw method — implements the skill unit state machine.
	 *
	 * Animation rows (used as {@code parentTower.flag * slotOffset + row}):
	 *   0 - phase 8
	 *   1 - phase 9, after which the unit is done
	 *   4 - walking the path (phases 0 and 1)
	 *   5 - phase 6
	 *   6 - fighting the target (phase 4)
	 *   7 - skill animation (phase 5)
	 */
	@Override
	final void draw(BitmapCanvas canvas) {
		boolean flip = false;
		// Each tower flag owns a block of 8 rows, so walking with flag 1 uses row 8 + 4 = 12.
		int offset = this.slotOffset;
		// Face by spawn position relative to the current position
		if (this.spawnPos[0] > this.posX)
			flip = true;
		else
			flip = false;
		switch(phase) {
			case 0:
				// Falls through on purpose: phase 0 searches for a target and then walks like
				// phase 1.
				findTargetUnit();
			case 1:
				if (advancePath()) {
					// On arrival, coming from phase 1 or holding a target leads to the fight (4);
					// otherwise the unit idles (6).
					if (phase == 1 || target != null)
						phase = 4;
					else
						phase = 6;
				}
				this.shapeStyle.select(this.parentTower.flag * offset + 4, this.weight);
				break;
			case 4:
				if (this.target == null) {
					returnToBase();
					break;
				}
				// Face the current target
				if (this.target.posX < this.posX)
					flip = true;
				else
					flip = false;
				// A target below tier 200 is made to fight this unit back. Targets of tier 200 or
				// more are never forced, and they are dropped after an ended animation.
				if (this.target.phase <= 4) {
					if (this.target.tier < 200) {
						this.target.target = this;
						this.target.phase = 4;
					}
				} else if (this.target.tier < 200) {
					this.target = null;
				}
				
				this.shapeStyle.select(this.parentTower.flag * offset + 6, this.weight - frameTimeCut);
				
				attackSimple(this.typeCode == 1001 ? 3 : 1, -1000);
				
				// The cooldown is checked whether or not the animation has ended; tryStartSkill
				// itself waits for the end.
				if (this.shapeStyle.ended && this.target != null) {
					if (this.target.tier >= 200) {
						this.target = null;
						returnToBase();
					} else {
						tryStartSkill();
					}
				} else {
					tryStartSkill();
				}
				break;
			case 5:
				if (this.target != null && this.target.posX < this.posX)
					flip = true;
				else
					flip = false;
				this.shapeStyle.select(this.parentTower.flag * offset + 7, this.weight - frameTimeCut);
				this.shapeStyle.loop = false;
				switch(this.typeCode) {
					case 1001:
						this.attackTarget(3, -10, this.maxDamage, true);
						if (this.shapeStyle.ended) {
							this.phase = this.previousState;
						}
						break;
					case 1002:
						// The sound plays once on frame 0. soundPlayed is cleared at the end so
						// the next cast plays it again.
						if (this.shapeStyle.frameIndex == 0) {
							if (this.soundPlayed == false) {
								Component.sound.play(14, false);
								this.soundPlayed = true;
							}
						}
						if (this.shapeStyle.ended) {
							soundPlayed = false;
							// On a successful roll every unit is healed, otherwise only those within effectRange
							boolean isUltimate = false;
							if (Component.gameScreen.randomBelow(100) < procChance) {
								isUltimate = true;
							}
							int maxdist = this.effectRange;
							// Only actors with actorType 2 in phase 6 or lower are healed.
							for(int loop = 0; loop < this.stage.activeObjects.size(); loop++) {
								MovingActor creep = (MovingActor)this.stage.activeObjects.get(loop);
								if (creep.actorType == 2) {
									Creep unit = (Creep)creep;
									if (unit.phase <= 6) {
										int dist = (int) Geometry.distance(this.posX, this.posY, unit.posX, unit.posY);
										if (isUltimate || dist <= maxdist) {
											// Heals a percentage of current health, not of
											// maxHealth. With health 200, range 10 and bonusPower
											// 5, the heal is 30. The heal is at least 1 and is
											// capped at maxHealth.
											int healthhit = unit.health * (this.range + this.bonusPower) / 100;
											if (healthhit <= 0)
												healthhit = 1;
											unit.health += healthhit;
											if (unit.health > unit.maxHealth)
												unit.health = unit.maxHealth;
										}
									}
								}
							}
							this.phase = this.previousState;
						}
						break;
					default:
						break;
				}
				break;
			case 6:
				findTargetUnit();
				this.shapeStyle.select(this.parentTower.flag * offset + 5, this.weight);
				tryStartSkill();
				break;
			case 8:
				// Phase 8 pins the unit to the tower's target point on every frame until its
				// animation ends.
				this.posX = this.parentTower.targetX;
				this.posY = this.parentTower.targetY;
				this.shapeStyle.select(this.parentTower.flag * offset, this.weight);
				this.shapeStyle.loop = false;
				if (this.shapeStyle.ended) {
					this.phase = 6;
				}
				flip = false;
				break;
			case 9:
				this.shapeStyle.select(this.parentTower.flag * offset + 1, 200);
				this.shapeStyle.loop = false;
				if (this.shapeStyle.ended) {
					// The tower cooldown resets only after the final animation. The return then
					// skips all drawing.
					this.parentTower.resetCooldown();
					this.phase = 10;
					return;
				}
				break;
			default:
				break;
		}
		if (flip)
			this.shapeStyle.drawFrame(canvas, this.posX, this.posY);
		else
			this.shapeStyle.draw(canvas, this.posX, this.posY);
		drawHealthBar(canvas, 32768);
		applyTimedHeal();
		this.moveFromY = this.posY;
	}
}
