/*
 * Runs the upload screen from link choice to server upload. onCreate resets the static flags and
 * resends files that failed earlier. It then has findLink pick USB host, USB accessory or
 * Bluetooth; if Bluetooth is switched off, the system enable dialog comes first and
 * onActivityResult resumes with connect. connect hands the handler to the DeviceE100x instance,
 * and that instance's messages drive the rest: each copied file is POSTed on its own thread by
 * sendFile. logResult records every outcome in LogFile.txt and keeps failed names in preferences
 * for the next visit; it is synchronized because several upload threads can finish at once.
 */
package reka.ecg.uploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The upload screen: picks the link to the recorder, lets DeviceE100x copy the records off it and sends each
 * copied file to the server chosen in Settings.
 */
public class UploadHIDActivity extends Activity {

	/**
	 * onCreate resets all three on every visit, because static values would otherwise carry over
	 * from an earlier visit. HID_NetworkConnectionLost limits the network-lost dialog to one per
	 * visit, and DeviceActivated turns true once the recorder has identified itself.
	 */
	public static boolean HID_NetworkConnectionLost = false;
	public static boolean DeviceActivated = false;
	public static boolean HIDUploadComplete = false;

	/* The servers the records go to; Settings picks one (SetServer_Live).*/
	public static final String LIVE_SERVER_URL = "https://rest.uploader-service.example/api/records";
	/**
	 * sendFile uses the live URL when the SetServer_Live preference is true, which LaunchTest
	 * shows is the first-run value, and this one otherwise.
	 */
	public static final String DEVELOPMENT_SERVER_URL = "http://testrest.uploader-service.example/api/records";

