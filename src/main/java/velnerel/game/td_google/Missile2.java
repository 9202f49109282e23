/*
 * Projectile fired at a Creep. The constructor aims at a point height-10 above the target's posY
 * and plans a 500ms flight. Each frame, draw moves it along that line by elapsed time times speed,
 * raises it by an arc, and on arrival switches to phase 2, where it is drawn at rest until
 * expireTime. If the target's phase is 9 or more at launch, phase stays 0 and nothing is drawn.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

final class Missile2 extends MovingActor
{
    long launchTime;
    long arriveTime;
    int travelMillis;
    int damage;
    Creep target;
    int startX;
    int startY;
    int drawX;
    int drawY;
    int arcLift;
    int angleDeg;
    double distance;
    double speed;
    int aimAngle;
    int lastX;
    int lastY;

    public Missile2(int startX, int startY, Creep target, int damage)
    {
        travelMillis = 500;
        this.damage = 0;
        this.target = null;
        aimAngle = 0;
        lastY = -1000;
        phase = 0;
        if(target.phase < 9)
        {
            this.startX = startX;
            this.startY = startY;
            phase = 1;
            launchTime = GameClock.getElapsedTime();
            arriveTime = launchTime + (long)travelMillis;
            this.damage = damage;
            angleDeg = (int)Geometry.angle(startX, startY, target.posX, target.posY - (target.height - 10));
            distance = (int)Geometry.distance(startX, startY, target.posX, target.posY - (target.height - 10));
            // Pixels per millisecond; for example, a distance of 250 gives 0.5.
            speed = distance / (double)travelMillis;
            this.target = target;
        }
    }

    @Override
    final void draw(BitmapCanvas canvas)
    {
        if(phase == 2)
            Component.spriteSheet.drawScaled(canvas, 1, 2, drawX, drawY, aimAngle);
        else
        if(phase == 1)
        {
            long elapsed = GameClock.getElapsedTime() - launchTime;
            if(GameClock.getElapsedTime() >= arriveTime)
            {
                phase = 2;
                expireTime = GameClock.getElapsedTime() + 2000L;
                // Clamping elapsed to the full flight puts the last frame exactly on the aimed
                // point.
                elapsed = travelMillis;
                arcLift = 0;
            }
            drawX = (int)((double)startX + Geometry.cosAngle(angleDeg) * (double)elapsed * speed);
            drawY = (int)((double)startY + Geometry.sinAngle(angleDeg) * (double)elapsed * speed);
            // height of the arc along the flight
            arcLift = (int)(Geometry.cosAngle((elapsed * 180L) / (long)travelMillis) * distance / 1.5D);
            if(phase == 2)
                arcLift = 0;
            // -1000 marks that there is no earlier position yet. The first frame is skipped
            // because the aim angle needs two points.
            if(lastY != -1000)
            {
                aimAngle = (int)Geometry.angle(lastX, lastY, drawX, drawY - arcLift);
                Component.spriteSheet.drawScaled(canvas, 1, angleDeg % 360 > 180 ? 0 : 1, drawX, drawY - arcLift, aimAngle);
            }
            // While the clock is stopped the previous point is kept, so the aim angle stays as it
            // was.
            if(GameClock.running)
            {
                lastX = drawX;
                lastY = drawY - arcLift;
            }
            // This check runs only on the arrival frame. If the target has moved more than 10px
            // from the landing point, no damage is done and the missile lies in phase 2 for 2
            // seconds; a hit sets expireTime to 0 instead.
            if(phase == 2 && target.phase < 9 && 10 >= (int)Geometry.distance(lastX, lastY, target.posX, target.posY - (target.height - 10)))
            {
                target.takeDamage(1, damage, false);
                expireTime = 0L;
            }
        }
    }
}
