// Stand-in for Google Play Games' activity result codes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	public static final int RESULT_SIGN_IN_FAILED = 10002;
	public static final int RESULT_LICENSE_FAILED = 10003;
	public static final int RESULT_APP_MISCONFIGURED = 10004;
}
