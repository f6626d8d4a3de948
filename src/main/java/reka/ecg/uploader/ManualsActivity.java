/*
 * Shows a manuals screen with buttons that open the home, quick start and help screens, and one
 * that mails the app's logs. sendLogFile copies LogFile.txt into MyLog.txt, removing every "^HID"
 * marker and appending the Android API level and the device's make, model and product. It then
 * copies DevLogFile.txt into MyDevLog.txt when that log has content. Each copy that was made
 * becomes a FileProvider content URI, and all of them are attached to a multi-send intent shown in
 * a chooser. The Common application object fetched in onCreate must be set before sendLogFile
 * runs, since every failure is reported through it.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ManualsActivity extends Activity {
	private String FileName = "ManualA.j";
	/** The manifest's FileProvider, which hands the log copies to the mail app. */
	static final String LOG_FILES_AUTHORITY = "reka.ecg.uploader.logfiles";
	/**
	 * Set in onCreate; sendLogFile and all of its error paths log through it.
	 */
	protected Common app = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manuals);
		
			app = (Common)getApplication();
			app.logNewMessage(FileName + ", onCreate - app=" + app);						
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manuals, menu);
		return true;
	}

	 @Override
		public void onPause(){
			super.onPause();
		  }

	
	/**
	 * Like goHome on the other screens here, it opens MainActivity with StartUpload set to false.
	 */
	public void goHome( View view )
	{
		Intent i = new Intent(this,MainActivity.class);
		i.putExtra("StartUpload", false);
	    startActivity(i);    		
	}
	
	public void goCommMode( View view )
	{
		Intent i = new Intent(this, QuickStartActivity.class);
	    startActivity(i);    		
	}
	public void goHelp( View view )
	{
		Intent i = new Intent(this, HelpActivity.class);
	    startActivity(i);  		
	}
	/**
	 * Each step catches and logs its own exceptions, so a missing or unreadable log only drops
	 * that attachment and the chooser is still launched.
	 */
	public void sendLogFile( View view )
	{
		String emailAddress = "support@helpdesk.example";
		String emailSubject = "User log file";
		String emailText = "<Your Name>\n<Describe your problem>\n<Steps to reproduce issue>";
		
		// the same stream is reused for the user log and the dev log
		FileInputStream logFileIn = null;
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		File uploadUserLogfile = null;
		File uploadDevLogfile = null;
		File DevLogfile = null;
		ArrayList<Uri> uris = new ArrayList<Uri>();

		email.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		email.putExtra(Intent.EXTRA_CC, new String[] { "" });
		email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		email.putExtra(Intent.EXTRA_TEXT, emailText);
	
		try{
			// user log file
			try {
				File userlogfile = new File(getFilesDir(), "LogFile.txt");
				// If LogFile.txt can't be opened, logFileIn stays null and the user-log copy is
				// skipped.
				logFileIn = new FileInputStream(userlogfile);
			} catch (Exception eee) {
				app.logNewMessage("Excep - Userlog file not found2 " +eee.getMessage() + "; " + eee.toString());								
			}
			
			// copy user log file + phone properties
			if (logFileIn != null) {
				try {
					// get input and output files
					uploadUserLogfile = new File(getFilesDir(), "MyLog.txt");
					FileOutputStream logFileOut = openFileOutput("MyLog.txt", Context.MODE_PRIVATE);
					// available() gives the bytes left in the open file, and the buffer is sized
					// to that and filled by one read call; for example, a 1,200-byte log gives a
					// 1,200-byte buffer.
					byte[] MyBuffer = new byte[logFileIn.available()];
					
					// read user log file and copy to MyLog.txt with phone properties
					if (logFileIn.available() > 0 ) 
					{
						if (logFileIn.read(MyBuffer) > 0) 
						{
							// remove ^HID from user log file
							String tmp = new String(MyBuffer, 0, MyBuffer.length, "ASCII");
							if (tmp.indexOf("^HID") >= 0) tmp = tmp.replace("^HID", ""); 								
	
							// copy new content to MyLog.txt
							if (logFileOut != null) logFileOut.write(tmp.getBytes());
							else app.logNewMessage("No Excep - cannot get FileOutputStream to MyLog.txt 1, fos=null");
							
							// write build data into MyLog.txt
							try
							{
								final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
								// The log text is written first, and four property lines follow
								// it.
								tmp = "\nAndroid OS version =" + currentapiVersion ;							
								tmp += "\nManufacturer =" + Build.MANUFACTURER ;							
								tmp += "\nModel No. =" + Build.MODEL ;									
								tmp += "\nProduct =" + Build.PRODUCT ;
								
								if (logFileOut != null) {
									logFileOut.write(tmp.getBytes());
								}
							}
							catch( Exception e2)							
							{							
								app.logNewMessage("Excep in build/ writing phone properties to MyLog.txt " +e2.getMessage() + "; " + e2.toString());							
							}	
						}
					}
					else
					{
						app.logNewMessage(", readLogFile - log file is empty ");
					}
					

					if (logFileIn !=null)
					{
						logFileIn.close();
					}

					if (logFileOut != null) {
						logFileOut.close();
					}
				} catch (Exception e1) {
					app.logNewMessage("Excep in creating MyLog.txt " + e1.getMessage() + "; " + e1.toString());							
				}
			}

			// open app log file
			try {
				DevLogfile = new File(getFilesDir(), "DevLogFile.txt");

				if (DevLogfile != null) {
					logFileIn = new FileInputStream(DevLogfile);
				}


			} catch (Exception eee) {
				app.logNewMessage(" Excep DEVlog file not found2 " +eee.getMessage() + "; " + eee.toString());								
			}

			try {
				// MyDevLog.txt is made only when the dev log has bytes to read; otherwise the
				// stream is just closed and no dev attachment is added.
				if ( logFileIn != null && logFileIn.available() > 0 ) 
				{
					uploadDevLogfile = new File(getFilesDir(), "MyDevLog.txt");
					FileOutputStream tmpDevLogFileOut = openFileOutput("MyDevLog.txt", Context.MODE_PRIVATE);

					byte[] MyBuffer = new byte[logFileIn.available()];
					if (logFileIn.available() > 0)
					{
						if( logFileIn.read(MyBuffer) > 0 )
						{
							tmpDevLogFileOut.write(MyBuffer);
						}
					}

					if (logFileIn !=null)
					{
						logFileIn.close();
					}		
					if (tmpDevLogFileOut !=null)
					{
						tmpDevLogFileOut.close();
					}	
				}
				else if (logFileIn != null)
				{
					logFileIn.close();
				}
			}
			catch (Exception e2) {
				app.logNewMessage(" Excep in creating uploadDevLogfile-" + e2.getMessage() + "; " + e2.toString());							
			}

			
			try
			{	
				if ( uploadDevLogfile != null ) 
				{	
					// If the file lies outside the paths that provider exposes, getUriForFile
					// throws, and the catch below drops only the dev attachment.
					Uri u1 = FileProvider.getUriForFile(this, LOG_FILES_AUTHORITY, uploadDevLogfile);
					uris.add(u1);
				}

				// delete file at end!
				if ( DevLogfile != null ) 
				{	
					// The source dev log is marked for removal at virtual machine exit, whether or
					// not it was copied.
					DevLogfile.deleteOnExit();
				}
			}
			catch(Exception ee){
				app.logNewMessage(" Excep in building the dev log file attachment-" + ee.getMessage() + "; " + ee.toString());								
			}
			
			// With no user-log copy, the subject becomes "User log file is empty", though a
			// dev-log copy may still be attached.
			if(uploadUserLogfile!=null)
			{
				Uri u2 = FileProvider.getUriForFile(this, LOG_FILES_AUTHORITY, uploadUserLogfile);	
				uris.add(u2);
			}
			else
			{
				email.putExtra(Intent.EXTRA_SUBJECT,emailSubject+" is empty");										
			}
		
			// This is set even when the list is empty, so if both copies are missing the mail has
			// text and no attachments.
			email.putExtra(Intent.EXTRA_STREAM, uris);
			// The copies are private to the app; the chosen mail app may read them through the provider.
			email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		}
		catch( Exception e)
		{
		}	
		// The type is set outside the try, so the chooser still opens if building the attachments
		// threw.
		email.setType("plain/text");						

		// startActivity returns at once, so the copies are only marked for deletion at exit, not
		// removed while the mail app may still read them.
		startActivity(Intent.createChooser(email, "Choose an Email client :"));

		if( uploadUserLogfile!=null )
		{
			uploadUserLogfile.deleteOnExit();
		}

		if( uploadDevLogfile!=null ) 
		{
			uploadDevLogfile.deleteOnExit(); 
		}
		
		app.logNewMessage(" Done executing sendLogFile ");							

	}

}
