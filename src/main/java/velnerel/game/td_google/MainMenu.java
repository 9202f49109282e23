/*
 * Builds a menu scene with two volume sliders and several buttons, each of which queues an integer
 * code on this scene through a ClickAction. Each draw paints the background and children, copies
 * the slider levels into the effect and music volumes, draws the ad-block mark, then dispatches
 * the queued code. onEnter must run before draw, because draw casts the first two children to
 * sliders.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.SpriteImage;

public final class MainMenu extends BaseScene {

	int labelWidth = 0;
	Button adBlockButton = null;

	@Override
	final void onEnter() {
		clear();

		int by = GameView.centerY - 10;

		// Slider i gets code i, so codes 0 and 1 both mean a volume change; slider 0 starts at the
		// effect volume and slider 1 at the music volume.
		for (int i = 0; i < 2; i++) {
			SpriteImage image = spriteSheet.getImage(27, 2);
			ImageButton slider = new ImageButton(image, spriteSheet.getImage(27, 3),
					spriteSheet.getImage(27, 1),
					i == 0 ? sound.effectVolume : sound.musicVolume);
			slider.setBounds(GameView.centerX - 220 , by + i * 120, (int) image
					.getWidth(), (int) image.getHeight());
			slider.action = new ClickAction(this, i);
			addChild(slider);

		}

		Button w = new Button(GameView.centerX + 155, GameView.centerY - 150,
				spriteSheet.getImage(13, 9));
		w.action = new ClickAction(this, 999);
		w.animState = 1;
		addChild(w);

		int xpos = GameView.centerX + 60;
		int ypos = GameView.centerY - 45;

		w = new Button(xpos , ypos,
				spriteSheet.getImage(27, 4));
		w.action = new ClickAction(this, 100);
		w.animState = 1;
		addChild(w);
		
		ypos+=70;
		
		w = new Button(xpos , ypos,
				spriteSheet.getImage(27, 5));
		w.action = new ClickAction(this, 900);
		w.animState = 1;
		addChild(w);
		
		ypos+=70;
		
		
		// The fourth button depends on the API connection: when connected it uses image 6 and code
		// 300, otherwise image 7 and code 200.
		if (ToyDefender.instance.isApiConnected()) {
			w = new Button(xpos +12, ypos,
					spriteSheet.getImage(27,6));
			w.action = new ClickAction(this, 300);
		} else {
			w = new Button(xpos +12, ypos,
					spriteSheet.getImage(27,7));
			w.action = new ClickAction(this, 200);
		}
		
		w.animState = 1;
		addChild(w);
		
		String label = GameUtil.localizedString(18);
		// The label button's width is the measured label plus 20 pixels of padding; its centre
		// sits 35 pixels right of the screen centre.
		labelWidth= (int) GameView.screen.measureText(label)+20;
		w = adBlockButton = new Button(GameView.centerX - labelWidth/2 + 35 , GameView.centerY + 220,
				labelWidth,56,0x695241,0xffffff);
		adBlockButton.setLabel(label);
		adBlockButton.action = new ClickAction(this, 777);
		w.highlighted=gameScreen.blockAds;
		addChild(w);

		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {

		spriteSheet.drawImageAlpha(canvas, 0, 0, 0, 0,
					5 * 4);
		GameScreen.dimScreen(canvas, 50);

		spriteSheet.drawImageAlpha(canvas, 27, 0,GameView.centerX,GameView.centerY,
				3);
		super.draw(canvas);
		// Children 0 and 1 are the sliders because onEnter adds them first. Their levels are
		// copied every frame, but applyVolumes only runs when a slider's code is dispatched.
		for (int idx = 0; idx < 2; idx++) {
			ImageButton slider = (ImageButton) getChild(idx);
			if (idx == 0)
				sound.effectVolume = slider.level;
			else
				sound.musicVolume = slider.level;
		}

		if (adBlockButton!=null) {
			// Frame 13 or 12 of sheet 13 is drawn left of the label, depending on whether ad
			// blocking is on.
			spriteSheet.drawImageAlpha(canvas, 13, adBlockButton.highlighted?13:12,
					adBlockButton.left-10, GameView.centerY + 220+28, 5*2);
		}
		dispatchPendingCommand();
	}

	@Override
	public final void dispatchPendingCommand() {
		if (pendingCommand == -1)
			return;
		// Codes 0 and 1 apply volume, 777 flips ad blocking, and others go to the game as requested
		// actions.
		if (pendingCommand<2)
			sound.applyVolumes();		
		else if (pendingCommand==777) {
			if (adBlockButton!=null) {
				adBlockButton.highlighted=!adBlockButton.highlighted;
				gameScreen.blockAds=adBlockButton.highlighted;
			}
		}else
			game.stepCount=pendingCommand;

		// Resetting to -1 makes later draws skip dispatch until another click queues a code.
		pendingCommand = -1;
	}


	@Override
	public final void setPendingCommand(int action)
	{
		pendingCommand= action;		
	}

}
