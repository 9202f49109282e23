// Stand-in for Unity Ads 1.x's listener interface.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onFetchFailed();

	void onFetchCompleted();

	void onVideoStarted();

	void onVideoCompleted(String rewardItemKey, boolean skipped);

	void onHide();

	void onShow();
}
