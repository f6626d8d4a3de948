/*
 * Checks the first run: the three preferences start true, and the splash screen opens the
 * disclaimer until DisclaimerAgreed is set, then the main screen.
 */
package reka.ecg.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstRunStoresPrefsAndOpensDisclaimerThenMainOnceAgreed() throws Exception {
		Common app = (Common) RuntimeEnvironment.getApplication();
		assertTrue(app.readPrefBool("JustInstalled"));
		assertTrue(app.readPrefBool("PhysNotification"));
		assertTrue(app.readPrefBool("SetServer_Live"));

		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(Disclaimer.class.getName(), Host.nextStarted(splash).getComponent().getClassName());

		app.writePrefBool("DisclaimerAgreed", true);
		splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(MainActivity.class.getName(), Host.nextStarted(splash).getComponent().getClassName());

		// Back on the splash screen ends the app's process instead of returning to an earlier
		// screen.
		splash.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
