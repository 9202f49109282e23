/*
 * Charger adds a drop-in entry and its own death clip on top of ArcherUnit drawing. draw switches
 * on phase: 7 and 8 run the drop, and 9 plays clip 7 when elite or 4 otherwise, then sets phase
 * 10. Any other phase falls through to the parent. During phase 7, drawLandingImage is called
 * every frame with the current y, and HeavyCharger overrides it to change the scaling.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.SpriteImage;

/**
 * Phase 7 moves the sprite from dropStartY to landingY at 100 units per second. Phase 8 plays a
 * one-shot animation, then walking resumes in phase 0.
 */
public class Charger extends ArcherUnit {
    /**
     * Set by applyDamage when a tier-777 creep dies; it selects death clip 7 instead of 4.
     */
    boolean elite;
    int landingY;
    /**
     * Subtracted from moveStart when the landing clip ends, so path movement resumes as if that
     * many ms had already been walked.
     */
    int timeShift;
    /**
     * GameClock time the drop began; phase 7 measures the fall from here.
     */
    long startTime;
    int dropStartY;
    /**
     * x used for all drop and landing drawing, separate from posX.
     */
    int drawX;

    public Charger() {
        this.elite = false;
        this.width = 30;
        this.height = 36;
        this.typeId = 45;
        this.kind = 1;
        this.dropStartY = 0;
        this.drawX = 0;
    }

    /**
     * Like containsPoint but with the box widened by 10 px on every side. A 30×36 charger at
     * (100,100) accepts x strictly between 75 and 125 and y strictly between 72 and 128.
     */
    final boolean hitTestLoose(final int x, final int y) {
        final int left = this.posX - (this.width / 2 + 10);
        final int top = this.posY - (this.height / 2 + 10);
        return x > left && x < left + this.width + 20 && y > top && y < this.height + top + 20;
    }

    @Override
    void draw(final BitmapCanvas bitmapCanvas) {
        if (this.phase == 7) {
            this.shapeStyle.select(5, 200);
            // After 1500 ms with dropStartY -50, y is 100.
            int y = (int) (double) ((GameClock.getElapsedTime() - this.startTime) * 100L / 1000L) + this.dropStartY;
            // On the first frame the computed y passes landingY, it is clamped and phase 8 starts,
            // so the landing is drawn exactly at landingY.
            if (y > this.landingY) {
                y = this.landingY;
                this.phase = 8;
            }
            // Phases 7 and 8 do not move posX or posY; drawing uses drawX and the computed y.
            this.drawLandingImage(bitmapCanvas, y);
            this.shapeStyle.draw(bitmapCanvas, this.drawX, y);
            this.moveFromY = this.id + 10000;
        }
        else if (this.phase == 8) {
            this.shapeStyle.select(6, 200);
            this.shapeStyle.loop = false;
            if (this.shapeStyle.ended) {
                // Leaving phase 8 calls endPause so the path clock restarts; the charger stays
                // paused if it is still stunned or frozen.
                this.moveStart -= this.timeShift;
                this.phase = 0;
                this.endPause();
            }
            this.shapeStyle.draw(bitmapCanvas, this.drawX, this.landingY);
            this.moveFromY = this.id + 10000;
        }
        else if (this.phase == 9) {
            this.facingLeft = (this.heading > 180);
            this.shapeStyle.loop = false;
            this.shapeStyle.select(this.elite ? 7 : 4, this.weight);
            if (this.shapeStyle.ended) {
                this.phase = 10;
            }
            else {
                if (this.facingLeft) {
                    this.shapeStyle.drawFrame(bitmapCanvas, this.posX, this.posY);
                }
                else {
                    this.shapeStyle.draw(bitmapCanvas, this.posX, this.posY);
                }
                this.moveFromY = this.posY;
            }
        }
        else {
            super.draw(bitmapCanvas);
        }
    }

    void drawLandingImage(final BitmapCanvas bitmapCanvas, final int y) {
        // The scale runs from 200% at the start down to 100% at landingY. With dropStartY -50,
        // landingY 100 and y 25, 75 of 150 remain, so the scale is 150%.
        final int remaining = this.landingY - y;
        final int span = Math.abs(this.dropStartY) + this.landingY;
        final int percent = remaining * 100 / span;
        final SpriteImage image = Component.spriteSheet.getImageByName(this.shapeStyle.animation.name, 34);
        // The image is anchored at the landing spot rather than at y; only its size follows the
        // fall.
        ImageBank.drawVisual(bitmapCanvas, image, this.drawX + 3, this.landingY - 1, image.bitmap.getWidth() * (percent + 100) / 100, (percent + 100) * image.bitmap.getHeight() / 100);
    }
}
