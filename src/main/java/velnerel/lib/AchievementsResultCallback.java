/*
 * Collects the IDs of unlocked achievements from an achievements load result into the activity's
 * unlockedIds, and publishes how many there were in the static GooglePlusActivity.unlockedCount.
 */
package velnerel.lib;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

final class AchievementsResultCallback implements ResultCallback
{
	final GooglePlusActivity activity;
	
	AchievementsResultCallback(GooglePlusActivity activity)
	{
		this.activity = activity;
	}
	
	public void onResult(Result result)
	{
		// The cast assumes this callback was registered for an achievements load; any other Result
		// type throws ClassCastException.
		AchievementBuffer buf = ((Achievements.LoadAchievementsResult)result).getAchievements();
		int unlockedCount = 0;
		for (Achievement ac : buf)
		{
			// State 0 is STATE_UNLOCKED in the Play Games Achievement API.
			if (ac.getState() == 0)
			{
				activity.unlockedIds.add(ac.getAchievementId());
				unlockedCount++;
			}
		}
		// The buffer is closed to release its data. unlockedCount then holds how many unlocked
		// achievements this result contained.
		buf.close();
		// The count is overwritten, not added to, so it reflects only this result.
		GooglePlusActivity.unlockedCount = unlockedCount;
	}
}
