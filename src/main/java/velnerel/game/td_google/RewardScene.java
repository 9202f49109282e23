/*
 * Plays an animation that sounds once on frame 7 and frees its images when it ends. It then moves
 * to state 2, where the next draw damages every creep by amount. If mastery 1042 has a level, each
 * creep is also frozen with a percent chance equal to that mastery's score, for mastery 1052's
 * score plus 5000. The scene then returns to 0.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;
import velnerel.lib.anim.SpriteCache;

/**
 * Animation that damages every creep and may freeze them.
 */
final class RewardScene extends Scene
{
	/**
	 * Keeps the frame-7 sound from repeating while the animation stays on that frame; it is
	 * cleared when the animation ends.
	 */
	boolean soundPlayed = false;
	
	// 完成时间
	long doneTime = 0L;
	
	public RewardScene(BattleScreen game)
	{
		super(game);
	}
	
	@Override
	final void start()
	{
		try
		{
			if (animation != null)
				animation = null;
			animation = new AnimationPlayer();
			animation.setAnimation(Component.assets.getAnimation(19));
			animation.select(0, 50);
		}
		catch (Exception e)
		{
			System.out.println("Exception e:" + e);
		}
	}
	
	@Override
	final void draw(BitmapCanvas canvas)
	{
		if (state != 0)
		{
			if (state == 1)
			{
				animation.draw(canvas, x, y);
				if(animation.frameIndex == 7 && !soundPlayed)
				{
					Component.sound.play(11, false);
					soundPlayed = true;
				}
				else if (animation.ended)
				{
					soundPlayed = false;
					state = 2;
					// 释放图像资源
					for (int i = 0; i < 18; i++)
					{
						String name = "mmr/" + SpriteCache.animNames[19];
						Component.spriteSheet.removeImageNamed(name, i);
					}
					Component.assets.removeAnimation(19);
					animation = null;
					doneTime = GameClock.getElapsedTime() + 100L;
				}
			}
			else if (state == 2)
			{
				LevelProgress freezeMastery = Component.game.findMastery(1042);
				LevelProgress freezeTimeMastery = Component.game.findMastery(1052);
				// A level of 0 turns freezing off, so no roll is made.
				boolean freezable = (freezeMastery.getCurrentLevel() > 0 ? true : false);

				// 对所有怪物造成伤害，并按精通几率冻结
				for (int i = 0; i < game.activeObjects.size(); i++)
				{
					MovingActor actor = (MovingActor) game.activeObjects.get(i);
					if (actor.actorType == 3)
					{
						Creep creep = (Creep) actor;
						creep.applyDamage(1, amount, false, true);
						if (freezable)
						{
							// Example: a score of 30 freezes on results 0 to 29.
							if (Component.gameScreen.randomBelow(100) < freezeMastery
									.getScore())
							{
								// Example: a score of 2000 gives a freeze of 7000.
								creep.freeze(freezeTimeMastery.getScore() + 5000);
							}
						}
					}
				}
				state = 0;
			}
		}
	}
}
