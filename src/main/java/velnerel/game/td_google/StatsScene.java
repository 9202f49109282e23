/*
 * Shows the battle score breakdown in three phases driven by draw. The first frame records a start
 * time. For the next 500 ms the panel image grows from half width. After that, two buttons with
 * codes 10 and 20 are added once, and each frame draws the five score parts, the total and the
 * rank. Any dispatched code goes straight to game.stepCount.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class StatsScene extends BaseScene {

	int frames = 0;
	int hoverIndex = -1;
	long startTime;
	int phase=0;
	
	@Override
	final void onEnter() {
		clear();
		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {

		switch (phase) {
		case 0:
			startTime = System.currentTimeMillis();
			phase = 1;
			break;
		case 1:
			SpriteImage img = spriteSheet.getImage(26,
					10);

			int w = img.bitmap.getWidth();
			int slide = pulse(300, startTime, w);
			// The width never drops below half the bitmap width, so the panel grows from half size
			// to full size.
			img.scaleToWidth(slide < w / 2 ? w / 2 : slide);
			img.drawAt(canvas, GameView.centerX, GameView.centerY, 3);
			// The phase moves to 2 in the same branch, so the buttons are added only once.
			if (System.currentTimeMillis() - startTime > 500) {
				Button w2 = new Button(GameView.centerX-220, GameView.centerY+202,
						spriteSheet.getImage(12, 1));
				w2.animState = 1;
				w2.action = new ClickAction(this, 10);
				addChild(w2);
				
				w2 = new Button(GameView.centerX-60, GameView.centerY+202,
						spriteSheet.getImage(26, 31));
				w2.animState = 1;
				w2.action = new ClickAction(this, 20);
				addChild(w2);
				
				startTime= System.currentTimeMillis();
				phase=2;
				
				break;
			}
			break;
		case 2:
            spriteSheet.drawImageAlpha(canvas, 26, 10, GameView.centerX, GameView.centerY, 3);
            canvas.setColor(0);
            // Rows sit 47 pixels apart starting at centerY - 125; the total at +235 falls on the
            // sixth row position.
            for (int i=0;i< 5;i++)
                HudRenderer.drawNumber(canvas,spriteSheet.getImage(26, 11), GameView.centerX+210, GameView.centerY-125+47*i, 14, 20,GameUtil.fromScaled(game.battle.scoreParts[i]), 24);

            HudRenderer.drawNumber(canvas,spriteSheet.getImage(26, 11), GameView.centerX+210, GameView.centerY-125+235,14,20,GameUtil.fromScaled(game.battle.totalScore), 24);

            // The rank is the unscaled total score divided by stageData[13] using integer division.
            CountdownScene.drawPanel(canvas, GameView.centerX - 170, GameView.centerY + 150, GameUtil.fromScaled(game.battle.totalScore) / BattleScreen.stageData[13]);
            // Children are drawn, and commands dispatched, only in phase 2.
            super.draw(canvas);
            dispatchPendingCommand();
            break;
        default:
            break;
        }
	}
	
	@Override
	public final void dispatchPendingCommand() {
		if (pendingCommand == -1)
			return;
		game.stepCount=pendingCommand;
		pendingCommand = -1;
	}

}
