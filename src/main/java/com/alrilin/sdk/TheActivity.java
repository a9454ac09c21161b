/*
 * Hosts a native game engine in a full-screen activity. It loads the native libraries and forwards
 * lifecycle, surface, touch, key, joystick and purchase callbacks to native methods. It also
 * offers static helpers for the native side. onCreate stores the instance in the static self,
 * which updateLoading, addLogLine, openUri and downloadFile rely on, so those helpers need
 * onCreate to have run first. The surface view's holder events go straight to native code, and a
 * splash image stays up until updateLoading first reports 100 percent.
 */
package com.alrilin.sdk;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilin.base.ActivityPurchases;

public final class TheActivity extends ActivityPurchases implements
		SurfaceHolder.Callback {
	static {
		// Both libraries load in this order when the class is first used, before any native method
		// can be called.
		try {
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("ShineApp");
		} catch (Exception exc) {
			Log.e("ShineApp", exc.getMessage());
		}
	}

	// ---------------------------------------------------------------------------
	// Native calls into the engine

	public static native boolean cheatsEnabled();

	// ---------------------------------------------------------------------------
	// surface and splash screen support

	private ImageView imageViewSplash = null;
	private SurfaceView surfaceView = null;

	private TextView logTextView = null;

	/**
	 * Static, so native code can log through it; it uses the instance set in onCreate and passes
	 * the log view, which is null in non-debuggable builds.
	 */
	public static void addLogLine(String line) {
		self.appendLogText(line, self.logTextView);
	}

	@Override
	public native void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

	@Override
	public native void surfaceCreated(SurfaceHolder holder);

	@Override
	public native void surfaceDestroyed(SurfaceHolder holder);

	// ---------------------------------------------------------------------------

	private static native void hideSystemUI();

	private static String TAG = "ShineApp";

	/**
	 * Counter shared by all lifecycle logging calls; each logged callback takes the next number.
	 */
	private static int sequence = 0;
	/**
	 * Last created instance, set in onCreate and read by the static helpers.
	 */
	private static TheActivity self = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.logMethod(this, sequence++);

		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Shows the activity over the lock screen, dismisses the lock screen, and keeps the screen
		// on while the activity is in front.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(getResIdByName("layout",
				"activity_the"));

		logTextView = (TextView) findViewByName("logTextView");

		logTextView.setText("");
		// The log view is only kept in debuggable builds.
		if (!isDebuggable(this))
			logTextView = null;

		// self is set before nativeOnCreate, so the static helpers find this instance from then
		// on.
		self = this;

		hideSystemUI_HC();
		nativeOnCreate();

		surfaceView = (SurfaceView) findViewByName("surfaceView1");

		// Allow this class to be called when surface is created or destroyed
		surfaceView.getHolder().addCallback(this);

		imageViewSplash = (ImageView) findViewByName("imageView1");
	}

	// Shows the splash image until loading reaches 100 percent the first time.
	public static void updateLoading(final int percent) {
		// Posted to the UI thread because it changes views, so the method can be called from any
		// thread.
		self.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the first load controls the splash: for example, 40 shows it, 100 hides it
				// and clears firstLoading, and a later 30 changes nothing.
				if (self.firstLoading) {
					final boolean ready = percent >= 100;

					if (ready) {
						self.imageViewSplash.setVisibility(View.INVISIBLE);
						self.firstLoading = false;
					} else {
						self.imageViewSplash.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public static native void nativeOnResume();

	public static native void nativeOnPause();

	public static native void nativeOnStop();

	public static native boolean nativeOnDestroy();

	public static native void nativeOnKey(int source, int action, int keyCode);

	public static native void nativeOnTouch(int touchPointId, int action,
			float pixelX, float pixelY);

	public static native boolean nativeOnAccelChange(float x, float y, float z,
			boolean core);

	public static native void nativeOnJoystickMove(int joystickNum,
			float xAxis, float yAxis);

	public static native void nativeRender();

	// used for assert result
	public static native void nativeAssertResult(int key);

	public static native void nativeDownloadResult(boolean inSucceeded, String inDownload);

	@Override
	public void onBackPressed() {
		// Yes ends the process, No sends the task to the background, and Cancel only closes the
		// dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true).setMessage("Quit Game?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.exit(0);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TheActivity.this.moveTaskToBack(true);
					}
				})
				.setNeutralButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		final AlertDialog infoDialog = builder.create();

		infoDialog.show();
	}

	@TargetApi(12)
	public void HandleJoystickAPI12(MotionEvent event) {
		// The left stick comes from X/Y and the right stick from Z/RZ. Y values are negated
		// because Android reports up as negative, so pushing a stick up gives a positive number.
		float x0 = event.getAxisValue(MotionEvent.AXIS_X);
		float y0 = event.getAxisValue(MotionEvent.AXIS_Y);
		// Process First Stick
		nativeOnJoystickMove(0, x0, -y0);

		float x1 = event.getAxisValue(MotionEvent.AXIS_Z);
		float y1 = event.getAxisValue(MotionEvent.AXIS_RZ);
		// Process 2nd Joystick
		nativeOnJoystickMove(1, x1, -y1);
	}

	@Override
	public boolean onGenericMotionEvent(final MotionEvent event) {
		boolean result;

		// Check that the event came from a game controller
		final int action = event.getAction();
		final int source = event.getSource();

		// Only joystick move events on API 12 or later go to native code, and the method returns
		// false for them; all other events go to the superclass.
		if ((source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
				&& (action == MotionEvent.ACTION_MOVE)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			HandleJoystickAPI12(event);
			result = false;
		} else {
			result = super.onGenericMotionEvent(event);
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_MOVE) {
			// A move event carries every active pointer.
			final int pointerCount = event.getPointerCount();

			// Each pointer is sent with its own id and position under the same move action.
			for (int i = 0; i != pointerCount; i++) {
				final int touchPointId = event.getPointerId(i);
				final float x = event.getX(i);
				final float y = event.getY(i);

				nativeOnTouch(touchPointId, action, x, y);
			}
		} else {
			// Other actions concern one pointer, found by getActionIndex; for example, a second
			// finger touching down sends ACTION_POINTER_DOWN with that finger's id and position.
			final int pointerIndex = event.getActionIndex();
			final int touchPointId = event.getPointerId(pointerIndex);
			final float x = event.getX(pointerIndex);
			final float y = event.getY(pointerIndex);

			nativeOnTouch(touchPointId, action, x, y);
		}

		// Every touch event is reported as handled.
		return (true);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Key down and key up both forward the raw source, action and key code, and report every
		// key as consumed.
		int action = event.getAction();
		int source = event.getSource();

		nativeOnKey(source, action, keyCode);

		return (true);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		int action = event.getAction();
		int source = event.getSource();

		nativeOnKey(source, action, keyCode);

		return (true);

	}

	/**
	 * Opens the URI with an app that handles ACTION_VIEW; any exception, such as when no app
	 * matches, returns false.
	 */
	static public boolean openUri(String inUri) {
		boolean opened;

		try {
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(inUri));

			self.startActivity(browserIntent);

			opened = true;
		} catch (Exception ex) {
			ex.printStackTrace();

			opened = false;
		}

		return opened;
	}

	/**
	 * True until updateLoading first sees 100 percent.
	 */
	private boolean firstLoading = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(getResIdByName("menu", "menu_the"), menu);
		return super.onCreateOptionsMenu(menu);
	}

	public static boolean areWeInMainThread() {
		// True only when called on the main looper's thread.
		return Looper.getMainLooper().equals(Looper.myLooper());
	}

	@Override
	protected void onResume() {
		Debug.logMethod(this, sequence++);

		super.onResume();
		// Native code resumes after the superclass's onResume.
		nativeOnResume();
	}

	@Override
	protected void onPause() {
		Debug.logMethod(this, sequence++);

		super.onPause();
		// Native code pauses after the superclass's onPause.
		nativeOnPause();
	}

	@Override
	protected void onStart() {
		Debug.logMethod(this, sequence++);

		super.onStart();
	}

	@Override
	protected void onStop() {
		Debug.logMethod(this, sequence++);

		super.onStop();

		// Native stop runs after the superclass has stopped.
		nativeOnStop();
	}

	@Override
	protected void onDestroy() {
		Debug.logMethod(this, sequence++);

		super.onDestroy();

		Log.d(TAG, "onDestroy() will now return.");
	}

	public static Object getSelf() {
		// Null before the first onCreate.
		return self;
	}

	public void showAssertDialog(final String msgToBeDisplayed) {
		// Builds the dialog on the UI thread; it can't be cancelled, so one of its three buttons
		// must be pressed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// One listener for all buttons; the button id is passed on to native code.
				final DialogInterface.OnClickListener whichButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Each button sends its DialogInterface constant to native code: Retry -1,
						// Abort -2, Ignore -3.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							nativeAssertResult(which);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							nativeAssertResult(which);

							break;
						case DialogInterface.BUTTON_NEUTRAL:
							nativeAssertResult(which);
							break;
						}
					}

				};

				final AlertDialog.Builder builder = new AlertDialog.Builder(self);
				builder.setMessage(msgToBeDisplayed).setTitle("Assert!")
						.setCancelable(false)
					.setPositiveButton("Retry", whichButtonListener)
					.setNegativeButton("Abort", whichButtonListener)
					.setNeutralButton("Ignore", whichButtonListener);

				final AlertDialog infoDialog = builder.create();

				infoDialog.show();
			}
		});
	}
	
	static public boolean downloadFile(String inUrl, String inLocal) {
		// Calls the four-argument downloadFile with the instance from onCreate and passes the
		// outcome to nativeDownloadResult.
		return downloadFile(self, inUrl, inLocal,
				new OnDownloadResultListener() {
					public void onResult(boolean inSuccess, String inDownload) {
						nativeDownloadResult(inSuccess, inDownload);
					}
				});
	}

	@Override
	public native int purchaseResult(int result, String itemId);

	@Override
	protected String getPublicKey() {
		// The key is read from a string resource looked up by name.
		return getString(getResIdByName("string", "BASE64_PUBLIC_KEY"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Debug.logMethod(this, sequence++);
		
		super.onConfigurationChanged(newConfig);
	}

	public static native boolean nativeOnCreate();
	}
