/*
 * Settings screen with two toggles and a server spinner. The toggle states are kept in the private
 * SettingsFile preferences under PhysNotification and DevLogEnabled. onStart loads them into the
 * toggles, and onPause or the save button writes them back; switching dev logging off also deletes
 * the three log files in app storage. The spinner choice is stored separately through the Common
 * application's SetServer_Live flag. onStop finishes the activity, so each visit builds it afresh
 * and reloads the stored values.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

public class PhyNotifiAct extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Tag prepended to this screen's log messages.
	 */
	private String FileName = "PhyN.j";
	private String SettingsFile = "SettingsFile";
	/**
	 * These defaults match the getBoolean fallbacks in readPreferences.
	 */
	private boolean PhysNotification = true;
	private boolean DevLogEnabled = false;
	protected Common app = null;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phy_notifi);
		try {
			app = (Common)getApplication();			
			app.logNewMessage(FileName + ", onCreate - app=" + app);										
			
			// server selection
			Spinner spinner = (Spinner) findViewById(R.id.setServer_spinner);			
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,	R.array.Server_array, 
					android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(this);

			if (!app.readPrefBool("SetServer_Live")) 
			{
				// Index 1 is chosen only when SetServer_Live reads false; otherwise the first
				// entry, position 0, stays selected, matching the mapping in onItemSelected.
				spinner.setSelection(1);
			}
		}
		catch( Exception e)
		{
			app.logNewMessage(FileName + "Excep onCreate=" + e.getMessage() + "," +e.toString()); 
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.phy_notifi, menu);
		return true;
	}

	@Override
	 protected void onStart(){
	  super.onStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  // This runs on every start, so the toggles show the saved values after returning to this
	  // screen.
	  readPreferences();
	 

	 }
	 
	 @Override
	  protected void onPause(){
	  super.onPause();
	  // Saving on pause keeps toggle changes even if the user leaves without pressing save.
	  writePreferences();
	  }
	 
	 @Override
	  protected void onStop(){
	  super.onStop();
	  
	  // Close this activity
	  finish();
	  }
	 
	 @Override
	  protected void onDestroy(){
	  super.onDestroy();
	  
	  // Release memory
	  app = null;
	  }
	

	 public void goHome( View view )
	 {
		 Intent i = new Intent(this,MainActivity.class);	
			i.putExtra("StartUpload", false);
		    startActivity(i);    		
	 }

	 public void savePhysNotification( View view )
	 {
		 writePreferences();
	 }
	 
	 /**
	  * If getSharedPreferences throws, settings stays null and getBoolean throws into the second
	  * catch, leaving the toggles as the layout set them. When the keys are missing, notification
	  * is on and dev logging is off.
	  */
	 public void readPreferences(){
		 SharedPreferences settings = null;
		 try	
			{
			  settings = getSharedPreferences(SettingsFile, Context.MODE_PRIVATE);
			}
			catch( Exception ee )
			{				
				app.logNewMessage(FileName + ",  Excep readLogFile1 - FileNotFoundException " +ee.getMessage() + "; " + ee.toString());	
			}
			
		try{
	  		PhysNotification = settings.getBoolean("PhysNotification",true);
	  		setPhysNotification(PhysNotification);
	  		DevLogEnabled = settings.getBoolean("DevLogEnabled",false);
	  		setEnableLogging(DevLogEnabled);
		}
		catch( Exception e )
		{
			app.logNewMessage(FileName + " Excep while readPreferences2- " +e.getMessage() + "; " + e.toString());	
		}
	}

	  private void setEnableLogging(boolean EnableLogging)
	{
		  ToggleButton b = (ToggleButton) findViewById(R.id.toggleButton2);
		  b.setChecked(EnableLogging);
	}
	 
	  private void setPhysNotification(Boolean physNotification)
	{	
		  ToggleButton b = (ToggleButton) findViewById(R.id.toggleButton1);
		  b.setChecked(physNotification);
	}
	  
	 /**
	  * Reads both toggles, shows noteMsg only while notification is on, and stores both flags.
	  * noteMsg visibility is set only here, so before the first save it keeps its layout value.
	  */
	 private void writePreferences()
	 {

			 SharedPreferences settings = null;
			 try	
				{
				  settings = getSharedPreferences(SettingsFile, Context.MODE_PRIVATE);
				}
				catch( Exception ee )
				{}

			 try 
			 {
				 ToggleButton b = (ToggleButton) findViewById(R.id.toggleButton1);
				 PhysNotification = false;
				 PhysNotification =  b.isChecked(); 
				 
				 if(PhysNotification == true)
				 {
					 TextView t = (TextView) findViewById(R.id.noteMsg);
					 t.setVisibility(View.VISIBLE);					 
				 }
				 else
				 {
					 TextView t = (TextView) findViewById(R.id.noteMsg);
					 t.setVisibility(View.INVISIBLE);
				 }
				 
				 ToggleButton b1 = (ToggleButton) findViewById(R.id.toggleButton2);
				 DevLogEnabled = false;
				 DevLogEnabled =  b1.isChecked(); 
							 
				 SharedPreferences.Editor editor = settings.edit();
				 // Save PhysNotification preference
				 editor.putBoolean("PhysNotification", PhysNotification);

				 // Save Dev Log preference
				 editor.putBoolean("DevLogEnabled", DevLogEnabled);

				 // Delete the log files if logging is disabled
				 if(DevLogEnabled == false)
				 {
						// Each deletion has its own try, so one failure doesn't stop the others; a
						// file that doesn't exist is simply left alone.
						try{					
							File uploadUserLogfile = new File(this.getFilesDir(), "MyLog.txt");
							if (uploadUserLogfile != null) {
								uploadUserLogfile.delete();
							}
						}catch(Exception e){}

						try{
							File DevLogfile = new File(this.getFilesDir(), "DevLogFile.txt");
							if (DevLogfile != null) {
								DevLogfile.delete();
							}
						}catch(Exception e){} 

						try{
							File uploadDevLogfile = new File(this.getFilesDir(), "MyDevLog.txt");
							if (uploadDevLogfile != null) {
								uploadDevLogfile.delete();
							}
						}catch(Exception e){}
				 }
				 	
				// commit writes synchronously after the deletions; an exception anywhere above
				// skips it, so neither flag is stored.
				editor.commit();
			 }
			 catch( Exception e){;}
	 }

	 

	 
	 /**
	  * Position 0 stores SetServer_Live as true; any other position, such as 1, stores false.
	  */
	 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		 // An item was selected to set the server.
		 if(pos == 0)
		 {
			 app.writePrefBool("SetServer_Live", true);
		 }
		 else
		 {
			 app.writePrefBool("SetServer_Live", false);
		 }
	 }

	 /**
	  * With nothing selected, the stored flag is left as it was.
	  */
	 public void onNothingSelected(AdapterView<?> parent) {
		 // Another interface callback

	 }






}
