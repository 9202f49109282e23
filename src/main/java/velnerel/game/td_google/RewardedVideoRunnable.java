/*
 * Tries to show a rewarded video through Unity Ads, or sends a fixed text message when
 * StageScreen2.canShowAd refuses.
 */
package velnerel.game.td_google;

import com.unity3d.ads.android.UnityAds;

import velnerel.lib.GameView;

final class RewardedVideoRunnable implements Runnable {
	final StageScreen2 game;

	RewardedVideoRunnable(final StageScreen2 game) {
		this.game = game;
	}

	@Override
	public final void run() {
		if (!StageScreen2.canShowAd()) {
			GameView.sendText("더 이상 시청할 수 있는 동영상 광고가 없습니다.");
		} else {
			++this.game.adRotation;
			// adRotation picks which of two slots is tried first: with adRotation 3, i=0 tries
			// slot 1, which has no case, and i=1 tries slot 0; setting i to 2 ends the loop after
			// a show.
			for (int i = 0; i < 2; ++i) {
				switch ((this.game.adRotation + i) % 2) {
					case 0: {
						if (UnityAds.canShow()) {
							UnityAds.setZone("rewardedVideoZone");
							UnityAds.show();
							i = 2;
							break;
						}
						break;
					}
				}
			}
		}
	}
}
