/*
 * Exercises the push side: C2DM receive and registration broadcasts, the main screen's register
 * request, and UploadECG posting the token to the server. broadcast adds the package-name category
 * and idles the main looper, so the receiver has run before any assertion.
 */
package reka.ecg.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import reka.ecg.stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent.addCategory("reka.ecg.uploader"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aReceivedMessageIsNotifiedWithItsTextAndOneWithoutTextIsNot() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message extra becomes a notification showing that text as its big text, with the app
		// icon.
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your record was reviewed"));
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Your record was reviewed", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.rekaicon, notification.getSmallIcon().getResId());

		// Without a message extra nothing is notified, so the count stays at one.
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void theRegistrationIdOrTheErrorIsLogged() {
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-token"));
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// The registration id and the error are each logged under their own tag.
		assertEquals("APA91-token", ShadowLog.getLogsForTag("printRegID=").get(0).msg);
		assertEquals("SERVICE_NOT_AVAILABLE", ShadowLog.getLogsForTag("error=").get(0).msg);
	}

	@Test
	public void theMainScreenSendsTheRegisterRequest() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("StartUpload", false)).setup().get();
		Intent register = shadowOf(main).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
		// The register request goes to the Google services package and carries a PendingIntent for
		// the app and the sender id string.
		assertEquals("YOUR_C2DM_SENDER_ID", register.getStringExtra("sender"));
	}

	@Test
	public void uploadEcgPostsTheTokenToThePushServer() throws Exception {
		// try-with-resources closes the server even when an assertion fails.
		try (UploadServer server = new UploadServer()) {
			new SeriousBroadcastReceiver().UploadECG("APA91-token", "");
			// waitFor idles the main looper and polls up to 1000 times at 10 ms for the single
			// post to arrive.
			assertTrue(Host.waitFor(() -> server.posts.size() == 1));
			assertEquals("/api/messages", server.posts.get(0).path);
			// The body is JSON naming the device type ANDROID and the token.
			assertEquals("{\"DeviceType\":\"ANDROID\",\"Token\":\"APA91-token\"}",
					new String(server.posts.get(0).body, StandardCharsets.UTF_8));
		}
	}
}
