/*
 * Shows the help screen. On creation it keeps the screen on and fetches the shared Common
 * application object. If Common reports a network, it loads the online user manual into the
 * WebView and shows a toast while it loads; otherwise it shows an alert that only its OK button
 * closes. Two button handlers leave the screen, one for the home grid and one for the quick start
 * screen.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

public class HelpActivity extends Activity {
	/**
	 * Tag put in front of every log message this activity writes, so its entries can be told apart
	 * in the shared log.
	 */
	private String FileName = "HA.j";
	protected Common app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			app = (Common) this.getApplication();
			app.logNewMessage(FileName + ", onCreate - app=" + app);
		} catch (Exception ex) {
			app.logNewMessage(FileName + " Excep while initializing app=" + app
					+ "; " + ex.getMessage() + "; " + ex.toString());
		}
		// The network check runs before any page load, so the WebView is left blank when offline
		// and the user sees the alert instead.
		if (app.isNetworkAvailable()) {
			WebView myWebView = (WebView) findViewById(R.id.webView1);
			final String url = "https://www.vendor.example/Manuals/AndroidManual/AndroidUserManual.html";
			myWebView.loadUrl(url);
			Toast.makeText(getApplicationContext(),
					" Loading help, Please wait...  ", Toast.LENGTH_LONG)
					.show();

		} else {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.help_page_no_network_conn);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
							}
						});
				AlertDialog dialog = builder.create();
				// Touching outside the dialog does not close it, so the user has to press OK to
				// dismiss the no-network message.
				dialog.setCanceledOnTouchOutside(false);
				// Showing a dialog on an activity that is already finishing can fail because its
				// window is being torn down, so the dialog is skipped in that case.
				if (!this.isFinishing())
					dialog.show();
			} catch (Exception ex) {
				app.logNewMessage(FileName
						+ " Excep in MESSAGE_NETWORK_NOT_AVAILABLE, "
						+ ex.getMessage() + "," + ex.toString());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the reference to the application object once the activity is gone.
		app = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}

	public void goHome(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// MainActivity only starts an upload on creation when its intent has no extras at all.
		// Adding this extra, even as false, keeps a return to home from starting another upload.
		intent.putExtra("StartUpload", false);
		startActivity(intent);
	}

	public void goCommMode(View V) {
		Intent intent = new Intent(this, QuickStartActivity.class);
		startActivity(intent);
	}
}
