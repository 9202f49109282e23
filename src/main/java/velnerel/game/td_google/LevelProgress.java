/*
 * Holds one item's level state: uid, currentLevel bounded by maxLevel, a multiplier that turns
 * levels into score and reward, and appearState. Values are stored per slot under keys such as
 * "3_nMaxLevel", or read from a RecordStore in the order uid, maxLevel, currentLevel, appearState.
 * multiplier is not stored, so it must be set again after loading. While BattleScreen.godMode is
 * on, the level and score read as 0 without changing the stored level.
 */
package velnerel.game.td_google;

import android.content.SharedPreferences;

import velnerel.lib.RecordStore;

public final class LevelProgress
{
    private int uid;
    private int currentLevel;
    private int maxLevel;
    private int multiplier;
    private int appearState;

    public LevelProgress()
    {
        uid = 0;
        currentLevel = 0;
        maxLevel = 0;
        multiplier = 0;
        appearState = 0;
    }

    /**
     * The read order differs from the field order: maxLevel comes before currentLevel. Like the
     * other persistence methods, it returns false.
     */
    public final boolean readFrom(RecordStore store)
    {
        uid = store.readInt();
        maxLevel = store.readInt();
        currentLevel = store.readInt();
        appearState = store.readInt();
        return false;
    }

    public final boolean loadFrom(int slot, SharedPreferences sharedpreferences)
    {
        StringBuilder stringbuilder = new StringBuilder(String.valueOf(slot));
        uid = sharedpreferences.getInt((new StringBuilder(String.valueOf(stringbuilder.append("_UID").toString()))).toString(), 0);
        StringBuilder stringbuilder1 = new StringBuilder(String.valueOf(slot));
        maxLevel = sharedpreferences.getInt((new StringBuilder(String.valueOf(stringbuilder1.append("_nMaxLevel").toString()))).toString(), 0);
        StringBuilder stringbuilder2 = new StringBuilder(String.valueOf(slot));
        currentLevel = sharedpreferences.getInt((new StringBuilder(String.valueOf(stringbuilder2.append("_nCurrentLevel").toString()))).toString(), 0);
        StringBuilder stringbuilder3 = new StringBuilder(String.valueOf(slot));
        appearState = sharedpreferences.getInt((new StringBuilder(String.valueOf(stringbuilder3.append("_nAppearState").toString()))).toString(), 0);
        return false;
    }

    public final boolean saveTo(int slot, android.content.SharedPreferences.Editor editor)
    {
        StringBuilder stringbuilder = new StringBuilder(String.valueOf(slot));
        editor.putInt((new StringBuilder(String.valueOf(stringbuilder.append("_UID").toString()))).toString(), uid);
        StringBuilder stringbuilder1 = new StringBuilder(String.valueOf(slot));
        editor.putInt((new StringBuilder(String.valueOf(stringbuilder1.append("_nMaxLevel").toString()))).toString(), maxLevel);
        StringBuilder stringbuilder2 = new StringBuilder(String.valueOf(slot));
        editor.putInt((new StringBuilder(String.valueOf(stringbuilder2.append("_nCurrentLevel").toString()))).toString(), currentLevel);
        StringBuilder stringbuilder3 = new StringBuilder(String.valueOf(slot));
        editor.putInt((new StringBuilder(String.valueOf(stringbuilder3.append("_nAppearState").toString()))).toString(), appearState);
        return false;
    }

    /**
     * currentLevel restarts at 0, while appearState keeps its old value.
     */
    final void init(int uid, int maxLevel, int multiplier)
    {
        this.uid = uid;
        currentLevel = 0;
        this.maxLevel = maxLevel;
        this.multiplier = multiplier;
    }

    /**
     * Sets level 1, capped at maxLevel, so a maxLevel of 0 leaves the level at 0.
     */
    final void unlockFirstLevel()
    {
        currentLevel = 1;
        if(currentLevel < 0)
            currentLevel = 0;
        else
        if(currentLevel > maxLevel)
            currentLevel = maxLevel;
    }

    /**
     * Negative values become 0. currentLevel is not re-clamped to the new maximum.
     */
    final void setMaxLevel(int maxLevel)
    {
        this.maxLevel = maxLevel;
        if(this.maxLevel < 0)
            this.maxLevel = 0;
    }

    final void setMultiplier(int multiplier)
    {
        this.multiplier = multiplier;
    }

    final void setAppearState(int appearState)
    {
        this.appearState = appearState;
    }

    final int getAppearState()
    {
        return appearState;
    }

    final int getUid()
    {
        return uid;
    }

    final int getCurrentLevel()
    {
        int level;
        if(BattleScreen.godMode)
            level = 0;
        else
            level = currentLevel;
        return level;
    }

    final int getMaxLevel()
    {
        return maxLevel;
    }

    final int getMultiplier()
    {
        return multiplier;
    }

    final int getScore()
    {
        int score;
        if(BattleScreen.godMode)
            score = 0;
        else
            score = multiplier * currentLevel;
        return score;
    }

    /**
     * Value of the next level, capped at the maximum. For example, current 2, max 5 and multiplier
     * 10 give 30, and current 5 gives 50.
     */
    final int getReward()
    {
        int next = 1 + currentLevel;
        int level;
        if(maxLevel < next)
            level = maxLevel;
        else
            level = next;
        return level * multiplier;
    }

    final void advanceLevel()
    {
        currentLevel = 1 + currentLevel;
        if(currentLevel > maxLevel)
            currentLevel = maxLevel;
    }
}
