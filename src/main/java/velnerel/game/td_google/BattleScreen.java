/*
 * Runs one battle stage. loadStage must be called first: it fills stageData, the routes, the tower
 * spots and the spawn groups from the stage pack, then restarts GameClock. Each frame, draw calls
 * drawBackground, which spawns due enemies through updateWaves, draws towers and actors sorted by
 * moveFromY, drops finished actors in removeFinished, then draws overlays, the status bar and the
 * skill controls; drawMenu comes last. Several static fields (selectedUnit, livingEnemies,
 * armorShred, pendingLoot, upgradeLevels) are shared with towers and actors. Touches go to the
 * menu, the towers, boxes, enemies or skills, in that order.
 */
package velnerel.game.td_google;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.TextFile;
import velnerel.lib.anim.PathPoint;

/**
 * One stage in play: map, routes, tower spots, waves, the live actors and the towers.
 * Stage pack entry 0 is tag text: <0+lives+gold+waves+reward+...+rankDivisor(value 13),
 * <100+n+x0+y0+... one route each from 100, <200+x+y+angle(-1: +gx+gy) one tower spot each from
 * 200, <300+record+route+count+gapMs+delayMs+tier+wave one spawn group each from 300.
 */
public class BattleScreen extends BaseScene {
	/** Tables 1000 (stats), 1001 (masteries) and (stage+1)*10000 (challenge) are txtStage/<id>.txt. */
	static int loadedTable = -1;
	/**
	 * The buffer prefs held right after the last load. If prefs now holds a different buffer, it
	 * was loaded elsewhere, so loadGame loads again even for the same id.
	 */
	static StringBuffer loadedText;
	static boolean godMode, limitMode, useStaticData;
	/**
	 * Defaults to 100 each; applyChallenge overwrites the first four and leaves the fifth as it
	 * is.
	 */
	static int[] upgradeLevels = { 100, 100, 100, 100, 100 };
	/** Entry 0 of the stage: 0 lives, 1 gold, 2 waves, 3 reward, 13 rank divisor. */
	static int[] stageData = new int[14];
	/**
	 * armorShred is non-zero only while damageInRange runs a negative-mod hit. pendingLoot is paid
	 * out as gold and cleared at the next drawBackground.
	 */
	static int specialMode, specialTimer, armorShred, pendingLoot;
	static boolean pathComplete;
	static int livingEnemies, currentWave, lastWave;
	static boolean cancelRequested;
	static Tower selectedUnit;
	static int phaseType, phaseTick;
	static long phaseStart;

	/** Tower records are 1000*(type+1)+level-1; the barracks' level-4 branches 5000 and 5001. */
	static final int[] BUILD_DX = { -55, 55, -55, 55 }, BUILD_DY = { -55, -55, 55, 55 };

	int stage;
	StageData stageFile;
	StageMap stageMap;
	int enemyTotal;
	int extraIncome;
	/**
	 * Enemies (actorType 3), tower units (actorType 2), projectiles and effects. The list is
	 * re-sorted by DRAW_ORDER every frame, so indices do not stay stable across frames.
	 */
	ArrayList activeObjects = new ArrayList();
	/**
	 * Floating numbers and effect images; each is removed once its expireTime is past.
	 */
	ArrayList overlays = new ArrayList();
	ArrayList towers = new ArrayList();
	Creep focusedEnemy;
	int resultTier;
	int[] scoreParts = new int[5];
	int totalScore;
	/** Coins a win pays (stage value 3), unscaled. */
	int reward;

	int lives;
	/** Scaled, like the towers' costs. */
	int gold;
	int kills;
	/**
	 * One row per spawn group, in seven columns: record, route, count, gap ms, delay ms, tier and
	 * wave. spawned[i] counts how many of group i are already out.
	 */
	int[][] groups = new int[0][];
	int[] spawned = new int[0];
	int wave;
	/**
	 * The clock time that the current wave's delays and gaps are counted from.
	 */
	long waveStart;
	/** 0 playing, 1 won, 2 lost. */
	int result;

	/**
	 * Sorts by ascending moveFromY, so actors lower on screen are drawn later and overlap those
	 * above. Collections.sort is stable, so equal values keep their list order.
	 */
	static final Comparator DRAW_ORDER = new Comparator() {
		public int compare(Object a, Object b) {
			return ((MovingActor) a).moveFromY - ((MovingActor) b).moveFromY;
		}
	};

