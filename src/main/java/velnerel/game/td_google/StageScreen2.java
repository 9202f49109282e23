/*
 * Runs the game's screens as a state machine that renderScene drives one frame at a time. stateId
 * picks the screen, and step 0 builds it through enter. The code the screen later writes into
 * stepCount or pendingCommand is read back here to choose the next state through changeState. The
 * same object holds the player's progress (currencies, cleared stages, achievements, masteries)
 * and writes it to a SharedPreferences file on each change. Battles and challenges share battle,
 * stage and stateStart, so a battle is built by startBattle or the challenge setup before its
 * states draw it.
 */
package velnerel.game.td_google;

import android.content.SharedPreferences;
import android.os.Message;

import com.unity3d.ads.android.UnityAds;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameOptions;
import velnerel.lib.GameView;
import velnerel.lib.LogoSprite;
import velnerel.lib.SpriteImage;

/**
 * Scene manager and game session. Each state shows one screen: step 0 builds it, later steps draw
 * it, and the command code a screen writes into stepCount picks the next state. The title's codes
 * are the ids of the states they open.
 */
public final class StageScreen2 extends GameState2 {
	static final int STATE_LOGO = 0;
	static final int STATE_LOADING = 1;
	static final int STATE_TITLE = 2;
	static final int STATE_STAGES = 10;
	static final int STATE_CHALLENGE = 20;
	static final int STATE_MASTERY = 30;
	static final int STATE_ENCYCLOPEDIA = 40;
	static final int STATE_SHOP = 110;
	static final int STATE_OPTIONS = 120;
	static final int STATE_RANK = 130;
	static final int STATE_GIFT = 140;
	static final int STATE_ACHIEVEMENTS = 150;

	/** Packs the loading screen reads in before the title: title, menu and item shop images. */
	static final int[][] titleImages = { { 0, 0 }, { 13, 0 }, { 13, 1 }, { 13, 2 }, { 13, 3 }, { 13, 4 },
			{ 13, 11 }, { 13, 14 }, { 13, 15 }, { 18, 0 }, { 18, 1 }, { 18, 25 }, { 18, 27 } };

	LogoSprite logo;
	/**
	 * The time in ms the logo began; playBattle reuses it as the moment the battle ended.
	 */
	long stateStart;

	/** Scaled amounts of the player's currencies. */
	int coins;
	int totalTowers;
	/**
	 * The blocks that masteries are paid with; block products and the starter pack add to it.
	 */
	int energy;
	/** Bit n is set once stage n is cleared. */
	int clearedStages;
	/**
	 * One flag per achievement id 0-24, saved as the bits of one int.
	 */
	boolean[] achievements = new boolean[25];
	/**
	 * Empty until initMasteries fills it during loading, so a save before then writes no mastery
	 * records.
	 */
	LevelProgress[] levels = new LevelProgress[0];
	/** Set once a purchase was applied. */
	public boolean purchased;

	public StageScreen2() {
		logo = new LogoSprite();
		// The logo covers the whole design area.
		logo.setBounds(0, 0, GameView.designWidth, GameView.designHeight);
	}

	final void changeState(int state) {
		// The old screen is dropped first so the next state does not draw it.
		if (currentScreen != null)
			clearScreen();
		stateId = state;
	}

	final void backToTitle() {
		changeState(STATE_TITLE);
	}

	/** Step 0 enters the screen; stepCount is then 1 until the screen writes a command. */
	private boolean enter(BaseScene screen) {
		// Answers true only on the frame that built the screen, which lets callers set a new
		// screen up once; on later frames the current screen stays, so callers may call this every
		// frame.
		if (stepCount != 0)
			return false;
		setScreen(screen);
		stepCount = 1;
		return true;
	}

	final void renderScene(BitmapCanvas canvas) {
		updateState();
		switch (stateId) {
		case STATE_LOGO:
			// Set on the first logo frame, so the 2000 ms count starts when the logo is first
			// drawn.
			if (stateStart == 0)
				stateStart = System.currentTimeMillis();
			logo.draw(canvas);
			if (System.currentTimeMillis() - stateStart > 2000)
				changeState(STATE_LOADING);
			break;
		case STATE_LOADING:
			runLoading(canvas);
			break;
		case STATE_TITLE:
			// Called every frame; only the first one builds the title.
			enter(new TitleScreen());
			currentScreen.draw(canvas);
			// Codes below 10 are the screen's own steps; 10 and up are state ids, for example 30
			// opens the mastery tree.
			if (stepCount >= 10)
				changeState(stepCount);
			break;
		// options, achievements, encyclopedia, mastery tree, story, ending
		case STATE_OPTIONS:
			runOptions(canvas);
			break;
		case STATE_ACHIEVEMENTS:
			runAchievements(canvas);
			break;
		case STATE_ENCYCLOPEDIA:
			runEncyclopedia(canvas);
			break;
		case STATE_INFO:
			runInfo(canvas);
			break;
		case STATE_MASTERY:
			runMastery(canvas);
			break;
		case STATE_STORY:
		case STATE_LAST_STORY:
			runStory(canvas);
			break;
		case STATE_ENDING:
			runEnding(canvas);
			break;
		// challenge: setup, the battle under limitMode, its score
		case STATE_CHALLENGE:
		case STATE_CHALLENGE_BATTLE:
		case STATE_CHALLENGE_RESULT:
		case STATE_CHALLENGE_STATS:
			runChallenge(canvas);
			break;
		// item shop
		case STATE_SHOP:
			runShop(canvas);
			break;
		case STATE_RANK:
		case STATE_RANK_ID:
		case STATE_RANK_FRIEND:
		case STATE_GIFT:
			renderOnline(canvas);
			break;
		default:
			// the stage choice, the battle and its results; any other state leads to the title
			if (!renderBattle(canvas))
				backToTitle();
			break;
		}
	}

