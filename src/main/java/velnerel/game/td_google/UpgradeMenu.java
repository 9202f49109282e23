package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

/**
 * Stage setup screen with four adjustable rows. Each row's left button posts row*10 and its right
 * button posts row*10+1; dispatchPendingCommand applies them. Values are kept in GameUtil.toScaled form and
 * converted back only for drawing.
 */
public final class UpgradeMenu extends BaseScene {
	int baseCount;
	int maxLevel;

	int valueA;
	int valueB;
	int dropLevel;
	int[] upgradeLevels = new int[10];
	int[] upgradeCaps = new int[10];

	int[] rangeA = new int[4];
	int[] rangeB = new int[4];
	int originX = GameView.centerX;
	int originY = GameView.centerY - 250;
	int rowSpacing = 67;
	int slotLevel = 0;
	int[] rowTotals = new int[4];

	@Override
	final void onEnter() {
		clear();
		BattleScreen battle = game.battle;
		// The stage index picks which data block is loaded: stage 1 loads 20000 and stage 3 loads
		// 40000.
		BattleScreen.loadGame((game.stage + 1) * 10000);

		// getValue reads from the most recently selected slot, so each seekEntry must come before
		// that slot's reads.
		prefs.seekEntry(0);
		for (int i = 0; i < 4; ++i) {
			rangeA[i] = GameUtil.toScaled(prefs.getValue(i));
		}

		prefs.seekEntry(1);
		for (int i = 0; i < 4; ++i) {
			rangeB[i] = GameUtil.toScaled(prefs.getValue(i));
		}

		// The start values come from index 2 of each range, so these lines must follow the loops
		// that fill rangeA and rangeB.
		valueA = rangeA[2];
		valueB = rangeB[2];

		prefs.seekEntry(2);
		for (int i = 0; i < 4; ++i) {
			upgradeLevels[i] = GameUtil.toScaled(prefs.getValue(i));
		}

		prefs.seekEntry(3);
		baseCount = GameUtil.toScaled(prefs.getValue(0));
		maxLevel = GameUtil.toScaled(prefs.getValue(1));

		prefs.seekEntry(4);
		for (int i = 0; i < 4; ++i) {
			upgradeCaps[i] = GameUtil.toScaled(prefs.getValue(i));
		}

		for (int i = 0; i < 4; ++i) {
			int x = originX - 175;
			// Uses the same y offset and spacing as the rows in draw, so the buttons line up
			// with their rows.
			int y = originY + 170 + (rowSpacing * i);
			SpriteImage sprite = spriteSheet.getImage(26, 4);
			Component button = new Button(x, y, sprite);
			button.action = new ClickAction(this, i * 10);
			addChild(button);
		}

		for (int i = 0; i < 4; ++i) {
			int x = originX - 10;
			int y = originY + 170 + (rowSpacing * i);
			SpriteImage sprite = spriteSheet.getImage(26, 5);
			Component button = new Button(x, y, sprite);
			button.action = new ClickAction(this, i * 10 + 1);
			addChild(button);
		}

		int x1 = originX - 198;
		int y1 = originY + 430;
		SpriteImage sprite1 = spriteSheet.getImage(26, 2);
		Button btn1 = new Button(x1, y1, sprite1);
		btn1.animState = 1;
		btn1.action = new ClickAction(this, 100);
		addChild(btn1);

		// btn2 is placed 40px right of btn1's edge, so btn1 must be built first.
		int x2 = btn1.left + btn1.width + 40;
		int y2 = originY + 430;
		SpriteImage sprite2 = spriteSheet.getImage(26, 3);
		Button btn2 = new Button(x2, y2, sprite2);
		btn2.animState = 1;
		btn2.action = new ClickAction(this, 200);
		addChild(btn2);

		int x3 = originX + 195;
		int y3 = originY + 50;
		SpriteImage sprite3 = spriteSheet.getImage(18, 3);
		Button btn3 = new Button(x3, y3, sprite3);
		btn3.action = new ClickAction(this, 999);
		btn3.animState = 1;
		addChild(btn3);

		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
		// Draw menu background frame (frame 17)
		spriteSheet.drawImageAlpha(canvas, 26, 17, originX, originY, 17);

		// Draw frame 1
		spriteSheet.drawImageAlpha(canvas, 26, 1, originX, originY + 55, 17);

		// Draw frame 6
		spriteSheet.drawImage(canvas, 26, 6, originX + 50, originY + 50 + 83);

		int valueShown = 0;

		for (int row = 0; row < 4; ++row) {
			// Draw row label/icon (frames 18-21)
			spriteSheet.drawImage(canvas, 26, 18 + row, originX - 250, originY + 160 + (row * rowSpacing));

			// Calculate and display row data
			int displayY = originY + 30 + 160 + (row * rowSpacing);

			switch (row) {
				case 0:
					// Remaining headroom times the per-unit rate. With max 10, value 7 and rate 5,
					// the total is 15, kept in scaled form.
					rowTotals[0] = (rangeA[1] - valueA) * GameUtil.fromScaled(rangeA[3]);
					valueShown = GameUtil.fromScaled(valueA);
					break;

				case 1:
					rowTotals[1] = (rangeB[1] - valueB) * GameUtil.fromScaled(rangeB[3]);
					valueShown = GameUtil.fromScaled(valueB);
					break;

				case 2:
					// Shift binds looser than minus, so this is cap << (level - 1). Level 3 gives
					// cap * 4; level 0 skips the shift and gives 0.
					rowTotals[2] = slotLevel > 0 ? upgradeCaps[3] << GameUtil.fromScaled(slotLevel) - 1 : 0;
					break;

				case 3:
					rowTotals[3] = dropLevel > 0 ? baseCount << GameUtil.fromScaled(dropLevel) - 1 : 0;
					valueShown = GameUtil.fromScaled(dropLevel);
					break;
			}

			// Draw level value (or level icon for row 2)
			if (row == 2) {
				// slotLevel ranges from 0 to 3, which selects frames 22 to 25.
				spriteSheet.drawImageAlpha(canvas, 26, GameUtil.fromScaled(slotLevel) + 22, originX - 75, displayY, 3);
			} else {
				HudRenderer.drawNumber(canvas, spriteSheet.getImage(26, 8), originX - 75, displayY, 28, 40, valueShown, 3);
			}

			// Draw row total
			int totalLeft = HudRenderer.drawNumber(canvas, spriteSheet.getImage(26, 8), originX + 160, displayY, 28, 40, GameUtil.fromScaled(rowTotals[row]), 3);

			// Draw icon after the total
			if (row < 3) {
				spriteSheet.drawImageAlpha(canvas, 26, 9, totalLeft - 5, displayY, 10);
			} else {
				spriteSheet.drawImageAlpha(canvas, 26, 7, totalLeft - 10, displayY, 10);
			}
		}

		super.draw(canvas);
		// Commands queued by button clicks are applied after drawing, at most once per frame.
		dispatchPendingCommand();
	}

