/*
 * Replays a text script against the game for screenshots and manual checks, reading it from the
 * file named by -Dscript. Each line is split on whitespace, and its first word picks a GameDriver
 * call. The game starts from launch without waiting for the title, so a script must wait for
 * itself.
 */
package velnerel.game.td_google;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs ToyDefender and plays a script of lines, one command each, coordinates in the
 * game's 900x600 units: "tap X Y", "drag X1 Y1 X2 Y2", "type TEXT", "back", "wait MS", "shot NAME" (saves
 * the screen as NAME.png in -Dshots, default target/shots). Lines starting with # are comments.
 * Not a unit test: Launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class Drive {

	@Test
	public void drive() throws Exception {
		File shots = new File(System.getProperty("shots", "target/shots"));
		List<String> script = Files.readAllLines(new File(System.getProperty("script")).toPath());
		GameDriver game = GameDriver.start();
		for (String line : script) {
			String[] w = line.trim().split("\\s+");
			// A blank line splits to a single empty word, so it is skipped along with the comment
			// lines.
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			switch (w[0]) {
			case "tap":
				game.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "drag":
				game.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
				break;
			case "type":
				// substring(5) drops "type " and keeps the rest, spaces included, so TEXT may hold
				// several words.
				game.type(line.trim().substring(5));
				break;
			case "back":
				game.back();
				break;
			case "wait":
				game.run(Long.parseLong(w[1]));
				break;
			case "shot":
				System.out.println("shot " + game.shot(new File(shots, w[1] + ".png")));
				break;
			default:
				// Any other first word stops the script with an exception naming the line.
				throw new IllegalArgumentException("unknown command: " + line);
			}
		}
	}
}
