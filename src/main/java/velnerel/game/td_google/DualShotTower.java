/*
 * A tower with two gun overlays that fire in turn. shoot picks overlay shotCount % 2, launches a
 * Missile from that side and plays a firing clip that faces the shot. draw runs the build
 * sequence, and then each frame it steps a finished firing clip back, draws both overlays and
 * calls tryAttack. levelUp moves the overlays into the next level's block of clips.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;

public final class DualShotTower extends Tower {
	
	/**
	 * Each level's overlay clips take a block of 16: 8 for overlay 0, then 8 for overlay 1.
	 */
	final int levelOffset = 16;
	
	AnimationPlayer[] dualAnims = new AnimationPlayer[2];
	int shotCount = 0;
	boolean[] fired = new boolean[2];

	public DualShotTower(BattleScreen game) {
		super(game);
		animBase = 0;
		canTargetAll = true;
		range = 150;
		state = 2;
		
		try {
			if (sprite != null)
				sprite = null;
			sprite = new AnimationPlayer();
			sprite.setAnimation(Component.assets.getAnimation(0));
			sprite.select(animBase, 2000);
			
			for (int i = 0; i < 2; ++i)
			{
				if (null != dualAnims[i])
					dualAnims[i] = null;
				
				dualAnims[i] = new AnimationPlayer();
				dualAnims[i].setAnimation(Component.assets.getAnimation(1));
				dualAnims[i].select(0, duration);
			}				
		} catch (Exception e) {
		}
	}	
	
	@Override
	final void shoot() {
		// Even counts fire from the left (spotX-5, spotY-35) and odd counts from the right
		// (spotX+10, spotY-40). shotCount goes up only when a missile is added, so a launch that
		// fails is retried on the same side.
		int i = shotCount % 2;
		int offset = i == 0? -5: 10;
		int x = spotX + offset;
		int y = spotY - 35 - (i == 0? 0: 5);
		
		Missile m = new Missile(game2, x, y, target);

        m.pathStartX += gameScreen.randomInRange(0, 10) - 5;
        m.pathStartY += gameScreen.randomInRange(0, 10) - 5;
		m.start(this, gameScreen.randomInRange(damageMin, damageMax));
        m.fast = rollCrit();
        m.actorType = 4;
        m.moveFromY = 10000;
        
        if (m.phase == 1)
			game2.addObject(m);
		else
			m = null;
        
        if (null != m)
        {
        	int shotAngle = (int) m.angle;        	
        	// Maps the angle to a direction offset. Under 45 or over 315 gives 4, under 135 gives
        	// 2, under 225 gives 6, and anything else gives 0. For example, 100 degrees gives 2.
        	int direction = (shotAngle < 45 || shotAngle > 315)?
        			4:
        			((shotAngle < 135)?
        					2:
        					(shotAngle < 225? 6: (shotAngle < 315? 0: 0)));
        	
        	// For example, at level 1, overlay 1 and 100 degrees the clip is 1 + 2 + 8 + 0 = 11.
        	dualAnims[i].select(1 + direction + 8 * i + (level - 1) * levelOffset, duration / 2);
        	fired[i] = true;
        	
        	++shotCount;
        }        	   
	}

	@Override
	public final void draw(final BitmapCanvas g) {
		super.draw(g);

		switch (state) {
		case 2:
			if (sprite.ended) {
				if (sprite.animId == animBase) {
					sprite.select(animBase + 1, 100);
					sound.play(16, false);
				} else {
					sprite.select(animBase + 2, 1000);
					
					dualAnims[0].select(0 + (level - 1) * levelOffset, duration);
					dualAnims[1].select(0 + (level - 1) * levelOffset + 8, duration);
					
					setState(6);
				}
			} else {
				drawProgress(g);
			}
		case 3:
		case 4:
		case 5:
		}

		if (state == 3) {
			sprite.select(animBase + 1 + 2 * (level - 1), 100);
			state = 4;
		}
		if (state == 4) {
			if (sprite.ended) {
				sprite.select(animBase + 2 + 2 * (level - 1), 100);

				setState(6);
			}
		}

		drawSprite(g);
		
		if (state >= 6)
		{
			// Overlays are drawn from 1 down to 0, so overlay 0 is drawn on top.
			for (int i = 1; i >= 0; --i)
			{
				if (fired[i] && dualAnims[i].ended)
				{
					dualAnims[i].select(dualAnims[i].animId - 1, duration);
					fired[i] = false;
				}
				
				dualAnims[i].draw(g, spotX, spotY + 30);
			}
		}
		
		if (state >= 6)
			tryAttack();
	}
	
	@Override
	final void levelUp() {
		super.levelUp();
		int a = (level - 1) * levelOffset;
				
		for (int i = 0; i < 2; ++i)
		{
			int b = a + 8 * i;
			
			// An overlay moves up 16 clips only when its clip lies below the new level's block.
			// For example, on reaching level 2, overlay 1 at clip 8 has b = 24 and moves to 24.
			if (b > dualAnims[i].animId)
				dualAnims[i].select(dualAnims[i].animId + 16, duration);
		}
	}
}
