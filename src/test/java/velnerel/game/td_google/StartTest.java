/*
 * Starts the game through GameDriver under Robolectric and checks its state sequence, pixels drawn
 * to the surface, saved preferences, the back-key dialog and the tamper responses. Two
 * process-wide hooks are swapped in to observe effects without acting on them: a SecurityManager
 * that turns System.exit into an exception, and a recorder in place of GameView.uiHandler. Each
 * test starts its own game, and stop pauses its controller unless the test has already paused it
 * and cleared the field.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import velnerel.lib.GameView;

/** The start, the back key's quit prompt, and the tamper and crack checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class StartTest {
	private GameDriver game;

	@After
	public void stop() {
		if (game != null)
			game.controller.pause();
	}

	private static SharedPreferences prefs(String suffix) {
		// Opens the same preference files the game writes, named package name plus suffix, in
		// private mode (0).
		Context c = RuntimeEnvironment.getApplication();
		return c.getSharedPreferences(c.getPackageName() + suffix, 0);
	}

	/** The back buffer is RGB 565: channels match within a few steps. */
	static void assertColor(int expected, int actual) {
		// Shifts 0, 8 and 16 pick blue, green and red, and each may differ by at most 12. For
		// example, expected 0x1565c0 passes with 0x1861c4, since the differences are 3, -4 and 4.
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(String.format("expected %06x, was %06x", expected, actual),
					Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 12);
	}

	@Test
	public void startShowsLogoLoadingThenTitleAndWritesDefaults() {
		game = GameDriver.start();
		List<Integer> states = new ArrayList<>();
		assertTrue(game.runUntil(() -> {
			int s = Component.game.stateId;
			// A state is recorded only when it differs from the last one, so the list holds
			// distinct states in order; stepsInState > 3 waits a few steps into the title.
			if (states.isEmpty() || states.get(states.size() - 1) != s)
				states.add(s);
			return s == StageScreen2.STATE_TITLE && Component.game.stepsInState > 3;
		}, 15000));
		// Exactly logo, loading, title: a skipped state or a return to an earlier one fails.
		assertEquals(List.of(StageScreen2.STATE_LOGO, StageScreen2.STATE_LOADING, StageScreen2.STATE_TITLE), states);
		game.run(300);
		// the PLAY button over the dimmed title background, as drawn on the surface
		assertColor(0x1565c0, game.pixel(450, 80));
		assertColor(0x173e19, game.pixel(880, 480));
		// first run: the settings and progress defaults are written
		SharedPreferences cfg = prefs("_TD.cfg");
		assertTrue(cfg.getBoolean("isNewData", false));
		int protect = cfg.getInt("protectData", 0);
		assertTrue(protect >= 1001 && protect <= 1599);
		assertEquals(7, cfg.getInt("cfg", 0));
		assertTrue(prefs("_TD.prt").getBoolean("isNewData", false));
		assertTrue(Component.game.isStageCleared(0));
	}

	/** Turns System.exit into an exception carrying its status, for the exits the game takes. */
	static final class ExitTrap extends SecurityManager {
		/**
		 * Every other permission is allowed, so installing this manager blocks nothing else in the
		 * run; only exit is refused.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// The status goes into the message so the test can assert it, for example "exit 1".
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void backKeyOpensQuitPromptWhoseButtonsAct() {
		Uri link = Uri.parse(GameUtil.localizedString(17));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "store.app";
		store.activityInfo.name = "store.app.Main";
		store.isDefault = true;
		// Registers a default activity for the view intent of localized string 17, so that the
		// link opened from the prompt resolves.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), store);
		game = GameDriver.start();
		assertTrue(game.runToTitle());

		game.back();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(GameUtil.localizedString(6), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		game.run(100);
		assertFalse(prompt.isShowing());

		game.back();
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		game.run(100);
		Intent opened = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(link, opened.getData());

		game.back();
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Pausing here and clearing game keeps the @After method from pausing the controller a
		// second time.
		game.controller.pause();
		game = null;
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
		try {
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The click may post its work to the main looper, so the looper is run before
			// concluding that exit was never called.
			shadowOf(Looper.getMainLooper()).idle();
			throw new AssertionError("OK did not end the game");
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// The previous manager is restored even on failure, so later tests do not run with
			// exit trapped.
			System.setSecurityManager(previous);
		}
	}

	/** Records the messages the game sends to the UI instead of running them. */
	private static List<Integer> recordUiMessages() {
		List<Integer> sent = new ArrayList<>();
		// Only msg.what is kept. Replacing the static handler means the game's UI actions are
		// recorded and no longer run.
		GameView.uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(msg.what);
			}
		};
		return sent;
	}

	@Test
	public void tamperNoticeShowsReportsAndSecondTimeLocksTheGame() {
		// the notice's log goes to the game server: here a closed port on this machine
		System.setProperty("td.server.host", "127.0.0.1");
		System.setProperty("td.server.port", "1");
		game = GameDriver.start();
		assertTrue(game.runToTitle());
		List<Integer> sent = recordUiMessages();

		// a value that is no multiple of the scale trips the check
		assertEquals(0, GameUtil.fromScaled(GameUtil.scale * 3 + 1));
		// scaleWarned climbs past 10 while the notice is up, with the screen black at (100, 300),
		// and later falls back to 0.
		assertTrue(game.runUntil(() -> GameUtil.scaleWarned > 10, 5000));
		assertColor(0x000000, game.pixel(100, 300));
		assertTrue(game.runUntil(() -> GameUtil.scaleWarned == 0, 10000));
		game.run(300);
		assertEquals(1, GameUtil.offsetX);
		assertEquals(0, GameUtil.offsetY);
		assertTrue(sent.contains(1000));
		// The title background returns at the same point once the notice is gone.
		assertColor(0x173e19, game.pixel(100, 300));

		// the second time the game is locked, and the lock is saved
		GameUtil.fromScaled(GameUtil.scale + 1);
		// The lock is seen both live, through offsetY, and as the same value saved under hacker in
		// _TD.prt.
		assertTrue(game.runUntil(() -> GameUtil.offsetY == 707, 10000));
		assertEquals(707, prefs("_TD.prt").getInt("hacker", 0));
	}

	@Test
	public void savedCrackLockShowsOnlyTheNoticeAndEveryTapQuits() {
		// commit writes synchronously, so these values are stored before the game starts and reads
		// them.
		prefs("_TD.prt").edit().putBoolean("isNewData", true).putInt("hack_count", 2).putInt("hacker", 707).commit();
		game = GameDriver.start();
		// Recording begins after start, so only messages from the run and the tap are kept.
		List<Integer> sent = recordUiMessages();
		game.run(3000);
		// only the notice: grey all over, the logo never starts
		assertEquals(StageScreen2.STATE_LOGO, Component.game.stateId);
		assertColor(0x808080, game.pixel(20, 20));
		// The tap on PLAY's position must send message 1000 and nothing else, and must leave the
		// state at logo.
		game.tap(450, 80);
		assertEquals(List.of(1000), sent);
		assertEquals(StageScreen2.STATE_LOGO, Component.game.stateId);
	}
}