	/** One pack a frame, then the saved progress, then the title. */
	private void runLoading(BitmapCanvas canvas) {
		spriteSheet.drawImage(canvas, 15, 0, 0, 0);
		// stepCount counts the packs already read, from 0 up to 13.
		int done = stepCount;
		canvas.fillRoundRect(GameView.centerX - 200, GameView.designHeight - 80, 400, 24, 8, 0x303030);
		// The bar grows by one thirteenth a frame: after 6 packs it is 400*6/13 = 184 pixels wide.
		canvas.fillRoundRect(GameView.centerX - 200, GameView.designHeight - 80, 400 * done / titleImages.length, 24, 8, 0x40c0ff);
		if (done < titleImages.length) {
			spriteSheet.getImage(titleImages[done][0], titleImages[done][1]);
			stepCount++;
		} else {
			spriteSheet.removeImage(0);
			// Reading the progress also builds the masteries, so the title opens with every record
			// in place.
			loadProgress();
			backToTitle();
		}
	}

	@Override
	public final boolean onTouchDown(int x, int y) {
		// Touches go to the current screen; with none, they are reported as not handled.
		return currentScreen != null && currentScreen.onTouchDown(x, y);
	}

	@Override
	public final boolean onTouchMove(int x, int y) {
		return currentScreen != null && currentScreen.onTouchMove(x, y);
	}

	@Override
	public final boolean onTouchUp(int x, int y) {
		return currentScreen != null && currentScreen.onTouchUp(x, y);
	}

	private static SharedPreferences progressStore() {
		// One preferences file per package, opened in private mode (0).
		return ToyDefender.appContext.getSharedPreferences(ToyDefender.appContext.getPackageName() + "_TD.sav", 0);
	}

	/** Currencies are saved unscaled: the scale changes on every launch. */
	final void saveProgress() {
		SharedPreferences.Editor editor = progressStore().edit();
		editor.putInt("coins", GameUtil.fromScaled(coins));
		editor.putInt("towers", GameUtil.fromScaled(totalTowers));
		editor.putInt("energy", GameUtil.fromScaled(energy));
		editor.putInt("cleared", clearedStages);
		// Achievement i is stored as bit i of one int, and loadProgress reads it back the same
		// way.
		int flags = 0;
		for (int i = 0; i < achievements.length; i++)
			if (achievements[i])
				flags |= 1 << i;
		editor.putInt("achievements", flags);
		// Record i goes to slot i, so the order of levels must match the order initMasteries
		// builds.
		for (int i = 0; i < levels.length; i++)
			levels[i].saveTo(i, editor);
		// commit writes synchronously, so the progress is stored before this returns.
		editor.commit();
	}

	final void loadProgress() {
		SharedPreferences store = progressStore();
		coins = GameUtil.toScaled(store.getInt("coins", 0));
		totalTowers = GameUtil.toScaled(store.getInt("towers", 0));
		energy = GameUtil.toScaled(store.getInt("energy", 0));
		// The OR keeps any stages already marked cleared in memory as well as the saved ones.
		clearedStages |= store.getInt("cleared", 0);
		int flags = store.getInt("achievements", 0);
		for (int i = 0; i < achievements.length; i++)
			achievements[i] = (flags & (1 << i)) != 0;
		// levels is empty on the first load, so this loop does nothing then; initMasteries applies
		// the saved mastery records itself.
		for (int i = 0; i < levels.length; i++)
			levels[i].loadFrom(i, store);
		initMasteries(store);
	}

	final void markStageCleared(int stage) {
		// Stage n sets bit n, the same bit isStageCleared reads; for example, stage 2 is bit 2
		// (value 4).
		clearedStages |= 1 << stage;
		saveProgress();
	}

	final boolean isStageCleared(int stage) {
		return (clearedStages & (1 << stage)) != 0;
	}

