package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.Predicate;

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
		if (game != null)
			game.stopRendering();
	}

	private static BattleScreen battle() {
		return Component.game.battle;
	}

	private void enterStage(int n) {
		game = GameDriver.start();
		assertTrue(game.runToTitle());
		game.tap(450, 100);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_STAGES && Component.game.stepsInState > 2, 10000));
		game.run(800);
		game.tap(180 + (n - 1) * 280, 250);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_BATTLE, 10000));
	}

	private static List<Creep> creeps(Predicate<Creep> test) {
		while (true) {
			try {
				List<Creep> found = new ArrayList<Creep>();
				for (Object o : battle().activeObjects.toArray())
					if (o instanceof Creep && test.test((Creep) o))
						found.add((Creep) o);
				return found;
			} catch (ConcurrentModificationException e) {
				// the frame changed the list while it was copied: read again
			}
		}
	}

	/** Taps skill control k (bottom left), then the map at x,y; runs until the scene has ended. */
	private void useSkill(int k, int x, int y) {
		game.tap(40 + 75 * k, 560);
		assertEquals(k, battle().armedSkill);
		game.tap(x, y);
		Scene s = battle().skills[k];
		assertEquals(1, s.state);
		assertTrue(game.runUntil(() -> s.state == 0, 10000));
	}

	@Test
	public void meteorDamagesTheCreepsWhereItLandsAndNotThoseFarAway() {
		enterStage(1);
		assertTrue(game.runUntil(() -> creeps(c -> c.moveToX == 3).size() >= 3, 8000));
		// the stun holds the first creeps where they stand, then the meteor falls on them
		Creep lead = creeps(c -> c.moveToX == 3).get(0);
		useSkill(1, lead.posX, lead.posY);
		assertTrue(lead.stunned);
		useSkill(0, lead.posX, lead.posY);
		assertTrue(lead.health < lead.maxHealth);
		for (Creep c : creeps(c -> c.moveToX == 3 && Math.abs(c.posX - lead.posX) > 300))
			assertEquals(c.maxHealth, c.health);
		// both controls now cool down: a tap on them arms nothing
		game.tap(40, 560);
		assertEquals(-1, battle().armedSkill);
	}

	@Test
	public void flashDamagesEveryCreep() {
		enterStage(1);
		assertTrue(game.runUntil(() -> creeps(c -> c.moveToX == 3).size() >= 2, 8000));
		List<Creep> all = creeps(c -> c.moveToX == 3);
		useSkill(3, 450, 300);
		for (Creep c : all)
			assertTrue(c.health < c.maxHealth);
	}
}
