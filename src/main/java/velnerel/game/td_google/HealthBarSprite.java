package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.SpriteImage;

public final class HealthBarSprite extends Charger {
	public HealthBarSprite() {
		width = 32;
		height = 30;
		typeId = 47;
	}

	@Override
	final void drawProgressBar(BitmapCanvas canvas, int remaining) {
		// Percent of the bar used. For example, barWidth 30, remaining 10 and startOffset -10 give
		// 20*100/40 = 50, so the image is drawn at 150% of its size.
		int progress = (barWidth - remaining) * 100 / (Math.abs(startOffset) + barWidth);
		SpriteImage barImage = Component.spriteSheet.getImageByName(shapeStyle.animation.name, 11);

		ImageBank.drawVisual(canvas, barImage, drawX, barWidth - 2, barImage.bitmap.getWidth() * (progress + 100) / 100, (progress + 100) * barImage.bitmap.getHeight() / 100);
	}
}