	/**
	 * Loads TextFile table id into Component.prefs unless it is still the one loaded last.
	 */
	static void loadGame(int id) {
		// Skips the reload only when the id matches and prefs still holds the same buffer object.
		if (loadedTable == id && prefs.buffer == loadedText) {
			return;
		}
		// A failed load records -1, so the next call tries again.
		loadedTable = prefs.loadStage(1, id) ? id : -1;
		loadedText = prefs.buffer;
	}

	public BattleScreen(int stage) {
		this.stage = stage;
		setBounds(0, 0, 900, 600);
	}

	/**
	 * Reads the stage pack: routes, tower spots, spawn groups, lives and gold; starts the clock.
	 */
	final boolean loadStage() {
		stageFile = new StageData();
		// On failure it returns before touching any battle state, so the previous state stays as
		// it was.
		if (!stageFile.loadStage(stage)) {
			return false;
		}
		TextFile t = new TextFile();
		t.setBytes(stageFile.getData());
		t.seekEntry(0);
		for (int i = 0; i < stageData.length; i++) {
			stageData[i] = t.getValue(i);
		}
		lives = stageData[0];
		// Gold is kept scaled; costs are scaled the same way before they are compared with it.
		gold = GameUtil.toScaled(stageData[1]);
		ArrayList routes = new ArrayList();
		// Entries are read from 100 upward until the first missing id, so the ids must be
		// contiguous; route n is entry 100+n.
		for (int id = 100; t.seekEntry(id); id++) {
			ArrayList<PathPoint> route = new ArrayList<PathPoint>();
			// Value 0 is the point count, followed by x,y pairs: point k is at values 1+2k and
			// 2+2k, so k=2 reads values 5 and 6.
			for (int k = 0; k < t.getValue(0); k++) {
				route.add(new PathPoint(t.getValue(1 + 2 * k), t.getValue(2 + 2 * k)));
			}
			routes.add(route);
		}
		stageMap = new StageMap();
		stageMap.routes = (ArrayList<PathPoint>[]) routes.toArray(new ArrayList[routes.size()]);
		towers.clear();
		for (int id = 200; t.seekEntry(id); id++) {
			Tower spot = new Tower(this);
			// Each spot is an unbuilt Tower placed from values 0-4. Its type argument is -1, where
			// build later passes a type from 0 to 3.
			spot.place(t.getValue(0), t.getValue(1), t.getValue(2), t.getValue(3), t.getValue(4), -1);
			towers.add(spot);
		}
		ArrayList rows = new ArrayList();
		enemyTotal = 0;
		for (int id = 300; t.seekEntry(id); id++) {
			int[] g = new int[7];
			for (int k = 0; k < 7; k++) {
				g[k] = t.getValue(k);
			}
			// enemyTotal starts as the sum of every group's count; spawnEnemy adds any extra
			// spawns to it later.
			enemyTotal += g[2];
			rows.add(g);
		}
		groups = (int[][]) rows.toArray(new int[rows.size()][]);
		spawned = new int[groups.length];
		// The static fields are reset here as well, because they outlive any one BattleScreen.
		activeObjects.clear();
		overlays.clear();
		focusedEnemy = null;
		selectedUnit = null;
		cancelRequested = false;
		kills = 0;
		wave = 0;
		result = 0;
		// Waves are numbered from 0, so a stage with 5 waves ends on wave 4.
		lastWave = stageData[2] - 1;
		// The clock restarts before waveStart is read, so wave 0's delays count from the start of
		// the stage.
		GameClock.reset();
		GameClock.start();
		GameClock.timeScale = 1;
		waveStart = GameClock.getElapsedTime();
		return true;
	}

	/**
	 * The class of an enemy record: records below 50 are the type ids of SpriteCache.animNames; 98
	 * and 99 are the minions the last boss and the summoner call.
	 */
	final Creep createEnemy(int rec) {
		switch (rec) {
		case 5: return new ArcherUnit();
		case 6: return new CatapultTower();
		case 7: return new TowerBase();
		case 8: return new Shooter();
		case 9: return new Scout();
		case 10: return new SpearTower();
		case 11: return new Soldier(this);
		case 12: return new SpawnerUnit2(this);
		case 14: return new SkillUnit();
		case 27: return new ArcherTower();
		case 28: return new SlowTower();
		case 29: return new SiegeTower();
		case 30: return new MageTower();
		case 31: return new BallistaTower();
		case 32: return new TrapTower();
		case 33: return new Walker();
		case 34: return new CrossbowTower();
		case 35: return new ShieldTower();
		case 38: return new ChainSkillUnit(this);
		case 39: return new StunUnit();
		case 40: return new Spawner(this);
		case 42: return new BombUnit();
		case 43: return new Boss();
		case 45: return new Charger();
		case 46: return new HeavyCharger();
		case 47: return new HealthBarSprite();
		// Any record not listed, including 98 and 99, becomes a MeleeUnit.
		default: return new MeleeUnit(this);
		}
	}

