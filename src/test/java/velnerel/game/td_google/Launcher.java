package velnerel.game.td_google;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** main() of the start command: runs Drive under Robolectric with the script given as its argument. */
public final class Launcher {
	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("script", args[0]);
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		Result result = core.run(Drive.class);
		// Robolectric leaves non-daemon threads behind, and the game's own thread runs on
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
