/*
 * Dialog button handler that cancels the clicked dialog; the stored activity is not used.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener
{
	final ArmActivity activity;
	
	CancelListener(ArmActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i)
	{
		dialog.cancel();
	}
}
