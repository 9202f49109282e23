package velnerel.game.td_google;

import android.content.SharedPreferences;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.LogoSprite;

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
	long stateStart;

	/** Scaled amounts of the player's currencies. */
	int coins;
	int totalTowers;
	int totalKills;
	int energy;
	/** Bit n is set once stage n is cleared. */
	int clearedStages;
	boolean[] achievements = new boolean[25];
	LevelProgress[] levels = new LevelProgress[0];
	/** Set once a purchase was applied. */
	public boolean purchased;

	public StageScreen2() {
		logo = new LogoSprite();
		logo.setBounds(0, 0, GameView.designWidth, GameView.designHeight);
	}

	final void changeState(int state) {
		if (currentScreen != null)
			clearScreen();
		stateId = state;
	}

	final void backToTitle() {
		changeState(STATE_TITLE);
	}

	/** Step 0 enters the screen; stepCount is then 1 until the screen writes a command. */
	private boolean enter(BaseScene screen) {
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
			if (stepsInState == 0 && stepCount == 0)
				stateStart = System.currentTimeMillis();
			logo.draw(canvas);
			if (System.currentTimeMillis() - stateStart > 2000)
				changeState(STATE_LOADING);
			break;
		case STATE_LOADING:
			runLoading(canvas);
			break;
		case STATE_TITLE:
			enter(new TitleScreen());
			currentScreen.draw(canvas);
			if (stepCount >= 10)
				changeState(stepCount);
			break;
		default:
			// a state no screen answers for yet leads back to the title
			backToTitle();
			break;
		}
	}

	/** One pack a frame, then the saved progress, then the title. */
	private void runLoading(BitmapCanvas canvas) {
		spriteSheet.drawImage(canvas, 15, 0, 0, 0);
		int done = stepCount;
		canvas.fillRoundRect(GameView.centerX - 200, GameView.designHeight - 80, 400, 24, 8, 0x303030);
		canvas.fillRoundRect(GameView.centerX - 200, GameView.designHeight - 80, 400 * done / titleImages.length, 24, 8, 0x40c0ff);
		if (done < titleImages.length) {
			spriteSheet.getImage(titleImages[done][0], titleImages[done][1]);
			stepCount++;
		} else {
			spriteSheet.removeImage(0);
			loadProgress();
			backToTitle();
		}
	}

	@Override
	public final boolean onTouchDown(int x, int y) {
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
		return ToyDefender.appContext.getSharedPreferences(ToyDefender.appContext.getPackageName() + "_TD.sav", 0);
	}

	/** Currencies are saved unscaled: the scale changes on every launch. */
	final void saveProgress() {
		SharedPreferences.Editor editor = progressStore().edit();
		editor.putInt("coins", GameUtil.fromScaled(coins));
		editor.putInt("towers", GameUtil.fromScaled(totalTowers));
		editor.putInt("kills", GameUtil.fromScaled(totalKills));
		editor.putInt("energy", GameUtil.fromScaled(energy));
		editor.putInt("cleared", clearedStages);
		int flags = 0;
		for (int i = 0; i < achievements.length; i++)
			if (achievements[i])
				flags |= 1 << i;
		editor.putInt("achievements", flags);
		for (int i = 0; i < levels.length; i++)
			levels[i].saveTo(i, editor);
		editor.commit();
	}

	final void loadProgress() {
		SharedPreferences store = progressStore();
		coins = GameUtil.toScaled(store.getInt("coins", 0));
		totalTowers = GameUtil.toScaled(store.getInt("towers", 0));
		totalKills = GameUtil.toScaled(store.getInt("kills", 0));
		energy = GameUtil.toScaled(store.getInt("energy", 0));
		clearedStages |= store.getInt("cleared", 0);
		int flags = store.getInt("achievements", 0);
		for (int i = 0; i < achievements.length; i++)
			achievements[i] = (flags & (1 << i)) != 0;
		for (int i = 0; i < levels.length; i++)
			levels[i].loadFrom(i, store);
	}

	final void markStageCleared(int stage) {
		clearedStages |= 1 << stage;
		saveProgress();
	}

	final boolean isStageCleared(int stage) {
		return (clearedStages & (1 << stage)) != 0;
	}

	/** The mastery with this uid (mode * 1000 + code); a uid with no record reads as level 0. */
	final LevelProgress findMastery(int uid) {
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
		if (achievements[id])
			return;
		achievements[id] = true;
		saveProgress();
		if (show)
			GameView.sendText(GameUtil.localizedString(0));
		ToyDefender.instance.unlockAchievement(id);
	}

	/** Applies the bought product: products 0 to 2 are coin packs. */
	public final void applyPurchase() {
		coins += GameUtil.toScaled(TD.getPrice(TD.level));
		saveProgress();
	}

	/** The reward of a watched video: 100 coins. */
	public final void giveVideoReward() {
		coins += GameUtil.toScaled(100);
		saveProgress();
	}
}
