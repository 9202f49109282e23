/*
 * Builds the title menu. onEnter stacks four centred buttons (commands 0-3) and adds five corner
 * buttons (commands 10-14). Each frame draws the dimmed background, the logo, the children, a
 * blinking highlight on child 4, the version lines and a bobbing sprite, then dispatches. Any
 * command c becomes menuScreen.stepCount (c + 1) * 10, so 0 gives 10 and 14 gives 150.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.Constants;
import velnerel.lib.Geometry;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class TitleScreen extends BaseScene {
	
	long startTime = 0;
	
	@Override
	final void onEnter() {
	
		clear();
		
		Button btn;
		int i, y;
		
		SpriteImage btnImg;
		
		// The first button's top is at centerY - 230; each next one starts 10 px below the
		// previous image.
		y = GameView.centerY - 230;
		
		for (i = 0; i < 4; i++) {
			
			btnImg = spriteSheet.getImage(13, 1 + i);
			// Subtracting half the image width centres the button.
			btn = new Button(GameView.centerX - (int) (btnImg.getWidth() / 2.0F), y, btnImg);
			y += (btnImg.getHeight() + 10.0F);
			btn.action = new ClickAction(this, i);
			btn.animState = 1;
			addChild(btn);
		}

		btnImg = spriteSheet.getImage(18, 0);
		btn = new Button(GameView.designWidth - ((int)btnImg.getWidth() + 10),
				GameView.designHeight - ((int)btnImg.getHeight() + 10), btnImg);
		btn.action = new ClickAction(this, 10);
		btn.animState = 1;
		addChild(btn);
		
		btnImg = spriteSheet.getImage(13, 11);
		btn = new Button(GameView.designWidth - ((int)btnImg.getWidth() + 10), 10, btnImg);
		btn.action = new ClickAction(this, 11);
		btn.animState = 1;
		addChild(btn);
		
		btn = new Button(10, 10, spriteSheet.getImage(18, 27));
		btn.action = new ClickAction(this, 12);
		btn.animState = 1;
		addChild(btn);
		
		btn = new Button(10, 80, spriteSheet.getImage(13, 14));
		btn.action = new ClickAction(this, 13);
		btn.animState = 1;
		addChild(btn);
		
		btn = new Button(10, 150, spriteSheet.getImage(13, 15));
		btn.action = new ClickAction(this, 14);
		btn.animState = 1;
		addChild(btn);
		
		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {

		spriteSheet.drawImageAlpha(canvas, 0, 0, 0, 0, 20);
		gameScreen.dimScreen(canvas, 0x32);
		
		spriteSheet.drawImageAlpha(canvas, 13, 0, GameView.centerX + 3, GameView.centerY - 10, 3);
		
		super.draw(canvas);
		
		long t = System.currentTimeMillis();
		
		// Child 4 is the first corner button (command 10), since the four menu buttons are added
		// first.
		Button btn = (Button) getChild(4);
		
		// The highlight shows during alternate 500 ms windows, and not while the button is pressed
		// or an overlay is open.
		if (!btn.pressed && overlay == null && t/500 % 2 == 0) {
		
			spriteSheet.drawImage(canvas, 18, 1, btn.left, btn.top);
		}
		
		canvas.setTextStyle(0xFFFFFF, -2);
		canvas.setTextSize(18.0F);
		
		canvas.drawText2("version " + GameView.getVersionName() + ", build " + GameView.getVersionCode(), 155.0F, GameView.designHeight - 35, 33);
		canvas.drawText2("copyright(c)2016 Example Games,Inc.", 155.0F, GameView.designHeight - 15, 33);
		
		canvas.setTextSize(Constants.lineSpacing);
		
		// (t/10) % 180 cycles every 1.8 s and moves the sprite up to 10 px from designHeight -
		// 220.
		int startY = (GameView.designHeight - 220) - (int)(Geometry.cosAngle((t/10)%180)*10);
		spriteSheet.drawImageAlpha(canvas, 18, 25, GameView.designWidth - 25, startY, 40);
		
		dispatchPendingCommand();
	}
	
	@Override
	public final void dispatchPendingCommand() {
	
		if (pendingCommand != -1) {
		
			gameScreen.menuScreen.stepCount = (pendingCommand + 1) * 10;
			pendingCommand = -1;
		}
	}
	
	@Override
	public final void setPendingCommand(int command) {
	
		// Only stores the command; it takes effect in the next draw's dispatch.
		pendingCommand = command;
	}
}
