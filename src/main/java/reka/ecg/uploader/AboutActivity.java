/*
 * Shows the about screen and logs its creation through the shared Common application object, whose
 * logNewMessage writes to the Android log and, when the DevLogEnabled preference is set, also to a
 * log file. The screen stays on while this activity is visible, and its two button handlers open
 * the main screen or the disclaimer.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

public class AboutActivity extends Activity {
	
	private String FileName = "AA.j";
	protected Common app = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		try {
			
			// The cast works only if the manifest names Common as the application class; the
			// reference is dropped again in onDestroy.
			app = (Common) getApplication();
			app.logNewMessage(FileName + ", onCreate - app=" + app);
			
		} catch(Exception ex) {
			
			app.logNewMessage(FileName + " Excep while initializing app=" + app + "; " 
					+ ex.getMessage() + "; " + ex.toString());
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Set in onStart so the keep-on flag is applied each time the activity becomes visible,
		// not only on first creation.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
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
		app = null;
	}
	
	
	public void goHome(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // Passes StartUpload as false, the same extra that Disclaimer.goAgree sends to
        // MainActivity.
        intent.putExtra("StartUpload", false);
        startActivity(intent);
    }
	
	
	public void goDisclaimer(View view) {
        Intent intent = new Intent(this, Disclaimer.class);
        startActivity(intent);
    }

}
