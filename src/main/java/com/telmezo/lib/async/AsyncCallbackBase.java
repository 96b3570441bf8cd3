package com.telmezo.lib.async;

/** Outcome of an asynchronous job: a result or an error. */
public abstract class AsyncCallbackBase<T, E> {
	public abstract void onSuccess(T result);

	public abstract void onFailure(E error);
}
