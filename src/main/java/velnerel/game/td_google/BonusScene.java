/*
 * Plays a scripted animation at (x, y). In the draw where it finishes, it stuns every creep inside
 * the rangeW by rangeH ellipse around that point and queues an Attack on each one. It then returns
 * to idle state 0 and frees the animation's images. Only state 1 draws, and start must have
 * created the animation first.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.anim.AnimationPlayer;
import velnerel.lib.anim.SpriteCache;

/**
 * Animation that stuns the creeps inside an ellipse when it ends.
 */
final class BonusScene extends Scene
{
	/** 作用范围的椭圆半径 */
	int rangeW = 150;
	int rangeH = 100;

	int rangeR = 500;
	
	public BonusScene(BattleScreen level)
	{
		super(level);
	}
	
	@Override
	final void start()
	{
		try
		{
			if (animation != null)
				animation = null;
			animation = new AnimationPlayer();
			animation.setAnimation(Component.assets.getAnimation(18));
			animation.select(0, 50);
		}
		catch (Exception e)
		{
			System.out.println("Exception e:" + e);
		}
		Component.sound.play(10, false);
	}
	
	@Override
	final void draw(BitmapCanvas canvas)
	{
		if (state != 0)
		{
			if (state == 1)
			{
				animation.draw(canvas, x, y);
				if (animation.ended)
				{
					// 动画播放完毕，晕眩范围内的怪物
					for (int i = 0; i < game.activeObjects.size(); i++)
					{
						// Every active object is cast to MovingActor, but only actorType 3 is
						// treated as a creep.
						MovingActor actor = (MovingActor) game.activeObjects.get(i);
						if (actor.actorType == 3)
						{
							Creep creep = (Creep) actor;
							if (Geometry
									.isInEllipse(x, y, rangeW, rangeH,
											creep.posX, creep.posY))
							{
								// The stun length comes from the inherited amount field.
								creep.stun(amount);
								
								// 发动攻击
								Attack attack = new Attack(creep);
								attack.startMove(creep.posX, creep.posY + 1, 9, 0, 100000);
								game.addObject(attack);
							}
						}
					}

					// 动画结束
					state = 0;
					// 释放图像资源
					for (int i = 0; i < 11; i++)
					{
						// Frames 0 to 10 are removed with the same name-plus-index key that
						// ImageBank builds for named images, and only then is the animation itself
						// dropped.
						String name = "mmr/" + SpriteCache.animNames[18];
						Component.spriteSheet.removeImageNamed(name, i);
					}
					Component.assets.removeAnimation(18);
					animation = null;
				}
			}
		}
	}
}
