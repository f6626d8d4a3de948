/*
 * Shows a splash screen, keeps the display awake, then opens MainActivity if the stored
 * "DisclaimerAgreed" preference is true, or the Disclaimer screen if not. A separate routine runs
 * a version check on a background thread against an HTTPS JSON endpoint. When the check qualifies,
 * it downloads an APK into app-specific storage and launches the system installer. If the static
 * UpAv flag is still false after the check, it falls back to the same disclaimer routing. Pressing
 * back kills the process.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SplashActivity extends Activity
{
	/**
	 * Prefix for every log message so entries can be traced to this activity.
	 */
	private String FileName = "SplashAct.j";
	private String version = "";
	private int versionCode = 0;

    /**
     * Assigned in onCreate before IsDisclaimerAccepted runs, which reads preferences through it.
     */
    protected Common app = null; 

    /**
     * Static, so it lasts for the process lifetime across activity instances. It is set only on a
     * StatusCode of 200, and once true the version check no longer routes onward.
     */
    protected static boolean UpAv = false;
    
	@Override
	public void onBackPressed() 
	{
		// Ends the whole process instead of finishing the activity, so back leaves the app
		// entirely.
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		try 
		{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
            app = (Common) getApplication(); 
			app.logNewMessage(FileName + ", MainActivity.UPDATE_APP_FROM_REKA_SERVER = FALSE ");
			IsDisclaimerAccepted();
		}
		catch (Exception ex)
		{
			app.logNewMessage(FileName + " Excep onCreate," + ex.getMessage() + "," + ex.toString() );
		}
	}

	private void IsDisclaimerAccepted() 
	{
		// A true flag means the disclaimer was already accepted; otherwise the user is sent to
		// accept it first.
		if(app.readPrefBool("DisclaimerAgreed"))
		{
			// The activity is started from a new thread, so onCreate returns without waiting for
			// the launch.
			Thread SplashScreen = new Thread() 
			{
				@Override
				public void run() 
				{
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
				}
			};
			SplashScreen.start();

		}
		else
		{
			Thread SplashScreen = new Thread() 
			{
				@Override
				public void run() 
				{
					startActivity(new Intent(getApplicationContext(), Disclaimer.class));
				}
			};
			SplashScreen.start();
			
		}		
	}
	

	
	private void UpdateAvailable() 
	{
		Runnable runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				String Update_Url_Version_Number = "https://updates.example/api/CheckAPKVersion";

				String Update_Url_File_Path = "https://updates.example/download/appv3.apk";
									
				String line = "";
		        HttpsURLConnection httpCon = null;

				try
				{
	    			httpCon = (HttpsURLConnection) new URL(Update_Url_Version_Number).openConnection();
		        	httpCon.setRequestMethod("GET");
        			httpCon.setRequestProperty("Accept", "application/json");
        			httpCon.setRequestProperty("Content-Type", "application/json");
        			// Only the read timeout is set; the connect timeout keeps its default.
        			httpCon.setReadTimeout(5000); //set timeout to 5 seconds

        			Scanner scanner = new Scanner(httpCon.getInputStream());
        			app.logNewMessage(FileName + ", openned scanner with the server connection ");

        			line = "";
        			// Lines are joined without separators so the whole body parses as one JSON
        			// text.
        			if(null != scanner)
        				while(scanner.hasNextLine())
        					line = line + scanner.nextLine();

        			String LatestAPKVersion = "";
        			String DownloadPath = "";
        			
     			    JSONObject jsonRespObject = new JSONObject(line);
        			scanner.close();
     			    // A missing key throws and lands in the outer catch, leaving UpAv false so
     			    // routing still proceeds.
     			    int 		statusCode = jsonRespObject.getInt("StatusCode"); 
     				DownloadPath	= jsonRespObject.getString("DownloadPath"); 
     				LatestAPKVersion= jsonRespObject.getString("LatestAPKVersion"); 
        			app.logNewMessage(FileName + ", Got response, StatusCode = " + statusCode + 
        					", DownloadPath = " + DownloadPath + 
        					", LatestAPKVersion = " + LatestAPKVersion);

        			// Tests the StatusCode field in the JSON body, not the HTTP response code.
        			if(statusCode == 200)
        			{
				    	Log.i(" Update ", " Update Available for CARDIA App, do you want to update now? ");

				    	Log.i(" DownloadPath ", " DownloadPath = " + DownloadPath);		
				    	Log.i(" LatestAPKVersion ", " LatestAPKVersion = " + LatestAPKVersion);		
				    	UpAv = true;
				    										
				    	Log.i(" Compare ", " LatestAPKVersion.compareTo(version) = "+ LatestAPKVersion.compareTo(version));
				    	// compareTo is lexicographic, not numeric: "3.10".compareTo("3.9")
				    	// compares '1' with '9' at index 2 and returns -8, so "3.10" sorts lower.
				    	if(LatestAPKVersion.compareTo(version) < 0)
						{
							String fileName = "LatestAPKVersion.apk";
							InputStream apkIn = null;
							OutputStream apkOut = null; 
							File APKfile = null;
							try 
							{
								apkIn = new URL(Update_Url_File_Path).openConnection().getInputStream();
								// Saved as LatestAPKVersion.apk in getExternalFilesDir(null),
								// replacing any earlier download with the same name.
								APKfile = new File(SplashActivity.this.getApplicationContext().getExternalFilesDir(null), fileName);
								apkOut = new FileOutputStream(APKfile);

								Log.i(FileName + ", Update ", " Created file =" + LatestAPKVersion + " on mobile phone. os =" + apkOut + ", APKfile =" + APKfile);

								BufferedInputStream bufferedIn = new BufferedInputStream(apkIn, 8000);
								int data;   
								while((data = bufferedIn.read()) != -1) apkOut.write(data);

    							Log.i(FileName + ", Install intent ", " Starting the install intent ");		

    							Intent i = new Intent(Intent.ACTION_VIEW);
    							// A file URI with the package-archive MIME type asks the system
    							// package installer to open the APK.
    							i.setDataAndType(Uri.fromFile(APKfile), "application/vnd.android.package-archive");
							    startActivity(i);				    								
							    
							} 
							catch (Exception ex) 
							{
				    			Log.e(FileName + ", Error in reading APK file from server ", ex.getMessage() + "; " + ex.toString());
							} 
							finally
							{
                                // Deletion is registered for when the JVM exits; the streams are
                                // flushed and closed whether or not the copy succeeded.
                                APKfile.deleteOnExit();
                                apkOut.flush();
                                apkIn.close();
                                apkOut.close();
							}	
						}
					}
					else
					{
				    	Log.i(" Update ", " NO Update Available for CARDIA App. ");		
					}
				}
				//Catch any other exceptions and log them.
				catch(Exception ex)
				{
        			Log.e(FileName + ", Error in checking Update available ", ex.getMessage() + "; " + ex.toString());
				}

		        // With UpAv true, no routing happens, so the user stays on the splash while the
		        // installer is shown.
		        if(!UpAv) //update is not available
		        {
		        	IsDisclaimerAccepted();
				}

				else
				{
			    	Log.i(FileName + ", Update Available ", " Update Available for CARDIA App. ");		
				}
			}
			
		};
		// A named worker thread keeps network I/O off the main thread, where Android disallows it.
		Thread thread = new Thread(runnable, "CheckAPKVersionThread");
		thread.start();	
	}	
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		// Returning true makes the inflated menu display.
		return true;
	}
    @Override
    protected void onPause() 
    {
        super.onPause();
    }
} //public class SplashActivity extends Activity