	/** The mastery with this uid (mode * 1000 + code); a uid with no record reads as level 0. */
	final LevelProgress findMastery(int uid) {
		// A linear search; with no match a fresh record is answered, which is not added to levels.
		for (int i = 0; i < levels.length; i++)
			if (levels[i].getUid() == uid)
				return levels[i];
		return new LevelProgress();
	}

	final boolean isAchievementUnlocked(int id) {
		return achievements[id];
	}

	/** Records the achievement once, shows string 0 when asked and reports it to Play Games. */
	final void unlockAchievement(int id, boolean show) {
		// The early return keeps a repeat unlock from saving, showing text or reaching Play Games
		// again.
		if (achievements[id])
			return;
		achievements[id] = true;
		saveProgress();
		if (show)
			GameView.sendText(GameUtil.localizedString(0));
		ToyDefender.instance.unlockAchievement(id);
	}

	/**
	 * Applies the bought product TD.level: 0-2 gold (as many coins as its price), 3-5 blocks (one
	 * per 100), 6-8 towers (one per 1000), 9 the starter pack (some of each).
	 */
	public final void applyPurchase() {
		// Worked: product 9, the starter at 2000, gives kind 3, so 2000 coins, 20 blocks and 2
		// towers; product 4 at 3000 gives kind 1, so 30 blocks only.
		int price = TD.getPrice(TD.level);
		int kind = TD.level / 3;
		if (kind == 0 || kind == 3)
			coins += GameUtil.toScaled(price);
		if (kind == 1 || kind == 3)
			energy += GameUtil.toScaled(price / 100);
		if (kind == 2 || kind == 3)
			totalTowers += GameUtil.toScaled(price / 1000);
		saveProgress();
	}

	/** The reward of a watched video: 100 coins. */
	public final void giveVideoReward() {
		coins += GameUtil.toScaled(100);
		saveProgress();
	}

	// ---- Battle: stage choice, the battle and its results ----

	static final int STATE_BATTLE = 11;
	static final int STATE_RESULT = 12;
	static final int STATE_REWARDS = 13;
	static final int STATE_PAUSE = 14;
	/** Stage packs txtStage/1.msr to 3.msr; stage n is open once stage n-1 is cleared. */
	static final int STAGE_COUNT = 3;

	/** The battle in play, or null. */
	BattleScreen battle;
	/** The stage chosen last. */
	int stage;
	/** OptionsMenu is open over the battle. */
	boolean inGame;
	/**
	 * Filled together with stageTexts when the stage choice is built, at index n-1 for stage n.
	 */
	SpriteImage[] stageIcons;
	String[] stageTexts;

	/**
	 * The battle's states: stage choice (a card per stage, 1 to 3, 999 back), the battle, then
	 * the result panel (10 retry, 11 on) and after a win the rewards (20 retry, 21 stages, 22
	 * next stage; after the last stage both go on to the second story). False for a state that is
	 * not the battle's.
	 */
	final boolean renderBattle(BitmapCanvas canvas) {
		switch (stateId) {
		case STATE_STAGES:
			// The scene is built once, and the icons and texts are cached in fields for the
			// per-frame drawing below.
			if (stepCount == 0) {
				BaseScene s = new BaseScene();
				stageIcons = new SpriteImage[STAGE_COUNT];
				stageTexts = new String[STAGE_COUNT];
				for (int n = 1; n <= STAGE_COUNT; n++) {
					// Cards sit 280 pixels apart, at x 60, 340 and 620; stage n's card stays
					// hidden until bit n-1 of clearedStages is set.
					Button b = new Button(60 + (n - 1) * 280, 170, StageData.stageImage(n));
					b.action = new ClickAction(s, n);
					b.hidden = !isStageCleared(n - 1);
					s.addChild(b);
					stageIcons[n - 1] = StageData.stageIcon(n);
					stageTexts[n - 1] = StageData.stageText(n);
				}
				Button back = new Button(20, 520, spriteSheet.getImage(4, 10));
				back.action = new ClickAction(s, 999);
				s.addChild(back);
				enter(s);
			}
			canvas.fillColor(0x203040);
			currentScreen.draw(canvas);
			canvas.setTextSize(14f);
			canvas.setTextStyle(0xffffff, 0);
			for (int n = 1; n <= STAGE_COUNT; n++) {
				canvas.drawSprite(stageIcons[n - 1], 40 + (n - 1) * 280, 150, 20);
				canvas.drawText2(stageTexts[n - 1], 180 + (n - 1) * 280, 345, 17);
			}
			// The command is taken and reset to -1, so one tap acts only once.
			int cmd = currentScreen.pendingCommand;
			currentScreen.pendingCommand = -1;
			// 999 leaves; a stage number starts only if its lock is open, the same test that hides
			// its card.
			if (cmd == 999)
				backToTitle();
			else if (cmd > 0 && isStageCleared(cmd - 1))
				startBattle(cmd);
			return true;
		case STATE_BATTLE:
			if (playBattle(canvas))
				changeState(STATE_RESULT);
			// Command 1 during play opens the pause; once a result is set it is ignored and the
			// result panel follows.
			if (battle.pendingCommand == 1 && battle.result == 0) {
				battle.pendingCommand = -1;
				changeState(STATE_PAUSE);
			}
			return true;
		case STATE_PAUSE:
			// the options over the battle stop the clock; closing them (999) runs it again
			if (stepCount == 0) {
				inGame = true;
				GameClock.stop();
			}
			enter(new OptionsMenu());
			currentScreen.draw(canvas);
			// The battle object is kept, so going back to STATE_BATTLE resumes it where it
			// stopped.
			if (stepCount == 999) {
				GameClock.start();
				changeState(STATE_BATTLE);
			}
			return true;
		case STATE_RESULT:
			enter(new CountdownScene());
			battle.drawBackground(canvas);
			currentScreen.draw(canvas);
			// 10 retries the same stage; 11 goes to the rewards only after a win (result 1), and
			// otherwise to the stage choice.
			if (stepCount == 10)
				startBattle(stage);
			else if (stepCount == 11)
				changeState(battle.result == 1 ? STATE_REWARDS : STATE_STAGES);
			return true;
		case STATE_REWARDS:
			enter(new IntroScreen());
			battle.drawBackground(canvas);
			currentScreen.draw(canvas);
			// The last-stage test comes before 21 and 22, so a win on stage 3 never starts a stage
			// 4: both go to the second story.
			if (stepCount == 20)
				startBattle(stage);
			else if (stepCount >= 21 && stage == STAGE_COUNT)
				changeState(STATE_LAST_STORY);
			else if (stepCount == 21)
				changeState(STATE_STAGES);
			else if (stepCount == 22)
				startBattle(stage + 1);
			return true;
		}
		return false;
	}

