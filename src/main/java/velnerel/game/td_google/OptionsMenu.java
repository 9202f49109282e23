/*
 * Builds the options panel: two volume sliders and a 999 button, plus a 900 button and an ad-block
 * toggle when no game is running. The panel sits over the title art or over the battle background,
 * depending on game.inGame. Each draw copies slider levels into the sound settings, then
 * dispatches the queued code. As in the menu, the code picks between applying volumes, flipping ad
 * blocking and handing the value to game.stepCount.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class OptionsMenu extends BaseScene {

	int yOffset=-30;
	int labelWidth = 0;
	Button adBlockButton = null;

	@Override
	final void onEnter() {
		clear();
		// yOffset starts at -30, which lifts the whole panel 30 pixels; entering during a game
		// sets it to 0.
		if (game.inGame)
			yOffset = 0;
		int sliderY = GameView.centerY - 40
				+ yOffset;

		// Sliders are 145 pixels apart, and each slider's code equals its index, so 0 is effects
		// and 1 is music.
		for (int i = 0; i < 2; i++) {
			SpriteImage image = spriteSheet.getImage(13, 6);
			ImageButton slider = new ImageButton(image, spriteSheet.getImage(13, 5),
					spriteSheet.getImage(13, 7),
					i == 0 ? sound.effectVolume : sound.musicVolume);
			slider.setBounds(GameView.centerX - 170 , sliderY + i * 145, (int) image
					.getWidth(), (int) image.getHeight());
			slider.action = new ClickAction(this, i);
			addChild(slider);

		}

		Button w = new Button(GameView.centerX + 155, GameView.centerY - 150 + yOffset,
				spriteSheet.getImage(13, 9));
		w.action = new ClickAction(this, 999);
		w.animState = 1;
		addChild(w);

		// The 900 button and the video-ad blocking toggle exist only outside a game.
		if (!game.inGame) {
			w = new Button(GameView.centerX - 155 , GameView.centerY + 160
					+ yOffset, spriteSheet.getImage(13, 10));
			w.action = new ClickAction(this, 900);
			w.animState = 1;
			addChild(w);

			String label = GameUtil.localizedString(18);
			labelWidth= (int) GameView.screen.measureText(label)+20;
			w = adBlockButton = new Button(GameView.centerX - labelWidth/2 + 35 , GameView.centerY + 220,
					labelWidth,56,0x695241,0xffffff);
			adBlockButton.setLabel(label);
			adBlockButton.action = new ClickAction(this, 777);
			w.highlighted=gameScreen.blockAds;
			addChild(w);
		}
		
		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {

		// Outside a game the title art is the backdrop; inside a game the battle background is.
		// Both are dimmed by the same amount.
		if (!game.inGame) {
			spriteSheet.drawImageAlpha(canvas, 0, 0, 0, 0, 5 * 4);
			GameScreen.dimScreen(canvas, 50);
		} else {
			game.battle.drawBackground(canvas);
			GameScreen.dimScreen(canvas, 50);
		}

		spriteSheet.drawImageAlpha(canvas, 13, 8, GameView.centerX, GameView.centerY + yOffset, 3);
				
		super.draw(canvas);
		// Children 0 and 1 are always the sliders, because onEnter adds them before anything else.
		for (int idx = 0; idx < 2; idx++) {
			ImageButton slider = (ImageButton) getChild(idx);
			if (idx == 0)
				sound.effectVolume = slider.level;
			else
				sound.musicVolume = slider.level;
		}
		
		// The mark frame, 13 when on and 12 when off, follows the toggle's highlighted state.
		if (adBlockButton!=null) {
			spriteSheet.drawImageAlpha(canvas, 13, adBlockButton.highlighted?13:12,
					adBlockButton.left-10, GameView.centerY + 220+28, 5*2);
		}
	 
		dispatchPendingCommand();
	}

	@Override
	public final void dispatchPendingCommand() {
		if (pendingCommand == -1)
			return;
		// Codes 0 and 1 come from the sliders and 777 toggles ad blocking. Every other code becomes
		// the game's requested action.
		if (pendingCommand<2)
			sound.applyVolumes();		
		else if (pendingCommand==777) {
			// The toggle and gameScreen.blockAds are flipped together, so they stay equal.
			if (adBlockButton!=null) {
				adBlockButton.highlighted=!adBlockButton.highlighted;
				gameScreen.blockAds=adBlockButton.highlighted;
			}
		}else
			game.stepCount= pendingCommand;

		pendingCommand = -1;
	}


	@Override
	public final void setPendingCommand(int action)
	{
		pendingCommand= action;		
	}

}
