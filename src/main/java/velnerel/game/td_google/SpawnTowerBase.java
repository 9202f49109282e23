/*
 * A spawn tower that starts at level 4, takes its sprite from animation 21 and its own row, and
 * runs a short cycle: build, spawn clip, spawnUnit when that clip ends, then idle. Masteries set
 * its extra range, its unit count and flag. spawnUnit puts a TimedAbilityUnit with code 910 into
 * the first free slot, and subclasses can override it. It does no shooting, targeting or leveling.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;

public class SpawnTowerBase extends SpawnTower {

	public SpawnTowerBase(BattleScreen game) {
		super(game);
		// Level 4 makes loadStats read record stage+5000 and skip the upgrade cost and bonus
		// damage.
		level = 4;
		flag = 0;
	}
	
	@Override
	void refreshStats()
	{
		loadStats();
		animBase = 30;
		
		try {
			if (sprite != null)
				sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimation(Component.assets.getAnimation(21));
			sprite.select(animBase, 100);
		} catch (Exception e) { }
		
		// loadStats resets range first unless wave is -1, so the bonus does not pile up over
		// repeated calls.
		range += game.findMastery(4060).getScore();
		unitCount = game.findMastery(4070).getScore() + 2;	
		flag = (game.findMastery(4080).getCurrentLevel() > 0)? 1 : 0;
	
		for (int i = 0; i < unitCount; ++i)		
			lastSpawnTime[i] = -999999;	
	}
	
	@Override
	final void shoot() { }

    @Override
    final boolean findTarget() { return false; }

    @Override
    final void levelUp() { }

	@Override
	public final void draw(final BitmapCanvas g) {
		// super.draw is not called, so Tower's empty-plate drawing for states 0 and 1 and
		// SpawnTower's clip cycle are both skipped.
		switch (state)
		{
		case 2:
			if (sprite.ended)
			{
				sprite.select(animBase + 2, 100);
				sprite.loop = false;
				setState(5);
			}
			break;
		case 5:
			if (sprite.ended)
			{
				spawnUnit();
				
				sprite.select(animBase + 1, 100);
				setState(6);
				
				BattleScreen.cancelRequested = false;
			}
			
			break;
		}
		
		drawSprite(g);
		
		// Starting a spawn sends the tower back through state 5, which then calls spawnUnit once
		// the clip ends.
		if ((state >= 6) && (spawnCount < unitCount) && isReady())
		{
			sprite.select(animBase + 2, 100);
			sprite.loop = false;
			setState(5);
		} 
		else if (state == 8)
			drawRange(g);		
	}
	
	void spawnUnit()
	{
		for (int i = 0; i < unitCount; ++i)
		{
			if (slotUsed[i] != 0) continue;
			
			TimedAbilityUnit unit = new TimedAbilityUnit(this, game2);
			unit.loadStats(910);
			unit.createSprite();
			addUnit(unit);
			
			break;
		}
	}
}
