package reka.ecg.uploader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Manages one RFCOMM link using the Serial Port Profile UUID. ConnectThread dials out and
 * ConnectedThread reads. AcceptThread can take incoming links. Progress is tracked in mState.
 */
public class E100BTService {
	
	/* This class handles Bluetooth connections.*/
	
	
	/** Log tag name.*/
	private static final String TAG = "E100BTService";
	
	private static final boolean D = true;
	
	/*------------------ Common states with Home Device display -----------------------------------*/
	
	public static final int STATE_NONE = 0;       // nothing is happening - not connected
	public static final int STATE_CONNECTING = 1; // connecting
	public static final int STATE_CONNECTED = 2;  // connected
	public static final int STATE_READY_TO_TALK = 3;  // Good to talk
	public static final int STATE_LISTEN = 4;
	
	public static final int MSG_CONNECTED = 1;
	public static final int MSG_DISCONNECTED = 2;
	
	/*--------------------  ------------------------------------------------------*/
	
	public static final int MSG_BT_DATA_RXED = 100;
	
	public static final int MSG_BT_DATA_SENT = 101;
	
	public static final int MSG_BT_NEW_RECORD_RXED = 102; // RXed a full record
	
	public static final int MSG_BT_ALL_RECORDS_RXED = 103;
	
	public static final int MSG_BT_READY_TO_COMMUNICATE = 104;
	
	
	
	/**
	 * One of the STATE_ values, changed only through setState.
	 */
	private int mState = STATE_NONE;
	
	private BluetoothAdapter mAdapter = null;
	
	private volatile ConnectThread mConnectThread = null;
	private volatile ConnectedThread mConnectedThread = null;
	private AcceptThread mAcceptThread ;
	private static E100BTService E100BTServiceinstance = null;
	
	// Well known handle for a SPP(Serial Port Protocol)
	private final UUID Roving_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	Context mContext;
	
	private final Handler mHandler;
	
	/**
	 * Nothing starts here. mAdapter is null on devices without Bluetooth.
	 */
	public E100BTService(Handler mHandler,int what,Common app,Context context){
		
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.mHandler=mHandler;
		
		mContext = context;
	}
	
	
	
	
	public void connectAsClientToE100(BluetoothDevice BTe100){
		
		if (D) Log.d(TAG, "connect to: " + BTe100);
		
		/* Cancel any thread attempting to make a connection */
		
		if (mState == STATE_CONNECTING) {
			// A pending outgoing attempt is cancelled only while in STATE_CONNECTING.
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		
		/* Cancel any thread currently running a connection */
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery is cancelled before connecting because a running discovery slows down or
		// breaks RFCOMM connects.
		mBtAdapter.cancelDiscovery();	
		Log.i(TAG,"cancel discovery1");
		
		/* Start the thread to connect with the given device. The state is set first, so that it
		 * can't overwrite the state of a connection that completes at once. */
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(BTe100);
		mConnectThread.start();
		
	}
	
	
	/**
	 * Closes sockets and sets the stop flag, but leaves the thread references unchanged. The
	 * ConnectedThread's read then fails, and the thread resets mState as it ends.
	 */
	public void closeConnection(){
		if(mConnectThread!=null){
			mConnectThread.cancel();
		}
		if(mConnectedThread!=null){
			mConnectedThread.cancel();
		}
		Log.i(TAG,"closed sockets");
		
	}
	
	/* Set the current state of the connection */
	private void setState(int state) {
		if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
		Log.i(TAG," setState() " + mState + " -> " + state +"; this="+this);
		mState = state;
	}
	
	/* Return the current connection state */
	public int getState() {
		return mState;
	}
	
	
	public int getPercentComplete(){
		return 50;
	}
	
	
	
	/**
	 * Write returns true if it managed to issue a write (i.e. the state is connected or ready to talk),
	 * false if it cant.
	 * Success should be used by the calling code to decide whether to do the necessary gui updates.
	 */
	
	public boolean write(byte[] out){
		boolean success=false;
		// true means the write was handed to the ConnectedThread, not that it was delivered. Its
		// IO errors are swallowed.
		if ( mState == STATE_CONNECTED || mState == STATE_READY_TO_TALK) {
			mConnectedThread.write(out);
			success=true;
		}
		
		return success;
	}
	
	
	/* To start the ConnectedThread to begin managing a Bluetooth connection 
	 * @param socket  The BluetoothSocket on which the connection was made
	 * @param device  The BluetoothDevice that has been connected */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {
		Log.d(TAG, "connected");
		
		/* Cancel the thread that completed the connection */
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		/* Cancel any thread currently running a connection. */
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		/* The connection timeout and device name messages are handled by the UI handler.*/
		mHandler.removeMessages(DeviceE100x.MESSAGE_CONN_TIMEOUT);
		/* Send the name of the connected device back to the UI Activity.*/ 
		Message msg = mHandler.obtainMessage(DeviceE100x.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DeviceE100x.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
		setState(STATE_CONNECTED);
		
		// Start the thread to manage the connection and perform transmissions. Started last, so that
		// STATE_CONNECTED can't overwrite the READY_TO_TALK that the thread sets.
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}
	
	/*
	 * This thread runs while listening for incoming connections. It behaves
	 * like a server-side client. It runs until a connection is accepted
	 * (or until cancelled)
	 */
	private class AcceptThread extends Thread {
		/* The local server socket */
		private final BluetoothServerSocket mmServerSocket;
		private String mSocketType;
		
		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			
			try {
				// Registers the service name "E100L+" with the SPP UUID. If it fails,
				// mmServerSocket stays null.
				tmp = mAdapter.listenUsingRfcommWithServiceRecord("E100L+",
						Roving_UUID);
			} catch (IOException e) {
				Log.e(TAG, "Socket Type: " + mSocketType + "listen() failed", e);
			}
			mmServerSocket = tmp;
		}
		
		public void run() {
			if (D) Log.d(TAG, "Socket Type: " + mSocketType +
					"BEGIN mAcceptThread" + this);
			setName("AcceptThread" + mSocketType);
			
			BluetoothSocket socket = null;
			
			/* Listen to the server socket if we're not connected */
			while (mState != STATE_CONNECTED) {
				try {
					/* This is a blocking call and will only return on a
		               successful connection or an exception */
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					Log.e(TAG, "Socket Type: " + mSocketType + "accept() failed", e);
					break;
				}
				
				/* If a connection was accepted */
				if (socket != null) {
					synchronized (E100BTService.this) {
						switch (mState) {
						// Sockets arriving while idle or already connected are closed rather than
						// replacing the link.
						case STATE_NONE:
						case STATE_CONNECTED:
							/* Either not ready or already connected. Terminate new socket.*/
							try {
								socket.close();
							} catch (IOException e) {
								Log.e(TAG, "Could not close unwanted socket", e);
							}
							break;
						case STATE_CONNECTING:
						case STATE_LISTEN:
							/* Normal case, start ConnectedThread. */
							connected(socket, socket.getRemoteDevice(),
									mSocketType);
							break;
						default:
							break;
						}
					}
				}
			}
			if (D) Log.i(TAG, "END mAcceptThread, socket Type: " + mSocketType);
		}
		
		public void cancel() {
			if (D) Log.d(TAG, "Socket Type" + mSocketType + "cancel " + this);
			try {
				mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Socket Type" + mSocketType + "close() of server failed", e);
			}
		}
		
	}
	
	
	/* This thread runs while attempting to make an outgoing connection
	 * with a device. It runs straight through; the connection either
	 * succeeds or fails. */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private String mSocketType;
		
		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// Get a BluetoothSocket for a connection with the given BluetoothDevice
			try {
				/*As the device is already paired..*/
				tmp = device.createRfcommSocketToServiceRecord(Roving_UUID);
			} catch (IOException e) {
				Log.e(TAG, "unable to connect()  couldnt get socket", e);
			}
			
			mBtAdapter.cancelDiscovery();	
			Log.i(TAG,"cancel discovery3");
			
			mmSocket = tmp;
		}
		
