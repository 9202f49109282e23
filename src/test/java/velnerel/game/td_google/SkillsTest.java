/*
 * Plays stage 1 through BattleTest.startStage and GameDriver taps, arming a skill control and then
 * tapping the map, and checks the creeps' health and stun afterwards. useSkill asserts that the
 * control armed and that the skill's Scene went to state 1. It then waits until that Scene is back
 * at state 0, so every check reads the settled outcome.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The battle's skill controls (bottom left) start the four skill scenes at a tapped point. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class SkillsTest {
	private GameDriver game;

	@After
	public void stop() {
		// game stays null if startStage failed before it was assigned.
		if (game != null)
			game.stopRendering();
	}

	private static BattleScreen battle() {
		return Component.game.battle;
	}

	/** Taps skill control k (bottom left), then the map at x,y; runs until the scene has ended. */
	private void useSkill(int k, int x, int y) {
		// Controls sit 75 apart from x 40 at y 560, so k=1 is tapped at x 115 and k=3 at x 265.
		game.tap(40 + 75 * k, 560);
		assertEquals(k, battle().armedSkill);
		game.tap(x, y);
		Scene s = battle().skills[k];
		assertEquals(1, s.state);
		assertTrue(game.runUntil(() -> s.state == 0, 10000));
	}

	@Test
	public void meteorDamagesTheCreepsWhereItLandsAndNotThoseFarAway() {
		game = BattleTest.startStage(1);
		assertTrue(game.runUntil(() -> BattleTest.creeps(c -> c.actorType == 3).size() >= 3, 8000));
		// the stun holds the first creeps where they stand, then the meteor falls on them
		Creep lead = BattleTest.creeps(c -> c.actorType == 3).get(0);
		useSkill(1, lead.posX, lead.posY);
		assertTrue(lead.stunned);
		useSkill(0, lead.posX, lead.posY);
		assertTrue(lead.health < lead.maxHealth);
		for (Creep c : BattleTest.creeps(c -> c.actorType == 3 && Math.abs(c.posX - lead.posX) > 300))
			assertEquals(c.maxHealth, c.health);
		// both controls now cool down: a tap on them arms nothing
		game.tap(40, 560);
		assertEquals(-1, battle().armedSkill);
	}

	@Test
	public void flashDamagesEveryCreep() {
		game = BattleTest.startStage(1);
		assertTrue(game.runUntil(() -> BattleTest.creeps(c -> c.actorType == 3).size() >= 2, 8000));
		// The list is taken before the flash, so only the creeps present at that moment must be
		// damaged.
		List<Creep> all = BattleTest.creeps(c -> c.actorType == 3);
		useSkill(3, 450, 300);
		for (Creep c : all)
			assertTrue(c.health < c.maxHealth);
	}
}
