/*
 * Quick start screen that keeps the display on while shown and offers buttons back to the home
 * screen and to help.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

public class QuickStartActivity extends Activity {
	private String FileName = "QuickS.j";
	protected Common app = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_start);
		// The flag applies only to this window, so the display can sleep again once another
		// activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
			app = (Common)getApplication();			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quick_start, menu);
		return true;
	}

		 @Override
			protected void onPause(){
				super.onPause();
			  }

	public void goHome( View view )
	{
		Intent i = new Intent(this,MainActivity.class);
		// This is the same false StartUpload extra the other screens' goHome sends.
		i.putExtra("StartUpload", false);
	    startActivity(i);    		
	}
	
	public void goHelp( View view )
	{
		Intent i = new Intent(this, HelpActivity.class);
	    startActivity(i);  		
	}

}