	/**
	 * Used only to match the Bluetooth enable request in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 52;

	/**
	 * Tag that starts every developer-log line this screen writes through logNewMessage.
	 */
	private String FileName = "UploadHID.j";
	/**
	 * Private app file that logResult opens in append mode; LogsActivity and the mailed log read
	 * it back, as HelpScreensTest shows.
	 */
	private String LogFileName = "LogFile.txt";
	protected Common app = null;
	private DeviceE100x device = null;
	/**
	 * Set once in onCreate by findLink; connect and the MSG_CONNECTED case read it to choose
	 * between Bluetooth and USB handling.
	 */
	private MainActivity.COMMUNICATION_MODES mode = MainActivity.COMMUNICATION_MODES.NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_hid);

		HID_NetworkConnectionLost = false;
		DeviceActivated = false;
		HIDUploadComplete = false;

		app = (Common) getApplication();
		app.updateTxt(this, R.id.device_status, getString(R.string.pls_cnt_e100));
		// Resending starts before the link is picked, so earlier failures go out even when no
		// recorder is attached.
		resendFailedFiles();

		mode = findLink();
		app.logNewMessage(FileName + ", link = " + mode);
		// A Bluetooth link waits for the user to switch the adapter on, and connect then runs from
		// onActivityResult.
		if (mode == MainActivity.COMMUNICATION_MODES.BLUETOOTH && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			connect();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload_hid, menu);
		return true;
	}

	/**
	 * MainActivity.initApp sets host_accessory back to 0 before this screen starts, so the link is picked here:
	 * the USB host device, else the accessory, else Bluetooth.
	 */
	private MainActivity.COMMUNICATION_MODES findLink() {
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if (app.hasSystemFeatureUSBHost()) {
			for (UsbDevice dev : manager.getDeviceList().values()) {
				// A host device counts only when both its vendor and product ids match this fixed
				// pair; the first match wins and sets host_accessory to 1.
				if (dev.getVendorId() == 1240 && dev.getProductId() == 63958) {
					MainActivity.host_accessory = 1;
					return MainActivity.COMMUNICATION_MODES.HID;
				}
			}
		}
		UsbAccessory[] accessories = manager.getAccessoryList();
		// getAccessoryList can return null, hence the check. An accessory matches on its
		// manufacturer string plus one of two model strings, all compared ignoring case, and sets
		// host_accessory to 2.
		if (app.hasSystemFeatureUSBAccessory() && accessories != null) {
			for (UsbAccessory accessory : accessories) {
				if (accessory.getManufacturer().equalsIgnoreCase("REKA Health PTE LTD")
						&& (accessory.getModel().equalsIgnoreCase("REKA E100L")
								|| accessory.getModel().equalsIgnoreCase("REKA E100"))) {
					MainActivity.host_accessory = 2;
					return MainActivity.COMMUNICATION_MODES.AOA;
				}
			}
		}
		// Bluetooth is chosen whenever Common enables it and the phone has an adapter, without
		// checking for a paired recorder; host_accessory is left as it was.
		if (Common.ENABLE_BLUETOOTH && BluetoothAdapter.getDefaultAdapter() != null) {
			return MainActivity.COMMUNICATION_MODES.BLUETOOTH;
		}
		// NONE makes connect do nothing, so the please-connect status stays on screen.
		return MainActivity.COMMUNICATION_MODES.NONE;
	}

	private void connect() {
		if (mode == MainActivity.COMMUNICATION_MODES.NONE) {
			return;
		}
		device = DeviceE100x.getInstance(handler, this, app, mode);
		if (mode == MainActivity.COMMUNICATION_MODES.BLUETOOTH) {
			// Bluetooth connects directly. The USB links instead register their intents together
			// with this activity's launch intent, so the attach intent that opened the screen is
			// passed to DeviceE100x.
			device.connectToE100L(this);
		} else {
			device.DeviceRegisterIntents(this, getIntent());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT) {
			// Refusing to switch Bluetooth on ends the screen with a toast instead of leaving it
			// waiting.
			if (resultCode == RESULT_OK) {
				connect();
			} else {
				Toast.makeText(getApplicationContext(), R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/* Messages from DeviceE100x.*/
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The messages form a loop. MSG_CONNECTED starts communication on USB links only,
				// 15 shows the recorder's type, serial and firmware and starts communication, each
				// copied record starts an upload thread, and 38 calls StartCommunication again for
				// the next record until MSG_ALL_RECORDS_RXED arrives.
				switch (msg.what) {
				case E100USBPhi.MSG_CONNECTED:
					app.updateTxt(UploadHIDActivity.this, R.id.device_status, getString(R.string.connected));
					app.updateImg(UploadHIDActivity.this, R.id.device_statusImg, R.drawable.device_status);
					if (mode != MainActivity.COMMUNICATION_MODES.BLUETOOTH) {
						device.StartCommunication();
					}
					break;
				case 15: // recorder identified
					app.updateTxt(UploadHIDActivity.this, R.id.firmware_version, device.DeviceType + " "
							+ device.DeviceSerialNumber + "\nFirmware " + device.DeviceFWVersion);
					DeviceActivated = true;
					device.StartCommunication();
					break;
				case E100USBPhi.MSG_NEW_RECORD_RXED: // a file copied
					final String name = (String) msg.obj;
					app.updateTxt(UploadHIDActivity.this, R.id.StatusBar, "Copied " + name);
					// sendFile does blocking network I/O, which Android refuses on the main
					// thread, so each upload gets its own thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendFile(name);
						}
					}).start();
					break;
				case 39: // deleting a record
					app.updateTxt(UploadHIDActivity.this, R.id.StatusBar, (String) msg.obj);
					break;
				case 38: // delete answered: on to the next record
					device.StartCommunication();
					break;
				case E100USBPhi.MSG_ALL_RECORDS_RXED:
					// NoOfFilesCopied picks the text: 3 gives the upload2server string filled with
					// 3, while 0 gives no_record_found.
					app.updateTxt(UploadHIDActivity.this, R.id.StatusBar, device.NoOfFilesCopied > 0
							? getString(R.string.upload2server, device.NoOfFilesCopied)
							: getString(R.string.no_record_found));
					break;
				case MainActivity.MESSAGE_NETWORK_CONNECTION_LOST:
					// The static flag stops repeated connection-lost messages from stacking
					// dialogs; only onCreate clears it.
					if (!HID_NetworkConnectionLost) {
						HID_NetworkConnectionLost = true;
						showNetworkLost();
					}
					break;
				case E100USBPhi.MSG_DISCONNECTED:
					app.updateTxt(UploadHIDActivity.this, R.id.device_status, getString(R.string.notConnected));
					app.updateImg(UploadHIDActivity.this, R.id.device_statusImg, R.drawable.device_status_red);
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				// Any exception while handling is logged with the message code, and that message
				// is dropped instead of being thrown on the main looper.
				app.logNewMessage(FileName + ", Excep in handling message " + msg.what + ", " + ex.toString());
			}
		}
	};

	/**
	 * The OK button only closes the dialog and a touch outside does not dismiss it; once the
	 * activity is finishing, nothing is shown.
	 */
	private void showNetworkLost() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.network_conn_lost);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Sends again the files that failed before and still exist; the two prefs are rewritten from what fails now.
	 */
	private void resendFailedFiles() {
		// The list and count are cleared first, so logResult rebuilds them from only the files
		// that fail again; an empty list splits into one empty name, which the length check below
		// skips.
		final String[] names = app.readPrefString("HID_FilesUploadFail_Names").split(",");
		app.writePrefString("HID_FilesUploadFail_Names", "");
		app.writePrefInt("FailFileCount", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String name : names) {
					// Names whose file no longer exists are dropped for good, since the list was
					// already cleared.
					if (name.length() > 0 && new File(getExternalFilesDir(null), name).exists()) {
						sendFile(name);
					}
				}
			}
		}).start();
	}

	/**
	 * POSTs a copied file to the server chosen in Settings; the result goes to LogFile.txt, a failure also to the
	 * failed-file list.
	 */
	private void sendFile(String name) {
		// The server preference is read on each call, so a Settings change applies to the next
		// upload.
		String url = app.readPrefBool("SetServer_Live") ? LIVE_SERVER_URL : DEVELOPMENT_SERVER_URL;
		try {
			File file = new File(getExternalFilesDir(null), name);
			// The whole file is read into memory before any connection is opened, so a read error
			// counts as a failed upload without contacting the server.
			byte[] data = new byte[(int) file.length()];
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(data);
			dis.close();

			// The name is URL-encoded into the query next to the PhysNotification preference as
			// true or false; for example, 00000001.XML gives
			// ?FileName=00000001.XML&PhysNotification=true.
			HttpURLConnection httpCon = (HttpURLConnection) new URL(url + "?FileName=" + URLEncoder.encode(name, "UTF-8")
					+ "&PhysNotification=" + app.readPrefBool("PhysNotification")).openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setDoOutput(true);
			httpCon.setRequestProperty("Content-Type", "application/octet-stream");
			// Both timeouts are 5000 ms, so a silent server fails the upload within about five
			// seconds per phase and the file joins the failed list.
			httpCon.setConnectTimeout(5000);
			httpCon.setReadTimeout(5000);
			OutputStream os = httpCon.getOutputStream();
			os.write(data);
			os.close();
			// Reading the response code completes the request. Any answer other than 200 is turned
			// into an IOException, so it takes the same failure path as a network error.
			int code = httpCon.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("server answered " + code);
			}
			// The ^HID marker is stripped again when the log is shown or mailed, as
			// HelpScreensTest checks.
			logResult("^HID" + name + " sent to the server.", null);
		} catch (Exception ex) {
			app.logNewMessage(FileName + ", Excep in sending " + name + " to " + url + ", " + ex.toString());
			// Passing the name adds it to the failed list that resendFailedFiles reads on the next
			// visit.
			logResult(name + " could not be sent to the server.", name);
		}
	}

	/**
	 * Appends a dated line to LogFile.txt and adds a failed file to HID_FilesUploadFail_Names and FailFileCount.
	 */
	private synchronized void logResult(String line, String failedName) {
		// A failed log write is only logged, so a failed name is still recorded below.
		try {
			OutputStream os = openFileOutput(LogFileName, Context.MODE_APPEND);
			os.write((app.getFormattedCurrentDate() + " " + line + "\n").getBytes());
			os.close();
		} catch (Exception ex) {
			app.logNewMessage(FileName + ", Excep in writing " + LogFileName + ", " + ex.toString());
		}
		if (failedName != null) {
			String names = app.readPrefString("HID_FilesUploadFail_Names");
			// Names are joined with commas and the count is recomputed from the list: an empty
			// list plus a.XML gives a.XML and 1, then b.XML gives a.XML,b.XML and 2. MainMenuTest
			// shows this count as the upload cell's badge.
			names = names.length() > 0 ? names + "," + failedName : failedName;
			app.writePrefString("HID_FilesUploadFail_Names", names);
			app.writePrefInt("FailFileCount", names.split(",").length);
		}
	}

	private void leave() {
		try {
			// A failure in clear is logged and the reference is still dropped, so leaving always
			// completes.
			if (device != null) {
				device.clear();
			}
		} catch (Exception ex) {
			app.logNewMessage(FileName + ", Excep in clear, " + ex.toString());
		}
		device = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy and goHome both call leave, so the recorder link is released whichever way the
		// screen ends.
		leave();
	}

	public void goHome(View view) {
		leave();
		Intent intent = new Intent(this, MainActivity.class);
		// StartUpload false tells MainActivity not to open this screen again, even with a recorder
		// attached, as MainMenuTest checks.
		intent.putExtra("StartUpload", false);
		startActivity(intent);
	}

	public void goLogs(View view) {
		// Opens the log screen without calling leave, so the recorder link stays up.
		Intent intent = new Intent(this, LogsActivity.class);
		startActivity(intent);
	}
}
