package reka.ecg.uploader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class holds common functions.
 *
 */

public class Common extends Application {
	
	/* To read/write boolean, integer or string into SharedPreferences file.*/
	
	/** This is a log tag.	*/
	private static final String TAG = "Uploader Log";
	
	/********************Global Access to some variables ****************************/
	public static String MOBILE_REGISTRATION_ID = "";
	
	public static final boolean USE_PUSH_NOTIFICATION = true;
	
	/* Set this variable to false to remove automatic updates from the vendor server.*/
	public static final boolean UPDATE_APP_FROM_REKA_SERVER = false;
	
	/* Set USE_PASSCODE_LOCK to false to remove passcode lock option.*/
	public static final boolean USE_PASSCODE_LOCK = false;
	
	/* Set ENABLE_BLUETOOTH to true to enable Bluetooth features.*/
	public static final boolean ENABLE_BLUETOOTH = true;
	
	/* Set HIDE_SET_SERVER to true to hide the option of setting server to live/development server.*/
	public static final boolean HIDE_SET_SERVER = false;
	
	/* Set TAKE_SYMPTOMS to true to take symptoms.*/
	public static final boolean TAKE_SYMPTOMS = false;
	
	/* To protect app with passcode.*/
	public static String PASSWORD_PREFERENCE_KEY = "passcode_lock_prefs_password_key";
	public static String PASSWORD_SALT = "PASSWORD_SALT_PLACEHOLDER";
	public static String PASSWORD_ENC_SECRET = "PASSWORD_ENC_SECRET_PLACEHOLDER";
	
	
	/**
	 * Stays null until onCreate succeeds and is cleared in onTerminate. Every pref method checks
	 * it, so calls outside that window read defaults and write nothing.
	 */
	private SharedPreferences settings = null;
	private SharedPreferences.Editor editor = null;
	private String SettingsFile = "SettingsFile";
	
	/**
	 * Opened in append mode in onCreate. logNewMessage then reopens and closes it for each
	 * message.
	 */
	private OutputStream os1 = null;
	
	/** Developer mode.*/
	private boolean devMode = false;
	
	private File file = null;
	
