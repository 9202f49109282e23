/*
 * Moves a projectile from its launch point toward a target creep, placing it each frame by elapsed
 * game time along a fixed angle. When the flight time runs out it fires its hit, may roll a
 * distraction on the target, and then calls forward toward pathStartX and pathStartY.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

final class ArcMissile extends PathUnit
{
	public ArcMissile(BattleScreen map, int startX, int startY, Creep target)
	{
		super(map, startX, startY, 150, target);
		// Lowers pathStartY by half the target's height; this adjusted point is what forward
		// receives once the flight ends.
		pathStartY -= target.height / 2;
		Component.sound.play(19, false);
	}

	@Override
	final void draw(BitmapCanvas canvas)
	{
		if(phase == 1)
		{
			long progress = GameClock.getElapsedTime() - startTime;
			if(GameClock.getElapsedTime() >= endTime)
			{
				phase = 2;
				expireTime = 0;
				// Setting progress to duration puts the last drawn position exactly at the
				// flight's end rather than past it.
				progress = duration;
			}
			posX = (int)(tileCol + Geometry.cosAngle(angle) * progress * speed);
			posY = (int)(progress * Geometry.sinAngle(angle) * speed + tileRow);
			Component.spriteSheet.drawImageAlpha(canvas, 7, 3, posX, posY, 3);
			if(phase == 2)
			{
				fire(11, 1, true);
				
				int chance = Component.game.findMastery(2070).getScore();
				// Mastery 2070's score is a percent chance, and the roll is skipped once
				// target.phase reaches 9.
				if(chance > 0 && target.phase < 9)
				{
					if (Component.gameScreen.randomBelow(100) < chance)
					{
						LevelProgress spell = Component.game.findMastery(2080);
						target.distract(3000, spell.getScore());
					}
				}
				forward(pathStartX, pathStartY, 1, 200);
			}
		}
	}

}
