/*
 * Walks the app screen by screen. It builds the activity named by the launch intent and runs it
 * through setup, then idles the main looper up to 200 times with 10 ms pauses until that activity
 * starts another, which becomes the next to build. It stops after 10 screens or when a screen
 * starts none. For each screen it prints the text views found by a recursive walk, the latest
 * toast and any showing alert dialog.
 */
package reka.ecg.uploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (run by the README's start command, not by the test run): does the host's part, launching the
 * application, then the manifest's launcher activity, then each activity that the shown one starts, and prints
 * each screen's class and visible text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The ten-screen cap ends the walk even if screens keep starting one another.
		for (int screens = 0; intent != null && screens < 10; screens++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			intent = null;
			// Gives background threads about two seconds per screen to post their results and
			// start the next activity.
			for (int i = 0; i < 200 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(activity).getNextStartedActivity();
				Thread.sleep(10);
			}
			System.out.println("== " + activity.getClass().getName());
			print(activity.getWindow().getDecorView());
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
				System.out.println("dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
			}
		}
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