	final void startBattle(int n) {
		// stage is kept for the result screens' retry (stage) and next (stage + 1).
		stage = n;
		battle = new BattleScreen(n);
		// The stage is loaded before the state changes, so the first battle frame draws a loaded
		// stage.
		battle.loadStage();
		changeState(STATE_BATTLE);
	}

	/** Draws the battle; once it ends, ends it and answers true 1.5 s later, for its result panel. */
	private boolean playBattle(BitmapCanvas canvas) {
		// The battle becomes the screen once and then draws itself each frame.
		enter(battle);
		battle.draw(canvas);
		// Step 1 moves to 2 only once, so endBattle pays the reward a single time however many
		// frames follow.
		if (battle.result != 0 && stepCount == 1) {
			stepCount = 2;
			stateStart = System.currentTimeMillis();
			endBattle();
		}
		// stateStart holds the end time: if it is 10 000 ms, true comes on the first frame after
		// 11 500 ms.
		return stepCount == 2 && System.currentTimeMillis() - stateStart > 1500;
	}

	/** Stops the clock; a win saves the cleared stage and pays its reward; a challenge adds its bonus. */
	final void endBattle() {
		GameClock.stop();
		if (battle.result == 1) {
			// The reward is added before markStageCleared, so that method's save also keeps the
			// coins.
			coins += GameUtil.toScaled(battle.reward);
			markStageCleared(stage);
		}
		// Only a battle played from the challenge states gets the bonus, because stateId is still
		// the battle's state here.
		if (stateId == STATE_CHALLENGE_BATTLE)
			battle.addChallengeBonus();
	}

	// ---- Item shop, purchases, ads ----

	/** Turns of the video networks RewardedVideoRunnable tries in turn. */
	int adRotation;

	/** Unity Ads is the only video network left. */
	static boolean canShowAd() {
		return UnityAds.canShow();
	}

	final void openAdOnUiThread() {
		// The video is started on the UI thread, not in the drawing loop that calls this.
		ToyDefender.instance.runOnUiThread(new RewardedVideoRunnable(this));
	}

	/** Products 0-9 are bought through the store (message 1); 777 is the free video; 999 leaves. */
	private void runShop(BitmapCanvas canvas) {
		enter(new ItemShopScreen());
		// The step is taken before drawing, because a tap handled in draw may write a command; if
		// the store was already being asked (2), that command is undone.
		int step = stepCount;
		currentScreen.draw(canvas);
		// taps wait while the store answers
		if (step == 2)
			stepCount = 2;
		switch (stepCount) {
		case 100:
			// The product is kept in TD.level and resultState is cleared, so step 2 waits for a
			// fresh answer.
			TD.level = selectedIndex;
			TD.resultState = 0;
			GameOptions product = new GameOptions();
			product.title = TD.getProductName(selectedIndex);
			// The loading overlay is shown before message 1 goes to the UI handler with the
			// product's name.
			GameView.setLoadingVisible(true);
			GameView.uiHandler.sendMessage(Message.obtain(GameView.uiHandler, 1, product));
			stepCount = 2;
			break;
		case 2:
			// the store's answer: the listener applies products 0-2 itself
			if (TD.resultState == 1 && TD.level >= 3) {
				purchased = true;
				applyPurchase();
			}
			// An accepted (1) or declined (2) answer returns the shop to taps; 0 keeps it waiting.
			if (TD.resultState != 0)
				stepCount = 1;
			break;
		case 777:
			// When ads are blocked, a ConfirmDialog opens instead of the video.
			if (gameScreen.blockAds)
				ToyDefender.instance.runOnUiThread(new ConfirmDialog(this));
			else
				openAdOnUiThread();
			stepCount = 1;
			break;
		case 999:
			// an interstitial on the way out, unless the player has bought something
			if (!purchased)
				ToyDefender.instance.runOnUiThread(() -> {
					ToyDefender.instance.showInterstitialAd();
					ToyDefender.instance.loadAd();
				});
			backToTitle();
			break;
		}
	}

