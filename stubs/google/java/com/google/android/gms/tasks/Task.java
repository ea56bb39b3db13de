/*
 * STAND-IN for Google Play services' tasks: a task that completes with its result or an error and
 * calls its listeners on the main thread, as the real ones do.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult>
{
	private boolean complete;
	private TResult result;
	private Exception exception;
	private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

	public static <T> Task<T> forResult(T result)
	{
		Task<T> task = new Task<>();
		task.setResult(result);
		return task;
	}

	public static <T> Task<T> forException(Exception e)
	{
		Task<T> task = new Task<>();
		task.setException(e);
		return task;
	}

	public synchronized void setResult(TResult result)
	{
		this.result = result;
		finish();
	}

	public synchronized void setException(Exception e)
	{
		this.exception = e;
		finish();
	}

	private void finish()
	{
		complete = true;
		for (OnCompleteListener<TResult> l : listeners) dispatch(l);
		listeners.clear();
	}

	private void dispatch(OnCompleteListener<TResult> l)
	{
		new Handler(Looper.getMainLooper()).post(() -> l.onComplete(this));
	}

	public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> l)
	{
		if (complete) dispatch(l);
		else listeners.add(l);
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> l)
	{
		return addOnCompleteListener(t -> { if (t.isSuccessful()) l.onSuccess(t.getResult()); });
	}

	public boolean isComplete()
	{
		return complete;
	}

	public boolean isSuccessful()
	{
		return complete && exception == null;
	}

	/**
	 * Returns the stored result even when the task is unfinished or failed, unlike Play services,
	 * which throws in both cases.
	 */
	public TResult getResult()
	{
		return result;
	}

	public Exception getException()
	{
		return exception;
	}
}