		public void run() {
			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a successful connection or an exception
				mmSocket.connect();
			} catch (IOException e) {
				try {
					mmSocket.close();
				} catch (IOException e2) {
					Log.e(TAG, "unable to close()  socket during connection failure", e2);
				}
				// The attempt failed: unless a newer attempt replaced this one, the state is reset
				// and the handler is told.
				if (mConnectThread == this) {
					setState(STATE_NONE);
					mHandler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
				}
				return;
			}
			
			/* Reset the ConnectThread because we're done */
			synchronized (E100BTService.this) {
				// Cleared under the service lock before connected(). Otherwise connected() would
				// cancel this thread and close the socket it just opened.
				mConnectThread = null;
			}
			
			// Start the connected thread
			Log.i(TAG,"Connection to E100 Successful!");
			connected(mmSocket, mmDevice, mSocketType);
		}
		
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect  socket failed", e);
			}
		}
	}
	
	/* This thread runs during a connection: it reads the InputStream
	 * and sends every chunk of received bytes to the UI Handler.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean mmstop=false;
		
		public ConnectedThread(BluetoothSocket socket)  {
			 
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}
			
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			Log.i(TAG,"Opened socket for IP and OP streams..");
			
		}
		
		public void run() {
			
			// The buffer is reused for every read, so each chunk is copied before being handed to
			// the handler.
			byte[] buffer = new byte[1024];
			int bytes;
			
			Log.i(TAG,"Starting RX Thread..");
			// READY_TO_TALK is set from this thread before the first read, together with
			// MSG_BT_READY_TO_COMMUNICATE.
			setState( STATE_READY_TO_TALK);
			//Go for incoming data!
			mHandler.obtainMessage(MSG_BT_READY_TO_COMMUNICATE).sendToTarget();
			
			// Keep listening to the InputStream while connected
			while (!mmstop) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					// End of stream: the remote side closed the connection
					if (bytes < 0) {
						break;
					}
					// copy the valid bytes of the buffer into a new array
					// send MESSAGE_READ, bytes as param#1, -1 as arg2, data theres nothing for 2.
					byte[] data=new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					
					// arg1 is the byte count, arg2 is -1 and obj is the copy. A 37-byte read gives
					// arg1 37 and a 37-element array.
					mHandler.obtainMessage(MSG_BT_DATA_RXED,bytes, -1, data).sendToTarget();
					
				} catch (IOException e) {
					Log.e(TAG, "connected exception");
					break;
				}
			}
			
			//we kill our socket 
			try{
				mmSocket.close();
				mmInStream.close();
				mmOutStream.close();
				Log.i(TAG,"Stopped Connected Thread");
			}catch(IOException ex){
				
			}
			// When the read loop of the current link ends, the link is gone: the state is reset, so
			// write() no longer reaches this thread, and the handler is told. A thread that a
			// reconnect replaced leaves the new link alone.
			if (mConnectedThread == this) {
				setState(STATE_NONE);
				mHandler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
				mConnectedThread = null;
			}
		}
		
		public void write(byte[] bufferout){
			try{
				Log.i(TAG,"Writing..");
				// IO errors are swallowed here, so callers of write() still see success.
				mmOutStream.write(bufferout);
			}catch (IOException ex){
				
			}
		}
		
		public void cancel() {
			Log.i(TAG,"Cancel Connected Thread");
			mmstop=true;
			// Closing the socket ends a read that blocks.
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
		
		
	}

	
	
	
}