	// ---- Online: ranking and friends, ID, gift code ----------------------------------------------
	// The title's command 12 (top left, image 18/27) opens STATE_RANK and 13 (image 13/14) STATE_GIFT.
	// RankScreen writes 999 (leave), 998 (no ID: create one), 100 (add a friend), 0 (enter again);
	// NameInputScene/NameInputScreen write 999 (leave), 900 (keyboard), 10 (name or code given),
	// 20 (empty name). The answers are txtDlg/0 dialogs shown by GameScreen.enterStage.
	static final int STATE_RANK_ID = 131;
	static final int STATE_RANK_FRIEND = 132;

	/** RankScreen's list: 0 world, 1 friends. */
	int mode;
	/** The player's ID on the game server, kept in TD.chg. */
	String playerName = "";
	/** RankClient sends it plus 1 as key. */
	int serverVersion;
	/** A friend's name typed in NameInputScene; RankScreen adds the friend and clears it. */
	String pendingAccount = "";
	CreateIdClient idClient;
	GiftCodeClient giftClient;

	/**
	 * The record RankScreen sends with the world ranking (BattleScreen keeps none): the last
	 * battle's total score and its first three parts, scaled; an empty record before any battle.
	 */
	final StageRecord loadRankings() {
		StageRecord record = new StageRecord();
		if (battle != null) {
			record.bonusTickets = battle.totalScore;
			record.waveGapMs = battle.scoreParts[0];
			record.creepGapMs = battle.scoreParts[1];
			record.featureTimerMs = battle.scoreParts[2];
		}
		return record;
	}

	private void renderOnline(BitmapCanvas canvas) {
		if (stepCount == 0) {
			// The saved ID is read from TD.chg only when the ranking is entered; the name input
			// states keep the one in memory.
			if (stateId == STATE_RANK && config.open("TD.chg", false)) {
				playerName = config.readString();
				config.close();
			}
			if (stateId == STATE_GIFT) {
				enter(new NameInputScreen());
			} else if (stateId == STATE_RANK) {
				enter(new RankScreen());
			} else {
				NameInputScene scene = new NameInputScene();
				// 0 for the ID input, 1 for a friend's name.
				scene.dialogMode = stateId - STATE_RANK_ID;
				enter(scene);
			}
		}
		// while the server is asked, taps are dropped
		if (stepCount == 11)
			currentScreen.pendingCommand = -1;
		currentScreen.draw(canvas);
		switch (stepCount) {
		case 999:
			// Leaving the friend input returns to the ranking; leaving any other online screen
			// returns to the title.
			changeState(stateId == STATE_RANK_FRIEND ? STATE_RANK : STATE_TITLE);
			break;
		case 998:
			changeState(STATE_RANK_ID);
			break;
		case 100:
			changeState(STATE_RANK_FRIEND);
			break;
		case 900:
			// The keyboard popup starts from the text typed so far, and the step goes back to 1 to
			// wait.
			GameView.sendPopup(stateId == STATE_GIFT ? ((NameInputScreen) currentScreen).playerName : ((NameInputScene) currentScreen).playerName);
			stepCount = 1;
			break;
		case 20:
			stepCount = 1;
			break;
		case 10:
			// A friend's name is only handed to RankScreen, which adds it; an ID or a gift code
			// goes to the server on its own client, and step 11 polls that client.
			if (stateId == STATE_RANK_FRIEND) {
				pendingAccount = ((NameInputScene) currentScreen).playerName;
				changeState(STATE_RANK);
			} else if (stateId == STATE_RANK_ID) {
				idClient = new CreateIdClient();
				idClient.userId = ((NameInputScene) currentScreen).playerName;
				idClient.start();
				stepCount = 11;
			} else {
				giftClient = new GiftCodeClient();
				giftClient.setGiftCode(((NameInputScreen) currentScreen).playerName);
				giftClient.start();
				stepCount = 11;
			}
			break;
		case 11:
			// The gift wait dims the screen and shows string 9; status 3 is an answer, -1 a
			// failure, and a timeout also ends the wait.
			if (stateId == STATE_GIFT) {
				GameScreen.dimScreen(canvas, 50);
				canvas.setTextStyle(0xffffff, -2);
				canvas.drawText2(GameUtil.localizedString(9), GameView.centerX, GameView.centerY, 3);
				if (giftClient.status == 3 || giftClient.status == -1 || giftClient.isTimedOut())
					giftAnswered();
			} else if (idClient.status == 3 || idClient.status == -1 || idClient.isTimedOut()) {
				idAnswered();
			}
			break;
		}
	}

