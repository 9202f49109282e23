/*
 * Runs a drop animation in stages. State 1 moves it down from originY by y over one second of game
 * time. State 2 plays one of two landing clips. State 3 shifts x to the impact point, plays the
 * impact clip and spawns damage texts, and on frame 4 it hits creeps inside an ellipse with damage
 * falling off by distance. The scene returns to 0 and frees its images when that clip ends.
 * endTime must hold the drop's start time, and start must run first so radiusBonus is read.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;
import velnerel.lib.anim.SpriteCache;

/**
 * Animation that damages creeps near its landing point.
 */
final class ShakeScene extends Scene
{
	int radiusBonus = 0;
	// 0:生成数字效果 1:造成伤害
	boolean[] flags = new boolean[2];
	
	public ShakeScene(BattleScreen game)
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
			animation.setAnimation(Component.assets.getAnimation(17));
			animation.select(1, 50);
		}
		catch (Exception e)
		{
			System.out.println("Exception e:" + e);
		}
		// This mastery score widens the hit ellipse, whose horizontal radius is radiusBonus + 125.
		radiusBonus = Component.gameScreen.menuScreen.findMastery(1020).getScore();
	}
	
	@Override
	final void draw(BitmapCanvas canvas)
	{
		if (state != 0)
		{
			if (state == 1)
			{
				// 时间
				long tm = 0L;
				tm = GameClock.getElapsedTime() - endTime;
				animation.select(1, 50);
				if (tm > 1000L)
				{
					// Clamping makes the last falling frame land exactly at originY + y.
					tm = 1000L;

					Component.sound.play(9, false);
					// Whether clip 2 or 3 runs depends on the game clock being even or odd.
					animation.select(
							2 + (int) (GameClock.getElapsedTime() % 2L),
							50);

					state = 2;
				}
				animation.draw(canvas, x, originY + (int) (tm * y / 1000L));
			}			
			else if (state == 2)
			{
				// 动画
				animation.draw(canvas, x, y);
				if (animation.ended)
				{
					// Clip 2 moves the impact 60 to the left and the other clip moves it 65 to the
					// right.
					x += (animation.animId == 2 ? -60 : 65);
					animation.select(0, 50);
					// Arms both one-shot flags so the texts spawn once and damage lands once, even
					// if frame 4 lasts several draws.
					flags[1] = flags[0] = true;
					state = 3;
				}
			}
			else if (state == 3)
			{
				animation.draw(canvas, x, y);
				if (flags[0])
				{
					// 数字效果
					for (int i = 0; i < game.extraIncome; i++)
					{
						// One text per point of game.extraIncome, each scattered up to 200 along
						// both axes.
						game.addDamageText(x + Component.gameScreen.randomInRange(-200, 200), y
								+ Component.gameScreen.randomInRange(-200, 200),
								20);
					}
					flags[0] = false;
				}
				// Horizontal radius of the hit ellipse; the vertical radius is fixed at 60.
				int distance = radiusBonus+125;
				if (animation.frameIndex == 4)
				{
					if (flags[1])
					{
						// 发动攻击
						int count = 0;
						for(int i=0; i<game.activeObjects.size(); i++)
						{
							MovingActor obj = (MovingActor) game.activeObjects.get(i);
							if(obj.actorType == 3)
							{
								Creep creep = (Creep)obj;
								if(Geometry.isInEllipse(x, y, distance, 60, creep.posX, creep.posY))
								{
									// Damage falls off linearly with distance. For example, radiusBonus
									// 100 gives 225, and a creep 90 away with amount 1000 takes
									// 600.
									int dmg = (int)(amount * (distance - Geometry.distance(x, y, creep.posX, creep.posY)) / distance);
									creep.applyDamage(1, dmg, false, true);
									count++;
								}
							}
						}
						Component.sound.play(31, false);
						// Hitting 15 or more creeps with one impact unlocks achievement 17.
						if(count >= 15)
						{
							Component.game.unlockAchievement(17, true);
						}
						flags[1] = false;
					}
				}
				else if (animation.ended)
				{
					// 动画结束
					state = 0;
					// 释放图像资源
					for (int i = 0; i < 19; i++)
					{
						// Frames 0 to 18 are removed by the name-plus-index key used for named
						// images.
						String name = "mmr/" + SpriteCache.animNames[17];
						Component.spriteSheet.removeImageNamed(name, i);
					}
					Component.assets.removeAnimation(17);
					animation = null;
				}
			}
		}
	}
}