	@Override
    public void onCreate() {
         super.onCreate();
         
         /* Common Setting file.*/
         try {
			settings = getSharedPreferences(SettingsFile, Context.MODE_PRIVATE);
		} catch (Exception excep) {
		}
         
         /**Log Initialization.*/
         try {
        	 // devMode is fixed false, so the log goes to internal storage. True would place it in
        	 // the app-specific external files directory.
        	 if (devMode){
        		 file = new File(getApplicationContext().getExternalFilesDir(null), "DevLogFile.txt");
        	 }else{
        		 file = new File(getFilesDir(), "DevLogFile.txt");
        	 }
        	 
        	 // Append mode keeps earlier log lines across restarts. This only creates the file: each
        	 // message opens and closes its own stream.
        	 os1 = new FileOutputStream(file, true);
        	 os1.close();
         } catch(Exception ex) {
         }
        
        /* First time, initialise below variables.*/ 
 		try {
 			// A missing key reads as false, so this block runs once per fresh install, or again
 			// after the prefs are cleared.
 			if(!readPrefBool("JustInstalled")) {
 				
 				writePrefBool("PhysNotification", true);
 				writePrefBool("JustInstalled", true);
 				
 				// SetServer_Live starts false only when the server option is hidden.
 				if(HIDE_SET_SERVER) {
 					writePrefBool("SetServer_Live", false);
 		         } else {
 		        	 writePrefBool("SetServer_Live", true);
 		         }
 			}
 		} catch (Exception ex) {
 		}
    }
	
	
	@Override
    public void onTerminate() {
		
		try {
			os1.close();
		} catch (Exception ex) {
		}
		
		settings = null;
		editor = null;
	}
	
	
	/**
	 * Reads specific preference in boolean type variable.
	 * @param prefName Name of preference to read.
	 * @return Values of preference read.
	 */
	public boolean readPrefBool(String prefName) {
		
		// On a missing key, a missing settings object or any exception this returns false. Callers
		// cannot tell an absent key from a stored false.
		boolean ret = false;
		
		try {
			if (settings != null){
				ret = settings.getBoolean(prefName, false);
			}
		} catch (Exception excep) {
		}
		
		return ret;
	}
	
	
	/**
	 * Reads specific preference in int type variable.
	 * @param prefName Name of preference to read.
	 * @return Values of preference read.
	 */
	public int readPrefInt(String prefName) {
		int ret = 0;
		
		try {
			if (settings != null){
				ret = settings.getInt(prefName, 0);
			}
		} catch (Exception excep) {
		}
		return ret;
	}
	
	
	/**
	 * Reads specific preference in string type variable.
	 * @param prefName Name of preference to read.
	 * @return Values of preference read.
	 */
	public String readPrefString(String prefName) {
		String ret = "";
		try {
			if (settings != null){
				ret = settings.getString(prefName, "");
			}
		} catch (Exception excep) {
		}
		return ret;
	}
	
	
	/**
	 * Writes boolean type value to specific preference.
	 * @param prefName Name of preference to write.
	 * @param value The value to write.
	 */
	public void writePrefBool(String prefName, boolean value) {
		try {
			if (settings != null){
				editor = settings.edit();
			}
			if (editor != null) {
				editor.putBoolean(prefName, value);
				// commit writes synchronously; its result is ignored, so a failed write goes
				// unnoticed.
				editor.commit();
			}
		} catch (Exception excep) {
		}
	}
	
	
	/**
	 * Writes int type value to specific preference.
	 * @param prefName Name of preference to write.
	 * @param value The value to write.
	 */
	public void writePrefInt(String prefName, int value) {
		
		try{
			if (settings != null){
				editor = settings.edit();
			}
			if (editor != null){
				editor.putInt(prefName, value);
				editor.commit();
			}
		}
		catch (Exception excep)
		{
		}
	}
	
	
	/**
	 * Writes string type value to specific preference.
	 * @param prefName Name of preference to write.
	 * @param value The value to write.
	 */
	public void writePrefString(String prefName, String value) {
		
		try {
			if (settings != null){
				editor = settings.edit();
			}
			if (editor != null){
				editor.putString(prefName, value);
				editor.commit();
			}
		} catch (Exception excep) {
		}
	}
	
	
	/**
	 * Removes specific preference.
	 * @param prefName Name of preference to remove.
	 */
	public void removePref(String prefName) {
		
		try {
			if (settings != null){
				editor = settings.edit();
			}
			if (editor != null){
				editor.remove(prefName);
				editor.commit();
			}
		} catch (Exception excep) {
		}
	}
	
	
	/**
	 * Enables/Disables log file based on Setting file.
	 * @return true(Enable log), false(Don't enable).
	 */
	public boolean isDevLogEnabled() {
		
		boolean bret = false;
		
		try {
			bret = readPrefBool("DevLogEnabled");
		} catch(Exception excep) {
		}
		
		return bret;
	}
	
	
	/**
	 * Updates text (header text, specific text label view, body text)for specific view.
	 * This function can't set the text if the main thread is blocked.
	 * @param ActObj Activity in which the update needs to be done.
	 * @param TextviewID View id in which the update needs to be done.
	 * @param TextMsg The text message.
	 */
	public void updateTxt(final Activity ActObj, int TextviewID, final String TextMsg) {
		
		try {
			final TextView box = (TextView) ActObj.findViewById(TextviewID);
			
			// findViewById runs on the caller's thread. The worker only queues setText on the
			// view's UI thread, so the change shows up once that thread is free.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					box.post(new Runnable() {
						@Override
						public void run() {
							box.setText(TextMsg);
						}
					});
				}
			});
			
			t.start();
			
		} catch(Exception ex) {
		}
	}
	
	
	/**
	 * Sets the text directly, so call this only from the UI thread.
	 */
	public void updateTxtNormal(final Activity ActObj, int TextviewID, final String TextMsg) {
		try{
			final TextView box = (TextView) ActObj.findViewById(TextviewID);
			
			box.setText(TextMsg);
		}catch(Exception ex){
		}
	}
	
	
	/**
	 * Both button1 and button2 must exist in the activity's layout. Each change is queued
	 * separately, so the two may apply at different moments.
	 */
	public void EnableButtons(Activity ActObj){
		try{
			final Button b1 = (Button) ActObj.findViewById(R.id.button1);
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					b1.post(new Runnable() {
						@Override
						public void run() {
							b1.setEnabled(true);
						}
					});
				}
			});
			
			t.start();
			
			
			final Button b2 = (Button) ActObj.findViewById(R.id.button2);
			t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					b2.post(new Runnable() {
						@Override
						public void run() {
							b2.setEnabled(true);
						}
					});
				}
			});
			t.start();
			
			
		}catch(Exception ex){
			
		}
	}
	
	
	/**
	 * Mirror of EnableButtons with the same layout requirement.
	 */
	public void DisableButtons(Activity ActObj){
		try{
			final Button b1 = (Button) ActObj.findViewById(R.id.button1);
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					b1.post(new Runnable() {
						@Override
						public void run() {
							b1.setEnabled(false);
						}
					});
				}
			});
			t.start();
			
			final Button b2 = (Button) ActObj.findViewById(R.id.button2);
			t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					b2.post(new Runnable() {
						@Override
						public void run() {
							b2.setEnabled(false);
						}
					});
				}
			});
			t.start();
			
		}catch(Exception ex){
		}
	}
	
	
	/**
	 * The image change is queued on the view's UI thread like updateTxt.
	 */
	public void updateImg(final Activity ActObj, int ResourceID, final int DrawableID){
		try{
			final ImageView imgvUpdt = (ImageView) ActObj.findViewById(ResourceID);
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					imgvUpdt.post(new Runnable() {
						@Override
						public void run() {
							imgvUpdt.setImageResource(DrawableID);
						}
					});
				}
			});
			
			t.start();
		}
		catch (Exception ex){
			
		}
	}
	
	
	/**
	 * Uppercase hex, two chars per byte, no separators. For example {0x0A, (byte)0xFF} gives
	 * "0AFF". Empty or null input gives "".
	 */
	public String bytesToHex(byte[] bytes) {
		
		String hrt = "";
		
		try{
			
			if(bytes.length > 0){
				char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
				
				char[] hexChars = new char[bytes.length * 2];
				
				for ( int j = 0; j < bytes.length; j++ ) {
					// The mask keeps the index in 0..255. (byte)0xFF is -1 and becomes 255, giving
					// 'F','F'.
					int v = bytes[j] & 0xFF;
					hexChars[j * 2] = hexArray[v >>> 4];
					hexChars[j * 2 + 1] = hexArray[v & 0x0F];
				}
				
				hrt = new String(hexChars);
			}
		}catch(Exception ex){
			
		}
		
		return hrt;
	}
	
	
	/**
	 * Always writes to logcat. The file gets an entry only while the DevLogEnabled pref is true.
	 */
	public synchronized void logNewMessage(String msg) {
		Log.i(TAG, msg);
		
		if (isDevLogEnabled()){
			
			try {
				if (devMode){
					file = new File(getApplicationContext().getExternalFilesDir(null), "DevLogFile.txt");
				}else{
					file = new File(getFilesDir(), "DevLogFile.txt");
				}
				
				// A fresh append stream per message, closed right after the write, so each entry
				// is flushed as soon as it is logged.
				os1 = new FileOutputStream(file, true);
			} catch(Exception ex) {
			}
			
			try {
				// Each entry is a bracketed timestamp line followed by the message line.
				String entry = "[" + getFormattedCurrentDate() + "]" + "\n" + msg.toString() + "\n";
				
				os1.write(entry.getBytes());
				os1.close();
			} catch(Exception ex) {
				try { os1.close(); } catch(Exception ex2) { }
			}
		}
	}
	
	
	public boolean isNetworkAvailable() {
		
		boolean exists = false;
		
		try{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no default network.
			if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
				exists = true;
			}
		}catch (Exception ex) {
		}
		
		return exists;
	}

	
	
	/*************************USB*************************/
	public boolean hasSystemFeatureUSBHost(){
		
	    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)){
	    	return false;
	    }else{
	    	return true;
	    }
	}
	
	
	
	public boolean hasSystemFeatureUSBAccessory(){
		
	    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)){
	    	return false;
	    }else{
	    	return true;
	    }
	}
	
	
	
	public String getFormattedCurrentDate() {
		// Uses the default locale and time zone: abbreviated month name and 24-hour clock. The
		// instance is new per call because SimpleDateFormat is not thread-safe and logging runs
		// from several threads.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		
		return format.format(new Date());
	}
	
	
	
}
