package reka.ecg.uploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import java.util.function.BooleanSupplier;

/** The host's part in the tests: runs the main looper while the app's threads work. */
final class Host {

	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Taps the button that shows the given text, as a user does. */
	static void tap(Activity activity, int textId) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && view.isShown()) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + activity.getString(textId));
	}

	/** The class of the next activity that the given one starts, waited for. */
	static String nextScreen(Activity activity) throws InterruptedException {
		Intent next = nextStarted(activity);
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The next activity that the given one starts, waited for. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