	/** 1: the ID is kept and the ranking asked again; -1 taken, -2 illegal (with a suggestion), -3 refused. */
	private void idAnswered() {
		// Anything other than an answer (status 3) counts as 0 and shows dialog 999.
		int result = idClient.status == 3 ? idClient.resultCode : 0;
		// slotNames[0] supplies the dialog's text: the server's suggestion for an illegal ID,
		// otherwise the ID asked for.
		gameScreen.slotNames[0] = result == -2 ? idClient.suggestedId : idClient.userId;
		// Worked: result -1 opens dialog 133, -2 opens 134, -3 opens 135 and 1 opens 136.
		gameScreen.enterStage(result == 1 ? 136 : result == -1 ? 133 : result == -2 ? 134 : result == -3 ? 135 : 999);
		idClient.disconnect();
		if (result == 1) {
			playerName = idClient.userId;
			// Only an accepted ID is written to TD.chg, and mode 0 reopens the world list.
			config.open("TD.chg", true);
			config.writeString(playerName);
			config.close();
			mode = 0;
			changeState(STATE_RANK);
		} else {
			stepCount = 1;
		}
	}

	/** A valid code's reward is that many coins; -1 the code was used, -2 no table holds it. */
	private void giftAnswered() {
		int result = giftClient.status == 3 ? giftClient.resultCode : 0;
		giftClient.disconnect();
		gameScreen.slotNames[0] = String.valueOf(result);
		// Worked: a code worth 500 shows dialog 140 with "500" and adds 500 coins; -1 shows 141
		// and -2 shows 142.
		gameScreen.enterStage(result > 0 ? 140 : result == -1 ? 141 : result == -2 ? 142 : 999);
		if (result > 0) {
			coins += GameUtil.toScaled(result);
			saveProgress();
		}
		stepCount = 1;
	}

	// ---- Options, achievements, encyclopedia, mastery tree, story, ending ----
	static final int STATE_INFO = 41;
	static final int STATE_STORY = 160;
	static final int STATE_LAST_STORY = 161;
	static final int STATE_ENDING = 170;

	/**
	 * Mastery cells of the four layout sets (mode 0, mode 1, modes 2-3, modes 4-5): one row a line,
	 * the codes of its cells (0 is an empty cell), then their icons in group 10.
	 */
	int[][][] masteryLayouts = {
			{ { 10, 20, 30, 40, 20, 21, 22, 23 }, { 11, 21, 31, 0, 24, 25, 26, 0 }, { 12, 22, 0, 0, 27, 28, 0, 0 } },
			{ { 10, 20, 30, 40, 50, 29, 30, 31, 32, 33 }, { 11, 0, 31, 41, 51, 34, 0, 35, 36, 37 },
					{ 12, 22, 0, 42, 52, 38, 39, 0, 40, 41 } },
			{ { 0, 0 }, { 10, 20, 30, 40, 50, 60, 70, 80, 42, 43, 44, 45, 46, 47, 48, 49 },
					{ 0, 0, 0, 0, 0, 62, 71, 81, 0, 0, 0, 0, 0, 50, 51, 52 } },
			{ { 0, 0 }, { 20, 30, 60, 70, 80, 90, 99, 69, 70, 71, 72, 73, 74, 75 },
					{ 21, 0, 61, 71, 81, 91, 0, 76, 0, 77, 78, 79, 80, 0 },
					{ 0, 0, 62, 63, 0, 0, 0, 0, 0, 81, 82, 0, 0, 0 } } };
	/** Index in levels of each mode's first mastery, in the order the tree lays them out. */
	int[] modeOffsets = new int[6];
	/** The mastery tree's last tab. */
	int currentMode;
	/** Encyclopedia entry picked: a tower (command 100) or monster (200) number. */
	int selectedEntry;
	/**
	 * 100 or 200 while an entry's page is open and 0 once the encyclopedia is left; it picks the
	 * picture and the tab to return to.
	 */
	int infoKind;

