/*
 * Base class for placed towers. It holds stats, state and a sprite, loads stats from prefs
 * records, draws build progress and range, and handles taps that open the tower's menu. place sets
 * the position and wave and then calls refreshStats. In subclasses, draw calls tryAttack each
 * frame, which checks isLocked, then isReady, which restarts the cooldown, then findTarget and
 * last shoot. Subclasses use state 2 for the build, 3 to 5 for upgrade and spawn clips, 6 for
 * active and 8 for showing range.
 */
package velnerel.game.td_google;

import android.graphics.Bitmap;

import java.util.ArrayList;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;

public class Tower extends Component {
	int animBase;
	int state, prevState;
	int range, cooldown, damage, duration, damageMin, damageMax, wave, spawnCount, critical, slot, level, stage, flag, critChance;
	int typeIndex, upgradeCost, hpBase, targetMode;
	int baseRange;
	
	boolean isLocked, isMultiTarget;
	int targetX, targetY;
	
	AnimationPlayer sprite;
	Creep target;
	BattleScreen game2;
    
	long startTime;
    long nextFireTime;
	int cooldownReduction;
	
	boolean canTargetAll;
	
	public Tower(BattleScreen game)
	{
		animBase = 0;
		level = 0;
		flag = 0;
		cooldownReduction = 0;
		baseRange = 80;
		duration = 100;
		critical = 0;
		slot = 0;
		sprite = null;
		targetMode = 0;
		isMultiTarget = false;
		targetX = 0;
		targetY = 0;
		game2 = game;
		isLocked = false;
		canTargetAll = false;
		target = null;
		prevState = 0;
		state = 0;
		range = 100;
		cooldown = 1000;
		startTime = GameClock.getElapsedTime();
	}
	
	void refreshStats()
	{
		loadStats();
	}	
	
	final void loadStats()
	{
		if (wave == -1) return;
		
		// Below level 3, stats come from record 1000*(wave+1)+zl, e.g. wave 1 at level 2 reads
		// 2001. From level 3 on they come from stage+5000. Level 0 gives zl -1, e.g. record 999
		// for wave 0.
		int zl = level - 1;

		BattleScreen.loadGame(1000);
		
		if (zl < 3)
			prefs.seekEntry(1000 * (wave + 1) + zl);
		else
			prefs.seekEntry(stage + 5000);
		
		damageMin = prefs.getValue(1);
		damageMax = prefs.getValue(2);
		cooldown = prefs.getValue(3);
		range = prefs.getValue(4);
		critChance = prefs.getValue(5);
		damage = 0;
		
		// The upgrade cost and the flat damage bonus are read only below level 3, from record
		// 1000*(wave+1)+level, e.g. wave 0, level 1 reads 1001.
		if (level < 3)
		{
			// The flat bonus mastery depends on the wave: 2022 for wave 0, 3022 for wave 1, and
			// none from wave 2 on.
			final int tdb[] = { 2022, 3022 };

			prefs.seekEntry(1000 * (wave + 1) + level);
			upgradeCost = GameUtil.toScaled(prefs.getValue(0));
			int bonus = game.findMastery(30).getScore();
			
			// Item 30 is taken as a percent cut of the cost, worked on the unscaled value and then
			// scaled back.
			if (bonus > 0)
				upgradeCost -= GameUtil.toScaled(bonus * GameUtil.fromScaled(upgradeCost) / 100);
			
			// Field 4 of the cost record is added to the mastery score to give damage.
			bonus = prefs.getValue(4);

			damage = (wave < 2 ? game.findMastery(tdb[wave]).getScore() : 0) + bonus;
		}
	}
	
	/**
	 * Sets wave before refreshStats, which reads it. The box is 100x100 around (x,y), and
	 * spotY holds the center y.
	 */
	final void place(final int x, final int y, final int type, final int gx, final int gy, final int wave )
	{
		this.wave = wave;
		left = x - 50;
		top = y - 50;
		width = 100;
		height = 100;
		spotX = x;
		spotY = y;
		
		if (type != -1)
		{
			typeIndex = type;
			// A type index puts the rally point 80 px from the center along that angle, while -1
			// takes gx, gy as given.
			targetX = spotX + (int) (80 * Geometry.cosAngle(typeIndex));
			targetY = spotY + (int) (80 * Geometry.sinAngle(typeIndex));
		}
		else
		{
			targetX = gx;
			targetY = gy;
		}
		
		refreshStats();
	}

