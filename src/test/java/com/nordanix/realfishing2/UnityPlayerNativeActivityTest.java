/*
 * Checks that launching the activity through its create lifecycle publishes it in the static
 * mMainActivity, through which other classes reach it.
 */
package com.nordanix.realfishing2;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
	@Test
	public void launchMakesTheActivityTheMainOne() {
		UnityPlayerNativeActivity activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		assertSame(activity, UnityPlayerNativeActivity.mMainActivity);
	}
}