	final Creep spawn(int rec, int route, int tier, Creep origin) {
		// The steps run in order: stats are loaded, the path is set, an origin overrides the
		// position, then the sprite is made and moveFromY is taken from the final position.
		Creep c = createEnemy(rec);
		c.loadStats(rec);
		c.initPath(this, route, origin);
		if (origin != null) {
			// A minion joins origin with an offset from randomInRange(-20, 20) and starts at
			// origin's spot.
			c.followLeader(origin, gameScreen.randomInRange(-20, 20));
			c.posX = origin.posX;
			c.posY = origin.posY;
		}
		c.createSprite();
		// actorType 3 marks an enemy for wave counting, damage and removal.
		c.actorType = 3;
		c.moveFromY = c.posY;
		c.tier = tier;
		if (tier == 777 && origin == null) {
			// a box falls onto the road timeShift ms of walk along it, then walks on from there
			Charger box = (Charger) c;
			int[] p = new int[2];
			// The box's landing point is timeShift ms of walking along its route, 4000 ms plus
			// randomInRange(0, 4000).
			box.timeShift = 4000 + gameScreen.randomInRange(0, 4000);
			c.recordSnapshot();
			c.computePosition(box.timeShift, p);
			box.drawX = c.posX = p[0];
			box.landingY = c.posY = p[1];
			// The fall starts 250 px above the landing y; for example, landing at y 400 starts it
			// at 150.
			box.dropStartY = p[1] - 250;
			box.startTime = GameClock.getElapsedTime();
			box.phase = 7;
			box.beginPause();
		}
		activeObjects.add(c);
		return c;
	}

	void spawnEnemy(int rec, int route, Creep origin, boolean f) {
		spawn(rec, route, 0, origin);
		// Counts the extra enemy on top of the stage's groups; it always spawns with tier 0.
		++enemyTotal;
	}

	void addObject(MovingActor a) {
		// Units of a tower are the friendly kind.
		if (a instanceof Creep && ((Creep) a).parentTower != null) {
			a.actorType = 2;
		}
		activeObjects.add(a);
	}

	/**
	 * Spawns each group of the current wave when due; a wave ends once it is all out and no enemy
	 * is left, and the next one starts 3 s later. The last wave's end with lives left wins.
	 */
	final void updateWaves(long now) {
		// out stays true only if every group of the current wave has spawned its full count.
		boolean out = true;
		for (int i = 0; i < groups.length; i++) {
			int[] g = groups[i];
			if (g[6] != wave) {
				continue;
			}
			// The loop catches up after a long frame. Member k is due at waveStart + delay +
			// k*gap; with delay 1000 and gap 500 they are due at 1000, 1500 and 2000 ms, so a
			// frame at 1700 ms spawns the first two at once.
			while (spawned[i] < g[2] && now >= waveStart + g[4] + (long) spawned[i] * g[3]) {
				spawn(g[0], g[1], g[5], null);
				spawned[i]++;
			}
			if (spawned[i] < g[2]) {
				out = false;
			}
		}
		livingEnemies = 0;
		for (int i = 0; i < activeObjects.size(); i++) {
			MovingActor a = (MovingActor) activeObjects.get(i);
			// Only enemies below phase 9 count as living.
			if (a.actorType == 3 && a.phase < 9) {
				++livingEnemies;
			}
		}
		currentWave = wave;
		// pathComplete is true once the last wave has spawned every group.
		pathComplete = out && wave == lastWave;
		// Both checks must pass. livingEnemies skips phase 9 and up, but waveOver does not, so
		// enemies still listed in those phases hold the wave open.
		if (out && livingEnemies == 0 && waveOver()) {
			if (wave >= lastWave) {
				if (lives > 0) {
					finish(1);
				}
			} else {
				++wave;
				// The next wave's groups become due 3000 ms after this frame, since their delays
				// count from waveStart.
				waveStart = now + 3000;
			}
		}
	}

