package reka.ecg.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-ins for the host's links to the recorder, where Robolectric's own shadows fall short (named in
 * robolectric.properties): a USB host connection that carries commands to the Recorder and its answers back, an
 * accessory opened as one end of a socket pair, and a Bluetooth socket served by the Recorder.
 */
public class RecorderShadows {

	/** ShadowUsbDeviceConnection writes every transfer to one stream; here out goes to the recorder, in comes back. */
	@Implements(UsbDeviceConnection.class)
	public static class UsbConnection {
		private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			return true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) {
			return true;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			Recorder recorder = Recorder.usbHost;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				if (recorder == null) {
					return -1;
				}
				byte[] answer = recorder.answerUsb(Arrays.copyOf(buffer, length));
				if (answer != null) {
					answers.add(answer);
				}
				return length;
			}
			try {
				byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
				if (answer == null) {
					return -1;
				}
				System.arraycopy(answer, 0, buffer, 0, Math.min(length, answer.length));
				return Math.min(length, answer.length);
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	/** Robolectric's openAccessory gives a plain temp file; here the app gets one end of a socket pair. */
	@Implements(UsbManager.class)
	public static class Usb extends ShadowUsbManager {
		@Implementation
		@Override
		protected ParcelFileDescriptor openAccessory(UsbAccessory usbAccessory) {
			try {
				Path path = Files.createTempFile("recorder", ".sock");
				Files.delete(path);
				ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
				server.bind(UnixDomainSocketAddress.of(path));
				SocketChannel appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
				final SocketChannel recorderEnd = server.accept();
				server.close();
				Files.delete(path);
				final Recorder recorder = Recorder.accessory;
				Thread serving = new Thread(() -> {
					ByteBuffer command = ByteBuffer.allocate(Recorder.USB_PIECE);
					try {
						while (recorderEnd.read(command) >= 0) {
							if (!command.hasRemaining()) {
								byte[] answer = recorder.answerUsb(command.array().clone());
								if (answer != null) {
									recorderEnd.write(ByteBuffer.wrap(answer));
								}
								command.clear();
							}
						}
					} catch (IOException e) {
						// the app closed its end
					}
				}, "recorder-accessory");
				serving.setDaemon(true);
				serving.start();
				Field fd = appEnd.getClass().getDeclaredField("fd");
				fd.setAccessible(true);
				return new ParcelFileDescriptor((FileDescriptor) fd.get(appEnd));
			} catch (Exception e) {
				throw new IllegalStateException("accessory socket pair", e);
			}
		}
	}

	/** The socket the app opens to the paired recorder connects after a while and is served by the Recorder: frames stream whole. */
	@Implements(BluetoothDevice.class)
	public static class Bluetooth extends ShadowBluetoothDevice {
		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
			final Recorder recorder = Recorder.bluetooth;
			final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
			final OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
			recorder.bluetoothLink = toApp;
			shadowOf(socket).blockConnect();
			Thread serving = new Thread(() -> {
				try {
					Thread.sleep(100); // a radio link takes a while to come up
					shadowOf(socket).unblockConnect();
					byte[] command = new byte[15];
					while (true) {
						command[0] = next(fromApp);
						if (command[0] != 0x5A) {
							continue;
						}
						command[1] = next(fromApp);
						command[2] = next(fromApp);
						int length = command[2] == 14 ? 15 : 3;
						for (int i = 3; i < length; i++) {
							command[i] = next(fromApp);
						}
						byte[] answer = recorder.answer(Arrays.copyOf(command, length));
						if (answer != null) {
							toApp.write(answer);
							toApp.flush();
						}
					}
				} catch (IOException | InterruptedException e) {
					// the link is gone
				}
			}, "recorder-bluetooth");
			serving.setDaemon(true);
			serving.start();
			return socket;
		}

		/** The app writes without flushing, which leaves a blocked pipe reader asleep for a second: poll instead. */
		private static byte next(InputStream in) throws IOException, InterruptedException {
			while (in.available() == 0) {
				Thread.sleep(1);
			}
			return (byte) in.read();
		}
	}
}
