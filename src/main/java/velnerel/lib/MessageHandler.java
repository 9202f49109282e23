/*
 * Runs UI actions for the game on the thread whose looper the handler was created on. Other code
 * posts a Message: its what code picks the action and its obj carries the argument, usually a
 * String. Actions include opening store pages, showing dialogs and toasts, toggling the progress
 * bar, raising the soft keyboard, starting a purchase, and refreshing achievements or ads. Each
 * store launch catches its own exception and shows a long toast instead, so a missing store app
 * does not throw out of handleMessage.
 */
package velnerel.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import velnerel.game.td_google.GameUtil;
import velnerel.game.td_google.R;

final class MessageHandler extends Handler {
	final ArmActivity activity;

	MessageHandler(ArmActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		Toast toast;
		switch (msg.what) {
			// obj is a package name; if no app handles the market link, the catch shows localized
			// string 7 instead.
			case 9:
				try {
					Intent i = new Intent("android.intent.action.VIEW");
					i.setData(Uri.parse("market://details?id=" + ((String) msg.obj)));
					activity.startActivity(i);
				} catch (Exception e) {
					Toast.makeText(activity.getApplicationContext(), GameUtil.localizedString(7), Toast.LENGTH_LONG).show();
				}
				break;
			case 102:
				// The text is stored on the activity before showDialog(900), so it is in place
				// when that dialog is shown.
				activity.errorMessage = (String) msg.obj;
				activity.showDialog(900);
				break;
			case 103:
				activity.runOnUiThread(new RateDialog(this));
				break;
			case 150:
				activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				break;
			case 151:
				activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
				break;
			case 1000:
				activity.onDestroy();
				break;
			case 300:
				// A null obj keeps the current text and only raises the keyboard.
				if (((String) msg.obj) != null) {
					GameView.editText.setText((String) msg.obj);
				}
				((InputMethodManager) GameView.context.getSystemService("input_method")).showSoftInput(GameView.editText, 0);
				break;
			case 1:
				// obj is passed on untyped; startPurchase decides what it holds.
				activity.startPurchase(msg.obj);
				break;
			case 8:
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pub:ExampleStudio"));
					activity.startActivity(intent);
				} catch (Exception e2) {
					Toast.makeText(activity.getApplicationContext(), GameUtil.localizedString(7), Toast.LENGTH_LONG).show();
				}
				break;
			case 402:
				activity.refreshAchievements();
				break;
			case 403:
				activity.loadAd();
				break;
			case 0:
				// obj is the toast text, shown briefly at the bottom of the screen.
				toast = Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				break;
			case 101:
				activity.purchaseMessage = (String) msg.obj;
				activity.showDialog(998);
				break;
			case 2:
				// Cases 2 and 5 launch a fixed component of another store app with COLLAB_ACTION
				// and the URI extra as bytes: a search here, PRODUCT_VIEW plus obj in case 5. If
				// that app is absent, startActivity throws and a fixed message is toasted.
				try {
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
					i.setAction("COLLAB_ACTION");
					i.putExtra("com.skt.skaf.COL.URI", "SEARCH_ACTION/0/ExampleStudio".getBytes());
					i.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
					activity.startActivity(i);
				} catch (Exception e22) {
					Toast.makeText(activity.getApplicationContext(), "TStore\uc6a9 \uc5b4\ud50c\uc774 \uc544\ub2d9\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
				}
				break;
			case 5:
				try {
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
					i.setAction("COLLAB_ACTION");
					i.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + ((String) msg.obj)).getBytes());
					i.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
					activity.startActivity(i);
				} catch (Exception e3) {
					Toast.makeText(activity.getApplicationContext(), "TStore\uc6a9 \uc5b4\ud50c\uc774 \uc544\ub2d9\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
}
