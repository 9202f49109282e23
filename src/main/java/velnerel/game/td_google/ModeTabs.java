/*
 * A tab column where a tap selects a tab only if the down and the up land on the same tab. Between
 * them, hoveredIndex holds the pressed tab, which is drawn with its pressed image.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.SpriteImage;

/**
 * Column of itemCount tabs, itemHeight apart from the top-left corner. The selected one is drawn
 * with its pressed image (when showSelection is set); a tap selects a tab.
 */
public final class ModeTabs extends Component {
	int itemCount;
	int itemWidth;
	int itemHeight;
	String[] labels;
	SpriteImage[] images;
	SpriteImage[] pressedImages;
	boolean showSelection;
	long startTime;

	private int indexAt(int x, int y) {
		// Works out the row from the offset below top; with itemHeight 60, y 130 below top gives
		// row 2. contains keeps it within the bounds.
		return contains(x, y) ? (y - top) / itemHeight : -1;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
		for (int i = 0; i < itemCount; i++) {
			boolean on = i == hoveredIndex || (showSelection && i == selectedIndex);
			canvas.drawSprite(on ? pressedImages[i] : images[i], left, top + i * itemHeight);
		}
	}

	@Override
	public final boolean onTouchDown(int x, int y) {
		hoveredIndex = indexAt(x, y);
		return hoveredIndex >= 0;
	}

	@Override
	public final boolean onTouchUp(int x, int y) {
		int index = indexAt(x, y);
		boolean hit = hoveredIndex >= 0 && index == hoveredIndex;
		// Cleared on every up, so a tab pressed and then released elsewhere stops looking pressed.
		hoveredIndex = -1;
		if (hit)
			selectedIndex = index;
		return hit;
	}
}
