/*
 * Starts the activity. onCreate publishes the static instance and context, inflates the layout,
 * and hands the handler, game view and edit field to GameView. It also hides the loading indicator
 * and picks a random GameUtil.scale. Key events go to gameView; onKeyMultiple and onKeyUp always
 * report them handled.
 */
package velnerel.game.td_google;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import velnerel.lib.ArmActivity;
import velnerel.lib.GameView;

public class ToyDefender extends ArmActivity {

	public static ToyDefender instance = null;
	public static Context appContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so anything reached from it already sees both statics
		// set.
		instance = this;
		ToyDefender.appContext = this;

		super.onCreate(savedInstanceState);
		initAchievementMap();
		setContentView(R.layout.main);

		GameView.uiHandler = handler;

		gameView = (TD) findViewById(R.id.main_view);
		GameView.editText = (FakeEditText) findViewById(R.id.edit);
		GameView.editText.setVisibility(View.VISIBLE);

		GameView.setLoadingVisible(false);

		// nextInt() % 63 is -62..62, so abs gives 0..62 and scale ends in 36..98.
		GameUtil.scale = (Math.abs(TD.random.nextInt() % 63)) + 36;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return gameView.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		gameView.onKeyMultiple(keyCode, repeatCount, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		gameView.onKeyUp(keyCode, event);
		return true;
	}

}
