/*
 * Dialog button handler that calls the activity's onDestroy method itself when clicked, rather
 * than dismissing the dialog.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class DestroyListener implements DialogInterface.OnClickListener
{
	final ArmActivity activity;
	
	DestroyListener(ArmActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i)
	{
		activity.onDestroy();
	}
}
