/*
 * Wraps an Android Canvas bound to a bitmap and adds game drawing helpers on top of it: anchored
 * sprite blits, text with outline or emboss effects, filled shapes, gradients and a stack of clip
 * rectangles. Five Paint objects are shared by all the helpers, so colour, alpha and filter
 * changes stay in force until a later call changes them. setColor and setTextColor fold the
 * current fill alpha into the colour they set. setScale scales the canvas and keeps the reciprocal
 * in scaleX and scaleY, which createSprite, drawText2 and SpriteImage read back. Text metrics are
 * cached and must be refreshed through updateMetrics whenever the text size changes.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;

import java.util.ArrayList;

import velnerel.game.td_google.Component;

public final class BitmapCanvas extends Canvas {
	public Bitmap bitmap;
	public Paint fillPaint;
	public Paint strokePaint;
	public Paint textPaint;
	public Paint outlinePaint = null;
	public Paint bitmapPaint;
	/**
	 * Width of strokePaint lines; setScale overwrites it with the vertical scale factor.
	 */
	public float strokeWidth = 2.0f;
	/**
	 * Reciprocal of the last factor given to setScale, so one unit here spans one device pixel
	 * after the canvas scale; after setScale(2, 2) it holds 0.5.
	 */
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	/**
	 * Descent minus ascent of textPaint; ascent is negative, so this is the full line height in
	 * pixels.
	 */
	public int lineHeight;
	public int ascent;
	Rect clipBounds;
	private int textColor = 0xffffff;
	/**
	 * -1 draws plain text, -2 draws a stroked outline beneath the fill, and -3 draws embossed
	 * outlines only; see drawText2.
	 */
	private int effectMode = -1;
	private int outlineColor = 0;

	public int charWidth = 11;
	public int letterWidth = 6;
	char[] charBuffer = new char[1];
	RectF rect = new RectF();
	int reserved = 0;
	int[] palette = { 0xbf0000, 0x00bf00, 0x0000bf, 0xbfbf00, 0xff961b, 0xbf00bf, 0xbfbfbf, 0x4f4f4f };
	ArrayList clipStack = new ArrayList();

	public BitmapCanvas(Bitmap bitmap) {
		super(bitmap);
		this.bitmap = bitmap;
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setSubpixelText(true);
		textPaint.setLinearText(true);
        textPaint.setTextSize(Constants.lineSpacing);
		
		outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setSubpixelText(true);
		outlinePaint.setLinearText(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setTextSize(Constants.lineSpacing);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		// Must run after textPaint is configured, because the cached metrics are measured from it.
		updateMetrics();
	}

	@Override
	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		super.setBitmap(bitmap);
	}

	/**
	 * Restores the clip to the full design area and sets full opacity, but leaves the clip stack
	 * untouched.
	 */
	public final void reset() {
		setClip(0, 0, GameView.designWidth, GameView.designHeight);
		setAlpha(255);
	}

	/**
	 * Copies a width by height region from the top-left of the backing bitmap into a new filtered
	 * bitmap. The region is measured in design units times GameView.canvasScaleX/Y, and the copy
	 * is resized by the reciprocal scale held in scaleX and scaleY.
	 */
	public final SpriteImage createSprite(int width, int height) {
		SpriteImage image = new SpriteImage();
		Matrix matrix = new Matrix();

		matrix.setScale(scaleX, scaleY);
		image.bitmap = Bitmap.createBitmap(bitmap, (int) (0.0f * GameView.canvasScaleX), (int) (0.0f * GameView.canvasScaleY), (int) (width * GameView.canvasScaleX), (int) (height * GameView.canvasScaleY), matrix, true);
		image.width = image.bitmap.getWidth();
		image.height = image.bitmap.getHeight();
		return image;
	}

	/**
	 * Replaces the current clip outright instead of intersecting it, so callers that need the old
	 * clip back should wrap the call in pushClip and popClip.
	 */
	public final void setClip(int x, int y, int width, int height) {
		clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	public final void setClip(Component component) {
		clipRect(component.left, component.top, component.left + component.width, component.top + component.height, Region.Op.REPLACE);
	}

	/**
	 * Drops every saved clip, so popClip does nothing until pushClip is called again.
	 */
	public final void clearClip() {
		clipStack.clear();
		clipRect(0, 0, GameView.designWidth, GameView.designHeight, Region.Op.REPLACE);
	}

	/**
	 * Overrides the four-int Canvas.clipRect so that its last two arguments are a width and a
	 * height, not right and bottom, and the result intersects the current clip. For (10, 20, 30,
	 * 40) the clip becomes 10,20 to 40,60.
	 */
	@Override
	public final boolean clipRect(int x, int y, int width, int height) {
		return super.clipRect(x, y, x + width, y + height);
	}

	public final void drawSprite(SpriteImage image, int x, int y) {
		// Anchor 20 sets bits 16 and 4, and drawSprite tests neither, so the sprite's top-left
		// corner lands at x, y.
		drawSprite(image, x, y, 20);
	}

	// Anchor bits: 8 right, 1 horizontal centre, 32 bottom, 2 vertical centre.
	public final void drawSprite(SpriteImage image, int x, int y, int anchor) {
		// Any exception, such as one from a null image, is printed and the sprite is skipped.
		try {
			int width = image.bitmap.getWidth();
			int height = image.bitmap.getHeight();
			// The right bit is tested before the centre bit, so right wins when both are set. For
			// a 40-pixel-wide sprite at x 100, anchor 8 draws from 60 and anchor 1 from 80.
			if ((anchor & 8) == 8)
				x -= width;
			else if ((anchor & 1) == 1)
				x -= width / 2;

			if ((anchor & 32) == 32)
				y -= height;
			else if ((anchor & 2) == 2)
				y -= height / 2;

			drawBitmap(image.bitmap, x, y, bitmapPaint);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Removes saturation through bitmapPaint, so every sprite drawn afterwards is grey until
	 * clearFilter runs.
	 */
	public final void setGrayscale() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		bitmapPaint.setColorFilter(filter);
	}

	public final void clearFilter() {
		bitmapPaint.setColorFilter(null);
	}
	
	public final void drawSpriteFlipX(SpriteImage image, int x, int y, int anchor) {
		int width = image.bitmap.getWidth();
		int height = image.bitmap.getHeight();

		if ((anchor & 8) == 8)
			x -= width;
		else if ((anchor & 1) == 1)
			x -= width / 2;

		if ((anchor & 32) == 32)
			y -= height;
		else if ((anchor & 2) == 2)
			y -= height / 2;

		// Translating to the right edge before mirroring makes the flipped image cover x to x +
		// width, the same area an unflipped draw would use.
		Matrix matrix = new Matrix();
		int flipX = image.bitmap.getWidth() + x;
		matrix.setTranslate(flipX, y);
		matrix.preScale(-1, 1);

		drawBitmap(image.bitmap, matrix, bitmapPaint);
	}

	/**
	 * Always centres horizontally on x and puts the top edge at y, then mirrors the image
	 * vertically within that area.
	 */
	public final void drawSpriteFlipY(SpriteImage image, int x, int y) {
		int width = image.bitmap.getWidth();
		@SuppressWarnings("unused")
		int height = image.bitmap.getHeight();

		x -= width / 2;

		Matrix matrix = new Matrix();
		matrix.setTranslate(x, image.bitmap.getHeight() + y);
		matrix.preScale(1, -1);

		drawBitmap(image.bitmap, matrix, bitmapPaint);
	}

	/**
	 * Switches to outline mode -2 with a fixed outline colour; the color argument sets the fill of
	 * the text itself.
	 */
	public final void setOutline(int color) {
		setTextStyle(color, -2);
		outlineColor = 8421504;
	}

	public final void setTextStyle(int color, int mode) {
		setTextColor(color);
		effectMode = mode;
	}

	public final int getTextColor() {
		return textColor;
	}

	/**
	 * The text colour takes its alpha from fillPaint and is ORed with color, so only the RGB bits
	 * of color should be set, and setAlpha should run first when the text must be translucent.
	 */
	public final void setTextColor(int color) {
		textPaint.setColor(fillPaint.getAlpha() << 24 | color);
		this.textColor = color;
	}

	public final int getEffectMode() {
		return effectMode;
	}

	public final void setEffectMode(int mode) {
		effectMode = mode;
	}

	/**
	 * Each width is averaged over ten sample glyphs. The int cast applies before the division, so
	 * a measured width of 123.7 gives 123 / 10 = 12.
	 */
	private void updateMetrics() {
		charWidth = (int) textPaint.measureText("가나다라마바사아자차") / 10;
		lineHeight = (int) (textPaint.descent() + (-textPaint.ascent()));
		ascent = (int) textPaint.ascent();
		letterWidth = (int) textPaint.measureText("ABCDEFGHIJ") / 10;
	}

	public final float measureChar(char ch) {
		charBuffer[0] = ch;
		return textPaint.measureText(charBuffer, 0, 1);
	}

	public final float measureText(String text) {
		return textPaint.measureText(text);
	}

	/**
	 * Draws with anchor 20, so the text's top-left corner is at x, y; the returned width is 0
	 * because no measurement is made.
	 */
	public final float drawText3(String text, float x, float y) {
		return drawText2(text, x, y, 20);
	}

	/**
	 * Returns the measured width only when anchor is not 20, and 0 otherwise. Null or empty text
	 * draws nothing.
	 */
	public final float drawText2(String text, float x, float y, int anchor) {
		float width = 0;
		if (text == null || text.length() == 0)
			return width;

		// Subtracting the negative ascent moves y from the top of the line down to the baseline
		// that drawText expects.
		y -= ascent;
		if (anchor != 20) {
			width = textPaint.measureText(text);
			if ((anchor & 8) == 8)
				x -= width;
			else if ((anchor & 1) == 1)
				x -= width / 2;

			// Anchor 36 sets bit 32, so the baseline moves up one line height and the bottom of
			// the line ends at y.
			if ((anchor & 32) == 32)
				y -= lineHeight;
			else if ((anchor & 2) == 2)
				y -= lineHeight / 2;
		}

		switch (effectMode) {
		case -3:
			// Embossed text is drawn only with the outline paint.
			outlinePaint.setStrokeWidth(2.0f);
			outlinePaint.setColor(0x50ffffff);
			// The light copy is offset by scaleX and scaleY, which equal one device pixel after
			// setScale; the dark copy is then drawn over it at x, y.
			drawText(text, x + scaleX, y + scaleY, outlinePaint);
			outlinePaint.setColor(0x80404040);
			drawText(text, x, y, outlinePaint);
			
			return width;
		case -2:
			// Only the RGB bytes of outlineColor are used. The outline is always half transparent
			// and four pixels wide, and the fill pass that follows covers it.
			outlinePaint.setARGB(0x80, (outlineColor >> 16) & 0xff, (outlineColor >> 8) & 0xff, outlineColor & 0xff);
			outlinePaint.setStrokeWidth(4);
			drawText(text, x, y, outlinePaint);

			break;
		}
		// Reached for every mode except -3.
		drawText(text, x, y, textPaint);
		return width;
	}

	/**
	 * Shows a clipWidth by clipHeight window at x, y onto the sprite shifted left by offsetX, then
	 * restores the previous clip. With offsetX 64 and clipWidth 32, the sprite's columns 64 to 95
	 * are visible.
	 */
	public final void drawSpriteClipped(SpriteImage image, int x, int y, int offsetX, int clipWidth, int clipHeight) {
		pushClip();
		clipRect(x, y, clipWidth, clipHeight);
		drawSprite(image, x - offsetX, y + 0, 20);
		popClip();
	}

	/**
	 * Forces full opacity so the whole clip area is covered, whatever alpha setAlpha last set.
	 */
	public final void fillColor(int color) {
		drawColor(0xff000000 | color);
	}

	public final void fillRect(int x, int y, int width, int height) {
		fillPaint.setStyle(Paint.Style.FILL);
		drawRect(x, y, x + width, y + height, fillPaint);
	}

	/**
	 * Afterwards fillPaint is black and alpha is 255, whatever they were before.
	 */
	public final void fillRectAlpha(int width, int height, int alpha) {
		this.setAlpha(alpha);
		this.setColor(0);
		this.fillRect(0, 0, width, height);
		this.setAlpha(255);
	}

	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		rect.set(x, y, x + width, y + height);
		fillPaint.setStyle(Paint.Style.FILL);
		drawArc(rect, startAngle, arcAngle, true, fillPaint);
	}

	public final void drawLine2(int x1, int y1, int x2, int y2) {
		drawLine(x1, y1, x2, y2, strokePaint);
	}

	/**
	 * Uses a corner radius of 3 and the current fill colour.
	 */
	public final void fillRoundRect(int x, int y, int width, int height) {
		fillRoundRect(x, y, width, height, 3, fillPaint.getColor());
	}

	public final void fillRoundRect(int x, int y, int width, int height, int arc, int color) {
		// Negative sizes draw nothing.
		if (width < 0 || height < 0)
			return;
		setColor(color);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		rect.set(x, y, x + width, y + height);
		drawRoundRect(rect, arc, arc, fillPaint);
	}

	public final void drawEllipse(float x, float y, float width, float height) {
		rect.set(x, y, x + width, y + height);
		drawArc(rect, 0, 360, true, strokePaint);
	}

	/**
	 * Draws a filled pie of diameter 74 centred on x, y, starting at the top and sweeping arcAngle
	 * degrees clockwise; an arcAngle of 90 fills the top-right quarter.
	 */
	public static void drawRing(BitmapCanvas canvas, int x, int y, int arcAngle) {
		canvas.fillArc(x - 37, y - 37, 74, 74, -90, arcAngle);
	}

	/**
	 * Vertical black-to-white gradient, four pixels tall and width + 1 wide.
	 */
	public final void drawGradientBar(int x, int y, int width) {
		int[] colors = new int[2];
		colors[0] = 0xff000000;
		colors[1] = 0xffffffff;

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradient.setBounds(x, y, x + width + 1, y + 3 + 1);
		gradient.draw(this);
	}

	/**
	 * One-pixel-tall horizontal gradient, white at both ends and black in the middle.
	 */
	public final void drawGradientStrip(int x, int y, int width) {
		int[] colors = new int[3];
		colors[0] = 0xffffffff;
		colors[1] = 0xff000000;
		colors[2] = colors[0];

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setBounds(x, y, x + width + 1, y + 0 + 1);
		gradient.draw(this);
	}

	/**
	 * Covers a rectangle that extends width and height on each side of x, y. After the
	 * reassignments, the stops run black, 0x808080, white from left to right.
	 */
	public final void drawCenteredGradient(int x, int y, int width, int height) {
		int[] colors = new int[3];
		colors[0] = 0xffffffff;
		colors[1] = 0xff000000;
		colors[2] = colors[0];
		colors[0] = colors[1];
		colors[1] = 0x808080;

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setBounds(x - width, y - height, x + width + 1, y + height + 1);
		gradient.draw(this);
	}

	/**
	 * Outlines the rectangle in black with strokePaint. It then draws gradients from opaque black
	 * to the unset second stop, 0: 3-pixel bands along the right and bottom edges and a 2-pixel
	 * square at the corner.
	 */
	public final void drawShadowedRect(int x, int y, int width, int height) {
		int[] colors = new int[2];
		colors[0] = 0xff000000;

		setColor(0);
		drawRect(x, y, x + width, y + height, strokePaint);

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setBounds(x + width, y + 3, x + width + 3, y + height);
		gradient.draw(this);

		gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradient.setBounds(x + 3, y + height, x + width, y + height + 3);
		gradient.draw(this);

		gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
		gradient.setBounds(x + width, y + height, x + width + 2, y + height + 2);
		gradient.draw(this);
	}

	/**
	 * Saves the current clip bounds on the stack; popClip restores them in reverse order.
	 */
	public final void pushClip() {
		clipBounds = getClipBounds();
		clipStack.add(clipBounds);
	}

	/**
	 * Restores the most recently saved clip with REPLACE; an empty stack is ignored.
	 */
	public final void popClip() {
		int size = clipStack.size();
		if (size > 0) {
			clipBounds = (Rect) clipStack.get(size - 1);
			clipStack.remove(size - 1);
			setClip(clipBounds.left, clipBounds.top, clipBounds.width(), clipBounds.height());
		}
	}

	/**
	 * Checking textPaint alone skips redundant calls. strokePaint is not changed here, but
	 * setColor copies fillPaint's alpha into it.
	 */
	public final void setAlpha(int alpha) {
		if (textPaint.getAlpha() != alpha) {
			textPaint.setAlpha(alpha);
			bitmapPaint.setAlpha(alpha);
			outlinePaint.setAlpha(alpha);
			fillPaint.setAlpha(alpha);
		}
	}

	/**
	 * ORs the 24-bit color under fillPaint's alpha. For example, alpha 128 and 0x00ff00 give
	 * 0x8000ff00 for both fill and stroke.
	 */
	public final void setColor(int color) {
		int fillColor = fillPaint.getAlpha() << 24 | color;
		fillPaint.setColor(fillColor);
		strokePaint.setColor(fillColor);
	}

	/**
	 * Canvas.scale multiplies any scale already applied, but the reciprocals stored here reflect
	 * only this call's factors.
	 */
	public final void setScale(float scaleX, float scaleY) {
		scale(scaleX, scaleY);
		strokeWidth = scaleY;
		this.scaleX = 1.0f / scaleX;
		this.scaleY = 1.0f / scaleY;
		strokePaint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Keeps the outline paint the same size as the text paint and refreshes the cached metrics.
	 */
	public final void setTextSize(float textSize) {
		textPaint.setTextSize(textSize);
		outlinePaint.setTextSize(textSize);
		updateMetrics();
	}
}
