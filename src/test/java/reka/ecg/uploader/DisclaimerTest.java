/*
 * Checks the disclaimer screen under Robolectric. Online, it loads the disclaimer page with a
 * loading toast, agreeing stores DisclaimerAgreed and opens the main screen, and later starts of
 * the screen are view-only. Offline, it shows the no-network dialog instead of loading.
 * Disagreeing shows a notice and stays put, while About still navigates.
 */
package reka.ecg.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

	/**
	 * The application object, used to read and write the preferences the screen sets.
	 */
	private final Common app = (Common) RuntimeEnvironment.getApplication();

	@Test
	public void onlineThePageLoadsAndAgreeingOpensMainThenTheScreenIsViewOnly() throws Exception {
		Disclaimer disclaimer = Robolectric.setupActivity(Disclaimer.class);
		assertEquals("https://www.vendor.example/manuals/disclaimer/appdisclaimer.html",
				shadowOf((WebView) disclaimer.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertEquals(" Loading disclaimer, Please wait...  ", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, disclaimer.findViewById(R.id.back_btn).getVisibility());

		// Host.tap finds the visible button by its text and clicks it, as a user would.
		Host.tap(disclaimer, R.string.i_agree);
		assertTrue(app.readPrefBool("DisclaimerAgreed"));
		assertEquals(MainActivity.class.getName(), Host.nextScreen(disclaimer));

		// A second start after agreeing hides the agree button and its two rows and shows a back
		// button instead.
		disclaimer = Robolectric.setupActivity(Disclaimer.class);
		for (int id : new int[] { R.id.iagree, R.id.ll1, R.id.ll2 }) {
			assertEquals(View.GONE, disclaimer.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, disclaimer.findViewById(R.id.back_btn).getVisibility());
	}

	@Test
	public void offlineTheNoNetworkDialogShows() {
		// With no active network the screen treats the phone as offline, so no page is loaded.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Disclaimer disclaimer = Robolectric.setupActivity(Disclaimer.class);
		assertNull(shadowOf((WebView) disclaimer.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.disclaimer_page_no_network_conn),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void disagreeingShowsTheNoticeAndStaysWhileAboutOpensAbout() throws Exception {
		Disclaimer disclaimer = Robolectric.setupActivity(Disclaimer.class);
		Host.tap(disclaimer, R.string.disagree);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.notice), shadowOf(notice).getTitle().toString());
		assertEquals(app.getString(R.string.you_need_to_agree_our_disclaimer), shadowOf(notice).getMessage().toString());
		// The notice starts no activity and leaves DisclaimerAgreed false.
		assertNull(shadowOf(disclaimer).getNextStartedActivity());
		assertFalse(app.readPrefBool("DisclaimerAgreed"));

		Host.tap(disclaimer, R.string.about);
		assertEquals(AboutActivity.class.getName(), Host.nextScreen(disclaimer));
	}
}
