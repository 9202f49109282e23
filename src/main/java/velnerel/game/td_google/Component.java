/*
 * Base node of the UI tree: it holds bounds, a child list with parent links, press and lock flags,
 * a ClickAction and a pending command code, plus static handles to resources that subclasses
 * share. Its draw and touch hooks do nothing and return false, so subclasses override only what
 * they need. contains gives the hit test they use, and pulse gives a time-based slide offset.
 */
package velnerel.game.td_google;

import java.util.ArrayList;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.RecordStore;
import velnerel.lib.SoundPlayer;
import velnerel.lib.TextFile;
import velnerel.lib.anim.SpriteCache;

public class Component
		extends MovingActor {
	/**
	 * These statics are shared by every component and must be assigned before any subclass that
	 * reads them draws or handles touch.
	 */
	public static ImageBank spriteSheet;
	public static TextFile prefs;
	public static RecordStore config;
	public static SoundPlayer sound;
	public static SpriteCache assets;
	public static StageScreen2 game;
	public static GameScreen gameScreen;
	public static HudRenderer textRenderer;
	public int left;
	public int top;
	public int width;
	public int height;
	public int spotX;
	public int spotY;
	public int tag;
	/**
	 * Index of the selected item; StageSelectScreen keeps the chosen stage here.
	 */
	protected int selectedIndex;
	/**
	 * -1 means no item is under the finger.
	 */
	protected int hoveredIndex;
	boolean pressed;
	boolean locked;
	boolean enabled;
	boolean fullscreen;
	public Component parent;
	protected ArrayList children;
	/**
	 * -1 means no command is waiting; dispatchPendingCommand consumes it.
	 */
	public int pendingCommand;
	public ClickAction action;
	/** Mastery cell state (StageScene): level, max level, uid, unlocked, appear frame. */
	int[] info = new int[5];
	long nextFrameTime;

	public Component() {
		this.tag = 0;
		this.selectedIndex = 0;
		this.hoveredIndex = -1;
		this.pressed = false;
		this.locked = false;
		this.enabled = true;
		this.fullscreen = false;
		this.parent = null;
		this.children = new ArrayList();
		this.pendingCommand = -1;
		this.action = null;
	}

	void onEnter() {
	}

	void onExit() {
	}

	/**
	 * Unlike addChild(child), this one does not skip null, and index must lie between 0 and the
	 * current size as ArrayList.add requires.
	 */
	final void addChild(final Component child, final int index) {
		child.parent = this;
		this.children.add(index, child);
	}

	protected final void addChild(final Component child) {
		if (child != null) {
			child.parent = this;
			this.children.add(child);
		}
	}

	final void clear() {
		if (this.children.size() > 0) {
			this.children.clear();
		}
	}

	public void setBounds(final int left, final int top, final int width, final int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	// Slide-in offset that overshoots to 130% of amount and settles at 100% after duration ms
	static int pulse(final int duration, final long startTime, final int amount) {
		final int elapsed = (int) (System.currentTimeMillis() - startTime);
		// With duration 500 and amount 320: at 250 ms progress is 80 and the result 256, and from
		// 500 ms on progress is 160 and the result exactly 320; duration must be non-zero.
		final int progress = (elapsed > duration ? duration : elapsed) * 160 / duration;
		int percent;
		if (progress > 130) {
			// Past 130 the curve falls again: 260 - progress goes from 129 at 131 down to 100 at 160.
			percent = 100 - (progress - 160);
		} else {
			percent = progress;
		}
		return percent * amount / 100;
	}

	public void dispatchPendingCommand() {
	}

	public void setPendingCommand(final int pendingCommand) {
		this.pendingCommand = pendingCommand;
	}

	/**
	 * Half-open test: with left 10 and width 5, x from 10 to 14 hits and 15 misses.
	 */
	public boolean contains(final int x, final int y) {
		return x >= this.left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
	}

	/**
	 * Takes an explicit position so a container can offset its children; the base draws nothing.
	 */
	public void draw(final BitmapCanvas bitmapCanvas, final int x, final int y) {
	}

	@Override
	public void draw(final BitmapCanvas bitmapCanvas) {
	}

	public boolean onTouchDown(final int x, final int y) {
		return false;
	}

	public boolean onTouchMove(final int x, final int y) {
		return false;
	}

	public boolean onTouchUp(final int x, final int y) {
		return false;
	}
}
