/*
 * Runs stage selection over two pages. Children 0 and 1 are page tabs and child 2 is close. Stage
 * buttons follow from firstSlotIndex and are rebuilt whenever the page changes. Page 0 has a 4x3
 * grid with commands 100-111, mapped through stageOrder. Page 1 lays out stageLayout with commands
 * 200 + value - 1. Dispatch stores the chosen entry in game.selectedEntry and sets the step to 100
 * or 200.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;

public final class StageMapScreen extends BaseScene {
	
	int page = 0;
	/**
	 * Counts the two tabs and the close button, which onEnter adds before buildStages; setPage
	 * trims back to this count.
	 */
	int firstSlotIndex = 3;
	
	/**
	 * Each nonzero value is a 1-based stage number and 0 is an empty cell; the 27 values 1..27
	 * each appear once.
	 */
	int[][] stageLayout = new int[][] {
		{  1,  5,  8, 11, 14, 17, 25 },
		{  2,  6,  9, 12, 15, 18, 26 },
		{  3,  7, 10, 13, 16, 27, 0  },
		{  4,  0,  0,  0,  0,  0,  0 },
		{ 19, 20, 21, 22, 23, 24,  0 },
	};
	
	/**
	 * Maps grid button n to the entry sent on; button 3 (i = 1, j = 0) selects 1.
	 */
	int[] stageOrder = new int[] {
		0, 4, 5, 1, 6, 7, 2, 8, 9, 3, 10, 11,
	};
	
	@Override
	final void onEnter() {
	
		clear();
		
		Button btn;
		
		for (int i = 0; i < 2; i++) {

			btn = new Button(i * 218 + 10, 18, spriteSheet.getImage(20, 18 + i));
			btn.action = new ClickAction(this, i);
			addChild(btn);
		}
		
		btn = new Button(GameView.designWidth - 88, 15, spriteSheet.getImage(20, 2));
		btn.action = new ClickAction(this, 999);
		btn.animState = 1;
		addChild(btn);
		
		buildStages();
		
		needsRefresh = false;
	}
	
	private void buildStages() {
	
		int i, j, n;
		Button btn;
		
		if (page == 0) {
		
			for (i = 0; i < 4; i++) {
			
				for (j = 0; j < 3; j++) {
			
					// n runs down each column first: i is the column and j is the row.
					n = i * 3 + j;
					btn = new Button(i * 186 + 122, j * 135 + 178, spriteSheet.getImage(20, 6 + n));
					btn.action = new ClickAction(this, 100 + n);
					btn.animState = 1;
					addChild(btn);
				}
			}
			
		} else {
		
			for (i = 0; i < 5; i++) {
			
				for (j = 0; j < 7; j++) {

					if (stageLayout[i][j] != 0) {
						
						// For example, value 11 at row 0, column 3 gives x 396, y 170, image 32
						// and command 210.
						btn = new Button(j * 111 + 63, i * 82 + 170, spriteSheet.getImage(20, 22 + stageLayout[i][j] - 1));
						btn.action = new ClickAction(this, 200 + stageLayout[i][j] - 1);
						btn.animState = 1;
						addChild(btn);
					}
				}
			}
		}
	}
	
	final void setPage(int p) {
	
		if (p != page) {
		
			page = p;
		
			for (int i = 0; i < 2; i++) {
			
				Button btn = (Button) getChild(i);
				// The tab images pair up by page: 18 and 19 on page 0, 20 and 21 on page 1.
				btn.image = spriteSheet.getImage(20, 18 + page * 2 + i);
			}
			
			// Removes from the end so the three fixed children keep indices 0-2.
			while (children.size() > firstSlotIndex) {
		
				children.remove(children.size() - 1);
			}
			
			buildStages();
		}
	}
	
	// region OVERRIDE METHODS
	
	@Override
	public final void draw(BitmapCanvas canvas) {
	
		canvas.setColor(0x473B2F);
		canvas.fillRect(0, 0, GameView.designWidth, GameView.designHeight);
		
		spriteSheet.drawImage(canvas, 20, 0, 0, 0);
		spriteSheet.drawImage(canvas, 20, 1, GameView.centerX, 26);
		
		spriteSheet.drawImageAlpha(canvas, 20, (page == 0) ? 4 : 3, GameView.centerX, 102, 17);
		
		if (page == 0) {
		
			for (int i = firstSlotIndex; i < children.size(); i++) {
				
				Component c = (Component) children.get(i);
				// Page 0 draws sprite 5 behind each stage button, offset 10 left and 10 down.
				spriteSheet.drawImage(canvas, 20, 5, c.left - 10, c.top + 10);
			}
		}

		super.draw(canvas);
		
		dispatchPendingCommand();
	}
	
	@Override
	public final void dispatchPendingCommand() {
	
		if (pendingCommand != -1) {
		
			sound.play(3, false);
			
			// 0 and 1 are the tabs; setPage does nothing if that page is already shown.
			if (pendingCommand < 2) {
		
				setPage(pendingCommand);
		
			} else if (pendingCommand >= 100 && pendingCommand < 200) {

				game.stepCount = 100;
				// Command 104 selects stageOrder[4], which is 6.
				game.selectedEntry = stageOrder[pendingCommand - 100];
				
			} else if (pendingCommand >= 200 && pendingCommand < 300) {

				game.stepCount = 200;
				game.selectedEntry = pendingCommand - 200;
				
			} else if (pendingCommand == 999) {
		
				game.stepCount = 999;
			}
			
			pendingCommand = -1;
		}
	}
}
