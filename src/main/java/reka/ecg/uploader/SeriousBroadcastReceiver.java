/*
 * Handles push-messaging broadcasts. A registration broadcast logs the registration id, or the
 * error extra if none arrived. A receive broadcast posts a notification that shows the message
 * extra as expanded text and opens the splash screen when tapped. Notification ids come from a
 * static counter shared by every instance. UploadECG separately posts a device token as JSON to a
 * fixed endpoint on a new thread, ignoring the response and any error.
 */
package reka.ecg.uploader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SeriousBroadcastReceiver extends BroadcastReceiver {

	final String PUSH_NOTIFICATION_URL = "http://testrest.uploader-service.example/api/messages";
	private String FileName = "SeriousBR.j";
	protected Common app = null;
	/**
	 * Static so ids keep rising across receiver instances in the same process, which means each
	 * notification gets a fresh id and does not replace an earlier one.
	 */
	static int id = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		try{
			String action = intent.getAction();

			// A null action makes equals throw; the catch below logs it and nothing is shown.
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				String registrationId = intent.getStringExtra("registration_id");

				Log.i(FileName + ", registrationId=", registrationId + "");
				// The error extra is only read when no registration id came with the broadcast.
				if (registrationId == null) {
					String error = intent.getStringExtra("error");
					Log.i("error=", "" + error);
				}
				printRegID(registrationId);

			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// Tapping the notification opens the app at its start screen.
				Intent notificationIntent = new Intent(context, SplashActivity.class);

				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, 0);

				// Creating an instance of notification
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Bitmap picture = BitmapFactory.decodeResource(context
						.getResources(), R.drawable.rekaicon);
				NotificationCompat.Builder b = new NotificationCompat.Builder(
						context).setAutoCancel(true)
						.setContentTitle("REKA Notification")
						.setSmallIcon(R.drawable.rekaicon).setLargeIcon(picture)
						.setContentIntent(contentIntent)
						.setContentText("Record Uploaded");
				NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
				// A missing message extra makes toString throw, so no notification is posted for
				// that broadcast.
				s.bigText(intent.getStringExtra("message").toString());
				s.setBigContentTitle("Android");
				s.setSummaryText("By: Alex Morgan");
				b.setStyle(s);

				// Incremented before notify, so the first notification uses id 1, the second id 2.
				id++;

				notificationManager.notify(id, b.build());
				Log.i(FileName + ", msg received=", " abc end" + ", id=" + id);

			}

		}
		catch (Exception ex) {
			// Failures in either branch end here and are only logged; the broadcast is not
			// retried.
			Log.i("about to start response 6 ", "" + ex.getMessage() + "; "
					+ ex.toString());
		}
	}

	private void printRegID(String registrationId) {
		Log.i("printRegID=", "" + registrationId);
	}

	public void UploadECG(String token, String symptom) throws IOException {

		// Sent on a worker thread, as the app's other network calls are.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					postToken(token, symptom);
				} catch (Exception ex) {
				}
			}

			private void postToken(String token, String symptom) {
				try {
					DefaultHttpClient http = new DefaultHttpClient();
					HttpPost httpMethod = new HttpPost();
					httpMethod.setURI(new URI(PUSH_NOTIFICATION_URL));
					// The body is {"DeviceType":"ANDROID","Token":"<token>"}, with the token
					// inserted as given.
					httpMethod.setEntity(new StringEntity("{\"DeviceType\":\"ANDROID\",\"Token\":\""
							+ token + "\"}"));
					httpMethod.setHeader("Accept", "application/json");
					httpMethod.setHeader("Content-type", "application/json");
					// The status code is read and discarded; any exception is swallowed.
					http.execute(httpMethod).getStatusLine().getStatusCode();
				} catch (Exception ex) {
				}
			}
		}).start();

	}
}
