/*
 * Displays the app's log. Each time the activity starts, readLogFile reads the whole private file
 * LogFile.txt, removes every "^HID" marker and passes the text to Common.updateTxtNormal, which
 * puts it in the logmsg view. Any read failure is written to the log instead. Two button handlers
 * open the home grid or the upload screen.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.math.BigInteger;

public class LogsActivity extends Activity {
	/**
	 * Opened with openFileInput, so this names a file in the app's private files directory, not a
	 * path.
	 */
	private String LogFileName = "LogFile.txt";
	private String FileName = "LA.java";
	protected Common app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);
		app = (Common) this.getApplication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logs, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Reading in onStart rather than onCreate means returning to this screen shows entries
		// added since it was last visible.
		readLogFile();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app = null;
	}

	private void readLogFile() {
		try {

			FileInputStream fis = openFileInput(LogFileName);
			// The available byte count is used as the file size. An empty file leaves the view
			// unchanged, and a missing file throws and is logged by the catch below.
			if (fis.available() > 0) {
				byte[] b = new byte[fis.available()];
				fis.read(b);
				String data = new String(b, "UTF-8");
				// Removes every occurrence of the marker, wherever it appears in the text, before
				// display.
				data = data.replace("^HID", "");
				app.updateTxtNormal(LogsActivity.this, R.id.logmsg, data);
			}
			fis.close();
		} catch (Exception ex) {
			app.logNewMessage(FileName + ", Ex - Excep in reading log file " + ex.toString() + ";" + ex.getMessage());
		}
	}

	public String toHex(byte[] arg) {
		// The bytes are read as a signed big-endian number, then printed in hex padded with zeros
		// to at least 40 digits. For example, {0x01, 0x02} is 258 and prints as 38 zeros followed
		// by "0102". An empty array is rejected by BigInteger with an exception.
		return String.format("%040x", new BigInteger(arg));
	}

	public void goHome(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// The false extra gives MainActivity a non-empty extras bundle, so its startup device scan
		// does not start an upload again.
		intent.putExtra("StartUpload", false);
		startActivity(intent);
	}

	public void goUpload(View v) {
		Intent intent = new Intent(this, UploadHIDActivity.class);
		startActivity(intent);
	}
}
