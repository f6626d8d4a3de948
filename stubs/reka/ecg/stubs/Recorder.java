package reka.ecg.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the recorder (a device, not rebuilt here). It holds records (file names and bytes, a serial,
 * firmware and hardware text) and answers the app's commands by the frame protocol that DeviceE100x reads,
 * deleting a record when told. It attaches as a USB host device (HID), as a USB accessory (AOA) or as a paired
 * Bluetooth device; RecorderShadows carries the bytes where Robolectric's own shadows fall short.
 */
public class Recorder {

	static final int DATA_PER_FRAME = 100;
	static final int USB_PIECE = 64;

	/** The recorder attached on each link, for RecorderShadows. */
	static volatile Recorder usbHost, accessory, bluetooth;

	/** The files on the recorder, in the order it sends them. */
	public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	/** Each command byte received, in order. */
	public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());

	private final String serial, firmware, hardware;
	private boolean identified;
	private String current;
	private int offset;
	private final Set<String> sent = new HashSet<String>();
	private byte[] pending = new byte[0];
	private UsbDevice usbDevice;
	/** What the recorder sends to the app over its Bluetooth link, once connected. */
	volatile OutputStream bluetoothLink;

	/** An E100L when the 17-character serial starts with ASC13, else an E100; firmware is at most 3 characters. */
	public Recorder(String serial, String firmware, String hardware) {
		this.serial = serial;
		this.firmware = firmware;
		this.hardware = hardware;
	}

	public Recorder add(String name, byte[] data) {
		files.put(name, data);
		return this;
	}

	/** Answers one command (0x5A 0xA5 cmd payload) with a whole frame, or null where the command has none. */
	synchronized byte[] answer(byte[] command) {
		int cmd = command[2];
		commands.add(cmd);
		switch (cmd) {
		case 10:
			return frame(nextBody());
		case 14:
			String name = new String(command, 3, 12, StandardCharsets.US_ASCII);
			synchronized (files) {
				files.keySet().removeIf(file -> file.startsWith(name.substring(0, 8)));
			}
			byte[] body = new byte[14];
			body[1] = 15;
			System.arraycopy(command, 3, body, 2, 12);
			return frame(body);
		case 5:
		case 16:
			identified = false;
			current = null;
			sent.clear();
			return null;
		default:
			return null;
		}
	}

	/** USB: each answer is one 64-byte piece; cmd 13 asks for the next piece of the current frame. */
	synchronized byte[] answerUsb(byte[] command) {
		if (command[2] == 13) {
			commands.add(13);
		} else {
			pending = answer(command);
			if (pending == null) {
				return null;
			}
		}
		byte[] piece = Arrays.copyOf(pending, USB_PIECE);
		pending = Arrays.copyOfRange(pending, Math.min(USB_PIECE, pending.length), pending.length);
		return piece;
	}

	private byte[] nextBody() {
		if (!identified) {
			identified = true;
			byte[] body = new byte[33 + hardware.length()];
			body[1] = 11;
			body[2] = 3;
			body[3] = (byte) files.size();
			body[4] = (byte) (files.size() >> 8);
			System.arraycopy(Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 17), 0, body, 7, 17);
			System.arraycopy((firmware + "#").getBytes(StandardCharsets.US_ASCII), 0, body, 28, firmware.length() + 1);
			System.arraycopy((hardware + "#").getBytes(StandardCharsets.US_ASCII), 0, body, 32, hardware.length() + 1);
			return body;
		}
		if (current != null) {
			byte[] data = files.get(current);
			if (data != null && offset < data.length) {
				int n = Math.min(DATA_PER_FRAME, data.length - offset);
				offset += n;
				return fileBody(offset == n ? 10 : 11, Arrays.copyOfRange(data, offset - n, offset));
			}
			current = null;
			return fileBody(12, new byte[0]);
		}
		synchronized (files) {
			for (Iterator<String> names = files.keySet().iterator(); names.hasNext();) {
				String name = names.next();
				if (sent.add(name)) {
					current = name;
					offset = 0;
					return fileBody(0, name.getBytes(StandardCharsets.US_ASCII));
				}
			}
		}
		byte[] body = new byte[7];
		body[1] = 11;
		body[2] = 2;
		return body;
	}

	private static byte[] fileBody(int part, byte[] data) {
		byte[] body = new byte[7 + data.length];
		body[1] = 11;
		body[2] = 1;
		body[3] = (byte) part;
		System.arraycopy(data, 0, body, 7, data.length);
		return body;
	}

	/** 0x55, the body and its check byte with 0x55, 0xAA and 0xBB sent after an 0xAA, then 0xBB. */
	static byte[] frame(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x55);
		byte check = 0;
		for (byte b : body) {
			check ^= b;
		}
		byte[] withCheck = Arrays.copyOf(body, body.length + 1);
		withCheck[body.length] = check;
		for (byte b : withCheck) {
			int v = b & 0xFF;
			if (v == 0x55 || v == 0xAA || v == 0xBB) {
				out.write(0xAA);
			}
			out.write(v);
		}
		out.write(0xBB);
		return out.toByteArray();
	}

	/** Plugs the recorder in as the USB host device 1240/63958: interface 0, endpoint 0 in, endpoint 1 out. */
	public void attachUsbHost(Context context) {
		UsbInterface intf = new UsbInterface(0, 0, "HID", 3, 0, 0);
		intf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 3, USB_PIECE, 1), new UsbEndpoint(0x01, 3, USB_PIECE, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new Parcelable[] { intf });
		usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 1240, 63958, 0, 0, 0, "REKA", "E100", "1.0",
				new UsbConfiguration[] { configuration }, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		usbHost = this;
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
	}

	/** Unplugs it: the device goes and the system's detach broadcast goes out. */
	public void detachUsbHost(Context context) {
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
		usbHost = null;
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
	}

	/** Plugs the recorder in as a USB accessory of the given model, with permission granted. */
	public UsbAccessory attachAccessory(Context context, String model) {
		UsbAccessory usbAccessory = new UsbAccessory("REKA Health PTE LTD", model, "ECG recorder", "1.0", null, serial);
		accessory = this;
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).setAttachedUsbAccessory(usbAccessory);
		shadowOf(manager).grantPermission(usbAccessory);
		return usbAccessory;
	}

	/** Pairs the recorder over Bluetooth under the given name. */
	public void pairBluetooth(String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		bluetooth = this;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
	}

	/** The recorder ends its Bluetooth link, as when it is switched off. */
	public void dropBluetooth() throws IOException {
		bluetoothLink.close();
	}
}