	void levelUp() {
		++level;
	}

	final boolean hitTest( final int x, final int y )
	{
		// Needs the stage image to be loaded. The point must lie inside the image and inside the
		// range ellipse, whose vertical radius is 0.8 of range.
		Bitmap imgBuffer = game2.stageFile.getImage().bitmap;
		
		// magenta pixels mark valid spots
		return (x >= 0) && (y >= 0) && (x < imgBuffer.getWidth()) && (y < imgBuffer.getHeight())
		&& (-65281 == imgBuffer.getPixel(x, y))
		&& Geometry.isInEllipse(spotX, spotY, range, (int) (range * 0.8), x, y);
	}

	final boolean rollCrit()
	{
		// Compares a roll from 0 to 100 with critChance, which is taken as a percent.
		return gameScreen.randomInRange(0, 100) <= critChance;
	}

	final void setState(final int s)
	{
		prevState = state;
		state = s;
	}

	@Override
	public void draw( BitmapCanvas g )
	{
        switch (state)
        {
        case 0:
    	case 1:
    		if (pressed) g.setAlpha(128);   			
    		spriteSheet.drawImageAlpha(g, 3, 0, spotX, spotY, 3);
    		g.setAlpha(255);
        	break;
    	}
	}

	final void drawSprite(BitmapCanvas g )
	{	
		// Dims only while pressed in state 6, hides the base plate during the build in state 2,
		// and always puts alpha back to 255.
		if (state == 6 && pressed) g.setAlpha(128); 
		if (state != 2) spriteSheet.drawImageAlpha(g, 1, 8, spotX, spotY + 15, 3); 
		sprite.draw(g, spotX, spotY + 30); 
		g.setAlpha(255);
	}

	final void drawProgress(BitmapCanvas g)
    {
    	// Draws only while the first build clip plays.
    	if (sprite.animId != animBase) return;
    	
    	final int prog = (int) (GameClock.getElapsedTime() - startTime);
    	final int y = spotY + 32;
    	
    	spriteSheet.drawImage(g, 1, 5, spotX - 45, y);
    	g.pushClip();
    	// The bar width grows 89 px over the first frame delay since startTime. For example, with
    	// a delay of 2000, 1000 ms in gives 44 px.
    	g.setClip(spotX - 45, y, prog * 89 / sprite.frameDelays[0], 15);
    	spriteSheet.drawImage(g, 1, 6, spotX - 45, y);
    	g.popClip();
    }

    boolean isReady()
    {
        // Returns true at most once per cooldown, because a true result restarts the timer.
        if (nextFireTime > GameClock.getElapsedTime()) return false;

        resetCooldown();
        return true;
    }

    final void resetCooldown()
    {
        // For example, with cooldown 1000 and reduction 200, a call at 5000 sets the next fire
        // time to 5800.
        nextFireTime = GameClock.getElapsedTime() + cooldown - cooldownReduction;
    }

    final void tryAttack( )
    {
        if (isLocked) return;
        if (!isReady()) return;
        if (findTarget()) shoot();
    }

