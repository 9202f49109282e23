/*
 * A stage-selection screen with a 5 by 5 grid of stage buttons, a close button, and an info panel
 * for the selected stage that slides in from the right. Touches go to the children; a release on a
 * stage button changes selectedIndex and sets needsRefresh. The next draw then reloads the title,
 * description and reward from prefs and restarts the slide. Each draw ends by dispatching any
 * pending command, and only codes 900 and 999 are passed on to game.stepCount.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class StageSelectScreen
		extends BaseScene {
	String title;
	String description;
	final int panelWidth;
	final int layoutMode;
	int reward;
	/**
	 * Set by onTouchUp and consumed by the next draw, which reloads the level text.
	 */
	boolean needsRefresh;
	/**
	 * Button whose action code matched selectedIndex in the last draw; the selection marker is
	 * drawn on it.
	 */
	Component selectedButton;
	long animStart;
	/**
	 * Selection before the latest release, compared with selectedIndex to decide whether a reload
	 * is needed.
	 */
	int previousLevel;

	public StageSelectScreen() {
		this.panelWidth = 320;
		this.layoutMode = 1;
		this.reward = 0;
		this.needsRefresh = false;
		this.selectedButton = null;
		this.animStart = 0L;
		this.previousLevel = -1;
	}

	@Override
	final void onEnter() {
		this.clear();
		final Button button = new Button(GameView.designWidth - 88, 15,
				Component.spriteSheet.getImage(18, 3));
		// fullscreen makes draw call draw(canvas) at the button's own coordinates instead of the
		// clipped, offset path; onTouchUp treats code 999 as close.
		button.fullscreen = true;
		button.action = new ClickAction(this, 999);
		// The close button bounces before its action fires.
		button.animState = 1;
		this.addChild(button);
		final SpriteImage image = Component.spriteSheet.getImage(16, 1);
		int rowY = 30;
		for (int i = 0; i < 5; ++i) {
			int colX = 20;
			for (int j = 0; j < 5; ++j) {
				// Stage codes run from 0 to 24 row by row, e.g. row 2, column 3 is 13; x steps by
				// sprite width + 10 from 20, and y by height + 10 from 30.
				final int stage = i * 5 + j;
				final Button button2 = new Button(colX, rowY, image);
				button2.overlayImage = Component.spriteSheet.getImage(17, stage);
				button2.action = new ClickAction(this, stage);
				this.addChild(button2);
				colX += (int) (image.getWidth() + 10.0f);
			}
			rowY += (int) (image.getHeight() + 10.0f);
		}
		this.setBounds(0, 0, GameView.designWidth, GameView.designHeight);
		// Entering always starts on stage 0 and loads its text at once, so the first draw already
		// has a title and description.
		this.previousLevel = (this.selectedIndex = 0);
		this.animStart = System.currentTimeMillis();
		this.loadLevelInfo();
	}

	private void loadLevelInfo() {
		// The entry for selectedIndex gives the title line, the tagged description and value 0 as
		// the reward.
		Component.prefs.loadStage(0, 3);
		Component.prefs.seekEntry(this.selectedIndex);
		this.title = Component.prefs.readLine();
		this.description = Component.prefs.readTagContent();
		this.reward = Component.prefs.getValue(0);
	}

	@Override
	public final void draw(final BitmapCanvas bitmapCanvas) {
		if (this.needsRefresh) {
			this.loadLevelInfo();
			this.animStart = System.currentTimeMillis();
			this.needsRefresh = false;
		}
		Component.spriteSheet.drawImage(bitmapCanvas, 16, 7, 0, 0);
		for (int i = 0; i < this.children.size(); ++i) {
			final Component component = (Component) this.children.get(i);
			if (component.fullscreen) {
				component.draw(bitmapCanvas);
			} else {
				// Each grid button is drawn within a saved clip, shifted by the screen's x and y.
				bitmapCanvas.pushClip();
				final int drawX = component.left - this.x;
				final int drawY = component.top - this.y;
				// Stages not yet cleared are drawn greyed out
				if (!component.fullscreen && !Component.game.isAchievementUnlocked(component.action.actionCode)) {
					bitmapCanvas.setGrayscale();
				}
				component.draw(bitmapCanvas, drawX, drawY);
				bitmapCanvas.clearFilter();
				// The marker drawn below uses the button found here.
				if (component.action.actionCode == this.selectedIndex) {
					this.selectedButton = component;
				}
				bitmapCanvas.popClip();
			}
		}
		if (this.selectedButton != null) {
			Component.spriteSheet.drawImageAlpha(bitmapCanvas, 16, 6,
					this.selectedButton.left - this.x + this.selectedButton.width / 2,
					this.selectedButton.top - this.y + this.selectedButton.height / 2, 3);
		}
		// A second pass puts badges on unlocked stages after the marker, so they sit on top, 70
		// right and 26 down from each button's top-left.
		for (int j = 0; j < this.children.size(); ++j) {
			final Component component2 = (Component) this.children.get(j);
			if (!component2.fullscreen) {
				if (Component.game.isAchievementUnlocked(component2.action.actionCode)) {
					Component.spriteSheet.drawImageAlpha(bitmapCanvas, 16, 4, component2.left + 100 - 30,
							component2.top + 26, 36);
				}
			}
		}
		// With 500 ms and 320, the panel's x moves from designWidth to designWidth - 416 and
		// settles at designWidth - 320 after 500 ms.
		final int pulse = pulse(500, this.animStart, 320);
		Component.spriteSheet.drawImage(bitmapCanvas, 10, 104, GameView.designWidth - pulse, 135);
		bitmapCanvas.setOutline(16776960);
		int drawWrapped;
		// Titles wider than 300 are wrapped, and drawWrapped's return minus 32 shifts the
		// description and reward down; a short title adds no shift.
		if (bitmapCanvas.measureText(this.title) > 300.0f) {
			drawWrapped = HudRenderer.drawWrapped(bitmapCanvas, this.title,
					GameView.designWidth - pulse + 20, 220) - 32;
		} else {
			bitmapCanvas.drawText3(this.title, GameView.designWidth - pulse + 20, 220.0f);
			drawWrapped = 0;
		}
		bitmapCanvas.setOutline(16777215);
		final int drawWrapped2 = HudRenderer.drawWrapped(bitmapCanvas,
				this.description, GameView.designWidth - pulse + 20, drawWrapped + 135 + 125);
		bitmapCanvas.setOutline(16711680);
		bitmapCanvas.drawText3("Reward:" + this.reward, GameView.designWidth - pulse + 20,
				drawWrapped + 135 + 125 + drawWrapped2);
		// Runs every frame, so a command set during touch handling is handled on the next draw.
		this.dispatchPendingCommand();
	}

	/**
	 * Consumes every touch; hoveredIndex records the action code of the first child that accepts
	 * the press, or stays -1.
	 */
	@Override
	public final boolean onTouchDown(final int x, final int y) {
		this.hoveredIndex = -1;
		if (this.contains(x, y)) {
			for (int i = 0; i < this.children.size(); ++i) {
				final Component component = (Component) this.children.get(i);
				// Only x goes through toLocalX; y is passed on unchanged.
				if (component.onTouchDown(this.toLocalX(component, x, this.x), y)) {
					this.hoveredIndex = component.action.actionCode;
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Only the first child that reports a click is handled. The close button leaves the selection
	 * unchanged, while a stage button copies hoveredIndex from the press into selectedIndex and
	 * asks for a reload only if it changed.
	 */
	@Override
	public final boolean onTouchUp(final int x, final int y) {
		int i = 0;
		while (i < this.children.size()) {
			final Component component = (Component) this.children.get(i);
			if (component.onTouchUp(this.toLocalX(component, x, this.x), y)) {
				if (this.action != null) {
					this.action.fire();
				}
				if (component.action.actionCode == 999) {
					this.hoveredIndex = -1;
					break;
				}
				this.previousLevel = this.selectedIndex;
				this.selectedIndex = this.hoveredIndex;
				if (this.previousLevel != this.selectedIndex) {
					this.needsRefresh = true;
					break;
				}
				break;
			} else {
				++i;
			}
		}
		this.hoveredIndex = -1;
		return true;
	}

	/**
	 * Plays sound 3 for any pending command; only 900 and 999 reach game.stepCount, and stage
	 * codes are simply cleared.
	 */
	@Override
	public final void dispatchPendingCommand() {
		if (this.pendingCommand != -1) {
			Component.sound.play(3, false);
			if (this.pendingCommand == 900 || this.pendingCommand == 999) {
				Component.game.stepCount = this.pendingCommand;
			}
			this.pendingCommand = -1;
		}
	}
}
