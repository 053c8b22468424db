package com.renvirix.comicviewer;

import android.os.Handler;
import android.os.SystemClock;

/**
 * The viewer's UI-thread handler. Runnables posted through postGetterCallback carry a token, so
 * they alone can be dropped at once.
 */
public class GetterHandler extends Handler {
	private static final Object GETTER_TOKEN = new Object();

	public void postGetterCallback(Runnable callback) {
		postAtTime(callback, GETTER_TOKEN, SystemClock.uptimeMillis());
	}

	public void removeAllGetterCallbacks() {
		removeCallbacksAndMessages(GETTER_TOKEN);
	}
}
