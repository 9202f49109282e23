/*
 * Drives the challenge end to end through GameDriver taps. openSetup reaches the setup's
 * UpgradeMenu, and press changes one row at a time and confirms its value. The test then starts
 * the battle and checks that the chosen levels reached a spawned creep. Finally it forces a win at
 * high speed and follows the result and score screens back to the title. BattleScreen.limitMode is
 * static and marks the challenge while it lasts.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The challenge as a player meets it: the title's CHALLENGE opens the setup of stage 1 (table
 * 20000: lives 1-10 from 5, gold 100-500 from 300, enemies at 100 %, 20 % a level), START runs
 * the battle under it, the result panel leads to the score. Rows' buttons: - at x 288, + at x 453,
 * y 250 + 67 * row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class ChallengeTest {
	private GameDriver game;

	@After
	public void stop() throws Exception {
		GameClock.timeScale = 1;
		BattleTest.stopRendering(game);
	}

	private UpgradeMenu openSetup() {
		game = GameDriver.start();
		assertTrue(game.runToTitle());
		game.tap(450, 170);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_CHALLENGE && Component.game.currentScreen instanceof UpgradeMenu && Component.game.stepsInState > 2, 10000));
		return (UpgradeMenu) Component.game.currentScreen;
	}

	/** Taps a row's button and waits until its value reads want (unscaled). */
	private void press(int row, boolean plus, java.util.function.IntSupplier value, int want) {
		game.tap(plus ? 453 : 288, 250 + 67 * row);
		// The wait's result is ignored. The assert after 200 ms more catches both a missing change
		// and an overshoot, as when + on a row already at its top must leave it there.
		game.runUntil(() -> GameUtil.fromScaled(value.getAsInt()) == want, 2000);
		game.run(200);
		assertEquals(want, GameUtil.fromScaled(value.getAsInt()));
	}

	private static BattleScreen battle() {
		return Component.game.battle;
	}

	@Test
	public void challengeAppliesItsLevelsAndReachesItsScore() {
		UpgradeMenu m = openSetup();
		assertEquals(5, GameUtil.fromScaled(m.valueA));
		for (int level = 1; level <= 3; level++)
			press(2, true, () -> m.slotLevel, level);
		for (int level = 1; level <= 2; level++)
			press(3, true, () -> m.dropLevel, level);
		// (342,510) is START.
		game.tap(342, 510);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_CHALLENGE_BATTLE, 3000));
		assertTrue(BattleScreen.limitMode);
		assertEquals(5, battle().lives);
		assertEquals(300, GameUtil.fromScaled(battle().gold));
		// stage 1's first creeps are record 5 (hp 40, damage 1-3): hp level 2 gives 140 %, enemy
		// level 3 gives 160 % damage
		assertTrue(game.runUntil(() -> {
			for (Object o : battle().activeObjects.toArray())
				if (((MovingActor) o).actorType == 3)
					return true;
			return false;
		}, 10000));
		Creep creep = null;
		for (Object o : battle().activeObjects.toArray())
			if (((MovingActor) o).actorType == 3)
				creep = (Creep) o;
		// 40 hp at 140 % is 56, and a top damage of 3 at 160 % is 4.8, kept as 4.
		assertEquals(56, creep.maxHealth);
		assertEquals(4, creep.maxDamage);

		battle().lives = 1000;
		GameClock.timeScale = 50;
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_CHALLENGE_RESULT, 30000));
		assertEquals(1, battle().result);
		assertTrue(game.runUntil(() -> Component.game.currentScreen instanceof CountdownScene && ((CountdownScene) Component.game.currentScreen).phase == 10, 3000));
		// the rows' bonus: lives (10-5)*20, gold (500-300)*1, enemy level 200<<2, hp level 100<<1
		assertEquals(1300, GameUtil.fromScaled(battle().scoreParts[4]));
		// The bonus adds up as 100 + 200 + 800 + 200 = 1300, and the total is then checked as the
		// sum of every part.
		int total = 0;
		for (int part : battle().scoreParts)
			total += part;
		assertEquals(total, battle().totalScore);

		// OK (right) goes on to the score
		game.tap(565, 450);
		assertTrue(game.runUntil(() -> Component.game.currentScreen instanceof StatsScene && ((StatsScene) Component.game.currentScreen).phase == 2, 3000));
		game.run(300);
		// the rank panel: the reward icon (11/6, dark grey) left of the rank's digits
		int rank = game.pixel(300, 470);
		// Each channel is compared on its own, within 8 of 0x37474f, so small shading differences
		// still pass.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(0x37474f >> shift & 0xff, rank >> shift & 0xff, 8);
		// OK leaves the challenge for the title
		game.tap(305, 532);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_TITLE, 3000));
		assertFalse(BattleScreen.limitMode);
	}

	@Test
	public void rowsStayInTheirRange() {
		UpgradeMenu m = openSetup();
		// enemy level 0 is the lowest: - leaves it
		press(2, false, () -> m.slotLevel, 0);
		// gold goes up in 100s to 500 and no further
		press(1, true, () -> m.valueB, 400);
		// From 300 the first + gave 400 and this one gives 500; the next press must leave it at
		// 500.
		press(1, true, () -> m.valueB, 500);
		press(1, true, () -> m.valueB, 500);
	}
}
