/*
 * Robolectric tests of TheActivity as the host and the engine would see it: views found by
 * resource name, lifecycle, surface and input events forwarded to the engine, dialogs, the
 * browser, downloads and the log view. The engine is observed only through ShineEngine log lines
 * captured by ShadowLog, read in order with engine(). launch and engine are public because
 * ActivityPurchasesTest builds on them. After a dialog button click the tests idle the main
 * looper, since the dialog's click handling and dismissal are posted there as messages.
 */
package com.alrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TheActivityTest {

	/** Launches the app as the host does: from the manifest's launcher entry, to resumed. */
	public static ActivityController<TheActivity> launch(boolean debuggable) {
		final Context app = RuntimeEnvironment.getApplication();
		if (debuggable) {
			// The flag lands on the application's shared info and stays for the rest of the test,
			// so a test that needs a release launch must do it before any launch(true).
			app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		}
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(TheActivity.class.getName(), launcher.getComponent().getClassName());
		// setup drives create, start, postCreate and resume, so the engine has already logged its
		// first two calls when this returns.
		return Robolectric.buildActivity(TheActivity.class, launcher).setup();
	}

	/** What the engine stand-in received, in order. */
	public static List<String> engine() {
		return logs("ShineEngine");
	}

	/**
	 * Only the message text is kept, in the order logged; Robolectric's log capture starts empty
	 * for each test, so lists begin with this test's lines.
	 */
	private static List<String> logs(String tag) {
		final List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsFullScreenSplashAndCreatesEngine() {
		final TheActivity activity = launch(false).get();

		assertEquals(activity, TheActivity.getSelf());
		final SurfaceView surface = (SurfaceView) activity.findViewByName("surfaceView1");
		// The activity registers itself as the surface's callback, so surface events go straight
		// to it.
		assertTrue(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().contains(activity));
		assertEquals(View.VISIBLE, activity.findViewByName("imageView1").getVisibility());
		assertNotNull(activity.findViewByName("logTextView"));
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// onStart does not reach the engine; only create and resume do.
		assertEquals(List.of("nativeOnCreate()", "nativeOnResume()"), engine());
		// The log view is dropped in a release build and kept in a debuggable one.
		assertNull(ReflectionHelpers.getField(activity, "logTextView"));
		assertNotNull(ReflectionHelpers.getField(launch(true).get(), "logTextView"));
	}

	@Test
	public void lifecycleReachesEngineAndIsLoggedInSequence() {
		final ActivityController<TheActivity> controller = launch(false);
		final Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The test expects this to call onConfigurationChanged, which Robolectric does only when
		// the activity declares that it handles the change; otherwise it recreates the activity.
		controller.configurationChange(landscape);
		controller.pause().stop().destroy();

		assertEquals(List.of("nativeOnCreate()", "nativeOnResume()", "nativeOnPause()", "nativeOnStop()"),
				engine());
		final List<String> lines = logs("ShineDebug");
		final String[] methods = { "onCreate", "onStart", "onResume", "onConfigurationChanged", "onPause",
				"onStop", "onDestroy" };
		assertEquals(methods.length, lines.size());
		// The starting number is taken from the first line rather than fixed, so only consecutive
		// numbering is checked: if onCreate logs 12, onDestroy must log 18.
		final int first = Integer.parseInt(lines.get(0).split(" ")[0]);
		for (int i = 0; i < methods.length; i++) {
			assertEquals((first + i) + " TheActivity." + methods[i], lines.get(i));
		}
	}

	@Test
	public void surfaceCallbacksReachEngine() {
		final TheActivity activity = launch(false).get();
		final SurfaceView surface = (SurfaceView) activity.findViewByName("surfaceView1");
		final SurfaceHolder holder = surface.getHolder();

		// The fake holder only records callbacks and never creates a surface, so the test calls
		// each one itself.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
			callback.surfaceDestroyed(holder);
		}

		// PixelFormat.RGBA_8888 is 1; indices 2 to 5 skip the nativeOnCreate and nativeOnResume
		// lines every launch logs first.
		assertEquals(List.of("surfaceCreated()", "surfaceChanged(1, 320, 480)", "surfaceDestroyed()"),
				engine().subList(2, 5));
	}

	@Test
	public void splashHidesForGoodOnceLoadingReaches100() {
		final View splash = launch(false).get().findViewByName("imageView1");

		TheActivity.updateLoading(50);
		assertEquals(View.VISIBLE, splash.getVisibility());
		TheActivity.updateLoading(100);
		assertEquals(View.INVISIBLE, splash.getVisibility());
		// Once 100 has been reached, a lower value does not bring the splash back.
		TheActivity.updateLoading(50);
		assertEquals(View.INVISIBLE, splash.getVisibility());
	}

	@Test
	public void backAsksToQuit() {
		final TheActivity activity = launch(false).get();

		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit Game?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The neutral button only closes the dialog; the negative one sends the task to the back.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		activity.onBackPressed();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	/**
	 * Each pointer array is an id followed by up to four axis values, taken in the order X, Y, Z,
	 * RZ; more than five values runs past the axes table.
	 */
	private static MotionEvent event(int action, int source, float[]... pointers) {
		final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) pointers[i][0];
			coords[i] = new MotionEvent.PointerCoords();
			final int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ };
			for (int axis = 0; axis < pointers[i].length - 1; axis++) {
				coords[i].setAxisValue(axes[axis], pointers[i][axis + 1]);
			}
		}
		// Times, meta and button state, device id, edge flags and flags are 0 and both precisions
		// 1, so only action, pointers and source vary.
		return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
	}

	@Test
	public void touchSendsEachMovingPointerOrTheActionPointer() {
		final TheActivity activity = launch(false).get();
		final float[] first = { 3, 10, 20 };
		final float[] second = { 7, 30, 40 };

		assertTrue(activity.onTouchEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, first, second)));
		// Pointer index 1 shifted into the action marks the second pointer, id 7, as the one going
		// down: 5 | 256 = 261, which the engine receives masked to 5.
		assertTrue(activity.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), InputDevice.SOURCE_TOUCHSCREEN, first, second)));

		// A move sends every pointer as id, action 2, x, y; a pointer-down sends only the acting
		// pointer.
		assertEquals(List.of("nativeOnTouch(3, 2, 10, 20)", "nativeOnTouch(7, 2, 30, 40)",
				"nativeOnTouch(7, 5, 30, 40)"), engine().subList(2, 5));
	}

	@Test
	public void keysGoToEngineAndAreConsumed() {
		final TheActivity activity = launch(false).get();
		final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		final KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		down.setSource(InputDevice.SOURCE_KEYBOARD);
		up.setSource(InputDevice.SOURCE_KEYBOARD);

		assertTrue(activity.dispatchKeyEvent(down));
		assertTrue(activity.dispatchKeyEvent(up));

		// 257 is SOURCE_KEYBOARD, 0 and 1 are ACTION_DOWN and ACTION_UP, and 21 is
		// KEYCODE_DPAD_LEFT.
		assertEquals(List.of("nativeOnKey(257, 0, 21)", "nativeOnKey(257, 1, 21)"), engine().subList(2, 4));
	}

	@Test
	public void joystickSendsBothSticksWithYInverted() {
		final TheActivity activity = launch(false).get();
		// Id 0, then X 0.5, Y 0.25, Z -0.75, RZ 1. The left stick is X and Y and the right stick
		// is Z and RZ, each with Y negated, giving (0.5, -0.25) and (-0.75, -1).
		final float[] sticks = { 0, 0.5f, 0.25f, -0.75f, 1f };

		activity.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, sticks));
		assertEquals(List.of("nativeOnJoystickMove(0, 0.5, -0.25)", "nativeOnJoystickMove(1, -0.75, -1)"),
				engine().subList(2, 4));

		activity.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, sticks));
		// A mouse source is ignored, so the count stays at the two launch lines plus two stick
		// lines.
		assertEquals(4, engine().size());
	}

	@Test
	public void openUriStartsBrowser() {
		final TheActivity activity = launch(false).get();

		// openUri is static and acts on the current activity, starting an ACTION_VIEW intent for
		// the address.
		assertTrue(TheActivity.openUri("https://example.com/table"));

		final Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/table"), browser.getData());
	}

	@Test
	public void optionsMenuIsMenuThe() {
		final TheActivity activity = launch(false).get();
		final Menu menu = new RoboMenu(activity);

		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(activity.getResIdByName("id", "action_settings")).getTitle());
	}

	@Test
	public void assertDialogSendsEachAnswerToEngine() {
		launch(false).get().showAssertDialog("ball == null");

		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Assert!", shadowOf(dialog).getTitle());
		assertEquals("ball == null", shadowOf(dialog).getMessage());
		// Because it is not cancelable, back or an outside touch cannot close it without an answer
		// reaching the engine.
		assertFalse(shadowOf(dialog).isCancelable());
		final String[] labels = { "Retry", "Abort", "Ignore" };
		for (int i = 0; i < labels.length; i++) {
			// BUTTON_POSITIVE, _NEGATIVE and _NEUTRAL are -1, -2 and -3.
			assertEquals(labels[i], dialog.getButton(-1 - i).getText());
			dialog.getButton(-1 - i).performClick();
			idle();
		}

		assertEquals(List.of("nativeAssertResult(-1)", "nativeAssertResult(-2)", "nativeAssertResult(-3)"),
				engine().subList(2, 5));
	}

	private static void awaitEngine(String call) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, because the download thread reports
		// in its own time.
		for (int i = 0; i < 100 && !engine().contains(call); i++) {
			Thread.sleep(50);
		}
		assertTrue(call, engine().contains(call));
	}

	@Test
	public void downloadStoresFileAndReportsToEngine() throws Exception {
		final TheActivity activity = launch(false).get();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] body = "table data".getBytes();
			final boolean found = exchange.getRequestURI().getPath().equals("/table.dat");
			// Any other path gets 404 with -1, meaning no body; url.openStream then throws, so the
			// download reports false.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// A relative local path is saved under the activity's files directory, where the check
			// below reads it.
			assertTrue(TheActivity.downloadFile(base + "table.dat", "table.dat"));
			awaitEngine("nativeDownloadResult(true, table.dat)");
			assertEquals("table data", new String(Files.readAllBytes(
					new File(activity.getFilesDir(), "table.dat").toPath())));

			assertTrue(TheActivity.downloadFile(base + "missing.dat", "missing.dat"));
			awaitEngine("nativeDownloadResult(false, missing.dat)");

			// A malformed URL fails at once, before any thread starts.
			assertFalse(TheActivity.downloadFile("no url", "x.dat"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void logLineGoesToLogViewOnlyInDebuggableBuild() {
		final TextView release = (TextView) launch(false).get().findViewByName("logTextView");
		TheActivity.addLogLine("release line");
		// The release view stays empty, though the line is still logged under ShineBase.
		assertEquals("", release.getText().toString());

		final TextView debug = (TextView) launch(true).get().findViewByName("logTextView");
		TheActivity.addLogLine("debug line");
		// No idle is needed: when called on the main thread, runOnUiThread appends at once.
		assertEquals("debug line\n", debug.getText().toString());

		assertEquals(List.of("release line", "debug line"), logs("ShineBase"));
	}
}
