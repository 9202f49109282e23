/*
 * A tower that fires a charged shot in steps once its build clip ends. shoot sets a 2000 ms
 * cooldown, locks the tower and starts a wind-up clip. draw then moves phase2 on each time a clip
 * ends, and on the second step it launches a Tower2 projectile at the target and unlocks. isLocked
 * stops tryAttack from starting a new shot while a shot is still running.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;

public final class ChargeTower extends Tower {

	public ChargeTower(BattleScreen game) {
		super(game);
		
		animBase = 27;
		range = 200;
		state = 2;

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
	final void shoot() {
		cooldown = 2000;
		isLocked = true;
		// Each level moves the clip index by 4, e.g. level 2 with animBase 27 gives 27 + 3 + 4 =
		// 34.
		sprite.select(animBase + 3 + 4 * (level - 1), 50);
        
        phase2 = 1;
	}
	
	int phase2 = 0;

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
					
					setState(6);
				}
			} else {
				drawProgress(g);
			}
		// Case 2 falls through into empty cases, so the switch does nothing beyond case 2.
		case 3:
		case 4:
		case 5:
		}

		if (state == 3) {
			sprite.select(animBase + 1 + 4 * (level - 1), 100);
			state = 4;
		}
		if (state == 4) {
			if (sprite.ended) {
				sprite.select(animBase + 2 + 4 * (level - 1), 100);
				setState(6);
			}
		}

		drawSprite(g);
		
		if (state >= 6)
		{
			if (phase2 == 1 && sprite.ended)
			{
				// After the wind-up ends, moves one clip on, e.g. from 34 to 35 at level 2.
				sprite.select(sprite.animId + 1, 50);
				++phase2;
			}
			else if (phase2 == 2 && sprite.ended)
			{
				// Goes back two clips, e.g. from 35 to 33, which is animBase + 2 + 4*(level-1),
				// the clip that the upgrade path also sets.
				sprite.select(sprite.animId - 2, 50);
				target.recordSnapshot();
				
				// The projectile starts 35 px above spotY, and its path start is moved by a random
				// amount of about 5 px each way. It is added only if startAt left it in phase 1.
				Tower2 m = new Tower2(game2, spotX, spotY + 30 - 65, target);
		        m.pathStartX += gameScreen.randomInRange(0, 10) - 5;
		        m.pathStartY += gameScreen.randomInRange(0, 10) - 5;
				m.startAt(this, level, gameScreen.randomInRange(damageMin, damageMax));
		        m.fast = rollCrit();
		        m.actorType = 6;
		        m.moveFromY = 10000;
		        if (m.phase == 1)
		        	game2.addObject(m);

		        isLocked = false;
		        phase2 = 0;
			}
		}
		
		if (state >= 6)
			tryAttack();
	}
}
