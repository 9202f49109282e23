package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;

/**
 * Unit from a {@link SpawnTower} slot that walks its path, holds its target
 * in melee and every 5 seconds plays an ability animation (phase 5).
 *
 * <p><b>State machine:</b>
 * <pre>
 *   0  → look for a target, then walk the path like phase 1
 *   1  → walk the path; on arrival go to 4 (from 1) or 6
 *   4  → hold the target in melee; may start the ability
 *   5  → ability animation; then back to the saved phase
 *   6  → look for targets; may start the ability
 *   9  → final animation; with tower flag 1 frame 5 calls addDamageText
 *        with {@link #effectValue}; at the end stores the spawn time and goes to 10
 * </pre>
 */
public final class TimedAbilityUnit extends ShooterUnit {
	/** Config {@code 4080 + 4090}; passed to addDamageText in phase 9. */
	int effectValue = 0;
	int attackValue = 0;
	/** Phase restored when the ability animation (phase 5) ends. */
	int previousState = 0;
	/** Timestamp (ms, {@code GameClock.getElapsedTime()}) of the last ability use; used for the 5 s cooldown. */
	long lastTriggerTime = 0;

	/**
	 * Construct a TimedAbilityUnit from a {@link Tower} slot and the current battle screen.
	 *
	 * @param tower the parent {@link Tower} slot object
	 * @param world the current {@link BattleScreen}
	 */
	public TimedAbilityUnit(Tower tower, BattleScreen world) {
		super(tower, world);
		this.height = 40;
	}

	/**
	 * Assign the sprite animation sheet, add config 4061 to armor and store
	 * config 4080 + 4090 in {@link #effectValue}.
	 */
	@Override
	final void createSprite() {
		try {
			if(this.shapeStyle != null){
				this.shapeStyle = null;
			}
			this.shapeStyle = new AnimationPlayer();
			this.shapeStyle.setAnimation(Component.assets.getAnimation(25));
			this.shapeStyle.select(0, weight);
		} catch (Exception e) {
		}
		
		this.slotOffset = 5;
		
		this.armor += Component.game.findMastery(4061).getScore();
		// effectValue is the sum of two keys, e.g. 30 + 20 gives 50.
		this.effectValue = Component.game.findMastery(4080).getScore() + Component.game.findMastery(4090).getScore();
	}
	
	/**
	 * In phase 4, once 5 seconds have passed since the last use and the current
	 * animation has ended, saves the phase to {@link #previousState}, switches
	 * to phase 5 and records the timestamp.
	 *
	 * @return {@code false} always
	 */
	private boolean updateAbility() {
		boolean reset = false;
		// All three must hold. With the last use at 12000 ms, the earliest next use is at 12001 +
		// 5000 = 17001 ms. Outside phase 4 this never triggers.
		if (this.phase == 4 && GameClock.getElapsedTime() - this.lastTriggerTime > 5000 && this.shapeStyle.ended) {
			this.previousState = this.phase;
			this.phase = 5;
			this.lastTriggerTime = GameClock.getElapsedTime();
		}
		return reset;
	}
	
	/**
	 * Drive the TimedAbilityUnit state machine and draw the current frame.
	 *
	 * <p>Animation rows (base {@code animBase = 5}):
	 * <ul>
	 *   <li>0 – phase 6</li>
	 *   <li>1 – walking the path (phases 0 and 1)</li>
	 *   <li>2 – holding the target (phase 4)</li>
	 *   <li>3 – final animation (phase 9)</li>
	 *   <li>4 – ability animation (phase 5)</li>
	 * </ul>
	 */
	@Override
	final void draw(BitmapCanvas canvas) {
		boolean flip = false;
		if (this.spawnPos[0] > this.posX)
			flip = true;
		else
			flip = false;
		switch(phase) {
			case 0:
				// Falls through on purpose: phase 0 searches and then walks like phase 1.
				findTargetUnit();
			case 1:
				// The else binds to the inner if, so both phase changes happen only on arrival.
				if (this.advancePath())
					if (this.phase == 1)
						this.phase = 4;
					else
						this.phase = 6;
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 1, this.weight);
				break;
			case 4:
				if (this.target == null) {
					returnToBase();
				} else {
					if (this.target.posX < this.posX) // align view direction with the target
						flip = true;
					else
						flip = false;
					if (target.phase <= 4) {
						this.target.target = this;
						this.target.phase = 4;
					} else { // disengage
						this.target = null;
					}
					this.findTargetUnit();
					
					// Uses a fixed 200 instead of weight for this row.
					this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 2, 200);
					this.fireShot(1, true);
					
					updateAbility();
				}
				break;
			case 5:
				if (this.target == null || this.target.posX >= this.posX)
					flip = false;
				else
					flip = true;
				this.findTargetUnit();
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 4, this.weight);
				this.shapeStyle.loop = false;
				this.fireShot(5, false);
				// Returns to the phase saved by updateAbility.
				if (this.shapeStyle.ended) {
					this.phase = this.previousState;
				}
				break;
			case 6:
				this.findTargetUnit();
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset, this.weight);
				updateAbility();
				break;
			case 9:
				this.shapeStyle.select(this.parentTower.flag * this.slotOffset + 3, 200);
				this.shapeStyle.loop = false;
				// Only tower flag 1 shows the effect value, and only while frame 5 is current.
				if (this.parentTower.flag == 1 && this.shapeStyle.frameIndex == 5) {
					this.stage.addDamageText(this.posX, this.posY, this.effectValue);
				}
				if (this.shapeStyle.ended) {
					// Releases the target only if it is still engaged with a unit.
					if (this.target != null) {
						if (this.target.phase <= 4) {
							this.target.target = null;
						}
					}
					this.target = null;
					SpawnTower spawner = (SpawnTower) this.parentTower;
					// Assumes the tower is a SpawnTower; the time is stored per typeCode.
					spawner.lastSpawnTime[this.typeCode] = GameClock.getElapsedTime();
					this.phase = 10;
					// The return skips drawing and the health bar once phase 10 is set.
					return;
				}
				break;
			default:
				break;
		}
		if(flip)
			this.shapeStyle.drawFrame(canvas, this.posX, this.posY);
		else
			this.shapeStyle.draw(canvas, this.posX, this.posY);
		drawHealthBar(canvas, 32768);
		applyTimedHeal();
		this.moveFromY = this.posY;
	}
}
