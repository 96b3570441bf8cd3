package com.telmezo.lib.async;

/** Outcome of an asynchronous job: a result or an error; failures are ignored unless overridden. */
public abstract class AsyncCallbackBase<T, E> {
	public abstract void onSuccess(T result);

	public void onFailure(E error) {
	}
}
