/*
 * Signs the player out of Play Games, clears the default Plus account and disconnects the client,
 * then tells any pending sign-out callback.
 */
package velnerel.lib;

import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

final class SignOutRunnable implements Runnable
{
	final GooglePlusActivity activity;
	
	SignOutRunnable(GooglePlusActivity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		// Disconnect comes last because the two sign-out calls go through the connected client.
		Games.signOut(activity.apiClient);
		Plus.AccountApi.clearDefaultAccount(activity.apiClient);
		activity.apiClient.disconnect();
		// the caller hears that the player is signed out
		if (activity.pendingSignOutCallback != null)
			activity.pendingSignOutCallback.onToggled(false);
	}
}
