/*
 * Builds the item shop. The grid is a close button (999), a 3x3 grid of item buttons (0-8) and two
 * side buttons (777 and 9). Each frame draws the background, the tower and coin counters, the
 * energy badge and the children, then dispatches. Commands below 100 store the item index and move
 * to step 100. Other commands are copied into game.stepCount as they are.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;

public final class ItemShopScreen extends BaseScene {
	
	int rowY = 25;
	int baseY = 115;
	
	Component selectedSprite = null;
	
	@Override
	final void onEnter() {
	
		clear();
		
		Button btn;
		
		btn = new Button(GameView.designWidth - 88, 15, spriteSheet.getImage(18, 3));
		btn.action = new ClickAction(this, 999);
		btn.animState = 1;
		addChild(btn);
		
		for (int i = 0; i < 3; i++) {
		
			for (int j = 0; j < 3; j++) {
			
				// Column i, row j; for example, i = 1 and j = 2 give item 5 at x 279 and y baseY +
				// 342.
				int n = i * 3 + j;
				
				btn = new Button(i * 192 + 87, baseY + 102 + j * 120, spriteSheet.getImage(18, 13 + n));
				btn.action = new ClickAction(this, n);
				btn.animState = 1;
				addChild(btn);
			}
		}
		
		btn = new Button(652, baseY, spriteSheet.getImage(18, 28));
		btn.action = new ClickAction(this, 777);
		btn.animState = 1;
		addChild(btn);
		
		btn = new Button(652, baseY + 80, spriteSheet.getImage(18, 11));
		btn.action = new ClickAction(this, 9);
		btn.animState = 1;
		addChild(btn);
		
		setBounds(0, 0, GameView.designWidth, GameView.designHeight);
		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
	
		spriteSheet.drawImage(canvas, 18, 4, 0, 0);
		
		// draw statistics
		
		for (int i = 0; i < 2; i++) {
		
			// xx pushes only the first counter's icon and digits 10 px further right.
			int startX = i * 180 + 10, xx;
			
			xx = (i == 0) ? 10 : 0;
			spriteSheet.drawImage(canvas, 18, 9 - i, startX, 10);
			spriteSheet.drawImage(canvas, 18, 10, startX + 43 + xx, 30);
			
			// The first pass shows totalTowers and the second shows coins, each unscaled through
			// GameUtil.fromScaled.
			textRenderer.drawNumberSpaced(canvas, spriteSheet.getImage(18, 7),
					startX + 43 + 22 + xx, 22, 32, 41,
					GameUtil.fromScaled((i == 0) ? game.totalTowers : game.coins),
					30, 20);
		}
		
		textRenderer.drawBadge(canvas, null,
				GameUtil.fromScaled(game.energy),
				GameView.centerX - 50, 5, 20);
		
		super.draw(canvas);
		
		dispatchPendingCommand();
	}

	@Override
	public final void dispatchPendingCommand() {
	
		if (pendingCommand != -1) {
		
			sound.play(3, false);
		
			// The grid items 0-8 and the side button 9 fall here, stored in selectedIndex.
			if (pendingCommand < 100) {
			
				game.selectedIndex = pendingCommand;
				game.stepCount = 100;
			
			} else {
			
				// Both 777 and 999 reach this branch and are used directly as the next step.
				game.stepCount = pendingCommand;
			}
			
			pendingCommand = -1;
		}
	}
}
