/*
 * Tracks scrolling along one axis of a view. A press records its point, a drag sets offset
 * directly, and a quick release sets a decaying velocity. updateMotion, run per frame, applies
 * that velocity and eases an offset that overshot 0 or maxOffset back through a shrinking recoil.
 * draw shows a translucent bar sized to the visible share. reset must run first to set bounds,
 * axis and maxOffset, and onTouchMove changes offset under lock.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;

// 滚动控件
public final class FlickScroller extends Component
{
	/**
	 * Axis coordinate where the press began; hasMoved measures the drag distance from it.
	 */
	public int pressPos;
	/**
	 * The press coordinate plus the offset at press time, so offset = targetPos - current
	 * coordinate keeps the content under the finger.
	 */
	public int targetPos;

	public int offset;
	public int maxOffset;

	public Object lock = new Object();

	boolean dragging = false;
	boolean bouncing = false;
	boolean flinging = false;
	boolean scrollable = false;
	boolean barVisible = false;
	boolean showTrack = false;

	long pressTime = 0;

	/** 速度 */
	double velocity = 0.0;
	boolean horizontal = false;

	/** 回弹 */
	double recoil = 0.0;

	// 滚动条滑块颜色
	public int barColor = 0;
	/**
	 * True only between a press inside the bounds and the following release.
	 */
	boolean pressed2 = false;
	int tick = 0;

	public FlickScroller(int viewW, int viewH, int contentSize)
	{
		reset(10, 10, viewW, viewH, contentSize, true);
	}

	public FlickScroller(boolean horizontalAxis)
	{
		reset(0, 0, 10, 10, 0, horizontalAxis);
	}

	public final void reset(int x, int y, int viewW, int viewH,
			int contentSize, boolean horizontalAxis)
	{
		setBounds(x, y, viewW, viewH);
		clearMotion();
		pressed2 = false;
		// The barVisible field is left unchanged.
		horizontal = horizontalAxis;
		offset = 0;
		pressTime = 0L;
		// Example: a vertical view 300 high with 800 of content gets maxOffset 500, while content
		// of 300 or less is not scrollable and keeps maxOffset 0.
		int viewLength = horizontal ? viewW : viewH;
		scrollable = contentSize > viewLength;
		this.maxOffset = scrollable ? (contentSize - viewLength) : 0;
	}

	public final void updateMotion()
	{
		// Velocity shrinks by 1.25 per call (10, 8, 6.4, …) until it is 1 or less, then stops.
		// While it is large, clampOffset moves any overshoot into recoil and zeroes the velocity.
		if (Math.abs(velocity) > 1d)
		{
			bouncing = true;
			clampOffset();
			velocity /= 1.25d;
		}
		else
		{
			bouncing = false;
			velocity = 0.0;
		}
		offset = (int) (offset + velocity);
		// While recoil is over 1 in size, offset is replaced rather than moved. Recoil shrinks by
		// 1.2 each call and offset becomes recoil below 0, or maxOffset plus recoil above it, so
		// an overshoot of -30 goes -25, -20, -17 and so on toward 0.
		if (Math.abs(recoil) > 1.0)
		{
			offset = (offset < 0) ? (int) (recoil /= 1.2d) : maxOffset
					+ (int) (recoil /= 1.2d);
			flinging = true;
			return;
		}
		flinging = false;
		recoil = 0d;
	}

	private void clampOffset()
	{
		if (offset < 0)
		{
			bouncing = true;
			recoil = offset;
			velocity = 0;
		}
		else if (offset > maxOffset)
		{
			bouncing = true;
			recoil = (offset - maxOffset);
			velocity = 0;
		}
	}

	// 绘制控件
	@Override
	public final void draw(BitmapCanvas c, int dx, int dy)
	{
		dx += left;
		dy += top;
		if (scrollable && (barVisible || dragging || bouncing || flinging))
		{
			int size = horizontal ? width : height;
			int trackLength = size - 10;
			// scale maps the full scrolled length onto a track 10 shorter than the view. Example:
			// view 300 and maxOffset 500 give a track of 290, a scale near 2.76 and a bar about
			// 105 long.
			double scale = (double) (maxOffset + size) / trackLength;
			int indicatorLen = (int) (trackLength / scale);
			int indicatorPos = (int) (offset / scale);
			int overshoot = 0;
			if (showTrack)
			{
				if (horizontal)
				{
					c.fillRoundRect(5 + dx, (-12 + height) + dy,
							trackLength, 8, 4, 0);
				}
				else
				{
					c.fillRoundRect((-12 + width) + dx, 5 + dy, 8,
							trackLength, 4, 0);
				}
			}
			// A negative position during a top overshoot is pinned to 0, and that negative amount
			// shortens the bar instead, never below 8.
			if (indicatorPos < 0)
			{
				overshoot = indicatorPos;
				indicatorPos = 0;
			}
			// Past the end, the bar is pinned 8 from the track end with zero length, so Math.max
			// draws it at 8; otherwise it is trimmed to stay inside the track.
			if (indicatorPos > trackLength - 8)
			{
				indicatorLen = 0;
				indicatorPos = trackLength - 8;
			}
			else if (trackLength < indicatorPos + indicatorLen)
			{
				indicatorLen -= (indicatorPos + indicatorLen - trackLength);
			}
			c.setAlpha(128);
			if (horizontal)
			{
				c.fillRoundRect(5 + dx + indicatorPos, (-12 + height) + dy,
						Math.max(8, indicatorLen + overshoot), 8, 4, barColor);
			}
			else
			{
				c.fillRoundRect((-12 + width) + dx, (5 + dy) + indicatorPos,
						8, Math.max(8, indicatorLen + overshoot), 4, barColor);
			}
			c.setAlpha(255);
		}
	}

	@Override
	public final void draw(BitmapCanvas canvas)
	{
		draw(canvas, 0, 0);
	}

	private void clearMotion()
	{
		recoil = 0d;
		velocity = 0;
	}

	public final boolean hasMoved(int v)
	{
		// Only moves over 40 px along the axis count, and nothing counts while the content is not
		// scrollable.
		return scrollable && (Math.abs(pressPos - v) > 40);
	}

	private int pickAxis(int x, int y)
	{
		return !horizontal ? y : x;
	}

	@Override
	public final boolean onTouchDown(int x, int y)
	{
		if (scrollable)
		{
			// pressTime is reset on any press while scrollable, even one outside the bounds.
			pressTime = System.currentTimeMillis();
			if (contains(x, y))
			{
				pressed2 = true;
				int v = pickAxis(x, y);
				clearMotion();
				pressPos = v;
				targetPos = v + offset;
			}
		}
		return false;
	}

	@Override
	public final boolean onTouchMove(int x, int y)
	{
		if (pressed2)
		{
			synchronized (lock)
			{
				if (hasMoved(pickAxis(x, y)))
				{
					// A drag that leaves the bounds ends as a release through onTouchUp, which may
					// start a fling.
					if (y >= top && y <= top + height && x >= left
							&& x <= left + width)
					{
						dragging = true;
						offset = (targetPos - pickAxis(x, y));
					}
					else
					{
						onTouchUp(x, y);
						pressTime += 200;
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final boolean onTouchUp(int x, int y)
	{
		if (scrollable && pressed2)
		{
			pressed2 = false;
			int elapsed = (int) (System.currentTimeMillis() - pressTime);			
			int v = pickAxis(x, y);
			int size = horizontal ? width : height;
			// A fling needs a release within 300 ms after more than 40 px of movement. Example: a
			// view 300 long released at 100 ms after moving toward higher coordinates gives
			// -300*200/700 = -85.
			if (elapsed < 300 && hasMoved(v))
			{
				int sign = pressPos <= v ? -size : size;
				velocity = (sign * (300 - elapsed) / 700);
				flinging = true;
			}
			// Clamping on release starts a recoil if the drag left offset outside 0..maxOffset.
			clampOffset();
			dragging = false;
		}
		return false;
	}
}
