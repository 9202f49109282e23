/*
 * Collects a player name using the shared GameView.editText. onEnter installs this screen as its
 * editor-action listener, sets the Done action and a 12-character limit, and adds three buttons:
 * back (0), an imageless disabled field button (1) and confirm (2). onEditorAction copies the
 * trimmed text into playerName when Done is pressed. draw paints the field with the current name.
 * Dispatch maps 0 to step 999 and 1 to step 900, and maps 2 to step 10 only when a name has been
 * entered.
 */
package velnerel.game.td_google;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;

public final class NameInputScreen extends BaseScene implements TextView.OnEditorActionListener {
	
	FakeEditText nameField = null;
	String playerName = "";
	
	int fieldY = GameView.centerY - 30;
	
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		
		// Only events from the view with id R.id.edit are handled.
		switch (view.getId()) {
		
		case R.id.edit:
		
			switch (actionId) {
			
			case EditorInfo.IME_ACTION_DONE:
			
				playerName = GameView.editText.getText().toString().trim();
				break;
			}
			
			break;
		}
		
		// Returning false leaves the action unconsumed, so the default editor handling still runs.
		return false;
	}
	
	@Override
	final void onEnter() {
	
		clear();
		
		// Cleared on each entry, so confirm stays blocked until Done is pressed again.
		playerName = "";
		nameField = GameView.editText;
		nameField.setOnEditorActionListener(this);
		nameField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | 
								EditorInfo.IME_ACTION_DONE);
		nameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
		
		Button btn;
		
		btn = new Button(GameView.designWidth - 88, 15, spriteSheet.getImage(20, 2));
		btn.action = new ClickAction(this, 0);
		btn.animState = 1;
		addChild(btn);
		
		// Sits over the name field; draw reads its pressed state as children index 1, so it must
		// remain the second child added.
		btn = new Button(GameView.centerX - 200, GameView.centerY - 10 + 70);
		btn.action = new ClickAction(this, 1);
		btn.disabled = true;
		addChild(btn);
		
		btn = new Button(GameView.centerX + 100, GameView.centerY + 175, spriteSheet.getImage(12, 1));
		btn.animState = 1;
		btn.action = new ClickAction(this, 2);
		addChild(btn);
		
		setBounds(0, 0, GameView.designWidth, GameView.designHeight);
		needsRefresh = false;
	}

	@Override
	public final void draw(BitmapCanvas canvas) {
	
		spriteSheet.drawImage(canvas, 22, 4, 0, 0);
		spriteSheet.drawImage(canvas, 20, 0, 0, 0);
		spriteSheet.drawImageAlpha(canvas, 22, 5, GameView.centerX, GameView.centerY + 30, 3);
		
		spriteSheet.drawImage(canvas, 22, 1, GameView.centerX + 160, 28);
		
		spriteSheet.drawImageAlpha(canvas, 22, 0, GameView.centerX, 70, 17);
		
		canvas.setTextStyle(0xFFFFFF, 0xFFFFFFFE);
		canvas.drawText2(GameUtil.localizedString(22), GameView.centerX, 295.0F, 17);
		
		int startY = GameView.centerY - 10;
		
		canvas.fillRoundRect(GameView.centerX - 206, startY + 64, 412, 62, 10, 0x96694C);
		// The inner box turns black while the field button is pressed.
		canvas.fillRoundRect(GameView.centerX - 200, startY + 70, 400, 50, 10, (((Component) children.get(1)).pressed) ? 0 : 0x341F0E);
		canvas.drawText3(playerName, GameView.centerX - 185, startY + 77);
		
		super.draw(canvas);
		
		dispatchPendingCommand();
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
			
			case 2:
				// An empty name is ignored, but the command is still cleared below.
				if (playerName.length() > 0) {
					game.stepCount = 10;
				}
				break;
			}
			
			pendingCommand = -1;
		}
	}
}
