/*
 * Starts GameServerStandIn on the port from the td.server.port property (17430 when unset) over
 * the stub data folder, runs Drive through JUnitCore with text output, and exits with 0 only if
 * every test passed.
 */
package velnerel.game.td_google;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * main() of the start command: starts the game-server stand-in on loopback, then runs Drive under
 * Robolectric with the script given as its argument.
 */
public final class Launcher {
	public static void main(String[] args) throws java.io.IOException {
		// An optional first argument is handed on as the script property before Drive runs.
		if (args.length > 0)
			System.setProperty("script", args[0]);
		velnerel.server.GameServerStandIn.start(Integer.getInteger("td.server.port", 17430), new java.io.File("stubs/velnerel/server/data"));
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		Result result = core.run(Drive.class);
		// Robolectric leaves non-daemon threads behind, and the game's own thread runs on
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
