/*
 * PathUnit projectile driven by draw. In phase 1 it flies along angle from tileCol/tileRow at
 * speed per clock unit and drops a trail effect every 100 units. At endTime it switches to phase 2
 * and calls fire once. The next draw in phase 2 adds a hit effect and sets expireTime to 0.
 * Construction passes 500 and the monster to PathUnit, subtracts half the monster's height from
 * pathStartY and schedules the first trail.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;

final class DelayedProjectile extends PathUnit {
    long nextTrailTime = 0;

    public DelayedProjectile(BattleScreen map, int startX, int startY, Creep monster) {
        super(map, startX, startY, 500, monster);
        this.pathStartY -= monster.height / 2;

        this.nextTrailTime = GameClock.getElapsedTime() + 100;
    }

    @Override
    final void draw(BitmapCanvas g) {
        if (this.phase == 2) {
            this.map.addHitEffect(this.posX + GameScreen.randomSigned(), this.posY + GameScreen.randomSigned(), 6, 200);
            this.expireTime = 0;
            return;
        } else if (this.phase == 1) {
            long fly = GameClock.getElapsedTime() - this.startTime;

            if (GameClock.getElapsedTime() >= this.endTime) {
                this.expireTime = GameClock.getElapsedTime() + 10000;
                this.phase = 2;
                // The final position uses fly clamped to duration.
                fly = this.duration;
                this.bob = 0;
            }

            this.posX = (int) (this.tileCol + Geometry.cosAngle(this.angle) * fly * this.speed);
            this.posY = (int) (this.tileRow + Geometry.sinAngle(this.angle) * fly * this.speed);

            Component.spriteSheet.drawScaled(g, 1, 7, this.posX, this.posY, (int) this.angle);
            // trail effect a little behind the projectile
            if (fly > 150 && this.nextTrailTime <= GameClock.getElapsedTime()) {
                // The trail sits 150 units of flight behind the projectile, so at fly 400 it is
                // drawn where the projectile was at fly 250.
                this.map.addHitEffect((int) (this.tileCol + Geometry.cosAngle(this.angle) * (fly - 150) * this.speed), (int) (this.tileRow + Geometry.sinAngle(this.angle) * (fly - 150) * this.speed), 7, 450);
                this.nextTrailTime = GameClock.getElapsedTime() + 100;
            }
            // True only on the frame phase was set to 2 above, so fire runs once per flight.
            if (this.phase == 2) {
                fire(100, 2, false);
                this.expireTime = GameClock.getElapsedTime() + 10000;
            }
        }
    }

    @Override
    final boolean fire(int frame, int damageValue, boolean autoExplode) {
        boolean fired = false;
        // Damage lands only while the target's phase is below 9; autoExplode then also zeroes
        // expireTime. The return value reports whether the hit landed.
        if (this.target.phase < 9) {
            fired = true;
            this.target.applyDamage(damageValue, this.attackPower, this.fast, true);
            this.phase = 2;
            if (autoExplode) {
                this.expireTime = 0;
            }
        }
        return fired;
    }
}
