/*
 * Tests the main screen: its four grid cells, the failed-upload badge, the website link, and the
 * upload screen opening on its own when a recorder is attached by USB host or as an accessory.
 * home() builds the intent with StartUpload false, which stops the main screen from opening the
 * upload screen even with a recorder attached.
 */
package reka.ecg.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import reka.ecg.stubs.Recorder;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private final Common app = (Common) RuntimeEnvironment.getApplication();

	private Intent home() {
		return new Intent(app, MainActivity.class).putExtra("StartUpload", false);
	}

	@Test
	public void theGridShowsItsCellsWithTheBadgeAndEachOpensItsScreen() throws Exception {
		// A nonzero FailFileCount shows as a badge on the upload cell only.
		app.writePrefInt("FailFileCount", 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home()).setup().get();
		GridView grid = main.findViewById(R.id.gridview);
		int[] icons = { R.drawable.upload, R.drawable.setting, R.drawable.help, R.drawable.about };
		Class<?>[] screens = { UploadHIDActivity.class, PhyNotifiAct.class, ManualsActivity.class, AboutActivity.class };
		for (int i = 0; i < 4; i++) {
			// Cells come straight from the adapter, so each position is checked without laying out
			// the grid.
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(MainActivity.Labels[i], ((TextView) cell.findViewById(R.id.grid_item_label)).getText());
			ImageView icon = cell.findViewById(R.id.grid_item_image);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			TextView badge = cell.findViewById(R.id.grid_item_alert);
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, badge.getVisibility());
			// Clicking each cell must start its screen, in the order of the screens array.
			grid.performItemClick(cell, i, 0);
			assertEquals(screens[i].getName(), Host.nextScreen(main));
		}
		// A cell the grid hands back is bound again: another position's cell, and a count that has changed.
		app.writePrefInt("FailFileCount", 4);
		// The about cell, built without a badge, is handed back for position 0, so the adapter
		// must set the label, show the badge and write the new count.
		View recycled = grid.getAdapter().getView(0, grid.getAdapter().getView(3, null, grid), grid);
		assertEquals(MainActivity.Labels[0], ((TextView) recycled.findViewById(R.id.grid_item_label)).getText());
		TextView badge = recycled.findViewById(R.id.grid_item_alert);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("4", badge.getText());

		Host.tap(main, R.string.www_rekahealth_com);
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("https://www.vendor.example/"), site.getData());
	}

	@Test
	public void anAttachedRecorderOpensTheUploadScreen() throws Exception {
		Recorder recorder = new Recorder("E1000000000000042", "5.2", "H1");
		recorder.attachUsbHost(app);
		UsbManager manager = (UsbManager) app.getSystemService(UsbManager.class);
		// The attached recorder is the only device, so the first entry of the device list is the
		// one used.
		UsbDevice device = manager.getDeviceList().values().iterator().next();
		Intent deviceAttached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MainActivity.class)
				.putExtra(UsbManager.EXTRA_DEVICE, device);
		// Both a plain start and the attach intent must open the upload screen, and only once, as
		// the null check after it shows.
		for (Intent intent : new Intent[] { new Intent(app, MainActivity.class), deviceAttached }) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			assertEquals(UploadHIDActivity.class.getName(), Host.nextScreen(main));
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		// With StartUpload false, the same attached recorder opens nothing.
		MainActivity fromHome = Robolectric.buildActivity(MainActivity.class, home()).setup().get();
		assertNull(shadowOf(fromHome).getNextStartedActivity());
		recorder.detachUsbHost(app);

		// After the host device is detached, the accessory path is checked the same way with one
		// of the model strings findLink accepts.
		UsbAccessory accessory = recorder.attachAccessory(app, "REKA E100");
		Intent accessoryAttached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
				.setClass(app, MainActivity.class).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
		for (Intent intent : new Intent[] { new Intent(app, MainActivity.class), accessoryAttached }) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			assertEquals(UploadHIDActivity.class.getName(), Host.nextScreen(main));
		}
	}

	@Test
	public void comingBackToTheMainScreenKeepsItWorking() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home()).setup();
		// A full pause-to-resume cycle must leave the grid's click handling working.
		controller.pause().stop().restart().start().resume();
		GridView grid = controller.get().findViewById(R.id.gridview);
		grid.performItemClick(null, 1, 0);
		assertEquals(PhyNotifiAct.class.getName(), Host.nextScreen(controller.get()));
	}
}
