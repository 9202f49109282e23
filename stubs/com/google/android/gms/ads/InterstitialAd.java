// Stand-in for Google Mobile Ads' InterstitialAd: no ad network is reached. A load with an ad unit
// set makes a placeholder ad ready; show() counts the showing and spends the ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public static int shown;
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		// The ad is ready at once here; the real ad loads asynchronously.
		loaded = adUnitId != null && request != null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			shown++;
			loaded = false;
		}
	}
}
