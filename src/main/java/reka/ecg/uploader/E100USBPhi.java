/*
 * Manages a USB accessory link through Android's accessory API. enable registers a receiver for
 * the permission action and for accessory attach and detach, takes the first listed accessory, and
 * either opens it or requests permission once. The receiver finishes the opening when permission
 * is granted or an accessory attaches. Opening wraps the ParcelFileDescriptor in a
 * FileOutputStream used by write, and in a ReadThread that posts each chunk it reads to the
 * handler as MSG_DATA_RXED. disable closes the reader, the stream and the descriptor, resets the
 * flags and unregisters the receiver. isClosed reports when the reader has ended.
 */
package reka.ecg.uploader;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(12)
public class E100USBPhi {

	/**
	 * Handler message codes; E100USBHost posts MSG_CONNECTED, MSG_DISCONNECTED and MSG_DATA_RXED
	 * with these same values.
	 */
	public static final int MSG_ALL_RECORDS_RXED = 6;
	public static final int MSG_CONNECTED = 1;
	public static final int MSG_DATA_RXED = 3;
	public static final int MSG_DATA_SENT = 4;
	public static final int MSG_DISCONNECTED = 2;
	public static final int MSG_NEW_RECORD_RXED = 5;
	/**
	 * Built in enable; the receiver compares incoming actions with it, and it is only registered
	 * after this value is set.
	 */
	private String actionString = null;
	/**
	 * Once true, enable returns SUCCESS without doing anything until closeAccessory resets it.
	 */
	private boolean enabled = false;
	/**
	 * Limits requestPermission to one call per cycle; a later enable while permission is still
	 * pending returns ACCESSORIES_LIST_IS_EMPTY.
	 */
	private boolean permissionRequested = false;
	/**
	 * Reported by isConnected; set on every successful open and cleared only by closeAccessory,
	 * not by a detach.
	 */
	private boolean open = false;

	public FileOutputStream outputStream = null;
	public ParcelFileDescriptor parcelFileDescriptor = null;
	private ReadThread readThread = null;

	private String TAG = "REKA";
	private Handler handler;
	/**
	 * Overwritten with the code of the last connect or disconnect message sent.
	 */
	private int what;
	protected Common app = null;
	private String FileName = "E100Phi.j";

	public enum RETURN_CODES {
		DEVICE_MANAGER_IS_NULL, ACCESSORIES_LIST_IS_EMPTY, FILE_DESCRIPTOR_WOULD_NOT_OPEN, PERMISSION_PENDING, SUCCESS
	}

	public E100USBPhi(Handler handler, int what, Common app) {
		this.handler = handler;
		this.what = what;
		this.app = app;
	}

	/**
	 * The codes mean no UsbManager, no accessory list, a descriptor or stream that would not open,
	 * a permission request just made, or an accessory opened or already enabled. The receiver is
	 * registered again on every call made while enabled is false.
	 */
	public RETURN_CODES enable(Context context, Intent intent) {
		actionString = context.getPackageName() + ".action.USB_PERMISSION";
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context,
				0, new Intent(actionString), 0);
		if (!enabled) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			IntentFilter filter = new IntentFilter(actionString);
			filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
			context.registerReceiver(receiver, filter);
			UsbManager manager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
			if (manager == null) {
				return RETURN_CODES.DEVICE_MANAGER_IS_NULL;
			}

			UsbAccessory[] accessories = manager.getAccessoryList();
			if (accessories == null) {
				return RETURN_CODES.ACCESSORIES_LIST_IS_EMPTY;
			}

