/*
 * A tower that fields one CreepSpawner unit and lets the player move it, and never shoots or
 * targets. draw spawns the unit when a spawn clip ends in state 5. Once none is out and the
 * cooldown has passed, it starts a new spawn. onTouchUp sends the tower's live units to a tapped
 * valid point, and levelUp reloads their stats for the new level.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class GuardTower extends Tower {

	final int unitLimit = 1;
	int shotCount = 0;
	
	public GuardTower(BattleScreen game) {
		super(game);
		animBase = 17;
		isMultiTarget = true;		
		cooldown = 5000;
		range = 100;
		state = 2;
	}
	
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
		} catch (Exception e) {
		}
	}

	@Override
	final void shoot() { }

    @Override
    final boolean findTarget() { return false; }

	@Override
	void levelUp() {
		super.levelUp();

        for (int i = 0; i < game2.activeObjects.size(); ++i)
        {
        	MovingActor obj = (MovingActor) game2.activeObjects.get((int)i);
        	
        	if (obj.actorType != 2) continue;

        	Creep c = (Creep) obj;
        	
            if ((c.parentTower == this) && c.phase <= 6 )
            {
                // The stats code is 950 plus level-1, e.g. 951 at level 2, which is the same code
                // a fresh spawn uses.
                c.loadStats(950 + (level - 1));
                c.onStart();
            }
        }
	}

	@Override
	public void draw(final BitmapCanvas g) {
		super.draw(g);

		switch (state) {
		case 2:
			if (sprite.ended) {
				if (sprite.animId == animBase) {
					sprite.select(animBase + 1, 100);
					sound.play(16, false);
				} else {
					sprite.select(animBase + 3 + 3 * (level - 1), 100);
					
					setState(5);
				}
			} else {
				drawProgress(g);
			}
			break;
		// Case 3 starts the level's clip and then falls through into cases 4 and 5.
		case 3:
			sprite.select(animBase + 1 + 3 * (level - 1), 100);
			state = 4;
		case 4:
		case 5:
			if (sprite.ended) {
				// A unit is spawned only in state 5 and only while spawnCount is 0, so this path
				// fields at most one unit at a time.
				if ((state == 5) && spawnCount == 0)
				{
					CreepSpawner c = new CreepSpawner(this, game2);
					c.loadStats(950 + (level - 1));
					c.createSprite();
					c.phase = 8;
					c.typeCode = 1000;
					game2.addObject(c);
					++spawnCount;
					c.totalKills = 0;
				}
				
				sprite.select(animBase + 2 + 3 * (level - 1), 100);
				setState(6);
				// Clears the global cancel flag so that onTouchDown and onTouchUp handle touches
				// again.
				BattleScreen.cancelRequested = false;
			}

			break;
		}
		drawSprite(g);

		// isReady restarts the cooldown whenever it returns true, so it goes last and is called
		// only once the state and count tests pass.
		if ((state >= 6) && spawnCount <= 0 && isReady()) {
			sprite.select(animBase + (level - 1) * 3 + 3, 100);
			setState(5);
			BattleScreen.cancelRequested = false;
		} else if (state == 8)
			drawRange(g);

	}
	
	@Override
	public boolean onTouchUp(int x, int y)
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
			            
			            if (c.target != null)
			            {
			            	// Clears the target's own target field before the unit is sent away.
			            	c.target.target = null;
			            }
			            
			            ang = (int) Geometry.angle(c.posX, c.posY, x, y);
			            dist = (int) Geometry.distance(c.posX, c.posY, x, y);
	
			            // Each unit moves in a straight line from where it stands, and all of them
			            // go to the same tap point.
			            c.moveTo(c.posX, c.posY, ang, dist, 0);
			        }			
				}
				else if (state == 8)
					game2.addEffect(x, y, 8);

				// State 8 always returns to 6 after a tap, whether or not the tap hit a valid
				// spot.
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
