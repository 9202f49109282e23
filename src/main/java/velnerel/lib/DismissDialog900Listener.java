/*
 * Button handler that removes managed dialog 900, so a later showDialog(900) builds it again
 * through onCreateDialog.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class DismissDialog900Listener implements DialogInterface.OnClickListener
{
	final ArmActivity activity;
	
	DismissDialog900Listener(ArmActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i)
	{
		activity.removeDialog(900);
	}
}
