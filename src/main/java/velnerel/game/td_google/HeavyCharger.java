/*
 * HeavyCharger is a 45×80 Charger that keeps the drop and landing sequence but changes two things.
 * Its death clip is always 4 and is never mirrored. Its landing image grows by at most 50% instead
 * of 100%, and is drawn at drawX without the 3 px offset.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.SpriteImage;

public final class HeavyCharger extends Charger {
    public HeavyCharger() {
        this.width = 45;
        this.height = 80;
        this.typeId = 46;
    }

    @Override
    final void draw(final BitmapCanvas bitmapCanvas) {
        if (this.phase == 9) {
            this.facingLeft = (this.heading > 180);
            this.shapeStyle.loop = false;
            this.shapeStyle.select(4, this.weight);
            if (this.shapeStyle.ended) {
                this.phase = 10;
            }
            else {
                this.shapeStyle.draw(bitmapCanvas, this.posX, this.posY);
                this.moveFromY = this.posY;
            }
        }
        else {
            super.draw(bitmapCanvas);
        }
    }

    @Override
    final void drawLandingImage(final BitmapCanvas bitmapCanvas, final int y) {
        final int remaining = this.landingY - y;
        final int total = Math.abs(this.dropStartY) + this.landingY;
        // With dropStartY −50, landingY 100 and y 25, 75 of 150 remain, giving 25 extra percent
        // and a size of 125%.
        final int extraPercent = remaining * 50 / total;
        final SpriteImage image = Component.spriteSheet.getImageByName(this.shapeStyle.animation.name, 12);
        ImageBank.drawVisual(bitmapCanvas, image, this.drawX, this.landingY - 1, image.bitmap.getWidth() * (extraPercent + 100) / 100, (extraPercent + 100) * image.bitmap.getHeight() / 100);
    }
}
