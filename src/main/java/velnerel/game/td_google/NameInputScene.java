/*
 * Lets the player type a name of at most eight characters through the shared GameView edit field.
 * On entry it attaches itself as the editor listener, limits the text length and adds close, field
 * and submit buttons. The first draw adds a choice panel loaded from prefs. Each draw shows the
 * typed name, with the field darkened while the field button is pressed. Posted commands become
 * game.stepCount values; submit picks between two values depending on whether a name was entered.
 */
package velnerel.game.td_google;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;

public final class NameInputScene extends BaseScene implements TextView.OnEditorActionListener {
	FakeEditText inputField = null;
	String playerName = "";
	/**
	 * Set on the first draw so the choice panel is built and added only once.
	 */
	boolean dialogShown = false;
	int dialogMode = 0;
	int inputY = GameView.centerY - 30;

	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		switch (view.getId()) {
			case R.id.edit:
				switch (actionId) {
					// Action id 6 is EditorInfo.IME_ACTION_DONE; the trimmed text is stored, and
					// returning false leaves the event unconsumed.
					case 6:
						playerName = GameView.editText.getText().toString().trim();
						return false;

					default:
						return false;
				}

			default:
				return false;
		}
	}

	@Override
	final void onEnter() {
		clear();
		playerName = "";
		inputField = GameView.editText;
		inputField.setOnEditorActionListener(this);
		// The Done action is what makes the keyboard report id 6 back to onEditorAction.
		inputField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_DONE);
		inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });

		Button closeButton = new Button(GameView.designWidth - 88, 15, spriteSheet.getImage(20, 2));
		closeButton.action = new ClickAction(this, 0);
		closeButton.animState = 1;
		addChild(closeButton);

		Button fieldButton = new Button(GameView.centerX - 200, GameView.centerY - 10 + 130);
		fieldButton.action = new ClickAction(this, 1);
		// The field button is disabled, so taps go to the panel whose OK also posts 1.
		fieldButton.disabled = true;
		addChild(fieldButton);

		Button submitButton = new Button(GameView.centerX + 100, GameView.centerY + 175 + 15, spriteSheet.getImage(12, 1));
		submitButton.animState = 1;
		submitButton.action = new ClickAction(this, 3);
		addChild(submitButton);

		setBounds(0, 0, GameView.designWidth, GameView.designHeight);
		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
		if (!dialogShown) {
			prefs.loadStage(0, 0);
			// The entry depends on dialogMode, so mode 0 reads entry 120 and mode 1 reads 121.
			prefs.seekEntry(dialogMode + 120);
			ChoicePanel panel = new ChoicePanel(GameView.centerX - 250, GameView.centerY - 120, 500, 220);
			panel.load(prefs, dialogMode + 120, gameScreen.slotTimes, gameScreen.slotNames);
			panel.textStyle.color = 0xffffff;
			// its OK opens the keyboard, like a tap on the field
			panel.action = new ClickAction(this, 1);
			panel.active = true;
			addChild(panel);
			dialogShown = true;
		}

		spriteSheet.drawImage(canvas, 22, 4, 0, 0);
		spriteSheet.drawImage(canvas, 20, 0, 0, 0);
		spriteSheet.drawImageAlpha(canvas, 22, 5, GameView.centerX, GameView.centerY + 30, 0x00000003);
		spriteSheet.drawImageAlpha(canvas, 26, dialogMode == 0 ? 15 : 29, GameView.centerX, 28, 0x00000011);

		canvas.setTextStyle(16777215, 0);
		int top = GameView.centerY - 10;
		canvas.fillRoundRect(GameView.centerX - 206, top + 124, 412, 62, 10, 9857356);
		// children.get(1) is fieldButton only because of add order in setup; reordering changes
		// which button's press darkens the field.
		canvas.fillRoundRect(GameView.centerX - 200, top + 130, 400, 50, 10, ((Component) children.get(1)).pressed ? 0 : 3415822);

		canvas.setTextStyle(16777215, -2);
		canvas.drawText3(playerName, GameView.centerX - 185, top + 137);

		super.draw(canvas);
		dispatchPendingCommand();
	}

	@Override
	public final boolean onTouchUp(int x, int y) {
		boolean handled = false;
		// Children are tried from the last added down, so the panel added in draw gets the touch
		// before the buttons; the first child that handles it stops the loop.
		for (int i = children.size() - 1; i >= 0; --i) {
			if (((Component) children.get(i)).onTouchUp(x, y)) {
				handled = true;
				break;
			}
		}

		return handled;
	}

	@Override
	public final void dispatchPendingCommand() {
		if (pendingCommand != -1) {
			switch (pendingCommand) {
				case 0:
					game.stepCount = 999;
					break;

				case 1:
					game.stepCount = 900;
					break;

				case 3:
					// Submitting with an empty or all-space name (trimmed to "") gives step 20
					// instead of 10.
					if (playerName.length() <= 0) {
						game.stepCount = 20;
						break;
					}

					game.stepCount = 10;
					break;
			}

			// Commands without a case, such as 2, are still cleared here and otherwise ignored.
			pendingCommand = -1;
		}
	}
}