	/** No enemy is left in the list at all, dying ones included. */
	final boolean waveOver() {
		for (int i = 0; i < activeObjects.size(); i++) {
			if (((MovingActor) activeObjects.get(i)).actorType == 3) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Result 1 won, 2 lost. A win scores stars by lives kept and its reward.
	 */
	final void finish(int r) {
		result = r;
		reward = r == 1 ? stageData[3] : 0;
		if (r == 1) {
			// Three stars at 90% of the starting lives or more, two at half or more, otherwise
			// one. With 20 lives, 18 or more gives 3, 10 to 17 gives 2, and 1 to 9 gives 1.
			resultTier = lives * 100 >= stageData[0] * 90 ? 3 : (lives * 2 >= stageData[0] ? 2 : 1);
		} else {
			resultTier = 0;
		}
		scoreParts[0] = GameUtil.toScaled(kills * 10);
		scoreParts[1] = GameUtil.toScaled(lives * 100);
		// Drops the part of gold below one unscaled unit and leaves the rest scaled.
		scoreParts[2] = gold - gold % GameUtil.toScaled(1);
		scoreParts[3] = GameUtil.toScaled(resultTier * 500);
		// Part 4 stays 0 here; addChallengeBonus fills it in later.
		scoreParts[4] = 0;
		totalScore = 0;
		for (int i = 0; i < 5; i++) {
			totalScore += scoreParts[i];
		}
		GameClock.frameDivisor = 0;
	}

	/**
	 * Removes dead units and enemies, escaped enemies (a life each) and spent projectiles.
	 */
	final void removeFinished(long now) {
		// Walks backwards so that remove(i) does not skip the element after it.
		for (int i = activeObjects.size() - 1; i >= 0; i--) {
			MovingActor a = (MovingActor) activeObjects.get(i);
			boolean gone = false;
			if (a instanceof Creep) {
				Creep c = (Creep) a;
				// Phase 10 ends a creep. A tower unit also frees its place in its tower's
				// spawnCount, and in a SpawnTower its slot indexed by typeCode.
				if (c.phase == 10) {
					gone = true;
					if (a.actorType == 2) {
						--c.parentTower.spawnCount;
						if (c.parentTower instanceof SpawnTower) {
							((SpawnTower) c.parentTower).slotUsed[c.typeCode] = 0;
						}
					}
				} else if (c.phase == 11 && a.actorType == 3) {
					gone = true;
					if (lives > 0) {
						--lives;
					}
				}
				// Clears focusedEnemy so it does not keep pointing at a removed creep.
				if (gone && focusedEnemy == c) {
					focusedEnemy = null;
				}
			} else if (a.phase == 2 && a.expireTime < now) {
				gone = true;
			}
			if (gone) {
				activeObjects.remove(i);
			}
		}
		// Checking result == 0 stops a loss from overwriting a win or loss already recorded.
		if (lives <= 0 && result == 0) {
			finish(2);
		}
	}

	/**
	 * Hits every live enemy that passes Geometry.isInEllipse with radius and (int)(radius*0.8)
	 * around x,y, and returns how many were hit. For example, radius 75 checks with 75 and 60.
	 */
	int damageInRange(int dmgType, int x, int y, int radius, int dmg, int mod, boolean ignoreDefense, boolean crit) {
		int hits = 0;
		// A negative mod lowers armour and resistance like a shred; a positive one adds damage.
		if (mod < 0) {
			// armorShred is set only for this loop and reset to 0 after it.
			armorShred = -mod;
		}
		for (int i = 0; i < activeObjects.size(); i++) {
			MovingActor a = (MovingActor) activeObjects.get(i);
			if (a.actorType != 3) {
				continue;
			}
			Creep c = (Creep) a;
			// Skips enemies past phase 4, and boxes (tier 777) that have not been tapped open.
			if (c.phase > 4 || (c.tier == 777 && !c.flagged)) {
				continue;
			}
			if (Geometry.isInEllipse(x, y, radius, (int) (radius * 0.8), c.posX, c.posY)) {
				c.applyDamage(dmgType, dmg + (mod > 0 ? mod : 0), crit, ignoreDefense);
				++hits;
			}
		}
		armorShred = 0;
		return hits;
	}

	void awardReward(int amount, int kind, int x, int y) {
		// Pays amount as scaled gold, counts a kill and queues a gold "+amount" text (overlayType
		// 2).
		gold += GameUtil.toScaled(amount);
		++kills;
		MovingActor m = new MovingActor();
		m.history[0] = amount;
		m.overlayType = 2;
		m.setMove(x, y, 100, 600);
		addOverlay(m);
	}

	void addOverlay(MovingActor a) {
		overlays.add(a);
	}

	/** Hit and trail effects: imgEffect image 10 + type. */
	void addHitEffect(int x, int y, int type, int ms) {
		MovingActor m = new MovingActor();
		m.startMove(x, y, 100, 100 + type, ms);
		overlays.add(m);
	}

	/** Rally marker: 7 accepted, 8 refused (imgEffect 27 and 28). */
	void addEffect(int x, int y, int type) {
		MovingActor m = new MovingActor();
		m.startMove(x, y, 100, 100 + 10 + type, 600);
		overlays.add(m);
	}

	void addDamageText(int x, int y, int value) {
		MovingActor m = new MovingActor();
		m.history[0] = value;
		m.setMove(x, y, 100, 300);
		m.overlayType = 0;
		overlays.add(m);
	}

	final void drawOverlays(BitmapCanvas c, long now) {
		// Expired overlays are removed before drawing, so none is drawn after its expireTime.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			MovingActor m = (MovingActor) overlays.get(i);
			if (m.expireTime < now) {
				overlays.remove(i);
			}
		}
		c.setTextSize(16f);
		for (int i = 0; i < overlays.size(); i++) {
			MovingActor m = (MovingActor) overlays.get(i);
			// rise climbs from 0 to 20 px over moveDuration; with duration 300 and 150 ms left it
			// is 10. max(1, ...) keeps a zero duration from dividing by zero.
			int rise = (int) (m.moveDuration - (m.expireTime - now)) * 20 / Math.max(1, m.moveDuration);
			// overlayType 100 and up is an image: sheet 7, image overlayType-90, so 103 draws
			// image 13. Lower types are number texts.
			if (m.overlayType >= 100) {
				spriteSheet.drawImageAlpha(c, 7, m.overlayType - 90, m.moveFromX, m.moveFromY, 3);
			} else {
				// Type 4 is drawn red, type 2 (gold) yellow, and everything else white.
				c.setTextStyle(m.overlayType == 4 ? 0xff2020 : (m.overlayType == 2 ? 0xffd700 : 0xffffff), -2);
				c.drawText2((m.overlayType == 2 ? "+" : "") + m.history[0], m.moveFromX, m.moveFromY - rise, 33);
			}
		}
		c.setTextStyle(0xffffff, 0);
	}

	/**
	 * Map, routes, towers, actors and overlays, then the status line. The game steps inside, so
	 * with the clock stopped it only redraws.
	 */
	void drawBackground(BitmapCanvas c) {
		long now = GameClock.getElapsedTime();
		// Draws the stage image, then the roads as 36 px strokes along each route, then puts the
		// stroke width back to the canvas's own.
		spriteSheet.drawImageAlpha(c, 2, stage, 0, 0, 20);
		c.setColor(0x9c7a4a);
		c.strokePaint.setStrokeWidth(36f);
		for (int r = 0; stageMap != null && r < stageMap.routes.length; r++) {
			ArrayList<PathPoint> route = stageMap.routes[r];
			for (int k = 0; k + 1 < route.size(); k++) {
				c.drawLine2(route.get(k).x, route.get(k).y, route.get(k + 1).x, route.get(k + 1).y);
			}
		}
		c.strokePaint.setStrokeWidth(c.strokeWidth);
		// Waves advance only while result is 0; after a result the scene keeps drawing but spawns
		// nothing.
		if (result == 0) {
			updateWaves(now);
		}
		for (int i = 0; i < towers.size(); i++) {
			((Tower) towers.get(i)).draw(c);
		}
		// Sorted every frame because actors change rows as they move.
		Collections.sort(activeObjects, DRAW_ORDER);
		for (int i = 0; i < activeObjects.size(); i++) {
			((MovingActor) activeObjects.get(i)).draw(c);
		}
		// Removal runs after drawing, so an actor's final frame is still drawn.
		removeFinished(now);
		if (pendingLoot > 0) {
			// an opened box's loot: 10 gold a point of its roll
			gold += GameUtil.toScaled(pendingLoot * 10);
			MovingActor m = new MovingActor();
			// For example, pendingLoot 3 pays 30 gold and floats +30.
			m.history[0] = pendingLoot * 10;
			m.overlayType = 2;
			m.setMove(450, 70, 100, 1200);
			addOverlay(m);
			pendingLoot = 0;
		}
		drawOverlays(c, now);
		c.setAlpha(160);
		c.setColor(0);
		c.fillRect(0, 0, 900, 34);
		c.setAlpha(255);
		c.setTextSize(22f);
		c.setTextStyle(0xffd700, 0);
		c.drawText2("Gold " + GameUtil.fromScaled(gold), 12, 5, 20);
		c.setTextStyle(0xff6060, 0);
		c.drawText2("Lives " + lives, 200, 5, 20);
		c.setTextStyle(0xffffff, 0);
		c.drawText2("Wave " + (wave + 1) + "/" + stageData[2], 360, 5, 20);
		// The speed control shows image 8 at normal speed and image 9 otherwise.
		spriteSheet.drawImageAlpha(c, 4, GameClock.timeScale == 1 ? 8 : 9, 850, 17, 3);
		spriteSheet.drawImageAlpha(c, 4, 11, 755, 17, 3);
		drawSkills(c, now);
	}

	@Override
	public void draw(BitmapCanvas c) {
		drawBackground(c);
		drawMenu(c);
	}

	/** Cost of building type, unscaled: column 0 of record 1000*(type+1). */
	static int buildCost(int type) {
		// loadGame returns at once while table 1000 is still loaded. Type 2 reads record 3000.
		loadGame(1000);
		prefs.seekEntry(1000 * (type + 1));
		return prefs.getValue(0);
	}

	/** Cost of the barracks' level-4 branch b, unscaled: column 0 of record 5000+b. */
	static int branchCost(int b) {
		loadGame(1000);
		prefs.seekEntry(5000 + b);
		return prefs.getValue(0);
	}

	/**
	 * The open tower menu: the four towers on an empty spot; the upgrade on a built tower below
	 * level 3; the two level-4 branches on a level-3 barracks (the other towers have no level-4
	 * class). Each button shows its cost, dimmed when gold is short.
	 */
	final void drawMenu(BitmapCanvas c) {
		Tower t = selectedUnit;
		if (t == null) {
			return;
		}
		c.setTextSize(16f);
		c.setTextStyle(0xffffff, -2);
		int n = menuSize(t);
		for (int i = 0; i < n; i++) {
			int x = t.spotX + menuDx(t, i), y = t.spotY + menuDy(t, i);
			if (isRally(t, i)) {
				spriteSheet.drawImageAlpha(c, 4, 7, x, y, 3);
				continue;
			}
			int cost = menuCost(t, i);
			// Dimmed when the scaled cost is more than the gold on hand.
			c.setAlpha(GameUtil.toScaled(cost) > gold ? 128 : 255);
			spriteSheet.drawImageAlpha(c, 4, menuImage(t, i), x, y, 3);
			c.drawText2(String.valueOf(cost), x, y + 30, 17);
			c.setAlpha(255);
		}
		c.setTextStyle(0xffffff, 0);
	}

	static int menuSize(Tower t) {
		// The ternary binds looser than +, so an empty spot gets exactly 4. A built tower gets 1
		// below level 3, 2 as a level-3 SpawnTower, otherwise 0, plus 1 for a SpawnTower or
		// GuardTower. A level-2 SpawnTower therefore gets 2, and a level-3 one gets 3.
		return t.state == 0 ? 4 : (t.level < 3 ? 1 : (t.level == 3 && t instanceof SpawnTower ? 2 : 0))
				+ (t instanceof SpawnTower || t instanceof GuardTower ? 1 : 0);
	}

	/** A barracks' or hero tower's menu ends with the rally point, below the tower. */
	static boolean isRally(Tower t, int i) {
		return t.state != 0 && (t instanceof SpawnTower || t instanceof GuardTower) && i == menuSize(t) - 1;
	}

	/** Build buttons sit around the spot; the upgrade and the branches above the tower. */
	static int menuDx(Tower t, int i) {
		// n counts the buttons other than the rally. A single such button, or the rally, is
		// centred; two branches sit 45 px left and right.
		int n = menuSize(t) - (isRally(t, menuSize(t) - 1) ? 1 : 0);
		return t.state == 0 ? BUILD_DX[i] : (n == 1 || isRally(t, i) ? 0 : (i == 0 ? -45 : 45));
	}

	static int menuDy(Tower t, int i) {
		// Build buttons use BUILD_DY; the rally sits 75 px below the tower and the others 75 px
		// above.
		return t.state == 0 ? BUILD_DY[i] : (isRally(t, i) ? 75 : -75);
	}

	static int menuImage(Tower t, int i) {
		// Images 0-3 are the build buttons, 4 is the upgrade, and 5 and 6 are the branches.
		return t.state == 0 ? i : (t.level < 3 ? 4 : 5 + i);
	}

	static int menuCost(Tower t, int i) {
		// upgradeCost is stored scaled, so it is converted back for display.
		return t.state == 0 ? buildCost(i) : (t.level < 3 ? GameUtil.fromScaled(t.upgradeCost) : branchCost(i));
	}

	/** Builds tower type on an empty spot, paying its cost; false when gold is short. */
	final boolean build(Tower spot, int type) {
		// Converted to scaled so it compares with gold.
		int cost = GameUtil.toScaled(buildCost(type));
		if (cost > gold) {
			return false;
		}
		gold -= cost;
		// Type 0 is DualShotTower, 1 ChargeTower, 2 SpawnTower, and any other value GuardTower.
		Tower t = type == 0 ? new DualShotTower(this) : (type == 1 ? new ChargeTower(this)
				: (type == 2 ? new SpawnTower(this) : new GuardTower(this)));
		t.level = 1;
		t.place(spot.spotX, spot.spotY, -1, spot.targetX, spot.targetY, type);
		// Replaces the spot at the same index, so the tower order in the list is kept.
		towers.set(towers.indexOf(spot), t);
		return true;
	}

	/** Raises a built tower one level, paying its next cost; false when gold is short. */
	final boolean upgrade(Tower t) {
		// upgradeCost is already scaled, unlike the table costs.
		if (t.upgradeCost > gold) {
			return false;
		}
		gold -= t.upgradeCost;
		t.levelUp();
		t.refreshStats();
		t.setState(3);
		return true;
	}

	/**
	 * Level 4 on branch i (record 5000+i): the barracks becomes a SpawnTowerBase or an
	 * AdvancedSpawnTower, and its old soldiers leave.
	 */
	final boolean upgradeBranch(Tower t, int i) {
		int cost = GameUtil.toScaled(branchCost(i));
		if (cost > gold) {
			return false;
		}
		gold -= cost;
		for (int k = 0; k < activeObjects.size(); k++) {
			MovingActor a = (MovingActor) activeObjects.get(k);
			// Finds this barracks' own units among the tower units.
			if (a.actorType == 2 && ((Creep) a).parentTower == t) {
				Creep u = (Creep) a;
				u.moveTo(u.posX, u.posY, 0, 0, 10);
			}
		}
		Tower branch = i == 0 ? new SpawnTowerBase(this) : new AdvancedSpawnTower(this);
		branch.stage = i;
		branch.place(t.spotX, t.spotY, -1, t.targetX, t.targetY, t.wave);
		// The branch takes the old tower's index, position and target.
		towers.set(towers.indexOf(t), branch);
		return true;
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		if (result != 0) {
			return false;
		}
		// While a menu is open every down is taken, so nothing under the menu reacts; the up
		// decides what happens.
		if (selectedUnit != null) {
			return true;
		}
		for (int i = 0; i < towers.size(); i++) {
			if (((Tower) towers.get(i)).onTouchDown(x, y)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		if (result != 0) {
			return false;
		}
		// the speed switch, top right: normal or double speed
		if (x >= 800 && y < 40) {
			GameClock.timeScale = GameClock.timeScale == 1 ? 2 : 1;
			return true;
		}
		// the pause control beside it opens the options (command 1 to StageScreen2)
		if (x >= 710 && x < 800 && y < 40) {
			pendingCommand = 1;
			return true;
		}
		if (touchSkills(x, y)) {
			return true;
		}
		// Any tap with a menu open closes it; a tap within 30 px of a button also runs that
		// button.
		Tower t = selectedUnit;
		if (t != null) {
			selectedUnit = null;
			// The buttons are at least 90 px apart, so one tap matches at most one of them.
			for (int i = 0; i < menuSize(t); i++) {
				if (Math.abs(x - t.spotX - menuDx(t, i)) < 30 && Math.abs(y - t.spotY - menuDy(t, i)) < 30) {
					if (isRally(t, i)) {
						// the next tap sets the point: the tower takes it on its mask and in range
						t.setState(8);
						cancelRequested = true;
					} else if (t.state == 0) {
						build(t, i);
					} else if (t.level < 3) {
						upgrade(t);
					} else {
						upgradeBranch(t, i);
					}
				}
			}
			return true;
		}
		for (int i = 0; i < towers.size(); i++) {
			if (((Tower) towers.get(i)).onTouchUp(x, y)) {
				return true;
			}
		}
		// Walks from the end, which is drawn last, so the actor drawn on top is tested first.
		for (int i = activeObjects.size() - 1; i >= 0; i--) {
			MovingActor a = (MovingActor) activeObjects.get(i);
			// a tapped box is opened to the towers' fire
			if (a.actorType == 3 && ((Creep) a).tier == 777 && ((Charger) a).hitTestLoose(x, y)) {
				((Creep) a).flagged = true;
				return true;
			}
			if (a.actorType == 3 && ((Creep) a).containsPoint(x, y)) {
				focusedEnemy = (Creep) a;
				return true;
			}
		}
		return false;
	}

	// ---- Challenge: the setup's rows applied to this battle, their bonus to its score ----

	/** Scaled score bonus of the challenge's four rows, part 4 of a won challenge's score. */
	int challengeBonus;

	/**
	 * Runs this battle under limitMode: row 0 sets the lives, row 1 the gold; the enemies'
	 * percentages (hp, dmg, armor, mres) are record 2's, raised by record 4's steps: hp per level of
	 * row 3, dmg and armor per level of row 2.
	 */
	final void applyChallenge(UpgradeMenu m) {
		limitMode = true;
		for (int i = 0; i < 4; i++) {
			// Row 0 uses dropLevel and rows 1 to 3 use slotLevel.
			int level = GameUtil.fromScaled(i == 0 ? m.dropLevel : m.slotLevel);
			// For i below 3 this is base + level*step; index 3 takes only the base. For example,
			// base 100, level 2 and step 15 give 130.
			upgradeLevels[i] = GameUtil.fromScaled(m.upgradeLevels[i]) + (i < 3 ? level * GameUtil.fromScaled(m.upgradeCaps[i]) : 0);
		}
		lives = GameUtil.fromScaled(m.valueA);
		// valueA is converted for lives, while valueB goes to gold unconverted, since gold is kept
		// scaled.
		gold = m.valueB;
		challengeBonus = m.rowTotals[0] + m.rowTotals[1] + m.rowTotals[2] + m.rowTotals[3];
	}

	/** A won challenge adds its bonus as score part 4. */
	final void addChallengeBonus() {
		// Call this after finish, which zeroes part 4 and sums totalScore.
		if (result == 1) {
			scoreParts[4] = challengeBonus;
			totalScore += challengeBonus;
		}
	}

	// skills: the four skill scenes, one control each at the bottom left (imgSkillUI 0-3; 4 cooling
	// down, 5 the armed ring). A tap on a ready control arms its skill, the next tap on the map
	// starts it there; the scenes read the mode-1 masteries themselves.
	Scene[] skills = { new ShakeScene(this), new BonusScene(this), new RewardScene(this), new LogoScene(this) };
	/** Meteor damage at its centre, stun ms, damage to all with the freeze chance, damage to all. */
	static final int[] SKILL_AMOUNT = { 300, 3000, 60, 120 };
	/**
	 * Cooldowns in ms, counted from when the skill starts.
	 */
	static final int[] SKILL_COOLDOWN = { 30000, 20000, 40000, 60000 };
	/**
	 * The clock time at which each skill is usable again; 0 makes every skill ready at the start.
	 */
	long[] skillReady = new long[4];
	int armedSkill = -1;

	final void drawSkills(BitmapCanvas c, long now) {
		for (int i = 0; i < skills.length; i++) {
			skills[i].draw(c);
		}
		c.setTextSize(18f);
		c.setTextStyle(0xffffff, -2);
		for (int i = 0; i < skills.length; i++) {
			int x = 40 + 75 * i;
			// Ready needs the scene to be idle (state 0) and the cooldown to have passed.
			boolean ready = skills[i].state == 0 && now >= skillReady[i];
			spriteSheet.drawImageAlpha(c, 5, ready ? i : 4, x, 560, 3);
			if (armedSkill == i) {
				spriteSheet.drawImageAlpha(c, 5, 5, x, 560, 3);
			}
			if (!ready && now < skillReady[i]) {
				// Seconds left, rounded up: 1500 ms shows 2 and 1000 ms shows 1.
				c.drawText2(String.valueOf((skillReady[i] - now + 999) / 1000), x, 560, 33);
			}
		}
		c.setTextStyle(0xffffff, 0);
	}

	/** A tap on a control arms (or disarms) its skill; with a skill armed, a tap elsewhere starts it. */
	final boolean touchSkills(int x, int y) {
		long now = GameClock.getElapsedTime();
		// The strip is y 525 and below, x under 40 + 75*4 - 37 = 303. The index is (x-3)/75
		// clamped to 0-3, so x 120 picks control 1.
		if (y >= 525 && x < 40 + 75 * skills.length - 37) {
			int i = Math.max(0, Math.min(skills.length - 1, (x - 3) / 75));
			// Tapping the armed control again, or a control that is not ready, leaves nothing
			// armed.
			armedSkill = armedSkill != i && skills[i].state == 0 && now >= skillReady[i] ? i : -1;
			return true;
		}
		if (armedSkill < 0) {
			return false;
		}
		Scene s = skills[armedSkill];
		s.x = x;
		s.y = y;
		s.amount = SKILL_AMOUNT[armedSkill];
		s.endTime = now;
		s.state = 1;
		s.start();
		// The cooldown starts as soon as the skill does, and arming is cleared so the next tap
		// does not start it again.
		skillReady[armedSkill] = now + SKILL_COOLDOWN[armedSkill];
		armedSkill = -1;
		return true;
	}
}
