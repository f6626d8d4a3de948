package reka.ecg.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void firstRunStoresPrefsAndOpensDisclaimerThenMainOnceAgreed() throws Exception {
		Common app = (Common) RuntimeEnvironment.getApplication();
		assertTrue(app.readPrefBool("JustInstalled"));
		assertTrue(app.readPrefBool("PhysNotification"));
		assertTrue(app.readPrefBool("SetServer_Live"));

		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(Disclaimer.class.getName(), nextStarted(splash).getComponent().getClassName());

		app.writePrefBool("DisclaimerAgreed", true);
		splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}
}
