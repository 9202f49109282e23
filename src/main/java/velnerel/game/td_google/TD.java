/*
 * Hosts the game in the platform view. onStartGame wires the view's sprite, sound, record, text
 * and HUD objects into the shared Component fields and builds the single GameScreen. drawFrame
 * hands each frame to that screen, and the touch handlers pass input on under the surface lock.
 * The static fields carry the purchase in progress between the shop and the store's listeners.
 */
package velnerel.game.td_google;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import java.util.Random;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.RecordStore;

/**
 * The game's view: wires the shared Component objects from the view's own, runs GameScreen on
 * every frame and hands it the touches.
 */
public final class TD extends GameView {
	public static Random random;
	public static Activity activity;
	/** 1 once a purchase was accepted, 2 once it was declined. */
	public static int resultState;
	public static int purchaseState;
	/** The product being bought, an index into the shop's products. */
	public static int level;

	static final String[] productNames = { "gold_s", "gold_m", "gold_l", "blocks_s", "blocks_m", "blocks_l",
			"towers_s", "towers_m", "towers_l", "starter" };
	/**
	 * Prices match productNames by index; StageScreen2.applyPurchase turns each one into coins,
	 * blocks or towers.
	 */
	static final int[] prices = { 1000, 3000, 5000, 1000, 3000, 5000, 1000, 3000, 5000, 2000 };

	static {
		random = new Random();
	}

	public TD(Context c, AttributeSet a) {
		super(c, a);
		activity = (Activity) c;
	}

	public static int getPrice(int product) {
		return prices[product];
	}

	public static String getProductName(int product) {
		return productNames[product];
	}

	/**
	 * Runs once, at the activity's first start: GameUtil.scale is set only after the view is built.
	 */
	@Override
	public void onStartGame() {
		// A second start keeps the existing screen and progress.
		if (Component.gameScreen != null)
			return;
		Component.assets = spriteCache;
		Component.sound = soundPlayer;
		recordStore = new RecordStore();
		Component.config = recordStore;
		spriteSheet.setLoader(imageReader);
		Component.spriteSheet = spriteSheet;
		Component.prefs = textFile;
		Component.textRenderer = hudRenderer;
		hudRenderer.imageBank = spriteSheet;
		// GameScreen is built only after the shared objects are set, and loadSettings runs last,
		// once everything is wired.
		Component.gameScreen = new GameScreen();
		hudRenderer.owner = Component.gameScreen;
		Component.game = Component.gameScreen.menuScreen;
		soundPlayer.attach(Component.gameScreen);
		Component.gameScreen.loadSettings();
	}

	@Override
	public void drawFrame(BitmapCanvas canvas) {
		Component.gameScreen.drawHud(canvas);
	}

	/** Touches come on the UI thread: they wait for the frame being drawn. */
	@Override
	public boolean onTouchDown(int x, int y) {
		// The view's own handling comes first; only a press it leaves unhandled reaches the game.
		if (super.onTouchDown(x, y))
			return true;
		synchronized (surfaceHolder) {
			return Component.gameScreen.onTouchDown(x, y);
		}
	}

	@Override
	public boolean onTouchMove(int x, int y) {
		synchronized (surfaceHolder) {
			return Component.gameScreen.onTouchMove(x, y);
		}
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		// The view always sees the release before the game does, whatever it answers.
		super.onTouchUp(x, y);
		synchronized (surfaceHolder) {
			return Component.gameScreen.onTouchUp(x, y);
		}
	}
}
