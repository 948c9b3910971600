/*
 * Callback that receives an int thread id on completion.
 */
package com.heyzap.android.util;

public interface OnCompletionListener {
	public void OnComplete(int threadId);
}
