/*
 * Base activity that manages games sign-in and achievements through a GoogleApiClient built in
 * onCreate. signIn and signOut store a one-shot callback and post work to the UI thread, and the
 * outcome comes back through onConnected or onConnectionFailed. A failure with a resolution starts
 * the resolution activity under RC_SIGN_IN, and its result returns in onActivityResult, which
 * reconnects and saves a login flag, or reports failure and shows a dialog. initAchievementMap
 * reconnects when that flag is saved and maps index strings to achievement ids for
 * unlockAchievement.
 */
package velnerel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.HashMap;
import java.util.HashSet;

public class GooglePlusActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	public static int unlockedCount = 0;
	/**
	 * Set only on a connection that follows a pending sign-in, and cleared when no person
	 * information is returned.
	 */
	public static Person currentPerson = null;

	GoogleApiClient apiClient;

	public HashMap achievementIds;

	/**
	 * Used both to start resolution activities and to match their results in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 9001;

	// A flag indicating that a PendingIntent is in progress and prevents us
	// from starting further intents.
	private boolean resolving = false;

	// Flag indicating if we have ever tried using the sign-in button.
	private boolean signInRequested = false;
	// Flag indicating if we want to reconnect after a failure.
	private boolean shouldReconnect = true;

	/**
	 * One-shot callbacks: each is cleared after it is called, and signIn or signOut replace any
	 * earlier one.
	 */
	public BooleanListener pendingSignInCallback = null, pendingSignOutCallback = null;

	protected void onCreate(Bundle savedInstanceState) {
		// The client is only built here; it connects later from initAchievementMap,
		// onActivityResult, a reconnect or the sign-in runnable.
		super.onCreate(savedInstanceState);

		// Initialize the Plus Client with the scope and callbacks to handle
		// connection events.
		apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}

	final String[] appAchievementIds = new String[] { "YOUR_APP_ACHIEVEMENT_ID"
	};

	/**
	 * Cleared before each achievement reload; unlockAchievement skips any id found here.
	 */
	HashSet unlockedIds = new HashSet();

	public final void initAchievementMap() {
		if (apiClient != null) {
			SharedPreferences pref = getSharedPreferences(getPackageName() + ".ggpLoginInfo", MODE_PRIVATE);
			// Reconnects at start only if an earlier successful sign-in stored this flag.
			if (pref.getBoolean("isLogin", false)) {
				apiClient.connect();
			}
		}

		if (achievementIds == null) {
			achievementIds = new HashMap();
		}

		final String[] ids = { "YOUR_ACHIEVEMENT_ID_0", "YOUR_ACHIEVEMENT_ID_1", "YOUR_ACHIEVEMENT_ID_2", "YOUR_ACHIEVEMENT_ID_3", "YOUR_ACHIEVEMENT_ID_4", "YOUR_ACHIEVEMENT_ID_5",
				"YOUR_ACHIEVEMENT_ID_6", "YOUR_ACHIEVEMENT_ID_7", "YOUR_ACHIEVEMENT_ID_8", "YOUR_ACHIEVEMENT_ID_9", "YOUR_ACHIEVEMENT_ID_10", "YOUR_ACHIEVEMENT_ID_11",
				"YOUR_ACHIEVEMENT_ID_12", "YOUR_ACHIEVEMENT_ID_13", "YOUR_ACHIEVEMENT_ID_14", "YOUR_ACHIEVEMENT_ID_15", "YOUR_ACHIEVEMENT_ID_16", "YOUR_ACHIEVEMENT_ID_17",
				"YOUR_ACHIEVEMENT_ID_18", "YOUR_ACHIEVEMENT_ID_19", "YOUR_ACHIEVEMENT_ID_20", "YOUR_ACHIEVEMENT_ID_21", "YOUR_ACHIEVEMENT_ID_22", "YOUR_ACHIEVEMENT_ID_23",
				"YOUR_ACHIEVEMENT_ID_24", };

		// Keys are "0" to "24"; calling again overwrites the same keys, so the map stays at 25
		// entries.
		for (int index = 0; index < ids.length; index++) {
			achievementIds.put(String.valueOf(index), ids[index]);
		}
	}

	public final boolean isApiConnected() {
		return apiClient.isConnected();
	}

	public final void signIn(BooleanListener callback) {
		// When services are unavailable only a toast appears; the callback is neither stored nor
		// called.
		int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (connectionResult != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "Google+ is not supported.", Toast.LENGTH_LONG).show();
		} else {
			pendingSignInCallback = callback;
			signInRequested = true;
			runOnUiThread(new ConnectRunnable(this));
		}
	}

	public final void signOut(BooleanListener callback) {
		// When not connected nothing happens and the callback is never called.
		if (apiClient.isConnected()) {
			pendingSignOutCallback = callback;
			signInRequested = false;
			runOnUiThread(new SignOutRunnable(this));
		}
	}

	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		if (requestCode == RC_SIGN_IN) {
			Log.d("GooglePlusActivity", "onActivityResult with requestCode == RC_SIGN_IN, responseCode=" + responseCode
					+ ", intent=" + intent);
			// Clearing resolving lets later connection failures be handled again.
			signInRequested = false;
			resolving = false;
			// On success the callback stays pending and is answered in onConnected; the stored
			// flag makes initAchievementMap reconnect on the next launch.
			if (responseCode == RESULT_OK) {
				apiClient.connect();
				SharedPreferences pref = getSharedPreferences(getPackageName() + ".ggpLoginInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("isLogin", true);
				editor.commit();
			} else {
				if (pendingSignInCallback != null) {
					pendingSignInCallback.onToggled(false);
				}
				pendingSignInCallback = null;

				final Activity parent = this;
				if (parent == null) {
					Log.e("GooglePlusActivity", "*** No Activity. Can't show failure dialog!");
					return;
				}
				Dialog errorDialog;
				switch (responseCode) {
				case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
					errorDialog = createErrorDialog(this, "ERROR : RESULT_APP_MISCONFIGURED");
					break;
				case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
					errorDialog = createErrorDialog(this, "ERROR : RESULT_SIGN_IN_FAILED");
					break;
				case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
					errorDialog = createErrorDialog(this, "ERROR : RESULT_LICENSE_FAILED");
					break;
				default:
					// Other codes fall back to the platform's standard dialog, or to a generic one
					// when none exists.
					errorDialog = GooglePlayServicesUtil.getErrorDialog(responseCode, this, RC_SIGN_IN, null);
					if (errorDialog == null) {
						Log.e("GooglePlusActivity", "No standard error dialog available. Making fallback dialog.");
						errorDialog = createErrorDialog(this, "ERROR:No standard error dialog available. Making fallback dialog.");
					}
					break;
				}
				errorDialog.show();
			}
		}
	}

	/**
	 * Returns the game's achievement total, or -1 without a client or metadata; the unlocked set
	 * reloads in the background, so it may be empty when this returns.
	 */
	int refreshAchievements() {
		int maxAchievementCount = -1;
		if ((apiClient == null)) {
			return maxAchievementCount;
		}

		if (Games.GamesMetadata != null) {
			maxAchievementCount = Games.GamesMetadata.getCurrentGame(apiClient).getAchievementTotalCount();
		} else {
			return -1;
		}

		unlockedIds.clear();
		// false asks for cached data instead of a forced reload from the server.
		Games.Achievements.load(apiClient, false).setResultCallback(new AchievementsResultCallback(this));

		return maxAchievementCount;
	}

	public final void showAchievements() {
		if (apiClient.isConnected()) {
			startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 9002);
		}
	}

	public final void unlockAchievement(int index) {
		// Indexes match the string keys written by initAchievementMap; an unknown index or an
		// already unlocked id is ignored.
		final String id = String.valueOf(index);

		if (apiClient.isConnected()) {
			String gameId = (String) achievementIds.get(id);
			if (gameId != null) {
				if (!unlockedIds.contains(gameId)) {
					Games.Achievements.unlock(apiClient, gameId);
					refreshAchievements();
				}
			}
		}
	}

	/**
	 * Called when we are connected to the googlePlus services. We can get the
	 * current person too, if available
	 */
	public void onConnected(Bundle connectionHint) {
		// Only a pending sign-in gets the true callback, an achievement refresh and the stored
		// person; a reconnect with no callback leaves currentPerson as it was.
		try {
			if (Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
				Person currentPerson = Plus.PeopleApi.getCurrentPerson(apiClient);
				currentPerson.getId();
				if (pendingSignInCallback != null) {
					pendingSignInCallback.onToggled(true);
					refreshAchievements();
					GooglePlusActivity.currentPerson = currentPerson;
				}
				pendingSignInCallback = null;
			} else {
				GooglePlusActivity.currentPerson = null;
				Toast.makeText(getApplicationContext(), "Person information is null", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (resolving) {
			Log.d("GooglePlusActivity", "onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		// shouldReconnect starts true, so the first failure is resolved even without a sign-in
		// request; after that only explicit requests are, since both flags are cleared here.
		if (signInRequested || shouldReconnect) {
			shouldReconnect = false;
			signInRequested = false;
			resolving = resolveConnectionError(this, apiClient, connectionResult, "ERROR:signin_other_error");
		}
	}

	public void onConnectionSuspended(int cause) {
		Log.d("GooglePlusActivity", "onConnectionSuspended() called. Trying to reconnect.");
		// Reconnects right away, without delay or a retry limit.
		apiClient.connect();
	}

	private static Dialog createErrorDialog(Activity parent, String message) {
		// A null listener on the neutral button just dismisses the dialog.
		return new AlertDialog.Builder(parent).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}

	private static boolean resolveConnectionError(Activity parent, GoogleApiClient client, ConnectionResult errorResult,
			String message) {
		boolean resolving = false;
		// Returns true only when the resolution activity was started; a send failure reconnects
		// and returns false, and no resolution shows an error dialog.
		if (errorResult.hasResolution()) {
			try {
				errorResult.startResolutionForResult(parent, GooglePlusActivity.RC_SIGN_IN);
				resolving = true;
			} catch (IntentSender.SendIntentException e) {
				// There was an error with the resolution intent. Try again.
				client.connect();
			}
		} else {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorResult.getErrorCode(), parent, RC_SIGN_IN);
			if (errorDialog != null) {
				errorDialog.show();
			} else {
				new AlertDialog.Builder(parent).setMessage(message).setNeutralButton(android.R.string.ok, null).create()
						.show();
			}
		}
		return resolving;
	}
}
