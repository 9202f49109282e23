/*
 * Shows a mastery upgrade screen: a column of six mode tabs, buttons for codes 999 and 900, an
 * upgrade button, and a scrolling grid of cell buttons rebuilt from game.masteryLayouts for the
 * current mode. Touches go to the children under panel.lock and then to the FlickScroller, which
 * supplies the scroll offset and turns drags into missed releases. A cell release changes
 * selectedIndex and sets needsRefresh, so the next draw reloads that entry's text and cost from
 * prefs. A tab release queues 1000 + tab, which dispatch turns into pendingMode and the next draw
 * into a rebuild.
 */
package velnerel.game.td_google;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class StageScene extends BaseScene {

	/**
	 * Current tab index, 0 to 5.
	 */
	int mode = 0;

	final int padding = 20;
	final int gap = 10;
	final int rowHeight = 125;
	final int buttonHeight = 115;
	final int columnCount = 6;
	final int panelWidth = 320;
	/**
	 * Children 0 to 3 (tabs, 999 button, 900 button, upgrade button) survive rebuilds; every child
	 * after them is a grid cell.
	 */
	final int fixedCount = 4;

	FlickScroller panel = new FlickScroller(true);
	String headline;
	String subtitle;
	int cost;
	int[] values = new int[3];
	int unitType = 0;
	int upgradeCost;
	/**
	 * Mode waiting to be applied at the start of the next draw; -1 means none.
	 */
	int pendingMode = -1;

	boolean needsRefresh = false;

	/**
	 * The cell at selectedIndex, captured while drawing and used for the highlight, the upgrade
	 * cost and the 6000 check.
	 */
	Component selected = null;
	/**
	 * Time of the last refresh; it drives the info panel slide and the 600 ms wait before the
	 * upgrade button is enabled.
	 */
	long lastTime = 0;
	int previousIndex = -1;

	//-- Init / Layout ------------------------------------------------------------

	final void buildLayout(int mode) {
		// Fixed controls are created only on the first call. Later calls strip every child past
		// fixedCount, add fresh cells for the mode, reset the scroller and the default selection,
		// and request a refresh.
		this.mode = mode;

		if (children.size() == 0) {
			ModeTabs tabs = new ModeTabs();
			SpriteImage images[] = new SpriteImage[columnCount];
			SpriteImage images2[] = new SpriteImage[columnCount];

			for (int l = 0; l < columnCount; l++) {
				images[l] = spriteSheet.getImage(10, l * 2);
				images2[l] = spriteSheet.getImage(10, l * 2 + 1);
			}

			tabs.itemCount = columnCount;
			tabs.itemWidth = 210;
			tabs.itemHeight = 87;
			tabs.labels = new String[columnCount];
			tabs.images = null;
			tabs.pressedImages = null;
			tabs.showSelection = true;

			// Tabs form a column 210 pixels wide starting at y 65, one 87-pixel row per mode, 522
			// pixels high in all.
			tabs.setBounds(0, 65, 210, tabs.itemCount
					* tabs.itemHeight);
			tabs.startTime = 0;
			tabs.images = images;
			tabs.pressedImages = images2;
			tabs.fullscreen = true;
			tabs.selectedIndex = this.mode;
			addChild(tabs);

			SpriteImage image = spriteSheet.getImage(18, 3);
			int leftX = GameView.designWidth - 88;
			Button w = new Button(leftX, 15, image);
			w.fullscreen = true;
			w.animState = 1;
			w.action = new ClickAction(this, 999);
			addChild(w);
			image = spriteSheet.getImage(10, 106);
			w = new Button(leftX - (int) (image.getWidth() + 70),
					25, image);
			w.fullscreen = true;
			w.animState = 1;
			w.action = new ClickAction(this, 900);
			addChild(w);

			image = spriteSheet.getImage(10, 103);
			w = new Button(GameView.designWidth -320+ 35, 526,
					image);

			// This becomes child 3, the upgrade button; it starts disabled, and draw enables it.
			w.tag = 2000;
			w.fullscreen = true;
			w.enabled = false;
			w.animState = 1;
			w.action = new ClickAction(this, 6000);
			addChild(w);
		
		}

		needsRefresh = false;
		while (children.size() > fixedCount)
			children.remove(children.size() - 1);

		int rowOffsets[] = { 15, 93, -45, -45 };

		// Modes 0 and 1 use their own sets, modes 2 and 3 share set 2, and modes 4 and 5 share set
		// 3; rowOffsets is indexed by this set.
		int setIndex = this.mode;
		if (setIndex == 2 || setIndex == 3)
			setIndex = 2;
		if (setIndex == 4 || setIndex == 5)
			setIndex = 3;

		LevelProgress levelProgress;
		BattleScreen.loadGame(1001);
		int maxRight = 0;

		for (int col = 0; col < game.masteryLayouts[setIndex].length; col++) {
			// Each layout row holds codes in its first half and image indices in its second, so
			// slots is half its length; a zero code leaves a gap.
			int slots = game.masteryLayouts[setIndex][col].length / 2;
			int typeOffset = 0;

			for (int slot = 0; slot < slots; slot++) {
				if (game.masteryLayouts[setIndex][col][slot] == 0)
					continue;

				int cellX = 230 + slot * 145;
				// The low 16 bits are the cell's code; the high flag bits only shift its position.
				int code = game.masteryLayouts[setIndex][col][slot] & 0xffff;
				// flag bits in the layout entry move the cell down or up
				int cellY = (game.masteryLayouts[setIndex][col][slot] & 0x10000000) != 0 ? 60
						: (game.masteryLayouts[setIndex][col][slot] & 0x20000000) != 0 ? -60
								: 0;

				if (mode == 3)
					typeOffset = 16;
				else if (mode == 5)
					typeOffset = 17;

				// For example, set 0, row 1, slot 2 with no flag bit lands at x 230 + 290 = 520, y
				// 125 + 70 + 15 = 210.
				Button w = new Button(cellX, cellY + col
						* rowHeight + 70 + rowOffsets[setIndex],
						spriteSheet.getImage(10, typeOffset
								+ game.masteryLayouts[setIndex][col][slots + slot]));
				// info holds: 0 current level, 1 max level, 2 mode*1000 + code as the mastery key,
				// 3 unlocked flag, 4 appear-animation frame, with 100 meaning done.
				w.info[2] = mode * 1000 + code;
				levelProgress = game.findMastery(w.info[2]);
				w.info[0] = levelProgress.getCurrentLevel();
				w.info[1] = levelProgress.getMaxLevel();
				
				prefs.seekEntry(levelProgress.getUid());
				// A cell is unlocked when the entry's value 3 is zero, when stage (value 3 - 11)
				// is cleared, or when the mastery has already appeared.
				w.info[3] = prefs.getValue(3)==0?1:(game.isStageCleared(prefs.getValue(3)-11)||levelProgress.getAppearState()>0)?1:0;
				if (w.info[3]==1) {
					w.info[4] = levelProgress.getAppearState();
					if (w.info[4] != 100)
						w.info[4] = 0;
				}
				w.action = new ClickAction(this, code);
				
				addChild(w);
				
				// maxRight tracks the rightmost cell edge, using rowHeight as the width. For
				// example, slot 3 gives cellX 665, maxRight 790 and a scroll content width of 790
				// - 220 + 320 = 890.
				if (maxRight < cellX + rowHeight)
					maxRight = cellX + rowHeight;
			}
		}

		panel.reset(220, 0, GameView.designWidth - 220, GameView.designHeight, maxRight - 220 + panelWidth, true);
		panel.barVisible = true;
		panel.showTrack = true;
		panel.barColor = 255 << 16 | 255 << 8 | 255;

		setBounds(0, 0, GameView.designWidth, GameView.designHeight);

        // The default selection is child 4, the first cell; sets 2 and 3 start at children 10 and
        // 11 instead.
        this.selectedIndex = 4;
        if (setIndex == 2)
            this.selectedIndex = 10;
        else if (setIndex == 3)
            this.selectedIndex = 11;

        previousIndex = this.selectedIndex;
		needsRefresh = true;
	}

	//-- Render -------------------------------------------------------------------

	@Override
	public final void draw(BitmapCanvas canvas) {
		// A queued tab change rebuilds the grid here, before anything is drawn.
		if (pendingMode >= 0) {
            game.currentMode=pendingMode;
			buildLayout(pendingMode);
			pendingMode = -1;
		}

		if (needsRefresh) {
            int recordOffset = RecordBase.offset();
            BattleScreen.loadGame(1001);
            // Child selectedIndex maps to level modeOffsets[mode] + (selectedIndex - 4), so this
            // relies on cells being added in the same order as that mode's levels.
            LevelProgress level = game.levels[game.modeOffsets[mode]
					+ (selectedIndex - 4)];
			prefs.seekEntry(recordOffset+ level.getUid());
			headline = prefs.readLine();
			subtitle = prefs.readTagContent();
			cost = GameUtil.toScaled(prefs.getValue(0));
			unitType = level.getAppearState() == 0 ? prefs
                    .getValue(3) - 11 : -11;

			for (int idx = 0; idx < 3; idx++)
				values[idx] = prefs
                        .getValue(idx + 4);

			int extra = 0;
			int target = 0;
			// Levels 31 and 40 feed the subtitle other numbers. Level 31 adds 1 to both when
			// mastery 12 has a level. Level 40 shows target minus score, where target is 10000
			// plus the multiplier only once its level is above 0.
			switch (level.getUid()) {
			case 31:
				extra = game.findMastery(12)
						.getCurrentLevel() > 0 ? 1 : 0;
                textRenderer.setText(subtitle, level.getScore() + extra, level.getReward() + extra);
				break;
			case 40:
				if (level.getCurrentLevel() > 0)
					target = 10000 + level.getMultiplier();
				textRenderer.setText(subtitle, target - level.getScore(),
                        level.getMultiplier() + 10000 - level.getReward());
				break;

			default:
                textRenderer.setText(subtitle, level.getScore(), level.getReward());
				break;
			}

			// Resetting lastTime replays the panel slide and keeps the upgrade button disabled for
			// 600 ms.
			lastTime = System.currentTimeMillis();
			((Component) children.get(3)).enabled = false;
			needsRefresh = false;
		}

		spriteSheet.drawImage(canvas, 10, 12, 0, 0);

		textRenderer.drawBadge(canvas, this,
				GameUtil.fromScaled(game.energy), GameView.centerX - 230, 8, 20);
		
		panel.updateMotion();

		syncScroll(panel);
		// Child 3 is skipped here and drawn after the info panel text.
		for (int i = 0; i < children.size(); i++) {
			Component w = (Component) children.get(i);
			if (i == 3)
				continue;

			// Fullscreen children ignore clip and scroll; cells are clipped to the panel and
			// shifted by the scene's x and y.
			if (w.fullscreen) {
				w.draw(canvas);
				continue;
			}

			canvas.pushClip();
			canvas.setClip(panel);
			int dx = w.left - x;
			int dy = w.top - y;

			// Level-0 cells are darkened by a half-alpha black SRC_ATOP filter, which is cleared
			// after the stars.
			if (w.info[0] == 0)
				canvas.bitmapPaint
						.setColorFilter(new PorterDuffColorFilter(
								0x80000000,
								PorterDuff.Mode.SRC_ATOP));

			w.draw(canvas, dx, dy);
	
			// Stars are 32 pixels wide and centred in 120. With a max of 3, spacing is 12 and
			// stars start at 12, 44 and 76; the first info[0] stars are drawn filled.
			int spacing = (120 - w.info[1] * 32) / 2;

			for (int idx = 0; idx < w.info[1]; idx++) {
				spriteSheet.drawImage(canvas, 10, 101, dx + spacing + idx * 32, dy + 82);
				if (idx < w.info[0])
					spriteSheet.drawImage(canvas, 10, 102, dx + spacing + idx * 32, dy + 82);
			}
	
			canvas.bitmapPaint.setColorFilter(null);

			// Locked cells get frame 15 of sheet 1. Unlocked cells inside the visible strip step
			// through frames 15 to 18, one per 200 ms, then store 100 as the appear state so the
			// animation does not replay. Off-screen cells that have not begun stay covered by
			// frame 15.
			if (w.info[3] == 0)
				spriteSheet.drawImage(canvas, 1, 15, dx, dy);
			else if (dx + 120 > panel.left && dx < GameView.designWidth - panelWidth - 50)

			{
				if (w.info[4] == 0 || w.info[4] != 100) {
					spriteSheet.drawImage(canvas, 1, 15 + w.info[4], dx, dy);
					if (w.nextFrameTime < System.currentTimeMillis()) {
						w.nextFrameTime = System.currentTimeMillis() + 200;
						w.info[4]++;
						if (w.info[4] > 3) {
							w.info[4] = 100;
							game.findMastery(w.info[2])
									.setAppearState(100);
						}
					}
				}
			} else if (w.info[4] == 0)
				spriteSheet.drawImage(canvas, 1, 15, dx, dy);

			// If selectedIndex matches no drawn child, selected keeps its earlier value.
			if (i == selectedIndex)
				selected = w;
			
			canvas.popClip();
		}
		
		if (selected != null) {
			canvas.pushClip();
			canvas.setClip(panel);
			int dx = selected.left - x;
			int dx2 = dx + selected.width / 2;
			int dy = selected.top - y;

			spriteSheet.drawImageAlpha(canvas, 10, 105, dx2, dy+selected.height/2, 3);
			canvas.popClip();

		}
		
		// The info panel, its text and the cost line are all drawn slide pixels in from the right
		// edge.
		int slide = pulse(500, lastTime, panelWidth);

		spriteSheet.drawImage(canvas, 10, 104, GameView.designWidth - slide, 110);

		canvas.setOutline(0xffff00);
		int sy = 0;
		// Headlines wider than 300 pixels wrap, and sy moves the subtitle down by the wrapped
		// height less 32.
		if (canvas.measureText(headline) > panelWidth - 20)
			sy = HudRenderer.drawWrapped(canvas, headline,
					GameView.designWidth - slide + 20, 195) - 32;
		else
			canvas.drawText3(headline, GameView.designWidth	- slide + 20, 195);

		canvas.setOutline(0xffffff);

		int textBottom = HudRenderer.drawWrapped(canvas, textRenderer.text,
								GameView.designWidth - slide + 20, sy + 210);

		// The upgrade cost doubles per level in unscaled units: a cost of 50 at level 2 gives 50 *
		// 4 = 200, which is then scaled back.
		if (selected.info[0] < selected.info[1]) {
			upgradeCost = GameUtil.toScaled(GameUtil.fromScaled(cost)
					* (1 << selected.info[0]));
			canvas.setOutline(0xff0000);
			canvas.drawText3("[" + GameUtil.localizedString(10) + ":"
					+ GameUtil.fromScaled(upgradeCost) + "]",
					GameView.designWidth - slide + 20, sy + textBottom
							+ 198);
		}

		// The upgrade button turns on 600 ms after a refresh, and only while the selected cell is
		// below its max level; each refresh disables it again.
		if (lastTime + 600 < System.currentTimeMillis() && selected != null
				&& selected.info[0] < selected.info[1])
			((Component) children.get(3)).enabled = true;

		((Component) children.get(3)).draw(canvas);
		panel.draw(canvas);
		dispatchPendingCommand();
	}

	//-- Touch Input --------------------------------------------------------------

	@Override
	public final boolean onTouchDown(int x, int y) {
		// The first child that accepts the press becomes hoveredIndex, and the scroller always
		// sees the press as well. Child 0, the tabs, gets the raw x; the other children get x
		// passed through toLocalX.
		synchronized (panel.lock) {
			hoveredIndex = -1;
			if (this.contains(x, y)) {
				for (int idx = 0; idx < children.size(); idx++) {
					Component w = (Component) children.get(idx);

					int px = idx == 0 ? x : toLocalX(w, x, this.x);
					if (w.onTouchDown(px, y)) {
						hoveredIndex = idx;
						break;
					}
				}
			}

			panel.onTouchDown(x, y);
			
		}
		
		return true;
	}

	@Override
	public final boolean onTouchMove(int x, int y) {
		// Moves go only to the scroller; no child sees them.
		panel.onTouchMove(x, y);
		return false;
	}

	@Override
	public final boolean onTouchUp(int x, int y) {
		// The release is offered to the children in order. The first child that accepts it ends
		// the loop, and hoveredIndex is cleared afterwards.
		synchronized (panel.lock) {
			for (int i = 0; i < children.size(); i++) {
				Component w = (Component) children.get(i);
				int px = toLocalX(w, x, this.x);
				// a y of -100 lies outside every child, so the release misses it
				int py = i != 0 && panel.hasMoved(x) ? -100 : y;

				if (w.onTouchUp(px, py)) {
                    if (action != null)
                        action.fire();
					// Among the fixed controls and the blocks badge, only a tab change to another mode is queued, as
					// 1000 + tab.
					if (i < fixedCount || w.fullscreen) {
						if (i == 0 && pendingMode == -1 && mode != w.selectedIndex)
							pendingCommand = 1000 + w.selectedIndex;
						hoveredIndex = -1;
					} else {
						// A cell selection takes hoveredIndex from the press, not i, and only a
						// real change triggers a refresh.
						previousIndex = selectedIndex;
						selectedIndex = hoveredIndex;
						if (previousIndex != selectedIndex)
							needsRefresh = true;
					}
					break;
				}
			}
			hoveredIndex = -1;
			panel.onTouchUp(x, y);

		}
		return true;
	}

	@Override
	public final void dispatchPendingCommand() {
		// Code 6000 plays sound 32, and it upgrades by setting stepCount to 20 only when the
		// selected cell is below its max. Codes 900, 999 and 5000 pass straight to stepCount. Any
		// other code of 1000 or more becomes pendingMode, which the next draw applies. The
		// remaining codes only play sound 3.
		if (pendingCommand != -1) {

			if (pendingCommand == 6000)
				sound.play(32, false);
			else
				sound.play(3, false);

			if (pendingCommand == 6000) {
				if (selected != null && selected.info[0] < selected.info[1])
					game.stepCount = 20;
			} else if (pendingCommand == 900
					|| pendingCommand == 999 || pendingCommand == 5000)
				game.stepCount=pendingCommand;
			else if (pendingCommand >= 1000)
				pendingMode = pendingCommand - 1000;

			
			pendingCommand = -1;
		}
	}

}