	/**
	 * One mastery per cell of every mode, read from table 1001 (v4 max level, v5 step); saved
	 * levels are read over them.
	 */
	final void initMasteries(SharedPreferences store) {
		// Table 1001 is loaded first, so seekEntry below finds each mastery by its uid.
		BattleScreen.loadGame(1001);
		java.util.ArrayList list = new java.util.ArrayList();
		for (int mode = 0; mode < 6; mode++) {
			// The start index of this mode: 0 for mode 0, 9 for mode 1 and 22 for mode 2, because
			// mode 0 has 9 cells and mode 1 has 13.
			modeOffsets[mode] = list.size();
			// Modes 2 and 3 share layout 2, and modes 4 and 5 share layout 3.
			int[][] rows = masteryLayouts[mode < 2 ? mode : mode < 4 ? 2 : 3];
			// Only the first half of a row holds codes; mode 0's first row of 8 gives codes 10,
			// 20, 30 and 40, and the rest are icons.
			for (int row = 0; row < rows.length; row++)
				for (int slot = 0; slot < rows[row].length / 2; slot++) {
					// Code 0 is an empty cell and gets no record, so it takes no index.
					if (rows[row][slot] == 0)
						continue;
					LevelProgress level = new LevelProgress();
					// The uid is mode * 1000 + code; for example, mode 2 code 60 is 2060.
					prefs.seekEntry(mode * 1000 + rows[row][slot]);
					level.init(mode * 1000 + rows[row][slot], prefs.getValue(4), prefs.getValue(5));
					// Saved record i is applied only if its key exists, so a first run keeps the
					// table's values; the index is the same one saveProgress uses.
					if (store.contains(list.size() + "_UID"))
						level.loadFrom(list.size(), store);
					list.add(level);
				}
		}
		levels = (LevelProgress[]) list.toArray(new LevelProgress[list.size()]);
	}

	private void runOptions(BitmapCanvas canvas) {
		// step 2 waits: 1 is what the sign-in listeners write to have the menu built again
		if (enter(new MainMenu()))
			stepCount = 2;
		currentScreen.draw(canvas);
		switch (stepCount) {
		case 100:
			changeState(STATE_STORY);
			break;
		case 900:
			ToyDefender.instance.runOnUiThread(new LanguageDialog(this));
			// Step 2 waits while the dialog or the sign-in listener is open.
			stepCount = 2;
			break;
		case 200:
			ToyDefender.instance.signIn(new ModeListener(this));
			stepCount = 2;
			break;
		case 300:
			ToyDefender.instance.signOut(new ModeResetListener(this));
			stepCount = 2;
			break;
		case 99:
			// a language was picked or the sign-in went through
			gameScreen.saveSettings();
			// Clearing the sheet and the screen and setting step 0 makes the menu rebuild with its
			// images read again.
			spriteSheet.clear();
			clearScreen();
			stepCount = 0;
			break;
		case 1:
			clearScreen();
			stepCount = 0;
			break;
		case 999:
			// The settings are saved on leaving as well.
			gameScreen.saveSettings();
			backToTitle();
			break;
		}
	}

	private void runAchievements(BitmapCanvas canvas) {
		enter(new StageSelectScreen());
		currentScreen.draw(canvas);
		if (stepCount == 999)
			backToTitle();
	}

	private void runEncyclopedia(BitmapCanvas canvas) {
		// back from a monster's page on the monsters' tab
		if (enter(new StageMapScreen()) && infoKind == 200)
			((StageMapScreen) currentScreen).setPage(1);
		currentScreen.draw(canvas);
		if (stepCount == 100 || stepCount == 200) {
			// infoKind records which kind was picked, for the page's picture and for the tab on
			// return.
			infoKind = stepCount;
			changeState(STATE_INFO);
		} else if (stepCount == 999) {
			infoKind = 0;
			backToTitle();
		}
	}

	/** An encyclopedia entry's page: its picture (tower 12/10+n, monster 21/n) and OK. */
	private void runInfo(BitmapCanvas canvas) {
		// The OK button is the page's only child; its 999 is read from pendingCommand, not
		// stepCount.
		if (stepCount == 0) {
			BaseScene page = new BaseScene();
			Button ok = new Button(GameView.centerX - 75, GameView.centerY + 150, spriteSheet.getImage(12, 1));
			ok.action = new ClickAction(page, 999);
			page.addChild(ok);
			enter(page);
		}
		canvas.setColor(0x473B2F);
		canvas.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
		spriteSheet.drawImageAlpha(canvas, 12, 0, GameView.centerX, GameView.centerY, 3);
		if (infoKind == 100)
			spriteSheet.drawImageAlpha(canvas, 12, 10 + selectedEntry, GameView.centerX, GameView.centerY - 20, 3);
		else
			spriteSheet.drawImageAlpha(canvas, 21, selectedEntry, GameView.centerX, GameView.centerY - 20, 3);
		currentScreen.draw(canvas);
		if (currentScreen.pendingCommand == 999)
			changeState(STATE_ENCYCLOPEDIA);
	}

