/*
 * A spawn tower that keeps SpawnTowerBase's draw cycle but uses its own animation row, its own
 * masteries and its own unit kind. refreshStats reloads stats, rebuilds the sprite from animation
 * 21 and makes every slot ready at once. spawnUnit puts a TargetingUnit loaded with code 920 into
 * the first free slot, where addUnit places it.
 */
package velnerel.game.td_google;

import velnerel.lib.anim.AnimationPlayer;

public final class AdvancedSpawnTower extends SpawnTowerBase {

	public AdvancedSpawnTower(BattleScreen game) {
		super(game);
	}

	@Override
	final void refreshStats()
	{
		loadStats();
		animBase = 33;
		
		try {
			if (sprite != null)
				sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimation(Component.assets.getAnimation(21));
			sprite.select(animBase, 100);
		} catch (Exception e) { }
		
		// The slot count is mastery 4071's score plus 2, so a score of 0 gives 2 slots. It indexes
		// lastSpawnTime, which holds 10 entries, so the count must stay at 10 or below.
		unitCount = game.findMastery(4071).getScore() + 2;	
		flag = (game.findMastery(4081).getCurrentLevel() > 0)? 1 : 0;
	
		for (int i = 0; i < unitCount; ++i)		
			lastSpawnTime[i] = -999999;	
	}
    
    @Override
    final void spawnUnit()
    {
        for (int i = 0; i < unitCount; ++i)
        {
            if (slotUsed[i] != 0) continue;

            TargetingUnit sh = new TargetingUnit(this, game2);
            sh.loadStats(920);
            sh.createSprite();
            addUnit(sh);

            break;
        }
    }
}
