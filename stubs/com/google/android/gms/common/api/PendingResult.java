// Stand-in for Google Play services' PendingResult: the result is known at once and is handed to
// the callback on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setResultCallback(final ResultCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
	}
}
