package velnerel.game.td_google;

/**
 * Game clock (all-static) that only advances while {@link #running} is true,
 * i.e. after {@link #start()} and until {@link #stop()}.
 */
public final class GameClock {
	/** Accumulated game-time milliseconds. */
	static long elapsedTime;
	/** System timestamp (ms) from which the next time delta is measured. */
	static long startTime;
   
	/** System timestamp (ms) recorded by {@link #stop()}, or by {@link #reset()} while stopped; 0 if none is pending. */
	static long pausedAt = 0;
	/** True while the clock is running; set by {@link #start()}, cleared by {@link #stop()}. */
	public static boolean running = false;
	/** Multiplier applied to each real-time delta (default 1). */
	static int timeScale = 1;
	/**
	 * Optional divisor applied to each time delta in {@link #getElapsedTime()}.
	 * 0 means no division.
	 */
	static int frameDivisor = 0;
	
	/**
	 * Reset all timing accumulators for a new level.
	 * Restarts {@link #startTime} so {@link #getElapsedTime()} starts from 0.
	 */
	public static void reset() {
		frameDivisor = 0;
		// running is left as it is; if the clock is running, time counts from now. If it is
		// stopped, the stop counts from now, so the next start() skips the time until then.
		startTime = System.currentTimeMillis();
		pausedAt  = running ? 0 : startTime;
		elapsedTime = 0;
	}
	
	/**
	 * Sets the clock running. If {@link #stop()} recorded a stop time, the
	 * time since then is skipped so it is not counted.
	 */
	public static void start() {
		running = true;
        // pausedAt of 0 means no stop was recorded, so startTime is not shifted.
        if (pausedAt > 0) {
			long now = System.currentTimeMillis();
			long elapsed = now - pausedAt;
			// If stopped at 5000 and run again at 8000, startTime moves forward 3000, so those 3 s
			// are not counted.
			startTime += elapsed; // skip the stopped time
			pausedAt = 0;
		}
	}
	
	/**
	 * Stops the clock if it is running and records the moment of stopping.
	 */
	public static void stop() {
		// Only the first call records a stop, so repeated calls keep the original stop time.
		if (running) {
			running = false;
			pausedAt = System.currentTimeMillis();
		}
	}
	
	/**
	 * Calculate the accumulated game time in milliseconds.
	 * While running: elapsed += (now - startTime) * timeScale (divided by
	 * frameDivisor if positive), and {@link #startTime} moves to now.
	 * While stopped: returns the accumulated value unchanged.
	 *
	 * @return elapsed time in ms
	 */
	public static long getElapsedTime() {
		if (running) {
			long time = System.currentTimeMillis();
			// A 40 ms delta with timeScale 2 gives 80, and with frameDivisor 4 gives 20. The
			// division drops any remainder on each call.
			long current = (time - startTime) * timeScale;
			
			if (frameDivisor > 0)
				current = current / frameDivisor;
			
			elapsedTime += current;
			// Moving startTime to now keeps the same interval from being counted twice.
			startTime = time;
		}
		return elapsedTime;
	}
}
