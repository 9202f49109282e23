/*
 * Drives the game's item shop through GameDriver taps at fixed screen points and checks what
 * purchases and reward videos change. Each test starts from openShop, which starts a
 * GameServerStandIn, points the game at it through system properties, clears
 * BillingActivity.pendingPurchase and the TD fields, then taps from the title into the
 * ItemShopScreen. The billing and Unity Ads answers are static switches that a test sets and close
 * resets, so every test begins with answerPaid(false) and answerSkipped(false).
 */
package velnerel.game.td_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.android.UnityAds;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import billing.iab.util.BillingHelper;
import velnerel.lib.BillingActivity;
import velnerel.server.GameServerStandIn;

/** The item shop from the title: purchases through the billing stand-in, videos and interstitials. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = GameDriver.SCREEN)
public class ShopTest {
	/**
	 * Button positions as x then y, in the coordinates GameDriver.tap takes; they match the layout
	 * at the GameDriver.SCREEN qualifiers this class runs with.
	 */
	static final int[] GOLD_1000 = { 177, 272 }, STARTER = { 767, 230 }, VIDEO = { 767, 150 }, BACK = { 848, 45 };
	GameServerStandIn server;
	GameDriver game;
	StageScreen2 shop;

	@Before
	public void openShop() throws Exception {
		// the purchase log goes to the game-server stand-in on loopback
		server = GameServerStandIn.start(0, new File("stubs/velnerel/server/data"));
		// These properties must be set before GameDriver.start below, so the game sees this
		// server. Port 0 was passed to start, so the port in use is read back from server.port().
		System.setProperty("td.server.host", "127.0.0.1");
		System.setProperty("td.server.port", String.valueOf(server.port()));
		// These static fields are cleared so that a purchase answer from an earlier test cannot
		// carry into this one.
		BillingActivity.pendingPurchase = null;
		TD.resultState = TD.purchaseState = 0;
		game = GameDriver.start();
		assertTrue(game.runToTitle());
		shop = Component.game;
		// The title's shop button. The wait below fails the test if no ItemShopScreen appears
		// within a budget of 3000.
		game.tap(825, 560);
		assertTrue(game.runUntil(() -> shop.currentScreen instanceof ItemShopScreen, 3000));
		game.run(500);
	}

	@After
	public void close() {
		game.controller.pause();
		// The static answers are reset here because they outlive the test; this method also runs
		// after a failing test.
		BillingHelper.answerPaid(false);
		UnityAds.answerSkipped(false);
		server.stop();
	}

	void tap(int[] at) {
		game.tap(at[0], at[1]);
	}

	AlertDialog dialog() {
		// Only the latest dialog is looked at, and a dismissed one counts as none, so null means
		// no dialog is open now.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void unpaidPurchaseShowsTheErrorAndChangesNothing() {
		tap(GOLD_1000);
		// With answerPaid left false, billing answers with a declined payment, and the test waits
		// for TD.resultState to reach 2.
		assertTrue(game.runUntil(() -> TD.resultState == 2, 3000));
		game.run(200);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("결제 과정에서 오류가 발생했습니다."));
		assertEquals(View.GONE, game.activity.findViewById(R.id.progressBar).getVisibility());
		// Each of the three must stay 0 after the declined payment, and nothing may reach the
		// server's purchase log.
		assertEquals(0, shop.coins + shop.energy + shop.totalTowers);
		assertEquals(0, TD.purchaseState);
		assertFalse(shop.purchased);
		assertEquals(0, server.purchaseLog.size());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, shop.stepCount);
	}

	@Test
	public void paidPurchaseAppliesOnceAndIsLogged() {
		BillingHelper.answerPaid(true);
		tap(GOLD_1000); // product 0: its listener applies it
		assertTrue(game.runUntil(() -> TD.resultState == 1, 3000));
		game.run(300);
		// coins holds a scaled value, and fromScaled gives the plain amount, here 1000 from the
		// gold pack.
		assertEquals(1000, GameUtil.fromScaled(shop.coins));
		assertTrue(shop.purchased);
		tap(STARTER); // product 9: the shop applies it
		assertTrue(game.runUntil(() -> shop.energy != 0, 3000));
		game.run(500);
		// The starter adds 2000 coins on top of the 1000 from the gold pack (1000 + 2000 = 3000),
		// plus 20 energy and 2 towers.
		assertEquals(3000, GameUtil.fromScaled(shop.coins));
		assertEquals(20, GameUtil.fromScaled(shop.energy));
		assertEquals(2, GameUtil.fromScaled(shop.totalTowers));
		assertEquals(1, TD.purchaseState);
		assertEquals(null, dialog());
		// The saved coin count must equal the in-memory 3000, so the purchase was written to the
		// package's _TD.sav preferences.
		assertEquals(3000, game.activity.getSharedPreferences(game.activity.getPackageName() + "_TD.sav", 0).getInt("coins", 0));
		// Log entries arrive after the purchases, so they are awaited. Entry 0 must be the gold
		// pack with price=1000 and entry 1 the starter, in purchase order.
		assertTrue(game.runUntil(() -> server.purchaseLog.size() == 2, 5000));
		assertTrue(server.purchaseLog.get(0), server.purchaseLog.get(0).matches(".*price=1000&MIN=.* RECORD1000@TD_R_Google@gold_s"));
		assertTrue(server.purchaseLog.get(1), server.purchaseLog.get(1).endsWith("RECORD2000@TD_R_Google@starter"));
		// a buyer leaves without an interstitial
		int shown = InterstitialAd.shown;
		tap(BACK);
		assertTrue(game.runUntil(() -> shop.stateId == StageScreen2.STATE_TITLE, 2000));
		game.run(200);
		// The static counter is compared with its value taken before the tap, so ads shown by
		// earlier tests do not matter.
		assertEquals(shown, InterstitialAd.shown);
	}

	@Test
	public void blockedVideoAsksFirstAndAWatchedOneRewardsOnce() {
		tap(VIDEO);
		assertTrue(game.runUntil(() -> dialog() != null, 2000));
		assertEquals(GameUtil.localizedString(19), shadowOf(dialog()).getMessage().toString());
		game.run(300);
		// The prompt grants nothing by itself; coins stay 0 until its positive button is pressed.
		assertEquals(0, shop.coins);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(game.runUntil(() -> shop.coins != 0, 2000));
		game.run(500);
		// A watched video gives 100 coins once: after the extra run of 500 the amount is still
		// 100, not 200.
		assertEquals(100, GameUtil.fromScaled(shop.coins));
		// The default of true makes a missing key fail the test, so confirming the prompt must
		// have saved blockAds as false.
		assertFalse(game.activity.getSharedPreferences(game.activity.getPackageName() + "_TD.cfg", 0).getBoolean("blockAds", true));
		// leaving shows an interstitial
		int shown = InterstitialAd.shown;
		tap(BACK);
		assertTrue(game.runUntil(() -> InterstitialAd.shown == shown + 1, 2000));
	}

	@Test
	public void skippedVideoGivesNothing() {
		UnityAds.answerSkipped(true);
		tap(VIDEO);
		assertTrue(game.runUntil(() -> dialog() != null, 2000));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait on adRotation gives the skipped answer time to arrive before coins are checked
		// to still be 0.
		assertTrue(game.runUntil(() -> shop.adRotation == 1, 2000));
		game.run(500);
		assertEquals(0, shop.coins);
	}
}
