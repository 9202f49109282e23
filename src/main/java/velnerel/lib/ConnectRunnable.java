/*
 * Wraps the activity's apiClient.connect() call so it can be posted and run later.
 */
package velnerel.lib;

final class ConnectRunnable implements Runnable
{
	final GooglePlusActivity activity;
	
	ConnectRunnable(GooglePlusActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.apiClient.connect();
	}
}
