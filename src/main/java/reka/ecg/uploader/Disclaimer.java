/*
 * Shows the disclaimer page in a WebView and records whether the user agreed, in the
 * DisclaimerAgreed preference. onCreate reads that flag to pick the layout: before agreement the
 * agree controls show and the back button is hidden, and after agreement the reverse. Agreeing
 * stores the flag and opens MainActivity, while disagreeing only shows a notice, so the user stays
 * on this screen. Without a connection, a dialog replaces the page load.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

public class Disclaimer extends Activity {
	
	protected Common app = null;
	private String FileName = "Dis.j";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_disclaimer);
		
		app = (Common) getApplication();
		
		// readPrefBool returns false when the key is absent or the settings could not be opened,
		// so a fresh install shows the agree controls.
		if(app.readPrefBool("DisclaimerAgreed")) {
			
			findViewById(R.id.iagree).setVisibility(View.GONE);
			findViewById(R.id.ll1).setVisibility(View.GONE);
			findViewById(R.id.ll2).setVisibility(View.GONE);
			
		} else {
			findViewById(R.id.back_btn).setVisibility(View.GONE);
		}
		
		// True only when an active network reports itself connected; any exception during the
		// check counts as no network.
		if (app.isNetworkAvailable()) {
			
			String text = " Loading disclaimer, Please wait...  ";
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			
			WebView myWebView = (WebView) findViewById(R.id.webView1);
			
			String url = "https://www.vendor.example/manuals/disclaimer/appdisclaimer.html";
			// loadUrl returns at once and the page arrives later, which is why the toast above
			// announces the wait.
			myWebView.loadUrl(url);
			
		} else {
			
			try {
				
				AlertDialog.Builder builder;
				
				builder = new AlertDialog.Builder(Disclaimer.this);
				
				builder.setMessage(R.string.disclaimer_page_no_network_conn);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// The listener is empty because clicking the button already dismisses the
					// dialog.
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				
				// Skips the dialog when the activity is already finishing, since its window may no
				// longer be usable.
				if (!Disclaimer.this.isFinishing()) {
					dialog.show();
				}
				
			} catch (Exception ex) { 
				
				app.logNewMessage(FileName + " Excep in MESSAGE_NETWORK_NOT_AVAILABLE, "
						+ ex.getMessage() + "," + ex.toString());
			}
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.disclaimer, menu);
		return true;
	}
	
	
	public void goAgree(View view) {
		
		// writePrefBool commits synchronously, so the next onCreate of this screen already sees
		// the flag and hides the agree controls.
		app.writePrefBool("DisclaimerAgreed", true);
		
		Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("StartUpload", false);
        startActivity(intent);
	}
	
	
	/**
	 * Stores nothing, so DisclaimerAgreed stays false and the agree controls remain until the user
	 * agrees.
	 */
	public void goDisagree(View view) {
		
		try {
			
			AlertDialog.Builder builder;
			
			builder = new AlertDialog.Builder(Disclaimer.this);
			
			builder.setMessage(R.string.you_need_to_agree_our_disclaimer)
		    				.setTitle(R.string.notice);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		        }
		    });
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			
			if (!Disclaimer.this.isFinishing()) {
				dialog.show();
			}
			
		} catch (Exception ex) {
			
			app.logNewMessage(FileName + " Excep in goDisagree, "
					+ ex.getMessage() + "," + ex.toString());
		}
	}
	
	
	public void goAbout(View view) {
		
		// AboutActivity's goDisclaimer leads back to this screen, so the two screens can be
		// reached from each other.
		Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
	}
	
	
	@Override
	public void onPause() {
		
		super.onPause();
	}
	
}
