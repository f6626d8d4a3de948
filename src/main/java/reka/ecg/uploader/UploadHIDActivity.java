package reka.ecg.uploader;

import android.app.Activity;
import android.os.Bundle;

/**
 * The upload screen: copies the records off the recorder and sends them to the server.
 */
public class UploadHIDActivity extends Activity {

	public static boolean HID_NetworkConnectionLost = false;
	public static boolean DeviceActivated = false;
	public static boolean HIDUploadComplete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_hid);
	}
}
