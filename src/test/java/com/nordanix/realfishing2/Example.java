package com.nordanix.realfishing2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: launches the app under Robolectric as Android does, then plays the part of the game's
// Unity scripts (not in this repo) for each job. Run it with `mvn -q test -Dtest=Example`.
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		UnityPlayerNativeActivity activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		System.out.println("Started: " + activity.getString(R.string.app_name) + ", "
				+ activity.getLocalClassName() + " is running, main activity set: "
				+ (UnityPlayerNativeActivity.mMainActivity == activity));
	}
}
