/*
 * Plays a full-screen flash animation. In state 1 it tints the whole design area on frames 12 to
 * 18, then frees its images once the animation ends. In the next draw, state 2 damages every creep
 * by amount and returns to idle 0. start must have created the animation before state 1 draws.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.anim.AnimationPlayer;
import velnerel.lib.anim.SpriteCache;

/**
 * Flashing animation that damages every creep when it ends.
 */
final class LogoScene extends Scene
{
	/**
	 * The frame index's parity picks which of the two tints is used.
	 */
	int[] colors = new int[] { 0xFF0000, 0xFFFF00 };	
	boolean skipAnim = false;
	
	// 完成时间
	long doneTime = 0L;
	
	public LogoScene(BattleScreen game)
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
			animation.setAnimation(Component.assets.getAnimation(44));
			animation.select(0, 10);
		}
		catch (Exception e)
		{
			System.out.println("Exception e:" + e);
		}
		Component.sound.play(8, false);
	}
	
	@Override
	final void draw(BitmapCanvas canvas)
	{
		if (state == 0)
			return;
		if(state == 1)
		{
			// 动画
			if(animation.frameIndex >= 12 && animation.frameIndex <= 18)
			{
				// Alpha 64 of 255 makes the tint about a quarter opaque, and alpha is reset to 255
				// so later draws stay opaque.
				canvas.setAlpha(64);
				canvas.setColor(colors[animation.frameIndex % 2]);
				canvas.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
				canvas.setAlpha(255);
			}
			animation.draw(canvas, x, y);
			if(animation.ended)
			{
				state = 2;
				// 释放图像资源
				for (int i = 0; i < 13; i++)
				{
					String name = "mmr/" + SpriteCache.animNames[44];
					// Frames 0 to 12 are removed by the same name-plus-index key ImageBank uses
					// for named images.
					Component.spriteSheet.removeImageNamed(name, i);
				}
				Component.assets.removeAnimation(44);
				animation = null;
				doneTime = GameClock.getElapsedTime() + 100L;
			}
		}
		else if(state == 2)
		{
			// 对所有怪物造成伤害
			for (int i = 0; i < game.activeObjects.size(); i++)
			{
				MovingActor actor = (MovingActor) game.activeObjects.get(i);
				// Only objects with actorType 3 are cast to Creep.
				if (actor.actorType == 3)
				{
					Creep creep = (Creep) actor;
					// Damage is applied in a draw after the animation finished, not in the same
					// one.
					creep.applyDamage(1, amount, false, true);
				}
			}
			state = 0;
		}
	}
}
