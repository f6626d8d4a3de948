/*
 * Finds a USB device with vendor id 1240 and product id 63958 through Android's USB host API,
 * opens it, claims interface 0 and uses endpoint 1 for writes and endpoint 0 for reads. enable
 * scans the devices already present and registers a receiver that repeats the scan when a device
 * is attached. The receiver starts a CommThread itself, while after enable the caller must start
 * one through startCommThread. Each CommThread does one bulk write of the public data array and
 * then, unless the request is the reset code, one bulk read whose bytes go to the handler as
 * MSG_DATA_RXED. The volatile connected flag and the static read and write flags hold the state
 * shared between the caller, the receiver and the thread.
 */
package reka.ecg.uploader;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

@TargetApi(12)
public class E100USBHost {

	private UsbDevice device = null;
	private Context context = null;
	private UsbManager manager = null;
	private UsbInterface intf = null;
	private Handler handler = null;
	/**
	 * Read by the CommThread retry loops and cleared by disable or a detach, which is what ends
	 * those loops.
	 */
	private volatile boolean connected = false;
	UsbDeviceConnection connection = null;
	/**
	 * One 64-byte array receives every reply, so each bulk read asks for at most 64 bytes.
	 */
	private byte[] buffer = new byte[64];
	protected Common app = null;
	private String FileName = "E100Host.j";
	/**
	 * Request code of the pending exchange; CommThread compares it with
	 * DeviceE100x.CMD_ResetDeviceStates to decide whether to wait for a reply.
	 */
	public volatile int what; 
	/**
	 * Request bytes that the next CommThread sends in full; they must be set before the thread
	 * starts, since run reads data.length.
	 */
	public byte[] data;
	public int bytesWritten, bytesRead;
	UsbEndpoint endpointOUT;
	private UsbEndpoint endpointIN;
	public Thread commThread = null;
	/**
	 * Static, so every instance shares them: read turns true once a write completes, both turn
	 * false once a reply is delivered, and disable leaves write true and read false.
	 */
	public static volatile boolean read = false, write = false;
	
	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		E100USBHost.read = read;
	}
	public boolean isWrite() {
		return write;
	}

	public void setWrite(boolean write) {
		E100USBHost.write = write;
	}
	
	
	public E100USBHost(Handler handler, int USBHOSTWhat, Common app) {
		this.handler = handler;
		this.what = USBHOSTWhat;
		this.app = app;
	}
	
	

	/**
	 * Returns true only when a matching device was opened and its interface claimed. It returns
	 * false when no device matches, openDevice gives null, the claim fails, or anything throws.
	 * The receiver is registered before the scan in every case, so disable is needed to unregister
	 * it. Only the first matching device in the list is tried.
	 */
	public boolean enable(Context context, Intent mintent) {
		String ACTION_USB_PERMISSION = context.getPackageName() + 
		        ".action.USB_PERMISSION";
		    PendingIntent.getBroadcast(
		        context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		    context.registerReceiver(receiver, filter);
		    app.logNewMessage(FileName + ", Inside HID enable method ");
		HashMap<String, UsbDevice> deviceList;
		try {
			UsbManager manager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
			deviceList = manager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice device = deviceIterator.next();
				if (device != null) {
				if (device.getVendorId() == 1240 && device.getProductId() == 63958){
				
					MainActivity.host_accessory = 1;
					this.device = device;
					setManager(manager);
					intf = this.device.getInterface(0);
					connection = manager.openDevice(device);
					if (connection == null) {
						connected = false;
						return false;
					}
					// Passing true forces the claim, detaching any kernel driver bound to the
					// interface.
					if (connection.claimInterface(intf, true)) {
						endpointOUT = intf.getEndpoint(1);
						endpointIN = intf.getEndpoint(0);
						// The thread is only created here, not started; startCommThread replaces
						// it with a new, started one.
						if(commThread == null)
				        {
							commThread = new Thread(new CommThread());
				        }
						// MSG_CONNECTED is posted before connected turns true, so a handler that
						// calls startCommThread at once can still be refused by its connected
						// check.
						handler.obtainMessage(E100USBPhi.MSG_CONNECTED).sendToTarget();
						connected = true;
						return true;
					} else {
						connection.close();
						connected = false;
						app.logNewMessage(FileName + ", return from HID 2, HID Device Connection closed ");
						return false; 
					}
				}						
					
				} 
			}
			app.logNewMessage(FileName + ", return from HID 3");
			connected = false;
			return false;
		} catch (Exception excep) {
			app.logNewMessage(FileName + ", return from HID 4, excep ="
					+ excep.getMessage() + ", " + excep.toString());
			connected = false;
			return false;
		}
	}

	public void disable(Context context) {
		try {
			app.logNewMessage(FileName + ", inside diable USB host device. ");
			// MSG_DISCONNECTED must go out before the handler is cleared. Later sends through it
			// throw, and the surrounding catch blocks only log that.
			handler.obtainMessage(E100USBPhi.MSG_DISCONNECTED).sendToTarget();
			connected = false;
			handler = null;
			what = 0;
			write = true;
			read = false;
			if (connection != null) {
				// The interface is released before the connection is closed, and connection is
				// nulled so startCommThread refuses later calls.
				connection.releaseInterface(intf);
				connection.close();
				connection = null;
			}
		} catch (Exception excep) {
			app.logNewMessage(FileName
					+ ", excep in siabling USB HOST object, can be ignored ="
					+ excep.getMessage() + ", " + excep.toString());
		}
		
		try {
			// Kept in its own try so the receiver is unregistered even when the first block threw.
			context.unregisterReceiver(receiver);
		} catch(Exception e) {
			
		}
	}

	private void setManager(UsbManager manager) {
		this.manager = manager;
	}
	
	/**
	 * One thread performs one exchange: write data once, then read one reply unless the request
	 * code is the reset.
	 */
	class CommThread implements Runnable {

		@Override
		public void run() {
			try {
				app.logNewMessage(FileName + ", Inside HID Comm Thread write = " + write + ", read = " + read);
				int whatAtWrite;
				try {
					app.logNewMessage(FileName
							+ ", write to HOST device - start ");
					// bulkTransfer returns a negative value on failure or after the 1000 ms
					// timeout. The loop keeps going until at least one byte is sent, or the device
					// is detached.
					do {
						// bytesWritten is public, so outside code sees -1 while a transfer is in
						// progress.
						bytesWritten = -1;
						bytesWritten = connection.bulkTransfer(endpointOUT,
								data, data.length, 1000);
					} while (bytesWritten < 1 && connected);
					// The loop also stops when connected goes false, which leaves a count below 1
					// and ends the thread here.
					if (bytesWritten < 1) {
						throw new IOException("device detached");
					}
					app.logNewMessage(FileName
							+ ", write to HOST device - Done ");
					read = true; 
					// The volatile what can change while the write blocks. It is captured here, so
					// the read is skipped if either the captured or the current value is the reset.
					whatAtWrite = what;
				} catch (Exception excep) {
					app.logNewMessage(FileName
							+ ", Excep in HID write, connection =" + connection
							+ ", endpointOUT =" + endpointOUT + ", excep ="
							+ excep.getMessage() + ", " + excep.toString());
					app.logNewMessage(FileName + ", HID Comm thread stopped. ");
					return;
				}
				// No reply is read back after a reset
				if (whatAtWrite != DeviceE100x.CMD_ResetDeviceStates && what != DeviceE100x.CMD_ResetDeviceStates)
				{
					try {
						app.logNewMessage(FileName
								+ ", Read from HOST device - Start ");
						// The same retry applies here. The buffer array is reused for
						// every reply, so the handler receives the same array each time.
						do{
						bytesRead = -1;
						bytesRead = connection.bulkTransfer(endpointIN, buffer,
								buffer.length, 1000);
						}while(bytesRead < 1 && connected);
						if (bytesRead < 1) {
							throw new IOException("device detached");
						}
						app.logNewMessage(FileName
								+ ", Read from HOST device - Done ");
						// arg1 carries the real byte count and obj the shared 64-byte array; for a
						// 10-byte reply, arg1 is 10 and only the first 10 bytes are new.
						handler.obtainMessage(E100USBPhi.MSG_DATA_RXED, bytesRead, -1, buffer)
								.sendToTarget();
						// The flags are cleared only after a delivered reply; a failed read leaves
						// read true.
						read = false;
						write = false;
					} catch (Exception excep) {
						app.logNewMessage(FileName
							+ ", Excep in HID read " + excep.getMessage() + ", " + excep.toString());							
					}
				}
			} catch (Exception excep1) {
				app.logNewMessage(FileName
						+ ", Excep in HID Comm thread stopped. "
						+ excep1.getMessage() + ", " + excep1.toString());
			}
			app.logNewMessage(FileName + ", HID Comm thread stopped. ");
		}

	}
	
	/**
	 * Does nothing unless a connection exists and connected is true. Each call creates a new
	 * thread for exactly one exchange and overwrites the commThread reference.
	 */
	public void startCommThread() {
		if(connection !=null && connected ) {
		commThread = new Thread(new CommThread());
		commThread.start();
		app.logNewMessage(FileName + ", Just HID Communication Thread start, not from enable -5. ");
		}
		
	}

	/**
	 * Handles attach and detach broadcasts for any USB device; the vendor and product ids are
	 * checked only in the attach branch.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			 
			try { if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				 
				try {
		            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		            HashMap<String,UsbDevice> deviceList = manager.getDeviceList();
		            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		            while(deviceIterator.hasNext()){
		            	UsbDevice device = deviceIterator.next();
		            	if(device != null) {
		            		// A device that enable has already opened and claimed is kept.
		            		if (device.getVendorId() == 1240
									&& device.getProductId() == 63958 && !connected) {
		            			
		            			MainActivity.host_accessory = 1;
		            			E100USBHost.this.device = device;
		            			setManager(manager);
		            			intf = E100USBHost.this.device.getInterface(0);
		            			connection = manager.openDevice(device);
		            			if (connection == null) {
		            				connected = false;
		            				// A device that cannot be opened is skipped and the scan moves
		            				// on to the next entry.
		            				continue;
		            			}
		            			if (connection.claimInterface(intf, true)) {
		            				endpointOUT = intf.getEndpoint(1);
		            				endpointIN = intf.getEndpoint(0);
		            				handler.obtainMessage(E100USBPhi.MSG_CONNECTED).sendToTarget();
		            				connected = true;
		            				// The exchange starts right away with whatever data and what
		            				// currently hold.
		            				commThread = new Thread(new CommThread());
		            				commThread.start();
		            				app.logNewMessage(FileName + ", Started HID Communication Thread. ");
		            			} else {
		            				connection.close();
		            				connected = false;
		            				app.logNewMessage(FileName + ", HID Device Connection closed 1");
		            			}		            			
		            		}
		            	}
		            }	 	            
	        } catch (Exception excep1) {
	        	// Attach failures only clear connected and are not logged.
	        	connected = false;
	        }
		
				
			} else {
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					// No device id is checked here, so detaching any USB device clears connected
					// and stops the retry loops of a running exchange. If disable has already
					// cleared the handler, the send throws and the outer catch logs it.
					connected = false;
					handler.obtainMessage(E100USBPhi.MSG_DISCONNECTED).sendToTarget();

				} else {
					if ("permission".equals(action)) {
						
					}
				}
			}
			} catch(Exception excep) {
				app.logNewMessage(FileName
						+ ", Excep in detaching the USB host device = " + excep.toString() + "; " + excep.getMessage());
			}

		}

	};
	

}
