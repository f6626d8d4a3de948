package reka.ecg.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import reka.ecg.stubs.Recorder;
import reka.ecg.stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadLinksTest {

	private Common app;
	private UploadServer server;

	@Before
	public void setUp() throws Exception {
		app = (Common) RuntimeEnvironment.getApplication();
		app.writePrefBool("SetServer_Live", false);
		server = new UploadServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void uploadsEverything(Recorder recorder) throws Exception {
		String[] names = recorder.files.keySet().toArray(new String[0]);
		byte[][] contents = recorder.files.values().toArray(new byte[0][]);
		ActivityController<UploadHIDActivity> screen = UploadHidTest.openFromMenu();
		assertTrue(Host.waitFor(() -> server.posts.size() == names.length && recorder.files.isEmpty()));
		for (int i = 0; i < names.length; i++) {
			assertArrayEquals(contents[i], Files.readAllBytes(new File(app.getExternalFilesDir(null), names[i]).toPath()));
			assertArrayEquals(contents[i], server.record(names[i]));
		}
		screen.destroy();
	}

	@Test
	public void uploadOverUsbAccessory() throws Exception {
		Recorder recorder = new Recorder("ASC13000000000007", "6.0", "H2")
				.add("00000031.XML", UploadHidTest.record(31, 150)).add("00000031.ECG", UploadHidTest.record(32, 300));
		recorder.attachAccessory(app, "REKA E100L");
		uploadsEverything(recorder);
	}

	@Test
	public void uploadOverBluetooth() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Recorder recorder = new Recorder("ASC13000000000008", "6.1", "H2")
				.add("00000041.XML", UploadHidTest.record(41, 210)).add("00000041.ECG", UploadHidTest.record(42, 500))
				.add("00000042.XML", UploadHidTest.record(43, 40)).add("00000042.ECG", UploadHidTest.record(44, 90));
		recorder.pairBluetooth("E100L+0008");
		uploadsEverything(recorder);
	}

	@Test
	public void bluetoothOffAndRefusedLeavesWithTheMessage() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity screen = UploadHidTest.openFromMenu().get();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
