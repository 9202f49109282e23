/*
 * Draws a projectile whose timing comes from PathUnit. In phase 1 it moves along angle from
 * (tileCol, tileRow) at speed, lifted by an arc. When endTime passes, it enters phase 2, sets
 * expireTime 2 s ahead and calls fire once. Later frames draw a still sprite at the last aim
 * angle. The constructor plays the launch sound and adjusts pathStartY by the target's height.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

final class Missile extends PathUnit {
	
	int lastX = 0;
	/**
	 * -1000 marks "no previous point"; the first flight frame only records, since an aim angle
	 * needs two points.
	 */
	int lastY = -1000;
	int aimAngle = 0;
	
	public Missile(BattleScreen map, int x, int y, Creep target) {
		super(map, x, y, 500, target);
		Component.sound.play(0, false);
		
		// For a target 40 high, pathStartY drops by 30.
		pathStartY -= target.height - 10;
	}
	
	@Override
	final void draw(BitmapCanvas canvas) {
	
		if (phase == 2) {
		
			Component.spriteSheet.drawScaled(canvas, 1, 2, posX, posY, aimAngle);
			
		} else if (phase == 1) {
		
			long t, z;
			t = GameClock.getElapsedTime() - startTime;
			
			if (GameClock.getElapsedTime() >= endTime) {
				
				phase = 2;
				expireTime = GameClock.getElapsedTime() + 2000;
				
				// t is clamped to duration, so the landing frame uses the exact end of the path.
				t = duration;
				bob = 0;
			}
			
			posX = (int) (tileCol + Geometry.cosAngle(angle) * t * speed);
			posY = (int) (tileRow + Geometry.sinAngle(angle) * t * speed);
			
			// z runs from 0 to 180 across the flight; cosAngle is turned by 270 degrees, so the lift
			// rises from 0 to 50 at mid-flight and falls back to 0.
			z = 180 * t / duration;
			bob = (int) (Geometry.cosAngle(z) * 50);
			
			// Forces the lift to exactly 0 on the landing frame, whatever the cosine returns.
			if (phase == 2) bob = 0;
			
			if (lastY != -1000) {
				// Aims from the previous drawn point to the current lifted one, so the sprite
				// follows the arc.
				aimAngle = (int) Geometry.angle(lastX, lastY, posX, posY - bob);
				System.out.println("angle:" + angle + ", _a:" + aimAngle + ", z:" + bob);
				Component.spriteSheet.drawScaled(canvas, 1, (angle % 360 > 180) ? 0 : 1, posX, posY - bob, aimAngle);
			}

			// The last point is updated only while the clock runs, so a paused frame still
			// compares against a different earlier point.
			if (GameClock.running) {
				lastX = posX;
				lastY = posY - bob;
			}
			
			// Fires only on the frame phase turns 2; later frames take the phase-2 branch above.
			if (phase == 2)	this.fire(10, 1, true);
		}
	}
}
