/*
 * Tracks whether a Unity Ads video was watched to the end, and grants the video reward only when
 * the ad is closed.
 */
package velnerel.lib;

import com.unity3d.ads.android.IUnityAdsListener;

import velnerel.game.td_google.Component;

final class AdsListener implements IUnityAdsListener
{
	final ArmActivity activity;
	
	AdsListener(ArmActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onFetchFailed()
	{
	}
	
	@Override
	public final void onFetchCompleted()
	{
	}
	
	@Override
	public final void onVideoStarted()
	{
	}
	
	@Override
	public final void onVideoCompleted(String rewardItemKey, boolean skipped)
	{
		// A skipped video clears the flag, so no reward follows.
		activity.rewardPending = !skipped;
	}
	
	@Override
	public final void onHide()
	{
		if (activity.rewardPending)
		{
			Component.game.giveVideoReward();
			// Clearing after the reward means a second hide gives nothing.
			activity.rewardPending = false;
		}
	}
	
	@Override
	public final void onShow()
	{
		// A new ad starts with no flag left over from an earlier one.
		activity.rewardPending = false;
	}
}
