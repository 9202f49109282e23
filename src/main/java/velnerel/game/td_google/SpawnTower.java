/*
 * A tower that places up to unitCount ShooterUnits around a rally point, which the player can
 * move. Each unit holds a slot. slotUsed marks the taken slots and lastSpawnTime keeps each slot's
 * last spawn, so the cooldown in isReady runs per free slot. draw runs the build, spawn and idle
 * clips, and addUnit starts a new unit at the tower and sends it to its slot's offset from
 * targetX, targetY. onTouchUp moves the rally point and redirects live units, and levelUp reloads
 * their stats.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class SpawnTower extends Tower {
	
	/**
	 * Both arrays hold 10 slots. Loops go up to unitCount, so unitCount must not exceed 10.
	 */
	long[] lastSpawnTime; 
	int[] slotUsed;
	int unitCount;
	public SpawnTower(BattleScreen game) {
		super(game);
		
		lastSpawnTime = new long[10];
		slotUsed = new int[10];
		unitCount = 2;
		animBase = 7;
		isMultiTarget = true;
		state = 2;
		spawnCount = 0;
	}
	
	/**
	 * (dx,dy) pairs, one per slot. Slot k uses entries 2k and 2k+1, e.g. slot 1 gets (-15,-15).
	 * The fifth slot, for the fifth unit that masteries 4099 and 4071 allow, is the point itself.
	 */
	public static int[] OFFSETS = { -15, 15, -15, -15, 15, -15, 15, 15, 0, 0 };
	
	@Override
	void refreshStats()
	{
		loadStats();
		try {
			if (sprite != null)
				sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimation(Component.assets.getAnimation(0));
			sprite.select(animBase, 2000);		
		} catch (Exception e) { }
		
		// The slot count is mastery 4099's score plus 2.
		unitCount = game.findMastery(4099).getScore() + 2;
		cooldownReduction = game.findMastery(4030).getScore();
		
		// A start time far in the past makes each slot ready at once.
		for (int i = 0; i < unitCount; ++i)		
			lastSpawnTime[i] = -999999;			
	}
	
    @Override
    void shoot() { }
    @Override
    boolean findTarget() { return false; }

	@Override
	void levelUp() {
		super.levelUp();
		
        // Re-levels this tower's own live units (actorType 2, phase up to 6) to code 900+level-1 and
        // restarts them.
        for (int i = 0; i < game2.activeObjects.size(); ++i)
        {
        	MovingActor obj = (MovingActor) game2.activeObjects.get((int)i);
        	
        	if (obj.actorType != 2) continue;

        	Creep c = (Creep) obj;
        	
            if ((c.parentTower == this) && c.phase <= 6 )
            {
                c.loadStats(900 + (level - 1));
                c.onStart();
            }
        }
	}
	
	@Override
	public void draw( BitmapCanvas g)
	{
		super.draw( g );
		
		switch (state)
		{
			case 2:
				if (sprite.ended)
				{
					// Here case 2 does not check for animBase: as soon as any clip ends, it goes
					// to the idle clip.
					sprite.select(animBase + 2 + 3 * (level - 1), 100);
					setState(6);
				}
				else
					drawProgress( g );
				
				break;
			case 3:
				sprite.select(animBase + 1 + 3 * (level - 1), 100);				
				state = 4;				
			case 4:
			case 5:
				if (sprite.ended)
				{
					// Only state 5 spawns, into the first free slot. State 4 just finishes the
					// upgrade clip.
					if (state == 5)
						for (int i = 0; i < unitCount; ++i)
						{
							if (slotUsed[i] != 0) continue;
							
							ShooterUnit sh = new ShooterUnit(this, game2);
							sh.loadStats(900 + (level - 1));
							sh.createSprite();
							addUnit(sh);
							
							break;
						}
					
					sprite.select(animBase + 2 + 3 * (level - 1), 100);
					setState(6);
					
					BattleScreen.cancelRequested = false;
				}
				
				break;
		}
		
		drawSprite( g ) ;
		
		// isReady goes last because, when it returns true, it takes a slot's timer.
		if ((state >= 6) && (spawnCount < unitCount) && isReady())
		{
			sprite.select(animBase + (level - 1) * 3 + 3, 200);
			sprite.loop = false;
			setState(5);
			BattleScreen.cancelRequested = false;
		}
		else if (state == 8)
			drawRange(g);
		
	}
	
	@Override
	final boolean isReady()
	{
		boolean b = false;
		long t = 0;
		
		for (int i = 0; i<unitCount; ++i)
		{		
			if (slotUsed[i] != 0) continue;
			
			// A slot is ready once its last spawn plus cooldown is before now. For example, with
			// cooldown 5000 and a spawn at 1000, it is ready after 6000. Setting the slot's time
			// to now means each call arms at most one spawn.
			t = lastSpawnTime[i] + cooldown;
			if (t < GameClock.getElapsedTime())
			{
				b = true;
				lastSpawnTime[i] = GameClock.getElapsedTime();
				break;
			}
			
		}
		
		return b;
	}
	
	final void addUnit(Creep c)
	{
		// first free slot, or slot 0 when all are taken
		int spotIndex = 0;
		
		// Scans all 10 slots, not only the first unitCount.
		for (int i = 0; i < slotUsed.length; ++i)
		{
			if (slotUsed[i] == 0)
			{
				spotIndex = i;
				break;
			}
		} 
		
		// typeCode also serves as the slot index, which onTouchUp uses to keep each unit on its
		// own offset.
		c.typeCode = spotIndex;
		slotUsed[c.typeCode] = 1;
		
		int gx = targetX + OFFSETS[c.typeCode * 2];
		int gy = targetY + OFFSETS[c.typeCode * 2 + 1];
		
		int ang =(int) Geometry.angle(spotX, spotY, gx, gy);
		
		// The unit starts 31 px below the center when the angle to its goal is over 90 and up to
		// 270, and 10 px below otherwise.
		int y = spotY + (ang > 90 && ang <= 270? 31: 10);
		c.posX = spotX;
		c.posY = y;
		
		int a = (int) Geometry.angle(spotX, y, gx, gy);
		int d = (int) Geometry.distance(spotX, y, gx, gy);
		
		c.moveTo(spotX, y, a, d, 0);
		
		game2.addObject(c);
		
		// spawnCount goes up with each addUnit. draw stops starting spawns once it reaches
		// unitCount.
		++spawnCount;
	}
	
	@Override
	public final boolean onTouchUp(int x, int y)
	{
		boolean r = false;
		if (super.onTouchUp(x, y))
			r = true;
		else
			switch (state)
			{
				case 1:
				case 7:
				case 8:
					
					if (hitTest(x, y))
					{
						targetX = x;
						targetY = y;
						
						game2.addEffect(x, y, 7);
						
				        for (int i = 0; i < game2.activeObjects.size(); ++i)
				        {
				        	MovingActor obj = (MovingActor) game2.activeObjects.get((int)i);
				        	
				        	if (obj.actorType != 2) continue;

				        	Creep c = (Creep) obj;
				        	
				            if (c.parentTower != this || c.phase > 6)
				            	continue;
				            
				            int ang = 0;
				            int dist = 0;
				            
				            // Each unit goes to the tap point plus its slot's offset, e.g. slot 0
				            // goes to (x-15, y+15).
				            ang = (int) Geometry.angle(c.posX, c.posY, SpawnTower.OFFSETS[c.typeCode*2] + x, SpawnTower.OFFSETS[c.typeCode*2+1] + y);				            
				            dist = (int) Geometry.distance(c.posX, c.posY, SpawnTower.OFFSETS[c.typeCode*2] + x, SpawnTower.OFFSETS[c.typeCode*2+1] + y);

				            c.moveTo(c.posX, c.posY, ang, dist, 0);
				        }			
					}
					else if (state == 8)
						game2.addEffect(x, y, 8);
					if (state == 8)
					{
						setState(6);
						BattleScreen.cancelRequested = false;
					}

					break;
			}
		
		return r;
	}
}
