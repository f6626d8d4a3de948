/*
 * Home screen and USB entry point. onCreate sends a C2DM registration request and then scans for
 * the recorder: first as a USB host device by vendor and product id, then, if none matched, as a
 * USB accessory by manufacturer and model. A match opens UploadHIDActivity, but only when the
 * launch intent has no extras, and records HID or AOA mode. onStart runs initApp, which handles
 * launches caused by USB attach broadcasts for the same devices. The four-cell grid, built with
 * ImageAdapter, sends taps by position to the upload, settings, manuals and about screens.
 */
package reka.ecg.uploader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class MainActivity extends Activity {
	/**
	 * Order matters: onItemClick routes by position (0 Upload through 3 About), and ImageAdapter
	 * picks icons by these exact strings.
	 */
	static final String[] Labels = new String[] { "Upload", "Settings",
			"Help", "About" };
	/**
	 * Static, so every instance shares it: 0 means nothing matched, 1 means a USB host device
	 * matched, 2 means a USB accessory matched. onCreate and initApp both reset it to 0.
	 */
	public static int host_accessory = 0;
	public static final boolean DISPLAY_DEBUG = false;
	private String FileName = "MA.java";

	protected Common app = null;

	public enum COMMUNICATION_MODES {
		NONE, HID, AOA, BLUETOOTH
	}

	public static final String C_BT_DEV_NAME = "E100L+";

	public static final int MESSAGE_0_0 = 23;
	public static final int MESSAGE_DEVICE_ACTIVATION = 24;
	public static final int MESSAGE_CHECKING_DEVICE_ACTIVATION = 25;
	public static final int MESSAGE_NETWORK_NOT_AVAILABLE = 26;
	public static final int MESSAGE_IMGSTR_UPLOAD_COMPLETE = 27;
	public static final int MESSAGE_IMGSTR_CHECK_UPLOAD_COMPLETE = 28;
	public static final int MESSAGE_IMGSTR_BEFORE_CHECK_UPLOAD_COMPLETE = 29;
	public static final int MESSAGE_IMGSTR_ASK_TO_SEND_LOG_FILE = 30;
	public static final int MESSAGE_IMGSTR_ASK_RETRY_LATER = 31;
	public static final int MESSAGE_NETWORK_CONNECTION_LOST = 32;
	public static final int MESSAGE_HID_ASK_TO_SEND_LOG_FILE = 33;
	public static final int MESSAGE_HID_ASK_TO_SEND_LOG_FILE_FAIL_FILES_ATTACHED = 34;
	public static final int MESSAGE_IMGSTR_ASK_TO_SEND_LOG_FILE_FAIL_FILES_ATTACHED = 35;
	public static final int MESSAGE_HID_CHECK_UPLOAD_COMPLETE = 36;
	public static final int MESSAGE_HID_START_UPLOAD_THREAD = 37;
	public static final int MESSAGE_DEVICE_NAME = 53;
	public static final int MESSAGE_DEL_FILES = 14;
	public static final int MESSAGE_FILES_UPLOADED = 8;
	public static final int MESSAGE_NOTIFY_PHYSICIAN = 19;
	public static final int MESSAGE_PHYSICIAN_NOTIFIED = 20;
	public static final int MESSAGE_CONN_TIMEOUT = 54;
	public static final int MESSAGE_1_Y = 21;
	public static final int MESSAGE_X_Y = 22;

	public static final int MESSAGE_UPLOAD_ERROR = 10;
	public static final int MESSAGE_TOAST = 9;

	GridView gridView = null;

	public static final int STATE_CONNECTING = 1;

	public static final String DevLogFile = "DevLogFile.txt";

	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";
	// Intent request codes

	private static final int REQUEST_CONNECT_DEVICE_SECURE = 50;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 51;

	private static final int REQUEST_ENABLE_BT = 52;
	/**
	 * Starts at NONE and is set to HID or AOA when a matching device causes the upload screen to
	 * open.
	 */
	COMMUNICATION_MODES CommunicationMode = COMMUNICATION_MODES.NONE;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try{
			// Any exception from registration is swallowed, so the home screen still loads on
			// devices without the registration service.
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			// A service intent must name its package: the registration service is in Google Services Framework.
			registrationIntent.setPackage("com.google.android.gsf");
			// Under C2DM, the "app" extra is a PendingIntent the service uses to identify the
			// requesting package. Here it wraps an empty intent.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
			startService(registrationIntent);
		}catch(Exception ex){}
	
		// Reset before scanning, so a value left by an earlier instance can't block the accessory
		// scan below.
		host_accessory = 0;
		try {
			app = (Common) this.getApplication();
		} catch (Exception ex) {
		}
		
		if (app.hasSystemFeatureUSBHost()) {
			try {
				UsbDevice dev;
				UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
				HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values()
						.iterator();
				// Every attached device is checked. If more than one matches, each match starts
				// the upload activity again.
				while (deviceIterator.hasNext()) {
					dev = deviceIterator.next();
					if (dev != null) {
						// Only this exact vendor and product id pair counts as the recorder in
						// host mode.
						if ((dev.getVendorId() == 1240)
								&& (dev.getProductId() == 63958)) {
							// An intent sent by a USB attach broadcast carries the device as an
							// extra, so this branch is skipped then and initApp handles the
							// launch. Returns home via goHome also carry an extra, which keeps
							// them from starting an upload again.
							Bundle b = getIntent().getExtras();
							if (b == null) {
								// Setting 1 here makes the accessory scan below skip entirely.
								host_accessory = 1;

								CommunicationMode = COMMUNICATION_MODES.HID;
								Intent intent = new Intent(
										getApplicationContext(), UploadHIDActivity.class);
								startActivity(intent);

							}
						}
					}
				}

			} catch (Exception ex) {

				app.logNewMessage(FileName + " Excep in onCreate,"
						+ ex.toString() + ";" + ex.getMessage());
			}
		}

		app.logNewMessage(FileName + ", host_accessory=" + host_accessory);
		// Accessories are scanned only when no host-mode device matched, so one device can't open
		// the upload screen twice.
		if (host_accessory == 0)
			if (app.hasSystemFeatureUSBAccessory()) {
				try {

					UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
					if (manager != null) {
						UsbAccessory[] accessories = manager
								.getAccessoryList();
						if (accessories != null) {
							for (int i = 0; i < accessories.length; i++) {
								// Manufacturer and model are compared case-insensitively, and the
								// model must be one of the two names.
								if (accessories[i].getManufacturer()
										.equalsIgnoreCase("REKA Health PTE LTD")) {
									if (accessories[i].getModel()
											.equalsIgnoreCase("REKA E100L")
											|| accessories[i].getModel()
													.equalsIgnoreCase(
															"REKA E100")) {
										Bundle b = getIntent()
												.getExtras();
										// Same no-extras guard as the host-mode scan above.
										if ((b == null)) {
											host_accessory = 2;
											Intent intent = new Intent(
													getApplicationContext(),
													UploadHIDActivity.class);
											startActivity(intent);
											CommunicationMode = COMMUNICATION_MODES.AOA;
										}
									}
								}
							}
						}
					}

				} catch (Exception ex) {
					app.logNewMessage(FileName
							+ " Excep in onCreate accessory ,"
							+ ex.toString() + ";" + ex.getMessage());
				}
			}
		// The grid is set up after the USB checks, so this screen is still built and sits behind
		// any upload screen opened above.
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new ImageAdapter(this, Labels));
		// click event
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
			
				// Positions follow the order of Labels.
				if (position == 0) // 0 is for Upload
				{
					try {

						Intent intent = new Intent(getApplicationContext(),
								UploadHIDActivity.class);
						startActivity(intent);

					} catch (Exception ex) {

						// The logging calls are wrapped in further try blocks so that a failure
						// while logging does not crash the click handler.
						try {
							app.logNewMessage(FileName
									+ ", Excep in srating Upload activity,"
									+ ex.toString() + ";" + ex.getMessage());
						} catch (Exception ex1) {
							try {
								app.logNewMessage(FileName
										+ " Excep in onItemClick()1, position="
										+ position + "; " + ex1.toString() + "; "
										+ ex1.getMessage());
							} catch (Exception ex2) {
								app.logNewMessage(FileName
										+ " Excep in onItemClick()2, position="
										+ position + "; " + ex2.toString() + "; "
										+ ex2.getMessage());
							}
						}
					}
				} else {
					// Positions past 3 match no branch, so nothing opens.
					try {
						if (position == 1) // 1 is for Settings
						{
							Intent intent = new Intent(
									getApplicationContext(),
									PhyNotifiAct.class);
							startActivity(intent);
						} else {
							if (position == 2) // 2 is for Help
							{
								Intent intent = new Intent(
										getApplicationContext(),
										ManualsActivity.class);
								startActivity(intent);
							} else {
								if (position == 3) // 3 is for About
								{
									Intent intent = new Intent(
											getApplicationContext(),
											AboutActivity.class);
									startActivity(intent);
								}
							}
						}
					} catch (Exception ex) {
						try {
							app.logNewMessage(FileName
									+ " Excep in onItemClick()1, position="
									+ position + "; " + ex.toString() + "; "
									+ ex.getMessage());
						} catch (Exception ex1) {
							app.logNewMessage(FileName
									+ " Excep in onItemClick()2, position="
									+ position + "; " + ex1.toString() + "; "
									+ ex1.getMessage());
						}

					}
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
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

	@Override
	public void onStart() {
		super.onStart();
		// The screen stays on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs on every start, not only on creation, so the launch intent is checked again each
		// time the screen becomes visible.
		initApp();
	}

	private void initApp() {
		host_accessory = 0;

		try {
			// This is the intent that launched the activity. When the launch came from plugging in
			// a device, its action is one of the USB attach actions checked below.
			Intent intent = getIntent();
			String action = intent.getAction();
			UsbAccessory accessory;

			if (app.hasSystemFeatureUSBAccessory()) {
				// Unlike onCreate, this path has no extras guard, because an attach intent always
				// carries the accessory extra.
				if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
					accessory = (UsbAccessory) intent
							.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

					if (accessory != null) {
						if (accessory.getManufacturer().equalsIgnoreCase(
								"REKA Health PTE LTD")) {
							if (accessory.getModel().equalsIgnoreCase(
									"REKA E100L")
									|| accessory.getModel()
											.equalsIgnoreCase("REKA E100")) {
								Intent intent1 = new Intent(
										getApplicationContext(),
										UploadHIDActivity.class);
								startActivity(intent1);
								CommunicationMode = COMMUNICATION_MODES.AOA;
							}
						}
					}
				}
			}
			
			if (app.hasSystemFeatureUSBHost()) { 
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED
						.equals(action)) {
				
					UsbDevice dev = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	
					if (dev != null) {
			
						// The same vendor and product id pair as the host scan in onCreate.
						if ((dev.getVendorId() == 1240)
								&& (dev.getProductId() == 63958)) {
							app.logNewMessage(FileName
									+ " Starting upload from main activity - initApp(), device="
									+ dev + "\n device.getVendorId()="
									+ dev.getVendorId()
									+ "; device.getProductId()="
									+ dev.getProductId());
							Intent uploadPage = new Intent(getApplicationContext(),
									UploadHIDActivity.class);
							startActivity(uploadPage);
						
							CommunicationMode = COMMUNICATION_MODES.HID;
	
						} 
					}
				}
				 
			}else {
			
				// Logged when the device lacks USB host support, whatever the intent action was.
				app.logNewMessage(FileName + " USB HOST FAILED ");
			}
				 
		
		} catch (Exception ex) {

			app.logNewMessage(FileName + " Excep in initApp," + ex.getMessage()
					+ "," + ex.toString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Opens the vendor site in whichever app handles web links. If none is installed, the
	 * resulting exception is caught and logged.
	 */
	public void goReka(View v) {

		try {

			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.vendor.example/"));
			startActivity(myIntent);

		} catch (Exception ex) {
			app.logNewMessage(FileName
					+ " EXCEP goReka loading www.vendor.example "
					+ ex.toString() + "; " + ex.getMessage());
		}

	}
	class XMLFileFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			// Only the exact suffixes ".xml" and ".XML" are accepted. For example, "a.xml" passes
			// but "a.Xml" does not.
			return (name.endsWith(".xml") | name.endsWith(".XML"));
		}
	}
	
}
