/*
 * Stand-in for the engine's CoronaActivity: an Activity that owns the runtime, whose pause, resume
 * and destroy reach the registered runtime listeners as onSuspended, onResumed and onExiting.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
	private CoronaRuntime runtime;
	private boolean suspended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runtime = new CoronaRuntime();
		CoronaEnvironment.listeners.clear();
		CoronaEnvironment.activity = this;
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (suspended) {
			suspended = false;
			for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
				listener.onResumed(runtime);
			}
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onExiting(runtime);
		}
		super.onDestroy();
	}
}
