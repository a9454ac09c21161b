/*
 * Gives activities resource and view lookup by resource name, a log echoed to an optional
 * TextView, full-screen system UI and file downloads. appendLogText logs at once and posts the
 * text to the view on the UI thread. downloadFile checks the URL on the caller's thread, then
 * saves on a new thread and calls the listener from that thread, not the UI thread.
 */
package com.alrilin.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Base activity: resources and views by name, the on-screen log, system UI and file downloads.
 */
public abstract class ActivityBase extends Activity {
	private static String TAG = "ShineBase";

	public interface OnDownloadResultListener {
		void onResult(boolean inSuccess, String inDownload);
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * getIdentifier gives 0 when this package has no resource of that type and name, so a wrong
	 * name yields 0 rather than an exception.
	 */
	public int getResIdByName(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	public View findViewByName(String name) {
		return findViewById(getResIdByName("id", name));
	}

	// May be called from any thread; the view is only touched on the UI thread.
	public void appendLogText(final String line, final TextView view) {
		Log.i(TAG, line);

		if (view != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.append(line + "\n");
				}
			});
		}
	}

	protected void hideSystemUI_HC() {
		// Below API 16 nothing changes; with no immersive flag, the bars come back on the user's
		// next touch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	// Downloads on a background thread; a relative local path lies in the app's files directory.
	public static boolean downloadFile(Context context, String inUrl, final String inLocal,
			final OnDownloadResultListener listener) {
		final URL url;

		try {
			url = new URL(inUrl);
		} catch (MalformedURLException e) {
			Log.e(TAG, e.toString());
			return false;
		}

		File local = new File(inLocal);
		final File target = local.isAbsolute() ? local : new File(context.getFilesDir(), inLocal);

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;

				// An HTTP error status makes openStream throw.
				try (InputStream in = url.openStream()) {
					// This runs only after the connection has opened, so a failed request creates
					// no folders; it lets nested paths such as maps/a.dat work.
					target.getParentFile().mkdirs();
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					success = true;
				} catch (Exception e) {
					Log.e(TAG, "Download of " + url + " failed: " + e);
				}

				listener.onResult(success, inLocal);
			}
		}).start();

		// True only means the download was started; its outcome arrives later through the
		// listener, e.g. false for an HTTP 404.
		return true;
	}
}
