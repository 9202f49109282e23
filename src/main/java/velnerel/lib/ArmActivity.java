/*
 * Top of a three-level activity chain that adds ads, lifecycle forwarding and dialogs to the
 * billing and sign-in layers below it. On creation it keeps the screen on, starts loading an
 * interstitial ad and initialises a second ad SDK. Most lifecycle callbacks go to the static
 * gameView, so rendering, sound and the game clock stop and start with the activity. Dialogs are
 * built by numeric id.
 */
package velnerel.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.android.UnityAds;

import java.util.List;

import velnerel.game.td_google.GameUtil;

public class ArmActivity extends BillingActivity {
	public static String adCode = "YOUR_STORE_APP_ID";
	public static String adSlot = "YOUR_AD_SLOT_ID";
	protected static GameView gameView;
	private InterstitialAd interstitialAd;

	boolean rewardPending = false;
	String errorMessage = "";
	String purchaseMessage = "";

	public Handler handler = new MessageHandler(this);

	int dialogCounter = 0;

	@Override public void onCreate(Bundle savedInstanceState) {
		// This runs BillingActivity and then GooglePlusActivity setup first, so the billing helper
		// and API client exist before any ad work.
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// While this static flag is true, the render loop keeps blitting the old back buffer
		// without drawing new frames.
		GameView.paused = false;

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().setRequestAgent("InMobi").build();
		interstitialAd.loadAd(adRequest);

		UnityAds.init(this, "YOUR_UNITY_ADS_GAME_ID", new AdsListener(this));
	}

	/**
	 * Calling resumeGame here as well as in onResume still starts only one render thread, since it
	 * does nothing while one exists.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			gameView.resumeGame();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override protected void onDestroy() {
		// Runs first so BillingActivity applies any pending purchase before the sound is released
		// and the process ends.
		super.onDestroy();

		gameView.destroyScene();
		System.exit(1);
	}

	@Override protected void onRestart() {
		super.onRestart();
		GameView.onRestartGame();
	}

	@Override protected void onStart() {
		super.onStart();
		// gameView is used without a null check in these callbacks, so it must be assigned before
		// onStart runs.
		gameView.onStartGame();
	}

	protected void onResume() {
		super.onResume();
		gameView.resumeGame();
	}

	protected void onPause() {
		super.onPause();
		gameView.pauseGame();
	}

	@Override protected void onStop() {
		super.onStop();
		GameView.onStopGame();
	}

	public static boolean canHandleIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resloveList = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// An empty match list gives false.
		return (resloveList.size() > 0);
	}

	@Override protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Ids 0 and 1 differ only in the button listener; any id not listed gets an empty dialog
		// from the bare builder.
		switch (id) {
		case 0:
			builder.setTitle(getString(android.R.string.dialog_alert_title)).setMessage(paymentError).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new ExitClickListener(this));
			break;
		case 1:
			builder.setTitle(getString(android.R.string.dialog_alert_title)).setMessage(paymentError).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DismissDialog1Listener(this));
			break;

		case 999:
			builder.setTitle(GameUtil.localizedString(1)).setMessage(GameUtil.localizedString(6)).setCancelable(false)
					.setPositiveButton(getString(android.R.string.yes), new DestroyListener(this))
					.setNegativeButton(getString(android.R.string.no), new CancelListener(this));
			break;
		case 998:
			builder.setTitle("물음표").setMessage(purchaseMessage).setCancelable(false)
					.setPositiveButton("예", new DestroyListener(this))
					.setNegativeButton("아니오", new DismissDialog998Listener(this));
			break;
		case 900:
			// errorMessage starts as an empty string, so this fallback appears only after the
			// field is set to null.
			final String message = errorMessage == null ? "무료 체험판에서는 지원되지  않습니다." : errorMessage;
			builder.setTitle("무료 체험판  알림").setMessage(message)
					.setPositiveButton("확인", new DismissDialog900Listener(this));
			break;
		default:
			break;
		}
		return builder.create();
	}

	public final void showInterstitialAd() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	public final void loadAd() {
		// Skips the request while a loaded ad is waiting, so a ready ad is not replaced.
		if (interstitialAd != null && !interstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
	}
}
