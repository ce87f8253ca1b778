// Stand-in for a Play services task: it is already complete when it is handed out, and
// listeners run at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
	private final TResult result;
	private final boolean successful;

	public Task(TResult result, boolean successful) {
		this.result = result;
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public TResult getResult() {
		return result;
	}

	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
		if (successful)
			listener.onSuccess(result);
		return this;
	}
}
