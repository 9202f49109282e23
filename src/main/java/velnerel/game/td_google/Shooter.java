/*
 * Shooter's draw first advances movement, then picks a clip by phase and heading, draws it
 * mirrored when facing left, and adds the default health bar. Phase 3 pauses walking and plays
 * one-shot clip 4, calling onFinish while it has ended; the hook is empty here and Spawner uses it
 * to release a summon. Phase 9 plays death clip 3 and sets phase 10 without drawing that frame.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;

public class Shooter extends Creep {
    public Shooter() {
        this.width = 32;
        this.height = 36;
        this.typeId = 8;
    }

    @Override
    void onFinish() {
    }

    @Override
    final void draw(final BitmapCanvas bitmapCanvas) {
        this.updateMovement();
        switch (this.phase) {
            case 3: {
                this.facingLeft = (this.heading > 180);
                this.beginPause();
                this.shapeStyle.select(4, this.weight);
                this.shapeStyle.loop = false;
                if (this.shapeStyle.ended) {
                    this.onFinish();
                    break;
                }
                break;
            }
            case 9: {
                this.facingLeft = (this.heading > 180);
                this.shapeStyle.loop = false;
                this.shapeStyle.select(3, this.weight);
                if (this.shapeStyle.ended) {
                    this.phase = 10;
                    return;
                }
                break;
            }
            default: {
                this.facingLeft = false;
                // startHold switches to phase 3 only for autoSpawn creeps whose hold time has
                // passed, so plain shooters are unaffected.
                this.startHold();
                // Heading 45–134 uses clip 2, 135–224 clip 0, 225–314 mirrored clip 2, and under
                // 45 or above 315 clip 1. Heading 315 passes the outer test but none of the inner
                // ones, so it keeps the clip selected before.
                if (this.heading >= 45 && this.heading <= 315) {
                    if (this.heading < 135) {
                        this.shapeStyle.select(2, this.weight);
                    }
                    else if (this.heading < 225) {
                        this.shapeStyle.select(0, this.weight);
                    }
                    else if (this.heading < 315) {
                        this.facingLeft = true;
                        this.shapeStyle.select(2, this.weight);
                    }
                }
                else {
                    this.shapeStyle.select(1, this.weight);
                }
                if (this.phase == 0 && this.target == null) {
                    this.endPause();
                    break;
                }
                break;
            }
        }
        if (this.facingLeft) {
            this.shapeStyle.drawFrame(bitmapCanvas, this.posX, this.posY);
        }
        else {
            this.shapeStyle.draw(bitmapCanvas, this.posX, this.posY);
        }
        this.drawDefaultBar(bitmapCanvas);
        this.moveFromY = this.posY;
    }
}
