/*
 * Wraps a Bitmap with a logical width and height that set the size it is drawn at; resize can
 * change that size without touching the pixels. Images come from decoded bytes, a blank ARGB_8888
 * bitmap or an asset. drawAt and drawRotated reset the canvas matrix and convert positions and
 * sizes through the canvas's stored reciprocal scale.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

public final class SpriteImage {
	public Bitmap bitmap = null;
	/**
	 * Logical draw size; after resize it can differ from the bitmap's own size.
	 */
	float width = 0.0f;
	float height = 0.0f;
	public boolean enabled = false;

	public final void recycle() {
		if (bitmap != null)
			bitmap.recycle();
	}

	public static SpriteImage fromBytes(byte[] bytes, int length) {
		SpriteImage image = new SpriteImage();
		image.bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
		image.width = image.bitmap.getWidth();
		image.height = image.bitmap.getHeight();
		return image;
	}

	public static SpriteImage createBlank(int width, int height) {
		SpriteImage image = new SpriteImage();
		image.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.width = width;
		image.height = height;
		return image;
	}

	/**
	 * Leaves width and height at 0, so drawAt and drawRotated draw at zero size until resize sets
	 * them. An IOException gives null.
	 */
	public static SpriteImage loadFromAsset(String assetName) {
		SpriteImage image = new SpriteImage();
		try {
			InputStream stream = PackedImageReader.openAssetStream(assetName);
			image.bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	/**
	 * The new canvas draws into this bitmap, which must be mutable, as one from createBlank is.
	 */
	public final BitmapCanvas toCanvas() {
		return new BitmapCanvas(bitmap);
	}

	/**
	 * Starts from the bitmap's own size. A non-positive width keeps the aspect ratio from height,
	 * a non-positive height keeps it from width, and both non-positive restore the bitmap size. A
	 * 100 by 50 bitmap resized to (0, 25) becomes 50 by 25.
	 */
	public final void resize(int width, int height) {
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		if (width > 0 || height > 0)
			if (width <= 0) {
				this.width = (height / this.height) * this.width;
				this.height = height;
			} else if (height <= 0)
				scaleToWidth(width);
			else {
				this.width = width;
				this.height = height;
			}
	}

	/**
	 * Scales from the current logical size: 100 by 50 with width 200 becomes 200 by 100.
	 */
	public final void scaleToWidth(int width) {
		height = (width / this.width) * height;
		this.width = width;
	}

	public final float getWidth() {
		return width;
	}

	public final float getHeight() {
		return height;
	}

	/**
	 * Ignores any translation or rotation already on the canvas. Dividing by the canvas's
	 * reciprocal scale turns design coordinates into device pixels, and the image is centred on x,
	 * y and turned angle degrees about that point.
	 */
	public final void drawRotated(BitmapCanvas g, float x, float y, float angle) {
		g.save();
		Matrix matrix = g.getMatrix();
		matrix.reset();
		float imgX = x / g.scaleX;
		float imgY = y / g.scaleY;
		float imgWidth = this.width / g.scaleX;
		float imgHeight = this.height / g.scaleY;
		float destX = imgX - imgWidth / 2.0f;
		float destY = imgY - imgHeight / 2.0f;
		matrix.postRotate(angle, destX + imgWidth / 2.0f, destY + imgHeight / 2.0f);
		g.setMatrix(matrix);
		g.drawBitmap(bitmap, null, new RectF(destX, destY, destX + imgWidth, destY + imgHeight), g.bitmapPaint);
		g.restore();
	}

	/**
	 * Anchor bits work as in BitmapCanvas.drawSprite. After setScale(2, 2), a 30-wide image drawn
	 * at x 10 with anchor 8 spans device pixels -40 to 20.
	 */
	public final void drawAt(BitmapCanvas g, float x, float y, int anchor) {
		g.save();
		Matrix matrix = g.getMatrix();
		matrix.reset();
		g.setMatrix(matrix);
		float destX = x / g.scaleX;
		float destY = y / g.scaleY;
		float imgWidth = width / g.scaleX;
		float imgHeight = this.height / g.scaleY;
		if ((anchor & 8) == 8)
			destX -= imgWidth;
		else if ((anchor & 1) == 1)
			destX -= imgWidth / 2;

		if ((anchor & 32) == 32)
			destY -= imgHeight;
		else if ((anchor & 2) == 2)
			destY -= imgHeight / 2;

		g.drawBitmap(bitmap, null, new RectF(destX, destY, destX + imgWidth, destY + imgHeight), g.bitmapPaint);
		g.restore();
	}

}
