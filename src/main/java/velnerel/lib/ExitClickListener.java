/*
 * Button handler that ends the whole process at once with exit status 1, without finishing the
 * activity.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
	final ArmActivity activity;
	
	ExitClickListener(ArmActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i)
	{
		System.exit(1);
	}
}
