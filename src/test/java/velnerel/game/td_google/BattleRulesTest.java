/*
 * Checks the battle's rules by calling a BattleScreen's methods directly rather than through
 * touches on the running game. Each test first brings the real game to its title, then builds and
 * loads its own stage-1 battle. It spawns creeps or places towers, sets their fields by hand and
 * reads the outcome of findTarget, updateWaves, removeFinished or takeDamage. Where time must
 * pass, Frames.draw renders that battle frame by frame until a condition holds. The render thread
 * started with the game is stopped after each test so it does not run on into the next one.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the battle rests on, on a stage-1 battle of its own beside the running game: the
 * range ellipse, armour and magic resistance, and the end of a wave and of the stage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class BattleRulesTest {
	private GameDriver game;
	private BattleScreen b;

	@Before
	public void stage1() {
		// The game reaches its title before the test's own battle is built; the two share static
		// state such as BattleScreen.selectedUnit and GameClock.
		game = GameDriver.start();
		assertTrue(game.runToTitle());
		b = new BattleScreen(1);
		assertTrue(b.loadStage());
	}

	@After
	public void stop() throws Exception {
		BattleTest.stopRendering(game);
	}

	@Test
	public void towerRangeIsAnEllipseFourFifthsAsHighAsWide() {
		Tower t = new DualShotTower(b);
		t.level = 1;
		t.place(400, 300, -1, 480, 300, 0);
		assertEquals(150, t.range);
		Creep c = b.spawn(5, 0, 0, null);
		// The creep at x 549 is 149 across from the tower's 400, inside the half-width of 150.
		c.posX = 549;
		c.posY = 300;
		assertTrue(t.findTarget());
		assertSame(c, t.target);
		c.posX = 400;
		// The ellipse's half-height is four fifths of 150, which is 120: 115 below the centre is
		// inside, 125 is out, and 155 across is out too.
		c.posY = 300 + 115;
		assertTrue(t.findTarget());
		c.posY = 300 + 125;
		assertFalse(t.findTarget());
		c.posX = 555;
		c.posY = 300;
		assertFalse(t.findTarget());
	}

	@Test
	public void tappedCreepIsEveryTowersTarget() {
		Tower t = new DualShotTower(b);
		t.level = 1;
		t.place(800, 200, -1, 800, 150, 0);
		Creep ahead = b.spawn(5, 0, 0, null), behind = b.spawn(5, 0, 0, null);
		ahead.posX = 760;
		behind.posX = 840;
		ahead.posY = behind.posY = 150;
		// With nothing focused, the tower takes the creep with the larger distance, ahead's 100
		// over behind's 50, though both stand 40 across and 50 up from it.
		ahead.distance = 100;
		behind.distance = 50;
		assertTrue(t.findTarget());
		assertSame(ahead, t.target);
		// selectedUnit is static, so it is cleared before the tap, which then focuses the creep
		// under it.
		BattleScreen.selectedUnit = null;
		assertTrue(b.onTouchUp(840, 150));
		assertSame(behind, b.focusedEnemy);
		assertTrue(t.findTarget());
		assertSame(behind, t.target);
	}

	@Test
	public void summonerCallsCreepsOntoItsRoute() {
		// summoner: 3 a call, 6 in all
		Creep summoner = b.spawn(12, 0, 0, null);
		summoner.distance = 300;
		for (int call = 0; call < 3; call++)
			summoner.onFinish();
		// The summoner stays at index 0, and the six called creeps follow it in activeObjects.
		assertEquals(1 + 6, b.activeObjects.size());
		Creep called = (Creep) b.activeObjects.get(1);
		assertTrue(called instanceof MeleeUnit);
		assertEquals(3, called.actorType);
		assertEquals(summoner.waypoints[2][0], called.waypoints[2][0]);
		// 28 is stage 1's enemy count over its three waves (6 + 12 + 10), and each called creep
		// adds one to it.
		assertEquals(28 + 6, b.enemyTotal);
	}

	@Test
	public void batMastersEggHatchesABatWhereItWasLaid() throws Exception {
		Creep master = b.spawn(40, 0, 100, null);
		master.onFinish();
		assertTrue(b.activeObjects.get(1) instanceof Summon);
		java.util.function.Predicate<Object> isBat = o -> o instanceof Shooter && ((Creep) o).typeId == 8;
		// The egg hatches over later frames, so frames are drawn until a Shooter of typeId 8 is
		// among the active objects.
		Frames.draw(b, () -> b.activeObjects.stream().anyMatch(isBat));
		Creep bat = (Creep) b.activeObjects.stream().filter(isBat).findFirst().get();
		assertEquals(3, bat.actorType);
		// The 30-unit tolerance leaves room for movement during the frames drawn.
		assertEquals(master.posX, bat.posX, 30);
		assertEquals(master.posY, bat.posY, 30);
		assertEquals(master.waypoints[2][0], bat.waypoints[2][0]);
		assertEquals(28 + 1, b.enemyTotal);
	}

	@Test
	public void bossTakesItsSecondFormBelowThirtyPercentAndHoldsNoUnitThere() throws Exception {
		Boss boss = (Boss) b.spawn(43, 0, 150, null);
		Creep unit = b.spawn(13, 0, 0, null);
		// At exactly 30 % of max health the boss keeps form 0 for a frame; one point less makes it
		// switch to animationBase 4 and tier 250.
		boss.health = boss.maxHealth * 30 / 100;
		Frames.draw(b, () -> true);
		assertEquals(0, boss.animationBase);
		boss.health--;
		Frames.draw(b, () -> boss.animationBase == 4);
		assertEquals(250, boss.tier);
		// Phase 4 and the mutual targets are set by hand. One frame in the second form must then
		// reset the boss's phase to 0, clear the unit's target and keep tier 250.
		boss.phase = 4;
		boss.target = unit;
		unit.target = boss;
		Frames.draw(b, () -> true);
		assertEquals(250, boss.tier);
		assertEquals(0, boss.phase);
		assertEquals(null, unit.target);
	}

	@Test
	public void towerIsBuiltWhenItsSoundCannotBePlayed() throws Exception {
		// without media info the player's create answers null
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		assertTrue(b.build((Tower) b.towers.get(2), 0));
		Tower t = (Tower) b.towers.get(2);
		// State 6 is the built state the other tests wait for, so reaching it shows the build went
		// on without its sound.
		Frames.draw(b, () -> t.state == 6);
	}

	@Test
	public void slowOutlastsAHasteThatRunsOutAndTheClockCountsNoStoppedTime() throws Exception {
		Creep c = b.spawn(5, 0, 0, null);
		c.slow(60000, 1);
		c.haste(100);
		// While haste and slow both hold, speed reads as the base speed; the 100 haste ends long
		// before the 60000 slow, which then halves it.
		assertEquals(c.baseSpeed, c.speed);
		Frames.draw(b, () -> !c.hasted);
		assertTrue(c.slowed);
		assertEquals(c.baseSpeed / 2, c.speed);
		// a clock reset while stopped starts counting when it runs again
		GameClock.stop();
		GameClock.reset();
		Thread.sleep(300);
		GameClock.start();
		// Had the 300 ms slept while stopped been counted, the clock would read at least 300; the
		// bound of 100 leaves room for scheduling delay.
		assertTrue(GameClock.getElapsedTime() < 100);
	}

	@Test
	public void armourStopsPhysicalAndResistanceMagicDamage() {
		// pumpkin: 90 health, armour 5, resistance 5
		Creep c = b.spawn(7, 0, 0, null);
		assertEquals(90, c.health);
		// Types 1 and 2 each lose 5 of 12, leaving 7 (90 to 83 to 76). Type 0 takes the full 12
		// (to 64). Type 3 takes 2, which is 12 less both fives (to 62).
		c.takeDamage(1, 12, false);
		assertEquals(83, c.health);
		c.takeDamage(2, 12, false);
		assertEquals(76, c.health);
		c.takeDamage(0, 12, false);
		assertEquals(64, c.health);
		c.takeDamage(3, 12, false);
		assertEquals(62, c.health);
		// a hit never does less than 1, and a critical one doubles after the defences
		c.takeDamage(1, 3, false);
		// 3 less 5 would be negative, so the floor of 1 applies (62 to 61). The critical 12
		// becomes 7 after armour and doubles to 14 (61 to 47).
		assertEquals(61, c.health);
		c.takeDamage(1, 12, true);
		assertEquals(47, c.health);
		// With its last flag set, applyDamage takes the full 12 off (47 to 35).
		c.applyDamage(1, 12, false, true);
		assertEquals(35, c.health);
	}

	/**
	 * Sets every active object's phase at once, which the wave tests use to end all creeps in a
	 * single step.
	 */
	private void all(int phase) {
		for (Object o : b.activeObjects)
			((MovingActor) o).phase = phase;
	}

	@Test
	public void waveEndsWhenAllAreOutAndNoneIsLeftAndTheLastOneWins() {
		// 100000 ms past the wave start is far enough for all six of the first wave to spawn in
		// one call.
		long now = b.waveStart + 100000;
		b.updateWaves(now);
		assertEquals(6, b.activeObjects.size());
		// Phase 11 costs a life on removal, so the five still at 11 take lives from 10 to 5; the
		// one put back to phase 0 stays on the road.
		all(11);
		((MovingActor) b.activeObjects.get(0)).phase = 0;
		b.removeFinished(now);
		assertEquals(5, b.lives);
		// one creep still walks: the wave goes on
		b.updateWaves(now);
		assertEquals(0, b.wave);
		// Phase 10 is removed without costing a life, and only once it is gone does updateWaves
		// see the wave ended.
		all(10);
		b.removeFinished(now);
		b.updateWaves(now);
		assertEquals(1, b.wave);
		// wave 2 starts 3 s after the end of wave 1
		b.updateWaves(now + 2000);
		assertTrue(b.activeObjects.isEmpty());
		for (int w = 1; w <= 2; w++) {
			// Each step of 200000 ms is long enough for the next wave to spawn in full: 12 for the
			// second and 10 for the third.
			b.updateWaves(now += 200000);
			assertEquals(w == 1 ? 12 : 10, b.activeObjects.size());
			all(10);
			b.removeFinished(now);
			b.updateWaves(now);
		}
		assertEquals(1, b.result);
		// half the lives kept: two stars
		assertEquals(2, b.resultTier);
		assertEquals(100, b.reward);
	}

	@Test
	public void boxFallsOntoTheRoadOpensOnATapAndGivesItsLoot() throws Exception {
		BattleScreen s2 = new BattleScreen(2);
		assertTrue(s2.loadStage());
		// 4000 ms in, stage 2 has spawned the box, a Charger marked by tier 777, still at phase 7
		// before it lands.
		s2.updateWaves(s2.waveStart + 4000);
		Charger box = (Charger) s2.activeObjects.stream().filter(o -> ((Creep) o).tier == 777).findFirst().get();
		assertEquals(7, box.phase);
		// Only the box and no towers remain, so the frames drawn act on the box alone until it
		// reaches phase 0.
		s2.activeObjects.retainAll(java.util.Collections.singleton(box));
		s2.towers.clear();
		Frames.draw(s2, () -> box.phase == 0);
		// a shut box is left alone by the towers; a tapped one is their target
		Tower t = new DualShotTower(s2);
		t.level = 1;
		t.place(box.posX, box.posY, -1, 0, 0, 0);
		assertFalse(t.findTarget());
		BattleScreen.selectedUnit = null;
		assertTrue(s2.onTouchUp(box.posX, box.posY));
		assertTrue(t.findTarget());
		box.takeDamage(0, 1000, false);
		// pendingLoot counts tens: 1 to 10 of them makes 10 to 100 gold, paid on the next frame,
		// which also sets it back to 0.
		int loot = BattleScreen.pendingLoot * 10;
		assertTrue(loot >= 10 && loot <= 100);
		int gold = s2.gold;
		Frames.draw(s2, () -> true);
		// Gold is kept scaled, so both sides go through GameUtil.fromScaled before they are
		// compared.
		assertEquals(GameUtil.fromScaled(gold) + loot, GameUtil.fromScaled(s2.gold));
		assertEquals(0, BattleScreen.pendingLoot);
	}

	/** Draws frames of a battle of the test's own until the condition holds. */
	static final class Frames {
		static void draw(BattleScreen b, java.util.function.BooleanSupplier done) throws Exception {
			// Frames are drawn on a 900x600 canvas of the test's own; each drawBackground call
			// moves the battle on, and 50 ms of real time passes between calls.
			velnerel.lib.BitmapCanvas c = new velnerel.lib.BitmapCanvas(android.graphics.Bitmap.createBitmap(900, 600, android.graphics.Bitmap.Config.ARGB_8888));
			// The condition is checked only after at least one frame. After 8 s of real time the
			// loop gives up and the assertion below fails.
			long end = System.currentTimeMillis() + 8000;
			do {
				b.drawBackground(c);
				Thread.sleep(50);
			} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
			assertTrue(done.getAsBoolean());
		}
	}

	@Test
	public void stageIsLostWhenTheLastLifeGoes() {
		// With a single life, one creep at phase 11 is enough to lose, so the stage ends with
		// result 2 and no reward.
		b.lives = 1;
		b.updateWaves(b.waveStart + 1000);
		all(11);
		b.removeFinished(b.waveStart + 1000);
		assertEquals(0, b.lives);
		assertEquals(2, b.result);
		assertEquals(0, b.reward);
	}
}