	private void runMastery(BitmapCanvas canvas) {
		if (enter(new StageScene()))
			((StageScene) currentScreen).buildLayout(currentMode);
		StageScene scene = (StageScene) currentScreen;
		scene.draw(canvas);
		switch (stepCount) {
		case 20:
			upgradeMastery(scene);
			// The step goes back to 1 after every try, paid or refused, so one tap upgrades once.
			stepCount = 1;
			break;
		case 900:
		case 5000:
			// the shop sells blocks
			changeState(STATE_SHOP);
			break;
		case 999:
			backToTitle();
			break;
		}
	}

	/** Pays the selected mastery's cost in blocks and raises it; refused when locked or short. */
	private void upgradeMastery(StageScene scene) {
		Component cell = scene.selected;
		// info[3] of 0 marks a locked cell; the cost is taken from energy, the blocks.
		if (cell.info[3] == 0 || energy < scene.upgradeCost) {
			GameView.sendText(GameUtil.localizedString(10));
			return;
		}
		energy -= scene.upgradeCost;
		// info[2] holds the cell's uid, and info[0] receives the new level for the display.
		LevelProgress level = findMastery(cell.info[2]);
		level.advanceLevel();
		cell.info[0] = level.getCurrentLevel();
		scene.needsRefresh = true;
		saveProgress();
	}

	/**
	 * The options' story is the intro (sheet 14) and returns to them; the last stage's win shows
	 * the second story (sheet 19, labels from frame 8), then the ending. Each pack holds four pages.
	 */
	private void runStory(BitmapCanvas canvas) {
		// Set up once: pack 14 for the options' intro, pack 19 for the last stage's story.
		if (enter(new RewardScreen())) {
			((RewardScreen) currentScreen).iconType = stateId == STATE_STORY ? 14 : 19;
			((RewardScreen) currentScreen).maxCount = 2;
		}
		currentScreen.draw(canvas);
		// 101 ends the story: back to the options from the intro, or on to the ending after the
		// last stage.
		if (stepCount == 101)
			changeState(stateId == STATE_STORY ? STATE_OPTIONS : STATE_ENDING);
	}

	private void runEnding(BitmapCanvas canvas) {
		enter(new EndingScreen());
		currentScreen.draw(canvas);
		if (stepCount == 999)
			backToTitle();
	}

	// ---- Challenge: setup (UpgradeMenu), the battle under limitMode, its score (StatsScene) ----
	static final int STATE_CHALLENGE_BATTLE = 21;
	static final int STATE_CHALLENGE_RESULT = 22;
	static final int STATE_CHALLENGE_STATS = 23;

	/**
	 * The setup reads table (stage+1)*10000 of the stage chosen last (stage 1 at first): 100 starts
	 * the challenge, 200 moves it to the next open stage, 999 leaves. The battle's result panel
	 * (phase 10) goes on (11) to the score or back (10) to the setup; the score to the title (10)
	 * or to the setup again (20).
	 */
	private void runChallenge(BitmapCanvas canvas) {
		switch (stateId) {
		case STATE_CHALLENGE:
			// Stage 0 means no stage has been chosen yet, so the setup starts at stage 1.
			if (stage == 0)
				stage = 1;
			enter(new UpgradeMenu());
			canvas.fillColor(0x203040);
			currentScreen.draw(canvas);
			if (stepCount == 100) {
				// The challenge battle is built here rather than through startBattle, so the state
				// goes straight to STATE_CHALLENGE_BATTLE after applyChallenge takes the setup's
				// choices.
				battle = new BattleScreen(stage);
				battle.loadStage();
				battle.applyChallenge((UpgradeMenu) currentScreen);
				changeState(STATE_CHALLENGE_BATTLE);
			} else if (stepCount == 200) {
				// Worked: stage 1 with bit 1 set goes to 2; stage 3 wraps to 1, as does any stage
				// not yet cleared.
				stage = stage < STAGE_COUNT && isStageCleared(stage) ? stage + 1 : 1;
				// The setup is dropped, and step 0 rebuilds it for the new stage's table.
				clearScreen();
				stepCount = 0;
			} else if (stepCount == 999) {
				// limitMode is cleared on both ways out of the challenge: here and after the
				// score.
				BattleScreen.limitMode = false;
				backToTitle();
			}
			break;
		case STATE_CHALLENGE_BATTLE:
			if (playBattle(canvas))
				changeState(STATE_CHALLENGE_RESULT);
			break;
		case STATE_CHALLENGE_RESULT:
			enter(new CountdownScene());
			battle.drawBackground(canvas);
			currentScreen.draw(canvas);
			if (stepCount == 10)
				changeState(STATE_CHALLENGE);
			else if (stepCount == 11)
				changeState(STATE_CHALLENGE_STATS);
			break;
		case STATE_CHALLENGE_STATS:
			enter(new StatsScene());
			battle.drawBackground(canvas);
			currentScreen.draw(canvas);
			if (stepCount == 10) {
				BattleScreen.limitMode = false;
				backToTitle();
			} else if (stepCount == 20) {
				changeState(STATE_CHALLENGE);
			}
			break;
		}
	}
}
