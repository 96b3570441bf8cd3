/*
 * Wraps another callback so that its onSuccess and onFailure run on the main thread's looper,
 * letting background work report to code that touches views.
 */
package com.telmezo.lib.async;

import android.os.Handler;
import android.os.Looper;

/** Hands the outcome to another callback on the main thread. */
public class AsyncCallbackMainThread<T, E> extends AsyncCallbackBase<T, E> {
	private final AsyncCallbackBase<T, E> _callback;

	public AsyncCallbackMainThread(AsyncCallbackBase<T, E> callback) {
		_callback = callback;
	}

	@Override
	public void onSuccess(final T result) {
		// Posts rather than calls, so the delegate runs later even when the caller is already on
		// the main thread.
		new Handler(Looper.getMainLooper()).post(() -> _callback.onSuccess(result));
	}

	@Override
	public void onFailure(final E error) {
		new Handler(Looper.getMainLooper()).post(() -> _callback.onFailure(error));
	}
}
