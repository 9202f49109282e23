/*
 * A down inside the bounds sets pressed, which then gates moves and the release, so a drag that
 * starts elsewhere never changes level or fires the action.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.SpriteImage;

/**
 * Slider: a bar, its filled part up to level (0 to 100) and a knob. Pressing or dragging on it sets
 * the level; the release fires the action.
 */
public final class ImageButton extends Component {
	SpriteImage bar;
	SpriteImage fill;
	SpriteImage knob;
	public int level;

	public ImageButton(SpriteImage bar, SpriteImage fill, SpriteImage knob, int level) {
		this.bar = bar;
		this.fill = fill;
		this.knob = knob;
		this.level = level;
	}

	private void setLevel(int x) {
		// Maps x across the width to 0-100 and clamps it; with left 100 and width 200, x 150 gives
		// 25.
		level = Math.max(0, Math.min(100, (x - left) * 100 / width));
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
		canvas.drawSprite(bar, left, top);
		canvas.drawSpriteClipped(fill, left, top, 0, width * level / 100, height);
		canvas.drawSprite(knob, left + width * level / 100, top + height / 2, 3);
	}

	@Override
	public final boolean onTouchDown(int x, int y) {
		// A disabled slider never takes a press.
		pressed = enabled && contains(x, y);
		if (pressed)
			setLevel(x);
		return pressed;
	}

	@Override
	public final boolean onTouchMove(int x, int y) {
		if (pressed)
			setLevel(x);
		return pressed;
	}

	@Override
	public final boolean onTouchUp(int x, int y) {
		if (!pressed)
			return false;
		pressed = false;
		if (action != null)
			action.fire();
		return true;
	}
}