	@Override
	public final void dispatchPendingCommand() {
		if (pendingCommand != -1) {
			switch (pendingCommand) {
				// Row 0: Decrease/increase range A
				case 0:
					if (valueA > rangeA[0]) {
						valueA -= GameUtil.toScaled(1);
					}
					break;

				case 1:
					if (valueA < rangeA[1]) {
						valueA += GameUtil.toScaled(1);
					}
					break;

				// Row 1: Decrease/increase range B
				case 10:
					if (valueB > rangeB[0]) {
						valueB -= GameUtil.toScaled(100);
					}
					break;

				case 11:
					if (valueB < rangeB[1]) {
						valueB += GameUtil.toScaled(100);
					}
					break;

				// Row 2: Decrease/increase slot level
				case 20:
					if (slotLevel > 0) {
						slotLevel -= GameUtil.toScaled(1);
					}
					break;

				case 21:
					// Slot level is capped at 3, matching the four level frames.
					if (slotLevel < GameUtil.toScaled(3)) {
						slotLevel += GameUtil.toScaled(1);
					}
					break;

				// Row 3: Decrease/increase drop level
				case 30:
					if (dropLevel > 0) {
						dropLevel -= GameUtil.toScaled(1);
					}
					break;

				case 31:
					if (dropLevel < maxLevel) {
						dropLevel += GameUtil.toScaled(1);
					}
					break;

				// Commands 100, 200 and 999 leave this menu through game.stepCount.
				default:
					// Other commands are forwarded to the game
					game.stepCount = pendingCommand;
					break;
			}

			pendingCommand = -1;
		}
	}
}
