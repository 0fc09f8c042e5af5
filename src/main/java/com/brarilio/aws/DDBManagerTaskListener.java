package com.brarilio.aws;

/**
 * Receives the result of a DDBManagerTask on the UI thread.
 */
public interface DDBManagerTaskListener {
	void onTaskCompleted(DDBManagerTask task, DDBManagerTaskResult result);
}
