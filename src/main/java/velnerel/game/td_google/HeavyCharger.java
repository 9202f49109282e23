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
        // The death animation is always drawn unmirrored, even when facingLeft is true.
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
    final void drawProgressBar(final BitmapCanvas bitmapCanvas, final int n) {
        final int n2 = this.barWidth - n;
        final int n3 = Math.abs(this.startOffset) + this.barWidth;
        // The scale grows half as much as in Charger. With 75 of 150 remaining, it is 125%, and
        // 150% at the start.
        final int n4 = n2 * 50 / n3;
        final SpriteImage imageByName = Component.spriteSheet.getImageByName(this.shapeStyle.animation.name, 12);
        ImageBank.drawVisual(bitmapCanvas, imageByName, this.drawX, this.barWidth - 1, imageByName.bitmap.getWidth() * (n4 + 100) / 100, (n4 + 100) * imageByName.bitmap.getHeight() / 100);
    }
}
