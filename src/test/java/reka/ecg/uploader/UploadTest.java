/*
 * Drives the upload screen UploadHIDActivity end to end against a Recorder and an UploadServer.
 * Each test attaches the recorder over one link (USB host, USB accessory or Bluetooth) and opens
 * the screen from the main menu. It then waits on the recorder's files, the commands the recorder
 * received and the server's posts. Records must come off the recorder, be saved in external files,
 * reach /api/records and be named in LogFile.txt. Failures are counted and retried at the next
 * opening, and a missing network or refused Bluetooth ends with a message.
 */
package reka.ecg.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import reka.ecg.stubs.Recorder;
import reka.ecg.stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private Common app;
	private UploadServer server;

	@Before
	public void setUp() throws Exception {
		app = (Common) RuntimeEnvironment.getApplication();
		// Each test starts with the live-server setting off, and a fresh UploadServer listens on
		// loopback port 80 to collect the posts.
		app.writePrefBool("SetServer_Live", false);
		server = new UploadServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static byte[] record(int seed, int size) {
		byte[] data = new byte[size];
		// A fixed seed makes the bytes repeatable, so record(52, 80) built again for a check
		// equals the bytes given to the recorder.
		new Random(seed).nextBytes(data);
		return data;
	}

	/** Opens the upload screen from the main menu's Upload cell, as a user does. */
	private static ActivityController<UploadHIDActivity> openFromMenu() throws InterruptedException {
		// The main screen opens with StartUpload false, and the upload screen is reached only
		// through the tap on grid position 0 and the intent that tap starts.
		Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("StartUpload", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		GridView grid = main.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		Intent upload = Host.nextStarted(main);
		assertEquals(UploadHIDActivity.class.getName(), upload.getComponent().getClassName());
		return Robolectric.buildActivity(UploadHIDActivity.class, upload).setup();
	}

	private String log() throws Exception {
		File log = new File(app.getFilesDir(), "LogFile.txt");
		// A missing log reads as empty, so a check for a name fails instead of throwing.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Opens the upload screen as a user does and waits until every record is off the recorder and on the server. */
	private ActivityController<UploadHIDActivity> uploadsEverything(Recorder recorder) throws Exception {
		String[] names = recorder.files.keySet().toArray(new String[0]);
		byte[][] contents = recorder.files.values().toArray(new byte[0][]);
		// Posts already on the server are counted in, so in the USB test the E100L pass waits for
		// its two records on top of the E100's posts already in the list.
		int expected = server.posts.size() + names.length;
		ActivityController<UploadHIDActivity> screen = openFromMenu();
		assertTrue(Host.waitFor(() -> server.posts.size() == expected && recorder.files.isEmpty()));
		for (int i = 0; i < names.length; i++) {
			// Each record must be saved under its own name in the external files directory, posted
			// with the same bytes, and logged as ^HID followed by its name.
			assertArrayEquals(contents[i], Files.readAllBytes(new File(app.getExternalFilesDir(null), names[i]).toPath()));
			assertArrayEquals(contents[i], server.record(names[i]));
			assertTrue(log().contains("^HID" + names[i]));
		}
		return screen;
	}

	/** Waits until the screen shows that the recorder is no longer connected, then leaves it. */
	private void showsNotConnected(ActivityController<UploadHIDActivity> screen) throws Exception {
		TextView status = screen.get().findViewById(R.id.device_status);
		assertTrue(Host.waitFor(() -> status.getText().toString().equals(app.getString(R.string.notConnected))));
		screen.destroy();
	}

	@Test
	public void recordsAreCopiedDeletedAndSentOverUsbHostFromE100AndE100L() throws Exception {
		Recorder e100 = new Recorder("E1000000000000042", "5.2", "H1")
				.add("00000001.XML", record(1, 250)).add("00000002.XML", record(2, 30));
		Recorder e100l = new Recorder("ASC13000000000007", "6.0", "H2")
				.add("00000003.XML", record(3, 170)).add("00000003.ECG", record(4, 420));
		for (Recorder recorder : Arrays.asList(e100, e100l)) {
			recorder.attachUsbHost(app);
			ActivityController<UploadHIDActivity> screen = uploadsEverything(recorder);
			// Detaching removes the device and sends the detach broadcast, and the screen must
			// show the not-connected status before the next recorder is attached.
			recorder.detachUsbHost(app);
			showsNotConnected(screen);
		}
		assertEquals(0, app.readPrefInt("FailFileCount"));
	}

	@Test
	public void aRecordThatCannotBeSavedOnThePhoneStaysOnTheRecorder() throws Exception {
		// A directory at the record's path keeps the app from saving 00000051.XML, so only
		// 00000052.XML is posted and the first record stays on the recorder.
		new File(app.getExternalFilesDir(null), "00000051.XML").mkdirs();
		Recorder recorder = new Recorder("E1000000000000042", "5.2", "H1")
				.add("00000051.XML", record(51, 120)).add("00000052.XML", record(52, 80));
		recorder.attachUsbHost(app);
		ActivityController<UploadHIDActivity> screen = openFromMenu();
		assertTrue(Host.waitFor(() -> server.posts.size() == 1 && recorder.files.size() == 1));
		assertArrayEquals(record(52, 80), server.record("00000052.XML"));
		assertTrue(recorder.files.containsKey("00000051.XML"));
		screen.destroy();
	}

	@Test
	public void filesThatFailToSendAreListedAndSentAtTheNextOpening() throws Exception {
		// With the server stopped, every post fails, so both names are counted and stored as a
		// comma-separated list.
		server.close();
		Recorder recorder = new Recorder("E1000000000000042", "5.2", "H1")
				.add("00000011.XML", record(11, 80)).add("00000012.XML", record(12, 90));
		recorder.attachUsbHost(app);
		ActivityController<UploadHIDActivity> screen = openFromMenu();
		assertTrue(Host.waitFor(() -> app.readPrefInt("FailFileCount") == 2));
		assertEquals("00000011.XML,00000012.XML", app.readPrefString("HID_FilesUploadFail_Names"));
		screen.destroy();

		// A new server on the same port lets the second opening send both listed files and clear
		// the count and the list.
		server = new UploadServer();
		screen = openFromMenu();
		assertTrue(Host.waitFor(() -> server.posts.size() == 2));
		assertArrayEquals(record(12, 90), server.record("00000012.XML"));
		assertEquals(0, app.readPrefInt("FailFileCount"));
		assertEquals("", app.readPrefString("HID_FilesUploadFail_Names"));
		screen.destroy();
	}

	@Test
	public void withoutNetworkNoCommandFollowsTheIdentification() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Recorder recorder = new Recorder("E1000000000000042", "5.2", "H1").add("00000021.XML", record(21, 60));
		recorder.attachUsbHost(app);
		ActivityController<UploadHIDActivity> screen = openFromMenu();
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
		// The pause and the second drain leave time for any later command to reach the recorder,
		// and only the identifying command 10 may be in its list.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(10), recorder.commands);
		assertEquals(app.getString(R.string.network_conn_lost),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(UploadHIDActivity.HID_NetworkConnectionLost);
		screen.destroy();
	}

	@Test
	public void uploadOverUsbAccessory() throws Exception {
		Recorder recorder = new Recorder("ASC13000000000007", "6.0", "H2")
				.add("00000031.XML", record(31, 150)).add("00000031.ECG", record(32, 300));
		recorder.attachAccessory(app, "REKA E100L");
		uploadsEverything(recorder).destroy();
	}

	@Test
	public void uploadOverBluetooth() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Recorder recorder = new Recorder("ASC13000000000008", "6.1", "H2")
				.add("00000041.XML", record(41, 210)).add("00000041.ECG", record(42, 500))
				.add("00000042.XML", record(43, 40)).add("00000042.ECG", record(44, 90));
		// The recorder is paired under this name, and once its link is closed below, the screen
		// must report it as not connected.
		recorder.pairBluetooth("E100L+0008");
		ActivityController<UploadHIDActivity> screen = uploadsEverything(recorder);
		recorder.dropBluetooth();
		showsNotConnected(screen);
	}

	@Test
	public void bluetoothOffAndRefusedLeavesWithTheMessage() throws Exception {
		// With Bluetooth off, the screen asks the system to enable it, and answering
		// RESULT_CANCELED must bring the toast and finish the screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity screen = openFromMenu().get();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
