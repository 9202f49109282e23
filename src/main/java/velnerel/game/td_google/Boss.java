/*
 * Boss is a 70×70 ArcherUnit whose drawing adds a two-stage look. In phase 9 it plays the one-shot
 * clip animationBase + 4 and moves to phase 10 when that clip ends. In other phases it uses the
 * parent draw.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;

public final class Boss extends ArcherUnit {
    public Boss() {
        this.width = 70;
        this.height = 70;
        this.typeId = 43;
        this.kind = 5;
    }

    @Override
    final void draw(final BitmapCanvas bitmapCanvas) {
        if (this.phase == 9) {
            this.facingLeft = (this.heading > 180);
            this.shapeStyle.loop = false;
            this.shapeStyle.select(this.animationBase + 4, this.weight);
            if (this.shapeStyle.ended) {
                this.phase = 10;
                return;
            }
            if (this.facingLeft) {
                this.shapeStyle.drawFrame(bitmapCanvas, this.posX, this.posY);
            }
            else {
                this.shapeStyle.draw(bitmapCanvas, this.posX, this.posY);
            }
            this.moveFromY = this.posY;
        }
        else {
            // In the second animation set, any phase below 6 drops the current engagement and
            // returns to phase 0. The target's back-link is cleared first so the other creep is
            // not left pointing at this boss.
            if (this.animationBase == 4 && this.phase < 6) {
                if (this.target != null) {
                    this.target.target = null;
                }
                this.target = null;
                this.phase = 0;
            }
            super.draw(bitmapCanvas);
        }
        // below 30% health the boss switches to its second animation set
        if (this.animationBase == 0 && this.health < this.maxHealth * 30 / 100) {
            this.animationBase = 4;
            // Tier feeds applyDamage's range checks and isBoss (200 or more). The +100 happens
            // once, because animationBase is no longer 0 afterwards.
            this.tier += 100;
        }
    }
}
