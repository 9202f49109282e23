// Stand-in for Unity Ads 1.x: no ad network is reached. After init a video can be shown; show()
// plays a placeholder video to its end on the main thread and reports it through the listener
// (show, start, completed without a skip, hide), as the real service does. Only a test's own call
// to answerSkipped(true) makes the viewer skip it.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
	private static IUnityAdsListener listener;
	private static String zone;
	private static boolean skipped = false;

	/**
	 * Activity and gameId go unused and fetching always succeeds, whereas Unity Ads fetches over
	 * the network and may report onFetchFailed.
	 */
	public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		new Handler(Looper.getMainLooper()).post(adsListener::onFetchCompleted);
	}

	/** For tests only: whether the viewer skips the video. */
	public static void answerSkipped(boolean answer) {
		skipped = answer;
	}

	public static boolean canShow() {
		return listener != null;
	}

	public static void setZone(String zoneId) {
		zone = zoneId;
	}

	public static boolean show() {
		if (listener == null)
			return false;
		final IUnityAdsListener l = listener;
		final String key = zone;
		l.onShow();
		new Handler(Looper.getMainLooper()).post(() -> {
			l.onVideoStarted();
			l.onVideoCompleted(key, skipped);
			l.onHide();
		});
		return true;
	}
}