			// Only the first listed accessory is ever used.
			UsbAccessory accessory = (accessories == null ? null : accessories[0]);
			if (accessory != null) {
				if (manager.hasPermission(accessory)) {
					parcelFileDescriptor = manager.openAccessory(accessory);
					if (parcelFileDescriptor != null) {
						
						// A reader left from an earlier connection stops a new one from starting
						// until isClosed has seen it end and cleared the field.
						if(readThread == null) {
						readThread = new ReadThread(parcelFileDescriptor);
						readThread.start();
						}
						if (parcelFileDescriptor == null) {
							Log.d(TAG,
									"USBAccessoryManager:enable() parcelFileDescriptor == null");
							app.logNewMessage(FileName
									+ ", USBAccessoryManager:enable() parcelFileDescriptor == null");
							return RETURN_CODES.FILE_DESCRIPTOR_WOULD_NOT_OPEN;
						}
						
						// closeAccessory nulls the stream, so a new one is made for each new
						// descriptor.
						if (outputStream == null) {
							outputStream = new FileOutputStream(
									parcelFileDescriptor.getFileDescriptor());
						}
						if (outputStream == null) {
							Log.d(TAG,
									"USBAccessoryManager:enable() outputStream == null");
							app.logNewMessage(FileName
									+ ", USBAccessoryManager:enable() outputStream == null");
							try {
								parcelFileDescriptor.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							return RETURN_CODES.FILE_DESCRIPTOR_WOULD_NOT_OPEN;
						} else
							Log.d(TAG,
									"USBAccessoryManager:enable() outputStream open");
					
						enabled = true;
						open = true;

						
						what = MSG_CONNECTED;
						// The handler gets a USBAccessoryManagerMessage of type READY that carries
						// the accessory.
						handler.obtainMessage(
								what,
								new USBAccessoryManagerMessage(
										USBAccessoryManagerMessage.MessageType.READY,
										accessory)).sendToTarget();

						Log.d(TAG, "USBAccessoryManager:enable() device ready");
						return RETURN_CODES.SUCCESS;
					} else {
						app.logNewMessage(FileName
								+ ", else parcelFileDescriptor = null");

						return RETURN_CODES.FILE_DESCRIPTOR_WOULD_NOT_OPEN;
					}
				} else {
					if (!permissionRequested) {
						manager.requestPermission(accessory, mPermissionIntent);
						permissionRequested = true;
						return RETURN_CODES.PERMISSION_PENDING;
					}
				}

			}
			return RETURN_CODES.ACCESSORIES_LIST_IS_EMPTY;
		}

