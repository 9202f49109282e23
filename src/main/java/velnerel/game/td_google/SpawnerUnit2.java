package velnerel.game.td_google;

/**
 * Spawner unit that creates up to {@code range} enemies each time
 * {@link #onFinish()} runs, capped in total at {@code spawnLimit}.
 */
public final class SpawnerUnit2 extends SkillUnit {
	/** Reference to the active battle screen, used to call spawnEnemy(). */
	BattleScreen world = null;
	/** Maximum number of enemies this spawner may create. */
	int spawnLimit = 6;
	
	/**
	 * Construct a SpawnerUnit2 associated with the given battle screen.
	 * Enables auto-spawn and sets the kind to 3.
	 *
	 * @param world the current {@link BattleScreen}
	 */
	public SpawnerUnit2(BattleScreen world) {
		this.world = world;
		this.width = 32;
		this.height = 46;
		this.typeId = 12;
		this.autoSpawn = true;
		this.kind = 3;
	}

	/**
	 * Disables the timer, spawns up to {@code range} enemies on {@code routeIndex}
	 * (never more than {@code spawnLimit} in total), then restores the
	 * saved phase and disables the timer again.
	 */
	@Override
	final void onFinish() {
		endPause();
		int count = this.range;
		int spawned = 0; // number of enemies spawned in this call

		// Spawn enemies up to range count, while respecting spawnLimit
		for (; spawned < count && this.spawnLimit > this.bonusLevel; this.bonusLevel++) {
			this.world.spawnEnemy(99, this.routeIndex, this, false);
			spawned++;
		}

		beginPause();
		// Returns to the phase saved before the spawn animation.
		this.phase = this.savedState;
		endPause();
	}
}
