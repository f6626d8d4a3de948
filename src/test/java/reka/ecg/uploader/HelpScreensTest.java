/*
 * Tests the help-side screens. The manuals screen mails the developer log and the user log through
 * a chooser, the help screen loads the online manual or shows a no-network dialog, and quick
 * start, about and logs open their screens from their buttons. writeUserLog seeds LogFile.txt with
 * one line carrying the ^HID marker that uploads write, so the tests can check that both the mail
 * and the log screen strip it.
 */
package reka.ecg.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	private final Common app = (Common) RuntimeEnvironment.getApplication();

	/**
	 * MODE_PRIVATE replaces any earlier content, so the log holds just this one line.
	 */
	private void writeUserLog() throws Exception {
		FileOutputStream log = app.openFileOutput("LogFile.txt", Context.MODE_PRIVATE);
		log.write("16 Dec 2026 10:00:00 ^HID00000001.XML sent to the server.\n".getBytes());
		log.close();
	}

	/**
	 * Reads an attachment through the content resolver, the way the receiving mail app would.
	 */
	private String read(Uri attachment) throws Exception {
		InputStream in = app.getContentResolver().openInputStream(attachment);
		String text = new String(in.readAllBytes());
		in.close();
		return text;
	}

	/**
	 * buttons and opened are paired by index: each tap must start its paired screen before the
	 * next button is tapped, all on one activity instance.
	 */
	private void buttonsOpen(Class<? extends Activity> screen, int[] buttons, Class<?>[] opened) throws Exception {
		Activity activity = Robolectric.setupActivity(screen);
		for (int i = 0; i < buttons.length; i++) {
			Host.tap(activity, buttons[i]);
			assertEquals(opened[i].getName(), Host.nextScreen(activity));
		}
	}

	@Test
	public void sendLogFileMailsTheUserLogWithoutMarkersAndTheDeveloperLog() throws Exception {
		writeUserLog();
		// Turns on the developer log before the entry is written, so that MyDevLog.txt can be
		// checked for it.
		app.writePrefBool("DevLogEnabled", true);
		app.logNewMessage("developer entry");
		ManualsActivity manuals = Robolectric.setupActivity(ManualsActivity.class);
		Host.tap(manuals, R.string.Send);
		Intent chooser = shadowOf(manuals).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The developer log comes first and the user log second. The user copy holds the log line
		// without its marker, then a blank line and device details such as the OS version and
		// model.
		assertEquals(2, attached.size());
		// The copies stay private; the mail app reads them through the provider.
		assertEquals("content", attached.get(0).getScheme());
		String devLog = read(attached.get(0));
		String userLog = read(attached.get(1));
		assertEquals("MyDevLog.txt", attached.get(0).getLastPathSegment());
		assertTrue(devLog.contains("developer entry"));
		assertEquals("MyLog.txt", attached.get(1).getLastPathSegment());
		assertTrue(userLog, userLog.startsWith("16 Dec 2026 10:00:00 00000001.XML sent to the server.\n\nAndroid OS version ="));
		assertTrue(userLog.contains("\nModel No. ="));

		buttonsOpen(ManualsActivity.class, new int[] { R.string.home, R.string.quick_start, R.string.help },
				new Class<?>[] { MainActivity.class, QuickStartActivity.class, HelpActivity.class });
	}

	@Test
	public void onlineHelpLoadsTheManualAndOfflineShowsTheDialog() throws Exception {
		HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
		assertEquals("https://www.vendor.example/Manuals/AndroidManual/AndroidUserManual.html",
				shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
		buttonsOpen(HelpActivity.class, new int[] { R.string.home, R.string.quick_start },
				new Class<?>[] { MainActivity.class, QuickStartActivity.class });

		// From here the phone is offline, so a fresh help screen loads nothing and shows the
		// dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		help = Robolectric.setupActivity(HelpActivity.class);
		assertNull(shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.help_page_no_network_conn),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void quickStartAndAboutButtonsOpenTheirScreens() throws Exception {
		buttonsOpen(QuickStartActivity.class, new int[] { R.string.home, R.string.help },
				new Class<?>[] { MainActivity.class, HelpActivity.class });
		buttonsOpen(AboutActivity.class, new int[] { R.string.home, R.string.disclaimer },
				new Class<?>[] { MainActivity.class, Disclaimer.class });
	}

	@Test
	public void logsShowTheUserLogWithoutMarkersAlsoWhenComingBack() throws Exception {
		writeUserLog();
		ActivityController<LogsActivity> logs = Robolectric.buildActivity(LogsActivity.class).setup();
		TextView text = logs.get().findViewById(R.id.logmsg);
		assertEquals("16 Dec 2026 10:00:00 00000001.XML sent to the server.\n", text.getText().toString());
		// Cycling through stop and restart checks that the text is rebuilt without the marker when
		// the screen comes back.
		logs.pause().stop().restart().start().resume();
		assertFalse(text.getText().toString().contains("^HID"));
		buttonsOpen(LogsActivity.class, new int[] { R.string.home, R.string.upload },
				new Class<?>[] { MainActivity.class, UploadHIDActivity.class });
	}
}
