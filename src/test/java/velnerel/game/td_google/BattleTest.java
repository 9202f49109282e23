/*
 * Plays stage 1 through GameDriver the way a person would: taps on the title, the stage card, the
 * tower spots and their menus. Meanwhile the game's own render thread runs the battle in real
 * time. Each test enters a stage with startStage, reads the live BattleScreen from Component.game
 * and its towers by spot, and raises GameClock.timeScale where a wait would be long. Since frames
 * change activeObjects at the same time, creeps() copies it and retries on failure. @After puts
 * the time scale back and stops the render thread so the next test starts on a new game.
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * The battle's jobs as a player meets them: from the title to the stage choice, into stage 1 and
 * through its towers, waves and results. Stage 1's spots: 0 (100,220), 1 (300,230), 2 (400,300).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class BattleTest {
	private GameDriver game;

	@After
	public void stop() throws Exception {
		// timeScale is static and outlives the test, so a raised speed is undone here before the
		// next game starts.
		GameClock.timeScale = 1;
		stopRendering(game);
	}

	/** Stops the game's render thread, so that it does not run on into the next test. */
	static void stopRendering(GameDriver game) {
		// game is still null when a test failed before entering its stage.
		if (game != null)
			game.stopRendering();
	}

	private static BattleScreen battle() {
		return Component.game.battle;
	}

	private void enterStage(int n) {
		game = startStage(n);
	}

	/** A new game: title, PLAY, then the stage's card. */
	static GameDriver startStage(int n) {
		GameDriver game = GameDriver.start();
		assertTrue(game.runToTitle());
		// (450,100) is the title's PLAY. stepsInState > 2 and the 800 ms pause let the stage
		// screen settle before its card is tapped.
		game.tap(450, 100);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_STAGES && Component.game.stepsInState > 2, 10000));
		game.run(800);
		// Cards sit 280 apart starting at x 180: stage 1 at 180, stage 2 at 460.
		game.tap(180 + (n - 1) * 280, 250);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_BATTLE, 10000));
		return game;
	}

	/** The battle's actors that pass the test; the render thread may be adding meanwhile. */
	static List<Creep> creeps(Predicate<Creep> test) {
		while (true) {
			try {
				// A new list on each try, so that a partial result from a failed copy is never
				// returned.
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

	private Tower tower(int spot) {
		return (Tower) battle().towers.get(spot);
	}

	/** Taps a spot, then the menu button at dx,dy from it. */
	private void menu(int spot, int dx, int dy) {
		Tower t = tower(spot);
		int x = t.spotX, y = t.spotY;
		game.tap(x, y);
		game.tap(x + dx, y + dy);
	}

	@Test
	public void stageLoadsItsRoutesSpotsAndWaves() {
		enterStage(1);
		BattleScreen b = battle();
		assertEquals(1, b.stageMap.routes.length);
		assertEquals(6, b.stageMap.routes[0].size());
		assertEquals(200, b.stageMap.routes[0].get(1).x);
		assertEquals(6, b.towers.size());
		assertEquals(400, tower(2).spotX);
		assertEquals(10, b.lives);
		assertEquals(250, GameUtil.fromScaled(b.gold));
		assertEquals(3, BattleScreen.stageData[2]);
		assertEquals(6 + 12 + 10, b.enemyTotal);
		// the first wave's wolves come out on the route's start
		assertTrue(game.runUntil(() -> !creeps(c -> c.actorType == 3).isEmpty(), 4000));
		Creep wolf = creeps(c -> c.actorType == 3).get(0);
		assertTrue(wolf instanceof ArcherUnit);
		// The tolerances are wide because the wolf may already have walked some way by the time it
		// is seen.
		assertTrue(Math.abs(wolf.posX + 20) < 200 && Math.abs(wolf.posY - 300) < 40);
	}

	@Test
	public void creepWalksItsRouteAndAnEscapeCostsALife() {
		enterStage(1);
		assertTrue(game.runUntil(() -> !creeps(c -> c.actorType == 3).isEmpty(), 4000));
		Creep wolf = creeps(c -> c.actorType == 3).get(0);
		// At ten times speed, the two position checks follow the wolf up to y below 200 and then
		// down past y 400 before it escapes.
		GameClock.timeScale = 10;
		assertTrue(game.runUntil(() -> wolf.posX >= 200 && wolf.posY < 200, 5000));
		assertTrue(game.runUntil(() -> wolf.posX >= 500 && wolf.posY > 400, 5000));
		assertTrue(game.runUntil(() -> battle().lives < 10, 5000));
		assertFalse(creeps(c -> true).contains(wolf));
	}

	@Test
	public void buildingPaysAndAShortPurseIsRefused() {
		enterStage(1);
		// Build menu offsets from a spot: (-55,-55) gives a DualShotTower for 70, (55,-55) a
		// ChargeTower for 125, (-55,55) a SpawnTower, and (55,55) the hero tower.
		menu(2, -55, -55);
		assertTrue(tower(2) instanceof DualShotTower);
		assertEquals(1, tower(2).level);
		assertEquals(250 - 70, GameUtil.fromScaled(battle().gold));
		menu(1, 55, -55);
		assertTrue(tower(1) instanceof ChargeTower);
		assertEquals(180 - 125, GameUtil.fromScaled(battle().gold));
		// a hero tower costs 150
		menu(0, 55, 55);
		// The refused build leaves the spot's plain Tower in place and the gold at 55.
		assertEquals(Tower.class, tower(0).getClass());
		assertEquals(55, GameUtil.fromScaled(battle().gold));
	}

	@Test
	public void towerShotDamagesACreepInRangeAndAKillPaysItsBounty() {
		enterStage(1);
		// spot 0 is by the road's start
		menu(0, -55, -55);
		Tower archer = tower(0);
		GameClock.timeScale = 2;
		assertTrue(game.runUntil(() -> !creeps(c -> c.actorType == 3 && c.health < c.maxHealth).isEmpty(), 20000));
		// the first creep hit is in the archers' range (150), give or take a frame's walk
		Creep hit = creeps(c -> c.actorType == 3 && c.health < c.maxHealth).get(0);
		// The ellipse's half-axes of 150 and 120 are each widened by 30 to allow for the walk
		// between the shot and this check.
		assertTrue(velnerel.lib.Geometry.isInEllipse(archer.spotX, archer.spotY, 150 + 30, 120 + 30, hit.posX, hit.posY));
		assertTrue(game.runUntil(() -> battle().kills > 0, 30000));
		GameClock.timeScale = 1;
		// 180 is what was left after building, and each wolf killed adds 5 to it.
		int kills = battle().kills;
		// wave 1 is wolves, 5 gold each
		assertEquals(180 + 5 * kills, GameUtil.fromScaled(battle().gold));
	}

	@Test
	public void upgradeRaisesTheLevelAndPays() {
		enterStage(1);
		menu(2, -55, -55);
		Tower t = tower(2);
		GameClock.timeScale = 10;
		assertTrue(game.runUntil(() -> t.state == 6, 5000));
		// Level 1 quotes 110. Paying it leaves 180 - 110 = 70 and lifts the range from 150 to 165.
		assertEquals(110, GameUtil.fromScaled(t.upgradeCost));
		menu(2, 0, -75);
		assertEquals(2, t.level);
		assertEquals(180 - 110, GameUtil.fromScaled(battle().gold));
		assertEquals(165, t.range);
		// level 3 costs 160: refused with 70
		assertTrue(game.runUntil(() -> t.state == 6, 5000));
		menu(2, 0, -75);
		// 70 is short of level 3's 160, so the tap leaves the tower at level 2.
		assertEquals(2, t.level);
	}

	@Test
	public void barracksSendsUnitsThatBlockAndFight() {
		enterStage(1);
		menu(2, -55, 55);
		Tower barracks = tower(2);
		assertTrue(barracks instanceof SpawnTower);
		GameClock.timeScale = 4;
		// actorType 2 are the barracks' own soldiers, counted through parentTower; actorType 3 are
		// the enemy creeps.
		assertTrue(game.runUntil(() -> creeps(c -> c.actorType == 2 && c.parentTower == barracks).size() == 2, 10000));
		// a soldier stops a creep and they fight
		assertTrue(game.runUntil(() -> !creeps(c -> c.actorType == 3 && c.target != null && c.target.actorType == 2).isEmpty(), 20000));
		// Either a kill or a wounded soldier shows that the fight happened.
		assertTrue(game.runUntil(() -> battle().kills > 0 || !creeps(c -> c.actorType == 2 && c.health < c.maxHealth).isEmpty(), 20000));
	}

	@Test
	public void barracksMasterSendsAFifthUnit() {
		enterStage(1);
		// Three advanceLevel calls on mastery 4099 raise its score to 3 before the barracks is
		// built.
		LevelProgress master = Component.game.findMastery(4099);
		for (int level = 0; level < 3; level++)
			master.advanceLevel();
		assertEquals(3, master.getScore());
		menu(2, -55, 55);
		Tower barracks = tower(2);
		GameClock.timeScale = 4;
		assertTrue(game.runUntil(() -> creeps(c -> c.actorType == 2 && c.parentTower == barracks).size() == 5, 10000));
	}

	@Test
	public void rallyPointIsTakenOnTheMaskInRangeAndRefusedOffIt() {
		enterStage(1);
		menu(2, -55, 55);
		SpawnTower barracks = (SpawnTower) tower(2);
		GameClock.timeScale = 10;
		// every soldier out and the clock slowed, so that no spawn takes the tower out of state 6
		// while the menu is tapped
		assertTrue(game.runUntil(() -> barracks.state == 6 && barracks.spawnCount == barracks.unitCount, 10000));
		GameClock.timeScale = 1;
		// off the road: refused, the point stays
		menu(2, 0, 75);
		// (0,75) puts the barracks in state 8 to wait for a rally point; a tap off the road drops
		// it back to 6 with targetX still 480.
		assertEquals(8, barracks.state);
		game.tap(400, 380);
		assertEquals(6, barracks.state);
		assertEquals(480, barracks.targetX);
		// cancelRequested is static, and the refused tap must not leave it set.
		assertFalse(BattleScreen.cancelRequested);
		// on the road and in range: taken, and the soldiers walk there
		menu(2, 0, 75);
		game.tap(500, 320);
		// (500,320) lies on the road and in range, so it becomes the new rally point.
		assertEquals(500, barracks.targetX);
		assertEquals(320, barracks.targetY);
		GameClock.timeScale = 10;
		assertTrue(game.runUntil(() -> !creeps(c -> c.actorType == 2 && Math.abs(c.posX - 500) < 25 && Math.abs(c.posY - 320) < 25).isEmpty(), 5000));
	}

	@Test
	public void speedSwitchDoublesHowFarACreepWalks() {
		enterStage(1);
		assertTrue(game.runUntil(() -> !creeps(c -> c.actorType == 3).isEmpty(), 4000));
		Creep wolf = creeps(c -> c.actorType == 3).get(0);
		long t0 = System.currentTimeMillis();
		double d0 = wolf.distance;
		game.run(2000);
		double normal = (wolf.distance - d0) / (System.currentTimeMillis() - t0);
		// (850,17) is the speed switch. The measured ratio is allowed between 1.6 and 2.4 because
		// real-time timing jitters around 2.
		game.tap(850, 17);
		assertEquals(2, GameClock.timeScale);
		t0 = System.currentTimeMillis();
		d0 = wolf.distance;
		game.run(2000);
		double fast = (wolf.distance - d0) / (System.currentTimeMillis() - t0);
		assertTrue(fast > normal * 1.6 && fast < normal * 2.4);
		game.tap(850, 17);
		assertEquals(1, GameClock.timeScale);
	}

	@Test
	public void optionsPauseTheBattleAndClosingResumesIt() {
		enterStage(1);
		assertTrue(game.runUntil(() -> !creeps(c -> c.actorType == 3).isEmpty(), 4000));
		Creep wolf = creeps(c -> c.actorType == 3).get(0);
		// (755,17) opens the options; the 300 ms run lets the pause take hold before the distance
		// is taken as the reference.
		game.tap(755, 17);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_PAUSE && Component.game.currentScreen instanceof OptionsMenu, 3000));
		game.run(300);
		double d = wolf.distance;
		game.run(1500);
		assertEquals(d, wolf.distance, 0.001);
		// the close button
		game.tap(635, 180);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_BATTLE, 3000));
		assertTrue(game.runUntil(() -> wolf.distance > d + 10, 3000));
	}

	@Test
	public void lostStageShowsItsResult() {
		enterStage(1);
		GameClock.timeScale = 20;
		// With no towers built and the clock at 20 times speed, the lives run out within 30 s of
		// real time.
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_RESULT, 30000));
		assertEquals(2, battle().result);
		assertEquals(0, battle().resultTier);
		assertFalse(Component.game.isStageCleared(1));
		// Retry (left) starts the stage again
		assertTrue(game.runUntil(() -> Component.game.currentScreen != null && Component.game.currentScreen != null && Component.game.currentScreen.children.size() == 2, 3000));
		game.tap(335, 450);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_BATTLE, 3000));
		assertEquals(10, battle().lives);
	}

	@Test
	public void wonStageShowsItsStarsAndIsSaved() {
		enterStage(1);
		// 1000 lives keep escapes from ending the stage, so at 50 times speed it is won with all
		// three stars.
		battle().lives = 1000;
		GameClock.timeScale = 50;
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_RESULT, 30000));
		assertEquals(1, battle().result);
		assertEquals(3, battle().resultTier);
		assertTrue(Component.game.isStageCleared(1));
		assertEquals(100, GameUtil.fromScaled(Component.game.coins));
		// The save is the package-named "_TD.sav" preferences, and its cleared and coins values
		// are read back from there.
		android.content.SharedPreferences saved = game.activity.getSharedPreferences(game.activity.getPackageName() + "_TD.sav", 0);
		assertEquals(3, saved.getInt("cleared", 0));
		assertEquals(100, saved.getInt("coins", 0));
		// OK (right) leads to the rewards, Next (right) to stage 2
		assertTrue(game.runUntil(() -> Component.game.currentScreen != null && Component.game.currentScreen.children.size() == 2, 3000));
		game.tap(565, 450);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_REWARDS && Component.game.currentScreen != null && Component.game.currentScreen.children.size() == 3, 3000));
		game.tap(524, 450);
		assertTrue(game.runUntil(() -> Component.game.stateId == StageScreen2.STATE_BATTLE, 3000));
		assertEquals(2, battle().stage);
	}
}
