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
	final void drawLandingImage(BitmapCanvas canvas, int y) {
		// Percent of the fall still to go. For example, landingY 30, y 10 and dropStartY -10 give
		// 20*100/40 = 50, so the image is drawn at 150% of its size.
		int progress = (landingY - y) * 100 / (Math.abs(dropStartY) + landingY);
		SpriteImage image = Component.spriteSheet.getImageByName(shapeStyle.animation.name, 11);

		ImageBank.drawVisual(canvas, image, drawX, landingY - 2, image.bitmap.getWidth() * (progress + 100) / 100, (progress + 100) * image.bitmap.getHeight() / 100);
	}
}
