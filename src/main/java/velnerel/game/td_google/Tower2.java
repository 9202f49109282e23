/*
 * A 1000 ms arcing shot with an animation: startAt fixes power, blast radius and the animation.
 * draw moves the shot along a raised arc, deals area damage around the landing point, then plays
 * the impact animation until it ends. Unlike PathUnit.fire, its fire damages every creep in range
 * through map.damageInRange, not the target alone.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

class Tower2
		extends PathUnit {
	public AnimationPlayer effect2;
	int frame;
	double swayScale;
	int range;
	int slot;

	public Tower2(final BattleScreen map, final int tileCol, final int tileRow, final Creep target) {
		super(map, tileCol, tileRow, 1000, target);
		this.effect2 = null;
		this.frame = 0;
		this.swayScale = 1.0;
		this.range = 0;
		this.slot = 0;
	}

	/**
	 * tower must not be null here, since its slot is read after start, though start itself accepts
	 * null.
	 */
	final void startAt(final Tower tower, final int level, final int damage) {
		super.start(tower, damage);
		try {
			if (this.effect2 != null) {
				this.effect2 = null;
			}
			this.effect2 = new AnimationPlayer();
			this.effect2.setAnimation(Component.assets.getAnimation(2));
			this.effect2.select(level, 50);
		} catch (Exception ex) {
		}
		Component.sound.play(1, false);
		// Mastery 3020's score widens the blast: the radius is range / 2 + 50, e.g. a score of 40
		// gives 70.
		this.range = Component.game.findMastery(3020).getScore();
		this.frame = 0;
		// The tower's slot is passed to the area damage call as its mod argument.
		this.slot = tower.slot;
	}

	/**
	 * Phase 2 plays the impact animation in place and zeroes expireTime once it has ended.
	 */
	@Override
	final void draw(final BitmapCanvas canvas) {
		if (this.phase == 2) {
			if (this.effect2.ended) {
				this.expireTime = 0L;
			} else {
				this.effect2.draw(canvas, this.posX, this.posY);
			}
		} else if (this.phase == 1) {
			long dt = GameClock.getElapsedTime() - this.startTime;
			if (GameClock.getElapsedTime() >= this.endTime) {
				this.expireTime = GameClock.getElapsedTime() + 10000L;
				this.phase = 2;
				dt = this.duration;
				this.bob = 0;
			}
			// Same straight-line motion as Creep2; the arc is only visual, its angle argument
			// going from 0 at launch to 180 at landing, e.g. 90 at 500 ms.
			this.posX = (int) (this.tileCol + Geometry.cosAngle(this.angle) * dt * this.speed);
			this.posY = (int) (this.tileRow + Geometry.sinAngle(this.angle) * dt * this.speed);
			// Vertical arc along the flight path
			this.bob = (int) (Geometry.cosAngle(dt * 180L / this.duration) * 100.0 * this.swayScale);
			if (this.phase == 2) {
				this.bob = 0;
			}
			// Drawing at posY - bob lifts the sprite off the straight path; bob is forced to 0 on
			// the landing frame so the blast is drawn at the aim point.
			this.effect2.draw(canvas, this.posX, this.posY - this.bob);
			if (this.phase == 2) {
				this.fire(20, 2, false);
				Component.sound.play(4, false);
				// Gives the impact animation up to 10 s before expiry.
				this.expireTime = GameClock.getElapsedTime() + 10000L;
				this.effect2.select(this.frame, 30);
			}
		}
	}

	/**
	 * shotType is not read; damageInRange gets dmgType, the blast centre, radius, power, the tower
	 * slot and the fast flag, and a return of 10 or more unlocks achievement 20.
	 */
	@Override
	boolean fire(final int shotType, final int dmgType, final boolean expired) {
		boolean b = false;
		if (this.target.phase < 9) {
			if (this.map.damageInRange(dmgType, this.posX, this.posY, this.range / 2 + 50, this.attackPower, this.slot,
					false, this.fast) >= 10) {
				Component.game.unlockAchievement(20, true);
			}
			this.phase = 2;
			if (expired) {
				this.expireTime = 0L;
			}
			b = true;
		}
		return b;
	}
}
