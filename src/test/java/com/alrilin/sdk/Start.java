/*
 * Has no assertions: it fails only if the launcher entry is missing, names no Activity subclass,
 * or the app throws while starting.
 */
package com.alrilin.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not a test): plays the host's part. It launches the activity of the manifest's
 * launcher entry under Robolectric, takes it to resumed and prints the app's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		// Set before the launch so log lines from onCreate onward reach standard output.
		ShadowLog.stream = System.out;

		final Context app = RuntimeEnvironment.getApplication();
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		// setup runs create, start, postCreate, resume and visible in order.
		Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup();
	}
}
