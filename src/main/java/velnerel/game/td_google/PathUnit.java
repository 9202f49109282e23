/*
 * Base for shots that travel in a straight line from an origin to where the target creep is
 * predicted to be after duration ms. The constructor fixes that aim point, and start sets attack
 * power and derives angle and speed. Subclasses move the shot in draw while phase is 1, and fire
 * applies damage and moves phase to 2.
 */
package velnerel.game.td_google;

import velnerel.lib.Geometry;

public class PathUnit
		extends MovingActor {
	BattleScreen map;
	double speed;
	boolean fast;
	Creep target;
	int tileCol;
	int tileRow;
	/**
	 * Flight time in ms; it is also how far ahead the target's position is predicted.
	 */
	long duration;
	int pathStartX;
	int pathStartY;
	int bob;
	double pathX;
	double angle;
	int posX;
	int posY;
	long startTime;
	long endTime;
	int attackPower;

	public PathUnit(final BattleScreen map, final int tileCol, final int tileRow, final int duration,
			final Creep target) {
		this.map = null;
		this.speed = 1.0;
		this.fast = false;
		this.map = map;
		this.target = target;
		this.tileCol = tileCol;
		this.tileRow = tileRow;
		this.duration = duration;
		final int[] array = new int[2];
		this.phase = 0;
		// When no prediction is possible phase becomes -1, which start raises only to 0, so
		// subclasses never enter their flight phase.
		if (!target.computePosition(this.duration, array)) {
			this.phase = -1;
		}
		this.pathStartX = array[0];
		this.pathStartY = array[1];
	}

	void start(final Tower tower, final int n) {
		this.attackPower = n;
		if (tower != null) {
			int n2 = 0;
			if (this.target.isBoss()) {
				n2 = tower.critical;
			}
			// Example: base 10, tower slot 2 and critical 5 against a boss give 17; against other
			// creeps critical is left out.
			this.attackPower = tower.slot + this.attackPower + n2;
		}
		this.pathX = Geometry.distance(this.tileCol, this.tileRow, this.pathStartX, this.pathStartY);
		this.angle = Geometry.angle(this.tileCol, this.tileRow, this.pathStartX, this.pathStartY);
		++this.phase;
		this.startTime = GameClock.getElapsedTime();
		this.endTime = this.startTime + this.duration;
		// Distance per ms, so origin plus direction × dt × speed reaches the aim point exactly at
		// dt = duration.
		this.speed = this.pathX / this.duration;
	}

	/**
	 * Returns false and changes nothing once target.phase is 9 or more; otherwise it applies
	 * damage and sets phase to 2, and expired also zeroes expireTime.
	 */
	boolean fire(final int n, final int n2, final boolean expired) {
		boolean b = true;
		if (this.target.phase < 9) {
			// Achievement 19 needs a shot type from 10 to 12 whose attack power alone reaches the
			// boss's max health.
			if (n >= 10 && n <= 12 && this.target.isBoss() && this.target.maxHealth <= this.attackPower) {
				Component.game.unlockAchievement(19, true);
			}
			if (n == 12) {
				// armorShred is set only around this one takeDamage call and is reset to 0 straight
				// after it.
				BattleScreen.armorShred = Component.game.findMastery(2071).getScore()
						+ Component.game.findMastery(2081).getScore();
			}
			this.target.takeDamage(n2, this.attackPower, this.fast);
			BattleScreen.armorShred = 0;
			this.phase = 2;
			if (expired) {
				this.expireTime = 0L;
			}
		} else {
			b = false;
		}
		return b;
	}

	final void forward(final int n, final int n2, final int n3, final int n4) {
		if (this.map != null) {
			this.map.addHitEffect(n, n2, n3, n4);
		}
	}
}