		return RETURN_CODES.SUCCESS;
	}

	/**
	 * Closing comes first so the streams are shut even if unregistering fails.
	 */
	public void disable(Context context) {
		
		closeAccessory();
		try {
			// enable registers the receiver again, so it goes here; unregistering one that is not
			// registered throws, and that is ignored.
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	public boolean isConnected() {
		return open;
	}

	/**
	 * Makes up to two attempts and sleeps 2000 ms after each IOException, so two failures cost
	 * about 4 s of waiting before the data is dropped. Nothing is sent and nothing is reported
	 * when the accessory is not open or the stream is null.
	 */
	public void write(byte[] data) {
		int tryNo = 2;
		if (isConnected()) {
			while (tryNo-- > 0) {
				if (outputStream != null) {
					try {
						outputStream.write(data);
						break;
					} catch (IOException e) {
						Log.d(TAG, "USBAccessoryManager:write():IOException: "
								+ e.toString());
						app.logNewMessage(FileName + ",USBAccessoryManager:write():IOException: "
								+ e.toString());
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the accessory on its own thread until end of stream, an IOException, or cancel.
	 */
	private class ReadThread extends Thread {

		private FileInputStream inputStream;
		private boolean continueRunning = true;
		private ParcelFileDescriptor myparcelFileDescriptor;

		public ReadThread(ParcelFileDescriptor iparcelFileDescriptor) {
			myparcelFileDescriptor = iparcelFileDescriptor;
			inputStream = new FileInputStream(
					iparcelFileDescriptor.getFileDescriptor());
		}

		public void run() {
			// The array holds 128 bytes, but each read asks for at most 64.
			byte[] buffer = new byte[128];
			int count = 0;
			byte[] message;
			while (continueRunning) {
				try {
					// The read blocks; cancel closes the stream, which makes it throw and ends the
					// loop through the catch below.
					count = inputStream.read(buffer, 0, 64);
					// End of stream: the accessory is gone.
					if (count < 0) {
						break;
					}
					// Each chunk is copied into a new array, so a message keeps its bytes after
					// the next read. A read of 0 bytes posts an empty message.
					message = new byte[count];
					System.arraycopy(buffer, 0, message, 0, count);
					handler.obtainMessage(MSG_DATA_RXED, count, -1, message)
							.sendToTarget();
				} catch (IOException exception) {
					break;
				}
			}
		}

		/**
		 * Clears the loop flag, then closes the input stream and the descriptor the thread was
		 * built with, ignoring close errors.
		 */
		public void cancel() {
			continueRunning = false;
			try {
				app.logNewMessage(FileName + ", Closing ADK  inputStream =" + inputStream);
				if (inputStream != null)
					inputStream.close();
				inputStream = null;
			} catch (IOException exception) {
			}
			try {
				app.logNewMessage(FileName + ", Closing myparcelFileDescriptor - pointer to  parcelFileDescriptor =" + myparcelFileDescriptor);
				
				if (myparcelFileDescriptor != null) {
					myparcelFileDescriptor.close();
				}
				myparcelFileDescriptor = null;
			} catch (IOException exception) {
			}

		}
	}

	/**
	 * Flags are cleared first, so isConnected turns false and write stops before the streams
	 * close. Each close is in its own try, so one failure does not stop the others, and the fields
	 * are nulled so the next open makes new ones.
	 */
	private void closeAccessory() {
		app.logNewMessage(FileName + ", Entered ADk closeAccessory, parcelFileDescriptor = " + parcelFileDescriptor + ", outputStream =" + outputStream);
		
		open = false;
		enabled = false;
		permissionRequested = false;
		if (readThread != null)
			readThread.cancel();

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}

		if (parcelFileDescriptor != null) {
			try {
				app.logNewMessage(FileName + ", About to close ADK parcelFileDescriptor =" + parcelFileDescriptor);
				
				parcelFileDescriptor.close();
							
			} catch (IOException e1) {
			}
		}
		outputStream = null;
		parcelFileDescriptor = null;
		app.logNewMessage(FileName + ", Exited ADk closeAccessory");
		
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Permission result for the request made in enable; the accessory comes from the
			// intent extra rather than from the list.
			if (actionString.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
						false)) {
					app.logNewMessage(FileName + ",  Inside BroadcastReceiver!?, should not be using this for initialization ");
					UsbManager manager = (UsbManager) context
							.getSystemService(Context.USB_SERVICE);
					if (manager == null) {
						return;
					}
					UsbAccessory accessory = (UsbAccessory) intent
							.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

					parcelFileDescriptor = manager.openAccessory(accessory);

					if (parcelFileDescriptor == null) {
						return;
					}
					enabled = true;
					open = true;

					if (outputStream == null) {
						outputStream = new FileOutputStream(
								parcelFileDescriptor.getFileDescriptor());
					}

					if (readThread == null) {
						readThread = new ReadThread(parcelFileDescriptor);
						readThread.start();
					}

					Log.d(TAG,
							"USBAccessoryManager:BroadcastReceiver()-1");

					what = MSG_CONNECTED;
					handler.obtainMessage(
							what,
							new USBAccessoryManagerMessage(
									USBAccessoryManagerMessage.MessageType.READY,
									accessory)).sendToTarget();
				}
			}

			// On attach, the first listed accessory is opened and replaces parcelFileDescriptor,
			// while an existing output stream or reader is kept.
			if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
				UsbManager manager = (UsbManager) context
						.getSystemService(Context.USB_SERVICE);
				if (manager != null) {
					UsbAccessory[] accessories = manager.getAccessoryList();
					if (accessories != null) {
						UsbAccessory accessory = accessories[0];
						parcelFileDescriptor = manager
								.openAccessory(accessory);
						if (parcelFileDescriptor != null) {
							enabled = true;
							open = true;

							if (outputStream == null) {
								outputStream = new FileOutputStream(
										parcelFileDescriptor
												.getFileDescriptor());
							}
							if (readThread == null) {
								readThread = new ReadThread(
										parcelFileDescriptor);
								readThread.start();
							}

							Log.d(TAG,
									"USBAccessoryManager:BroadcastReceiver()-2");

							what = MSG_CONNECTED;
							handler.obtainMessage(
									MSG_CONNECTED,
									new USBAccessoryManagerMessage(
											USBAccessoryManagerMessage.MessageType.READY,
											accessory)).sendToTarget();
						}
					}
				}
			} else {
				if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
					// A detach only posts MSG_DISCONNECTED; the streams stay open and open stays
					// true until disable is called.
					what = MSG_DISCONNECTED;
					handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
					app.logNewMessage(FileName + ",  Inside BroadcastReceiver!?, ADK device disconnected. ");

				} else {
					if ("permission".equals(action)) {
					}
				}
			}
		}

	};
	
	
	/**
	 * Returns true when there is no reader or it has ended, and clears the field so the next open
	 * can start a new reader.
	 */
	public boolean isClosed() {
		if(readThread !=null) {
			boolean ret = !readThread.isAlive();
			if(ret)
				readThread = null;
			return ret;
		}
		return true;
	}

	/**
	 * super() is given no message, so getMessage returns null and only toString returns the text.
	 */
	class USBAccessoryManagerException extends RuntimeException {
		String errorMessage;

		private static final long serialVersionUID = 2329617898883120248L;

		public USBAccessoryManagerException(String errorMessage) {
			super();
			this.errorMessage = errorMessage;
		}

		public String toString() {
			return errorMessage;
		}
	}
}
