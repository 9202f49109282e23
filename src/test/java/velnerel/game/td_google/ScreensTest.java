/*
 * Checks the title's screens on a fresh game that GameDriver starts and brings to the title before
 * every test, tapping and dragging in game coordinates and waiting with runUntil on stateId,
 * currentScreen and stepsInState. What the screens save is read back from the SharedPreferences
 * files named after the package with _TD.cfg or _TD.sav, while toasts and dialogs are read through
 * Robolectric shadows and colours through screen pixels. Tests share static state such as
 * GameClock.timeScale and Component.game, so stop resets the time scale and pauses the controller,
 * and the restart test calls it itself before starting a second game.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velnerel.lib.LanguageManager;
import velnerel.lib.RecordStore;

/**
 * The title's screens as the game joins them: options, achievements, encyclopedia, mastery tree,
 * story and ending, and what they save. Coordinates are the game's 900x600 units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class ScreensTest {
	/**
	 * Tap points on the title and options screens, in game units.
	 */
	static final int[] OPTIONS = { 825, 35 }, MASTERY = { 450, 240 }, ENCYCLOPEDIA = { 450, 310 },
			ACHIEVEMENTS = { 85, 180 };
	static final int[] CLOSE_OPTIONS = { 635, 180 }, BACK = { 848, 45 }, UPGRADE = { 740, 556 };
	static final int[] STORY = { 605, 283 }, LANGUAGE = { 605, 353 }, SIGN = { 605, 423 };

	GameDriver game;

	@Before
	public void start() {
		game = GameDriver.start();
		assertTrue(game.runToTitle());
	}

	@After
	public void stop() {
		// Reset here as well, so a battle test failing at 100x speed does not leak the scale into
		// the next test.
		GameClock.timeScale = 1;
		game.controller.pause();
	}

	static StageScreen2 g() {
		return Component.game;
	}

	/** Taps and runs until the game shows state's screen. */
	void open(int[] at, int state) {
		game.tap(at[0], at[1]);
		// More than two steps in the state gives the new screen time to be built and take taps.
		assertTrue("state " + state, game.runUntil(() -> g().stateId == state && g().currentScreen != null
				&& g().stepsInState > 2, 5000));
	}

	SharedPreferences store(String suffix) {
		// Mode 0 is the private mode.
		return game.activity.getSharedPreferences(game.activity.getPackageName() + suffix, 0);
	}

	int signButtonCode() {
		// Child 5 of the options menu is the sign button: 200 while signed out, 300 while signed
		// in; -1 when another screen is shown.
		return g().currentScreen instanceof MainMenu ? ((MainMenu) g().currentScreen).getChild(5).action.actionCode : -1;
	}

	@Test
	public void titleButtonsOpenTheirScreensAndCloseReturns() {
		// Each row: the title button, the state it opens, the screen class expected and the button
		// that returns to the title.
		Object[][] screens = { { OPTIONS, StageScreen2.STATE_OPTIONS, MainMenu.class, CLOSE_OPTIONS },
				{ MASTERY, StageScreen2.STATE_MASTERY, StageScene.class, BACK },
				{ ENCYCLOPEDIA, StageScreen2.STATE_ENCYCLOPEDIA, StageMapScreen.class, BACK },
				{ ACHIEVEMENTS, StageScreen2.STATE_ACHIEVEMENTS, StageSelectScreen.class, BACK } };
		for (Object[] s : screens) {
			open((int[]) s[0], (Integer) s[1]);
			assertEquals(s[2], g().currentScreen.getClass());
			open((int[]) s[3], StageScreen2.STATE_TITLE);
		}
	}

	@Test
	public void optionsSaveSliderLevelAndAdBlocking() {
		boolean blocked = Component.gameScreen.blockAds;
		open(OPTIONS, StageScreen2.STATE_OPTIONS);
		// the effect slider runs from x 230 over 250 px
		game.drag(300, 305, 420, 305);
		assertEquals(76, Component.sound.effectVolume);
		// past the music slider's end: the top level
		game.drag(300, 425, 700, 425);
		assertEquals(100, Component.sound.musicVolume);
		// Toggles ad blocking, so the saved flag must be the opposite of the starting one.
		game.tap(485, 548);
		open(CLOSE_OPTIONS, StageScreen2.STATE_TITLE);
		SharedPreferences cfg = store("_TD.cfg");
		assertEquals(76, cfg.getInt("snd_fx", 0));
		assertEquals(100, cfg.getInt("snd_bg", 0));
		assertEquals(!blocked, cfg.getBoolean("blockAds", blocked));
	}

	@Test
	public void languageChoiceSwitchesTextsAndIsSaved() {
		open(OPTIONS, StageScreen2.STATE_OPTIONS);
		game.tap(LANGUAGE[0], LANGUAGE[1]);
		assertTrue(game.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the Android list dialog selects the Korean table, saved as myLang 1.
		shadowOf(dialog).clickOnItem(1);
		assertTrue(game.runUntil(() -> g().stepCount == 2 && LanguageManager.getInstance().index == 1, 3000));
		// the menu is built again from the Korean table
		assertEquals(LocalizedText.koreanTexts[18], ((MainMenu) g().currentScreen).adBlockButton.label);
		assertEquals(1, store("_TD.cfg").getInt("myLang", 0));
	}

	@Test
	public void signInAndOutGoThroughPlayGamesAndTheButtonFollows() {
		open(OPTIONS, StageScreen2.STATE_OPTIONS);
		assertEquals(200, signButtonCode());
		game.tap(SIGN[0], SIGN[1]);
		// Sign-in completes asynchronously, so both the connection and the button's new code are
		// awaited.
		assertTrue(game.runUntil(() -> game.activity.isApiConnected() && signButtonCode() == 300, 4000));
		game.tap(SIGN[0], SIGN[1]);
		assertTrue(game.runUntil(() -> !game.activity.isApiConnected() && signButtonCode() == 200, 4000));
	}

	@Test
	public void unlockedAchievementShowsIsSavedAndReachesPlayGames() {
		// Signed in first so the unlock is also sent to Games.Achievements.
		game.activity.signIn(b -> { });
		assertTrue(game.runUntil(() -> game.activity.isApiConnected(), 3000));
		g().unlockAchievement(5, true);
		assertTrue(game.runUntil(() -> "Achieve!!".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertTrue(Games.Achievements.unlocked.contains("YOUR_ACHIEVEMENT_ID_5"));
		// Achievements are saved as a bit mask: achievement 5 alone is 1 << 5 = 32.
		assertEquals(1 << 5, store("_TD.sav").getInt("achievements", 0));
		open(ACHIEVEMENTS, StageScreen2.STATE_ACHIEVEMENTS);
		game.run(300);
		// grid row 1: achievement 5 in colour, 6 beside it greyed out
		int got = game.pixel(62, 182), locked = game.pixel(172, 182);
		assertNotEquals((got >> 16) & 255, got & 255);
		assertEquals((locked >> 16) & 255, locked & 255);
	}

	@Test
	public void encyclopediaEntriesOpenTheirPages() {
		open(ENCYCLOPEDIA, StageScreen2.STATE_ENCYCLOPEDIA);
		// towers page: button 1 (column 0, row 0)
		open(new int[] { 197, 235 }, StageScreen2.STATE_INFO);
		assertEquals(100, g().infoKind);
		assertEquals(0, g().selectedEntry);
		open(new int[] { 450, 480 }, StageScreen2.STATE_ENCYCLOPEDIA);
		// Switches to the monsters page; returning from an entry keeps page 1.
		game.tap(332, 48);
		game.run(200);
		// monsters page: the second monster of the first row
		open(new int[] { 224, 208 }, StageScreen2.STATE_INFO);
		assertEquals(200, g().infoKind);
		assertEquals(4, g().selectedEntry);
		open(new int[] { 450, 480 }, StageScreen2.STATE_ENCYCLOPEDIA);
		assertEquals(1, ((StageMapScreen) g().currentScreen).page);
	}

	@Test
	public void masteryUpgradePaysBlocksAndIsRefusedWhenShortOrLocked() {
		open(MASTERY, StageScreen2.STATE_MASTERY);
		// Mastery 10 is the first cell, and its save key in the checks below is 0_nCurrentLevel.
		LevelProgress walls = g().findMastery(10);
		// the first cell is selected: level 0 costs 10 blocks
		StageScene scene = (StageScene) g().currentScreen;
		assertTrue(game.runUntil(() -> scene.selected != null && scene.upgradeCost == GameUtil.toScaled(10), 3000));
		// the panel has slid in: its UPGRADE button takes a press only then
		game.run(1000);
		// 25 blocks pay the 10 and leave 15, too few for the level 1 price of 20.
		g().energy = GameUtil.toScaled(25);
		game.tap(UPGRADE[0], UPGRADE[1]);
		assertTrue(game.runUntil(() -> walls.getCurrentLevel() == 1, 3000));
		assertEquals(15, GameUtil.fromScaled(g().energy));
		SharedPreferences sav = store("_TD.sav");
		assertEquals(15, sav.getInt("energy", 0));
		assertEquals(1, sav.getInt("0_nCurrentLevel", 0));
		// level 1 costs 20
		game.run(700);
		game.tap(UPGRADE[0], UPGRADE[1]);
		// The refusal shows the localized text number 10 and leaves level and energy unchanged.
		assertTrue(game.runUntil(() -> GameUtil.localizedString(10).equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertEquals(1, walls.getCurrentLevel());
		assertEquals(15, GameUtil.fromScaled(g().energy));
		// the next cell waits for stage 1
		g().energy = GameUtil.toScaled(100);
		// Cleared so the locked cell's toast can be told apart from the earlier one.
		ShadowToast.reset();
		// Selects mastery 20, which stays at level 0 before stage 1 is cleared even with 100
		// blocks.
		game.tap(435, 142);
		game.run(700);
		game.tap(UPGRADE[0], UPGRADE[1]);
		assertTrue(game.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
		assertEquals(0, g().findMastery(20).getCurrentLevel());
		assertEquals(100, GameUtil.fromScaled(g().energy));
	}

	/** Taps the story on from its first page to its last, and lets the next tap be taken. */
	RewardScreen turnPages() {
		RewardScreen story = (RewardScreen) g().currentScreen;
		// Each page waits 1100 before its tap so the tap is taken, and the story ends on page 3.
		for (int page = 1; page <= 3; page++) {
			game.run(1100);
			game.tap(450, 200);
			final int shown = page;
			assertTrue(game.runUntil(() -> story.page == shown, 2000));
		}
		game.run(1100);
		return story;
	}

	@Test
	public void storyPagesAdvanceAndReturnToTheOptions() {
		open(OPTIONS, StageScreen2.STATE_OPTIONS);
		open(STORY, StageScreen2.STATE_STORY);
		// Icon type 14 marks the intro story; the second story shows 19.
		assertEquals(14, turnPages().iconType);
		// the intro returns to the options
		open(new int[] { 450, 200 }, StageScreen2.STATE_OPTIONS);
	}

	/**
	 * Wins the last stage from the title (the stages before it cleared), then taps its result's OK
	 * and on the rewards the button at x: OK 400 or Next 520.
	 */
	void winLastStageAndTap(int x) {
		// Sets bits 0 to 2 in clearedStages.
		g().clearedStages |= 7;
		open(new int[] { 450, 100 }, StageScreen2.STATE_STAGES);
		game.run(800);
		// Stage buttons stand 280 apart from x 180, so this taps the last one.
		game.tap(180 + (StageScreen2.STAGE_COUNT - 1) * 280, 250);
		assertTrue(game.runUntil(() -> g().stateId == StageScreen2.STATE_BATTLE, 10000));
		// 1000 lives keep the battle from being lost while it runs 100 times faster.
		g().battle.lives = 1000;
		GameClock.timeScale = 100;
		assertTrue(game.runUntil(() -> g().stateId == StageScreen2.STATE_RESULT, 60000));
		GameClock.timeScale = 1;
		assertEquals(1, g().battle.result);
		// The result screen is ready once it has two children; its OK sits at 565, 450.
		assertTrue(game.runUntil(() -> g().currentScreen != null && g().currentScreen.children.size() == 2, 3000));
		game.tap(565, 450);
		assertTrue(game.runUntil(() -> g().stateId == StageScreen2.STATE_REWARDS && g().currentScreen != null
				&& g().currentScreen.children.size() == 3, 3000));
		game.tap(x, 450);
	}

	@Test
	public void lastStageWonShowsTheSecondStoryThenTheEndingWhoseMenuShowsOnlyOnceSeen() {
		winLastStageAndTap(400);
		assertTrue(game.runUntil(() -> g().stateId == StageScreen2.STATE_LAST_STORY && g().currentScreen != null, 3000));
		assertEquals(19, turnPages().iconType);
		game.tap(450, 200);
		assertTrue(game.runUntil(() -> g().currentScreen instanceof EndingScreen, 3000));
		// The first ending shows no menu and writes TD.end; once that file exists the ending shows
		// its one-child menu.
		assertEquals(0, ((EndingScreen) g().currentScreen).children.size());
		assertTrue(RecordStore.fileExists("TD.end"));
		// once the scroll is over a tap leaves for the title
		((EndingScreen) g().currentScreen).startTime -= 21000;
		game.run(200);
		open(new int[] { 450, 300 }, StageScreen2.STATE_TITLE);
		winLastStageAndTap(520);
		assertTrue(game.runUntil(() -> g().stateId == StageScreen2.STATE_LAST_STORY && g().currentScreen != null, 3000));
		((RewardScreen) g().currentScreen).page = 3;
		game.run(1100);
		game.tap(450, 200);
		assertTrue(game.runUntil(() -> g().currentScreen instanceof EndingScreen, 3000));
		assertEquals(1, ((EndingScreen) g().currentScreen).children.size());
		open(new int[] { 810, 45 }, StageScreen2.STATE_TITLE);
	}

	@Test
	public void restartKeepsSettingsMasteriesAndAchievements() {
		open(OPTIONS, StageScreen2.STATE_OPTIONS);
		game.drag(300, 305, 420, 305);
		open(CLOSE_OPTIONS, StageScreen2.STATE_TITLE);
		// Each kind of state is changed and saved before the restart, and all of it must come back
		// after it.
		g().unlockAchievement(7, false);
		g().energy = GameUtil.toScaled(40);
		g().findMastery(2020).advanceLevel();
		g().saveProgress();
		stop();
		game = GameDriver.start();
		assertTrue(game.runToTitle());
		assertEquals(76, Component.sound.effectVolume);
		assertTrue(g().isAchievementUnlocked(7));
		assertEquals(1, g().findMastery(2020).getCurrentLevel());
		assertEquals(40, GameUtil.fromScaled(g().energy));
	}
}