	/**
	 * Clears target first, so a failed search leaves it null. Only objects with actorType 3 and
	 * phase up to 4 count. Tier 777 counts only when flagged, and tier 200 or more only with
	 * canTargetAll. Strict comparisons keep the earlier entry on ties.
	 */
	boolean findTarget()
    {    	
    	ArrayList activeObjects = game2.activeObjects;
    	int i;
    	double bestDistance = 0;
    	MovingActor b;
    	Creep c, t;
    	boolean found = false;
        t = target = null;
        
        int radiusY = (int)(range * 0.8);

        for (i = 0; i < activeObjects.size(); i++)
        {
            b = (MovingActor) activeObjects.get(i);

            if (b.actorType != 3) continue;
            
            c = (Creep) b;

            if (c.phase > 4) continue;
            if (!(((c.tier != 777) && (c.tier < 200 || canTargetAll)) || ((c.tier == 777) && (c.flagged)))) continue;

            if (!Geometry.isInEllipse(spotX, spotY, range, radiusY, c.posX, c.posY))
                continue;

            double d;
            
            // Ranks creeps by each one's own distance field, not by its distance from the tower.
            d = c.distance;
            
            // the focused enemy always wins; otherwise targetMode 0 takes the largest distance, other modes the smallest
            if (null == t)
            {
            	t = c;
            	bestDistance = d;
            	
           		if (game2.focusedEnemy == c)
           			break;
            	
            	continue;
            }
            
            if (game2.focusedEnemy == c)
            {
            	t = c;
            	break;
            }
            
            if (targetMode == 0)
            {
                if (d > bestDistance)
                {
                    t = c;
                    bestDistance = d;
                }
            }
            else if (d < bestDistance)
            {
            	t = c;
            	bestDistance = d;
            }
        }
        
        if (t != null)
        {
            found = true; 
        	// The snapshot is taken only on the chosen target.
        	t.recordSnapshot();
            target = t;
        }
        
        return found;
    }

    void shoot() { }

    final void drawRange(BitmapCanvas g)
    {
        // Drawn only past state 1, so an empty spot shows no circle.
        if (state > 1) drawCircle(g, range, 0x8000);
    }

	final void drawCircle(BitmapCanvas g, final int radius, final int color )
    {
		g.setAlpha(64);
		g.setColor(color);

        // The ellipse matches the one in hitTest and findTarget, 2*range wide and 1.6*range high.
        // For example, range 100 spans 200 by 160, starting at spotY-80.
        int t = (int)(spotY - radius * 0.8);
        int q = (int)(radius*1.6);

        g.fillArc(spotX - radius, t, radius * 2, q, 0, 360);

        g.setAlpha(0xff);

        g.drawEllipse((float) (spotX - radius), (float) t, (float) (radius * 2), (float) q);
    }

	@Override
	public final boolean onTouchDown(int x, int y) {
		boolean r = false;
		if (!BattleScreen.cancelRequested) {
			// Only states 0 and 6 take a press. The press is recorded in TouchFocus so that
			// onTouchUp acts only when the release lands on the same tower.
			switch (state) {
			case 0:
			case 6:
				if (locked)
					return false;
				if (!contains(x, y))
					break;
				pressed = true;
				TouchFocus.pressedTower = this;
				r = true;
				break;
			}
		}
		return r;
	}

	@Override
	public final boolean onTouchMove(int x, int y) {
		return false;
	}

	@Override
	public boolean onTouchUp(final int x, final int y) {
		boolean r = false;
		// pressed is cleared on every release, even when the release is cancelled or comes in
		// another state.
		pressed = false;
		if (!BattleScreen.cancelRequested) {
			switch (state) {
			case 0:
				if (locked)
					return false;
				if (!((TouchFocus.pressedTower == this) && contains(x, y)))
					break;
				BattleScreen.phaseTick = 1;
				BattleScreen.selectedUnit = this;
				BattleScreen.phaseType = 1;
				BattleScreen.phaseStart = GameClock.getElapsedTime();
				if (null != action)
					action.fire();
				TouchFocus.pressedTower = null;
				r = true;
				break;
			case 6:
				if (locked)
					return false;
				if (!((TouchFocus.pressedTower == this) && contains(x, y)))
					break;
				BattleScreen.phaseTick = 1;
				BattleScreen.selectedUnit = this;
				// An empty spot opens phase type 1, and an active tower opens 2 below level 4 or 3
				// from level 4 on.
				BattleScreen.phaseType = level < 4 ? 2: 3;
				BattleScreen.phaseStart = GameClock.getElapsedTime();
				if (action != null)
					action.fire();
				TouchFocus.pressedTower = null;
				r = true;
				break;
			}
		}
		return r;
	}
}
