/*
 * A touchable UI element drawn either as a filled rounded rectangle with a centred label or as a
 * sprite with optional overlay, pressed and selected images. onTouchDown marks it pressed and
 * records it in BaseScene.pressedButton. onTouchUp then fires its ClickAction at once, or, when
 * animState is 1, stores it in BaseScene.animatingButton and lets draw run a 300 ms bounce that
 * fires the action at its end. While BaseScene.animatingButton is set, no button accepts a new
 * press, and draw(canvas) can first slide the button from a start point to left/top.
 */
package velnerel.game.td_google;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.SpriteImage;

public final class Button
		extends Component {
	SpriteImage image;
	/**
	 * Drawn in place of image while pressed, when set.
	 */
	SpriteImage pressedImage;
	/**
	 * Drawn over image in every image-based state; while locked, selectedImage replaces it when
	 * that is set.
	 */
	SpriteImage overlayImage;
	SpriteImage selectedImage;
	public int fillColor;
	public int textColor;
	public int borderColor;
	public String label;
	/**
	 * 0 draws the image still; 1 makes a release start the press bounce and holds back the action
	 * until draw finishes it.
	 */
	int animState;
	boolean sliding;
	/**
	 * draw paints nothing unless enabled is true and this is false.
	 */
	boolean disabled;
	/**
	 * When set, draw renders the whole button in grayscale.
	 */
	boolean hidden;
	public boolean highlighted;
	/**
	 * Start point of a slide; draw(canvas) moves the drawn position from here to left/top.
	 */
	int targetX;
	int targetY;
	long slideStart;
	int slideDuration;
	int currentX;
	int currentY;
	/**
	 * Time of the release that started the bounce; the elapsed time since it drives the scale.
	 */
	long pressTime;

	public Button(final int x, final int y) {
		this.image = null;
		this.pressedImage = null;
		this.overlayImage = null;
		this.selectedImage = null;
		this.fillColor = 0;
		// 16777215 is 0xFFFFFF, so the pressed state's XOR turns this default text colour into 0.
		this.textColor = 16777215;
		this.borderColor = 0;
		this.label = "";
		this.animState = 0;
		this.sliding = false;
		this.disabled = false;
		this.hidden = false;
		this.highlighted = false;
		this.pressTime = 0L;
		this.setBounds(x, y, 400, 50);
	}

	public Button(final int x, final int y, final int width, final int height, final int fillColor, final int textColor) {
		this.image = null;
		this.pressedImage = null;
		this.overlayImage = null;
		this.selectedImage = null;
		this.fillColor = 0;
		this.textColor = 16777215;
		this.borderColor = 0;
		this.label = "";
		this.animState = 0;
		this.sliding = false;
		this.disabled = false;
		this.hidden = false;
		this.highlighted = false;
		this.pressTime = 0L;
		this.fillColor = fillColor;
		this.textColor = textColor;
		this.setBounds(x, y, width, height);
	}

	/**
	 * Bounds take the sprite's size, so image must not be null.
	 */
	public Button(final int x, final int y, final SpriteImage image) {
		this.image = null;
		this.pressedImage = null;
		this.overlayImage = null;
		this.selectedImage = null;
		this.fillColor = 0;
		this.textColor = 16777215;
		this.borderColor = 0;
		this.label = "";
		this.animState = 0;
		this.sliding = false;
		this.disabled = false;
		this.hidden = false;
		this.highlighted = false;
		this.pressTime = 0L;
		this.setBounds(x, y, (int) image.getWidth(), (int) image.getHeight());
		this.image = image;
	}

	/**
	 * The slide starts at (fromX, fromY) and ends at left/top; duration must be above zero because
	 * draw(canvas) divides by it, and onTouchDown ignores presses until the slide ends.
	 */
	final void startSlide(final int fromX, final int fromY, final int duration) {
		this.sliding = true;
		this.targetX = fromX;
		this.currentX = fromX;
		this.targetY = fromY;
		this.currentY = fromY;
		this.slideStart = System.currentTimeMillis();
		this.slideDuration = duration;
	}

	/**
	 * Only text buttons take a label; with an image set the call does nothing.
	 */
	final void setLabel(final String label) {
		if (this.image == null) {
			this.label = label;
		}
	}

	/**
	 * Draws only when enabled and not disabled; branch order puts pressed first, then the text
	 * style, then locked, then the still or bouncing sprite.
	 */
	@Override
	public final void draw(final BitmapCanvas bitmapCanvas, final int x, final int y) {
		if (this.enabled && !this.disabled) {
			if (this.hidden) {
				bitmapCanvas.setGrayscale();
			}
			if (this.pressed) {
				if (this.pressedImage == null) {
					if (this.image == null) {
						// Pressed text buttons invert their colours by XOR with 0xFFFFFF, e.g.
						// fill 0x000000 becomes 0xFFFFFF.
						bitmapCanvas.fillRoundRect(x, y, this.width, this.height, 5, this.fillColor ^ 0xFFFFFF);
						if (this.label != "") {
							bitmapCanvas.setTextStyle(this.textColor ^ 0xFFFFFF, -1);
							bitmapCanvas.drawText2(this.label, this.width / 2 + x, this.height / 2 + y, 3);
						}
					} else {
						// A pressed sprite with no pressed image is drawn at half alpha; alpha
						// goes back to 255 so later drawing is not faded.
						bitmapCanvas.setAlpha(128);
						bitmapCanvas.drawSprite(this.image, x, y);
						if (this.overlayImage != null) {
							bitmapCanvas.drawSprite(
									this.locked ? ((this.selectedImage != null) ? this.selectedImage : this.overlayImage)
											: this.overlayImage,
									x, y);
						}
						bitmapCanvas.setAlpha(255);
					}
				} else {
					bitmapCanvas.drawSprite(this.pressedImage, x, y);
				}
			} else if (this.image == null) {
				bitmapCanvas.fillRoundRect(x, y, this.width, this.height, 5, this.fillColor);
				if (this.label != "") {
					bitmapCanvas.setTextStyle(this.textColor, -1);
					bitmapCanvas.drawText2(this.label, this.width / 2 + x, this.height / 2 + y, 3);
				}
			} else if (this.locked) {
				// Integer.MIN_VALUE is the ARGB value 0x80000000, half-opaque black, so SRC_ATOP
				// darkens the sprite's pixels when no selected image marks the locked state.
				if (this.selectedImage == null) {
					bitmapCanvas.bitmapPaint
							.setColorFilter(new PorterDuffColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.SRC_ATOP));
				}
				bitmapCanvas.drawSprite(this.image, x, y);
				if (this.overlayImage != null) {
					bitmapCanvas.drawSprite((this.selectedImage != null) ? this.selectedImage : this.overlayImage, x,
							y);
				}
				// Removes the filter so it does not carry over to the next sprite drawn with
				// bitmapPaint.
				bitmapCanvas.bitmapPaint.setColorFilter(null);
			} else if (this.animState == 0) {
				bitmapCanvas.drawSprite(this.image, x, y);
				if (this.overlayImage != null) {
					bitmapCanvas.drawSprite(this.overlayImage, x, y);
				}
			} else {
				// Press bounce: scale up briefly, then fire the action once the animation ends
				long elapsed = System.currentTimeMillis() - this.pressTime;
				// Clamping holds the bounce on its last frame; the angle passed on runs from 0 at
				// the release to 180 at 300 ms, e.g. 90 at 150 ms.
				if (elapsed > 300L) {
					elapsed = 300L;
				}
				final double scale = (Geometry.cosAngle(180L * elapsed / 300L) * 10.0 + 100.0) / 100.0;
				if (elapsed == 300L) {
					// Restores the sprite's natural width before the final plain draw.
					this.image.scaleToWidth(this.image.bitmap.getWidth());
					bitmapCanvas.drawSprite(this.image, x, y);
					// Only the button still registered as animating fires, so the action runs once
					// even though later frames keep reaching this branch with elapsed at 300.
					if (BaseScene.animatingButton == this) {
						BaseScene.animatingButton = null;
						if (this.action != null) {
							this.action.fire();
						}
					}
				} else {
					// Scaled frames are drawn around the point half the bitmap size in from (x,
					// y), so the bounce stays centred.
					this.image.scaleToWidth((int) (this.image.bitmap.getWidth() * scale));
					this.image.drawAt(bitmapCanvas, this.image.bitmap.getWidth() / 2 + x,
							this.image.bitmap.getHeight() / 2 + y, 3);
				}
				if (this.overlayImage != null) {
					bitmapCanvas.drawSprite(this.overlayImage, x, y);
				}
			}
			// Undoes setGrayscale from the hidden case.
			bitmapCanvas.clearFilter();
		}
	}

	/**
	 * Slide trace: fromX 500, left 100, duration 400 give distX 400 and dirX -1, so at 200 ms
	 * currentX = 500 - 200 = 300, and at 400 ms it reaches 100 and sliding turns off.
	 */
	@Override
	public final void draw(final BitmapCanvas bitmapCanvas) {
		if (this.sliding) {
			long elapsed = System.currentTimeMillis() - this.slideStart;
			final int distX = Math.abs(this.targetX - this.left);
			final int distY = Math.abs(this.targetY - this.top);
			if (elapsed >= this.slideDuration) {
				elapsed = this.slideDuration;
				this.sliding = false;
			}
			final int dirX = (this.targetX > this.left) ? -1 : 1;
			final int dirY = (this.targetY > this.top) ? -1 : 1;
			this.currentX = this.targetX + (int) (distX * elapsed / this.slideDuration * dirX);
			this.currentY = this.targetY + (int) (distY * elapsed / this.slideDuration * dirY);
			this.draw(bitmapCanvas, this.currentX, this.currentY);
		} else {
			this.draw(bitmapCanvas, this.left, this.top);
		}
	}

	/**
	 * Accepts a press only inside the bounds and only when enabled, not locked, not sliding and
	 * with no button mid-bounce.
	 */
	@Override
	public final boolean onTouchDown(final int x, final int y) {
		boolean pressed = false;
		if (this.enabled && BaseScene.animatingButton == null && !this.locked && !this.sliding
				&& this.contains(x, y)) {
			pressed = true;
			this.pressed = true;
			BaseScene.pressedButton = this;
		}
		return pressed;
	}

	/**
	 * Returns true only when the release lands inside, this button took the press and no bounce is
	 * running; pressed is cleared on every release so the pressed look never sticks.
	 */
	@Override
	public final boolean onTouchUp(final int x, final int y) {
		boolean b = false;
		this.pressed = false;
		if (BaseScene.animatingButton == null && BaseScene.pressedButton == this && this.contains(x, y)) {
			if (!this.enabled) {
				BaseScene.pressedButton = null;
			} else {
				// With the bounce on, the action is not fired here; draw fires it when the 300 ms
				// bounce ends.
				if (this.animState == 1) {
					BaseScene.animatingButton = this;
					this.pressTime = System.currentTimeMillis();
				} else if (this.action != null) {
					this.action.fire();
				}
				BaseScene.pressedButton = null;
				b = true;
			}
		}
		return b;
	}
}
