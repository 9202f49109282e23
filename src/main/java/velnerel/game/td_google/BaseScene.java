/*
 * Base for screens built from child components. It draws the children in list order and routes
 * touches from the last child back to the first, so the child drawn on top gets the first chance.
 * A down or a move stops at the first child that takes it, and a down also records that child's
 * index in hoveredIndex. An up is sent to every child, after which hoveredIndex is cleared.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;

/**
 * A screen made of child components. By default it draws every child and hands touches to them.
 */
public class BaseScene extends Component {
	/** The button whose press bounce is playing; its action fires when the bounce ends. */
	static Button animatingButton;
	/** The button a press began on. */
	static Button pressedButton;

	/** Scroll offset of the children that are not fullscreen. */
	int x;
	int y;
	/** Set while the children must be built again. */
	boolean needsRefresh;
	/** A popup open over the screen, or null; the title hides its blinking highlight while one is. */
	Component overlay;

	/** Takes the scroll offset from the scroller. */
	final void syncScroll(FlickScroller scroller) {
		// Only x follows the scroller; y keeps whatever value it had.
		x = scroller.offset;
	}

	/** A touch x in the coordinates of child c: scrolled unless c is fullscreen. */
	final int toLocalX(Component c, int x, int scroll) {
		// Adding scroll maps a screen x to content x; for example a touch at 100 with scroll 40
		// gives 140 for a scrolled child and stays 100 for a fullscreen one.
		return c.fullscreen ? x : x + scroll;
	}

	final Component getChild(int index) {
		return (Component) children.get(index);
	}

	final Component findChildByTag(int tag) {
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.get(i);
			if (c.tag == tag)
				return c;
		}
		return null;
	}

	@Override
	public void draw(BitmapCanvas canvas) {
		for (int i = 0; i < children.size(); i++)
			((Component) children.get(i)).draw(canvas);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		for (int i = children.size() - 1; i >= 0; i--) {
			if (((Component) children.get(i)).onTouchDown(x, y)) {
				// Remembered so the scene knows which child took the press until the release
				// resets it.
				hoveredIndex = i;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchMove(int x, int y) {
		for (int i = children.size() - 1; i >= 0; i--) {
			if (((Component) children.get(i)).onTouchMove(x, y))
				return true;
		}
		return false;
	}

	/** Every child hears the release, so each can drop its pressed look. */
	@Override
	public boolean onTouchUp(int x, int y) {
		boolean handled = false;
		for (int i = children.size() - 1; i >= 0; i--) {
			if (((Component) children.get(i)).onTouchUp(x, y))
				handled = true;
		}
		// Reset after every child has seen the release, whether or not any of them handled it.
		hoveredIndex = -1;
		return handled;
	}
}
