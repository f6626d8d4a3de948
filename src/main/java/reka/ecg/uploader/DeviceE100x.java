/*
 * Pulls stored recordings off an ECG recorder over a USB accessory, USB host or Bluetooth link and
 * writes each record's data to a file in the app's external files directory. Raw bytes from the
 * link layer arrive on mCommHandler. UpdateFrameBuffer strips the framing and escapes into
 * mFrameBuffer, and E100ProtocolProcessNewFrame turns each complete frame into the next command,
 * which SendCommand sizes for the mode and writes back. Each device reply thus triggers the next
 * request, starting from StartCommunication, until the device reports no more records. One shared
 * instance, kept by getInstance and dropped by clear, holds the parser state, record counts and
 * the open output stream, and progress goes to the parent Handler as messages.
 */
package reka.ecg.uploader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class DeviceE100x
{
	public  enum DeviceTypes 		{Unknown, E100, E100L}
	public  enum ProtocolTypes 		{Unknown, HID, AOA, Bluetooth}
	
	/**
	 * Every outgoing command starts with these two bytes, followed by the command byte and any
	 * payload.
	 */
	public		static final byte SYNC_BYTE_1 				= 0x5A;
	public		static final byte SYNC_BYTE_2 				= (byte)0xA5;
	/**
	 * Offsets into the unescaped reply to the opening request: the counts at 3 and 5 are two-byte
	 * little-endian values, the serial number runs 17 bytes from 7, and the version texts end at a
	 * '#'.
	 */
	private 	static final byte C_OFFSET_EV_FILE_CNT    	= 3;
	private 	static final byte C_OFFSET_LOOP_FILE_CNT  	= 5;
	private 	static final byte C_OFFSET_SNO 				= 7;
	private 	static final byte C_LEN_SNO					= 17;
	private 	static final byte C_OFFSET_HW_VERSION		= 32;
	private 	static final byte C_OFFSET_FW_VERSION		= 28;
	private 	static final int USBAccessoryWhat 			= 0;
    private 	static final int USBHOSTWhat 				= 0;
    private 	static final int USBBTWhat 					= 3;
    /**
     * Bonded Bluetooth devices are matched by this name prefix, so a name with a suffix after it
     * still matches.
     */
    public 		static final String C_BT_DEV_NAME 			= "E100L+";
    private 	String FileName = "DevE100x.j";
	/**
	 * Static, so the host manager outlives a DeviceE100x that getInstance replaces, and
	 * DeviceRegisterIntents uses whichever one was created last.
	 */
	private 	static E100USBHost usbHostManager 			= null;
    private 	E100USBPhi accessoryManager 				= null;
	protected 	Common app = null;
	
	// Communication commands
	public static final byte CMD_NothingToDo 			= 0;
	public static final byte CMD_SuspendCommunication 	= 3;
	public static final byte CMD_ResetDeviceStates 		= 5;
	public static final byte CMD_GetNextFrame 			= 10;
	public static final byte CMD_ContinueUSBFrame		= 13;
	public static final byte CMD_DeleteRecord			= 14;
	public static final byte CMD_ResetDeviceStatesBluetooth = 16;
	
	// E100x response ids
	public static final byte RESP_ID_EndOfFile 			= 12;
	public static final byte RESP_ID_FileMiddle 		= 11;
	public static final byte RESP_ID_FileFirst 			= 10;
	public static final byte RESP_ID_NoOfRecords 		= 3;
	public static final byte RESP_ID_NoMoreRecords 		= 2;
	public static final byte RESP_ID_NewRecord			= 1;
	public static final byte RESP_ID_FileName			= 0;
	public static final byte RESP_NewFrame				= 11; // This is same as RESP_ID_FileMiddle
	public static final byte RESP_DeleteRecord			= 15;
	public static final byte RESP_PowerOffE100x			= 16;
	
	private Handler mHandleToParent 		= null;
	private Context mAppContext 			= null;
	/**
	 * Next write position in mFrameBuffer; it is kept across calls, so a frame can span several
	 * received chunks, and it goes back to 0 on an unescaped C_SOF or C_EOF.
	 */
	int mBufferTail;
	/**
	 * Set after one unescaped C_ESCAPE, so the next byte is stored as data whatever its value.
	 */
	boolean mEscape;
	int mFrameNumber;
	public String mCurrentRecordName;
	boolean mResendLastFrame;
	public int TotalFilesOnDevice;
	public int NoOfEventRecords;
	public int NoOfLoopRecords;
	public int NoOfFilesCopied;
	
	/**
	 * Upper-cased names of the records saved on the phone; cleared on USB connect and used to
	 * check that both files of an E100L record arrived before asking for deletion.
	 */
	public ArrayList<String> FilesCopied = new ArrayList<String>();
	
	public ProtocolTypes ProtocolType;	
	public DeviceTypes DeviceType;
	public String DeviceSerialNumber;
	public String DeviceHWVersion;
	public String DeviceFWVersion;
	public boolean AutoDeleteRecordsAfterCopy;
	/**
	 * Framing bytes; a data byte equal to any of these is sent with C_ESCAPE in front of it.
	 */
	public static final int C_SOF = 0x55;
	public static final int C_ESCAPE = 0xAA;
	public static final int C_EOF = 0xBB;
	/**
	 * Set when the device reports no more records; from then on the handler logs commands instead
	 * of sending them.
	 */
	public boolean FileTransferComplete;
	/**
	 * Holds the current frame with SOF, escapes and EOF removed: index 1 is the response type, 2
	 * and 3 its sub-ids, and record data starts at 7.
	 */
	byte[] mFrameBuffer;
	public boolean Connected;
	private static DeviceE100x instance = null;
	public MainActivity.COMMUNICATION_MODES AccMode;
	FileOutputStream fos = null;
	File file = null;
	OutputStream os = null;
	OutputStream os_debug = null;
	
	/* Bluetooth Constants */
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 50;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 51;
    private static final int REQUEST_ENABLE_BT = 52;
	// Message types sent from the E100BTService Handler
    public static final int MESSAGE_DEVICE_NAME = 53;
    public static final int MESSAGE_CONN_TIMEOUT = 54;
    
    public static final String DEVICE_NAME = "device_name";
   
	/**
	 * Static and cleared by clearLocalState, so the activation-check message reaches the parent at
	 * most once per reset.
	 */
	public static boolean ActivationCheckDone = false;

    public static E100BTService E100xBTService = null;
    
    BluetoothAdapter bluetoothAdapter = null;
    
    
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Picks the link from MainActivity.host_accessory rather than AccMode: 2 passes the intent to
	 * the accessory manager only while not connected and logs a failing return code, 1 hands it to
	 * the host manager, and any other value returns false without doing anything.
	 */
	public boolean DeviceRegisterIntents(Context context, Intent intent)
	{
		boolean result = true;
		if( MainActivity.host_accessory == 2 ) // AOA mode
		{
			if( Connected == false )
			{
				E100USBPhi.RETURN_CODES ret = accessoryManager.enable(context,intent);
				if( ret != E100USBPhi.RETURN_CODES.SUCCESS )
				{
					app.logNewMessage(" ret="+ret);
					result = false;
				}
			}
		}
		else if( MainActivity.host_accessory == 1) // HID class
		{	
			result = usbHostManager.enable(context,intent);
			
		}
	
		else //Bluetooth class
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Creates a new E100BTService and starts a client connection for each bonded device whose name
	 * begins with C_BT_DEV_NAME; with several matches the static field keeps the last one.
	 * Connection events come back on mCommHandler.
	 */
	public void connectToE100L(Context context)
	{ 
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		
		if (pairedDevices.size() > 0) 
		{
		    for (BluetoothDevice device : pairedDevices)
		    {
		    	Log.i(TAG, device.getName() + "::" + device.getAddress() + "\n");
		        // getName can return null for a bonded device, so it is tested before startsWith.
		        if( device.getName() != null && device.getName().startsWith(C_BT_DEV_NAME)) 	//check if it is E100L+ device paired
		        {
		        	Log.i(TAG, " Found E100L!! - creating new E100BTService object. \n");
		    		E100xBTService= new E100BTService(mCommHandler, USBBTWhat, app,context);
		    		E100xBTService.connectAsClientToE100(device);
		    		Log.i(TAG, "attempting connection ; E100xBTService ="+E100xBTService);
		        }
		    }
		} 
	}
	
	/**
	 * Dispatches link events: Bluetooth readiness and device name, USB connect and disconnect, and
	 * received data on either link, while any other message goes to the parent unchanged. Both
	 * data cases follow the same path: bytes go through UpdateFrameBuffer, and the command it
	 * returns is sent, held back, or turned into a parent message.
	 */
	private final Handler mCommHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case E100BTService.MSG_BT_READY_TO_COMMUNICATE:	
		    	Log.i(TAG, "BT Rx thread is up, lets start communicating.." + E100xBTService.getState()+
		    			"; E100xBTService="+E100xBTService);
		    	
		    	// Both this case and MESSAGE_DEVICE_NAME call StartCommunication when the service
		    	// is ready to talk, but StartCommunication also needs Connected, which only
		    	// MESSAGE_DEVICE_NAME sets on this link.
		    	if (E100xBTService.getState() == E100BTService.STATE_READY_TO_TALK)
		    	{
		    		StartCommunication();
		        }
		    	break; 
		    	
			case MESSAGE_DEVICE_NAME:
				Log.i(TAG, "BT Connection is OK, starting Communication..");
		    	Connected = true;
		    	if (E100xBTService.getState() == E100BTService.STATE_READY_TO_TALK)
		    	{
		    		StartCommunication();
		        }
				mHandleToParent.obtainMessage(E100USBPhi.MSG_CONNECTED).sendToTarget();
		    	break;
		    	
		    case E100BTService.MSG_BT_DATA_RXED:
		    	Log.d(TAG, "BT Data Rxed"+bytesToHex((byte[]) msg.obj));
		    	// A result of CMD_NothingToDo means Bluetooth has not yet received a whole frame,
		    	// so nothing is answered.
		    	byte cmd = (byte) UpdateFrameBuffer((byte[]) msg.obj);
		    	if (cmd != CMD_NothingToDo) 
		    	{
		    		byte[] payload = null;
		    		// With no network, no command is written, so the device gets no next request;
		    		// the parent is told unless the frame was a delete reply (38).
		    		if ((isNetworkAvailable() == false) || (UploadHIDActivity.HID_NetworkConnectionLost == true)) 
		    		{
		    			if (cmd != 38) 
		    			{
		    				mHandleToParent.obtainMessage(MainActivity.MESSAGE_NETWORK_CONNECTION_LOST, 0, 0, DeviceType).sendToTarget(); 
		    			}
		    		} 
		    		else
		    		{
		    			Log.i(TAG, "New Command to send = " + Integer.toString(cmd));
		    			if( cmd == CMD_DeleteRecord )
		    			{
		    				Log.i(TAG, "Deleting Record");
		    				mHandleToParent.obtainMessage(39,0,0,"Deleting Record:"+mCurrentRecordName).sendToTarget();
		    				// The record name is read as 12 characters, e.g. 8 characters plus
		    				// ".ECG"; fn keeps the first 8 and appends ".XML", giving 12
		    				// characters, and those are copied byte by byte into the 12-byte
		    				// payload.
		    				payload = new byte[mCurrentRecordName.length()];
		    				String fn = mCurrentRecordName.substring(0, 8) + ".XML"; // Always use XML record file to delete from
		    				
		    				for( int j = 0; j < mCurrentRecordName.length(); j++ )
		    				{
		    					payload[j] = (byte) fn.charAt(j);
		    				}
		    			}
		    			
		    			// 15 (activation check) and 38 (delete reply) are results handled here and
		    			// below, not commands to write to the device.
		    			if (cmd != RESP_DeleteRecord && cmd != 38) 
		    			{
		    				if(FileTransferComplete == false)
		    				{	
		    					app.logNewMessage(FileName+", cmd 1 ="+cmd);
		    					SendCommand(cmd, payload);
		    				}	
		    				else
		    				{	
		    					app.logNewMessage(FileName+ ", cmd 2 check if it is OA ="+cmd);
		    				}	
		    			}
		    			
		    			// After the first frame, E100ProtocolProcessNewFrame returns 15, which
		    			// equals RESP_DeleteRecord; it becomes message 15 to the parent once per
		    			// reset, and this handler writes nothing to the device for it.
		    			if ((ActivationCheckDone == false) && (cmd == RESP_DeleteRecord)) 
		    			{
		    				ActivationCheckDone = true;
		    				app.logNewMessage(FileName+", cmd 2 ="+cmd);
		    				mHandleToParent.obtainMessage(15, 0, 0, DeviceType).sendToTarget();
		    			}  
		    		}
		    		
		    		// 38: response to a delete request was received
		    		if (cmd == 38) 
		    		{
		    			mHandleToParent.obtainMessage(38, 0, 0, DeviceType).sendToTarget();
		    		}
		    	}
		    	break;
				
			// Clearing FilesCopied here makes the E100L pair check count only records saved over
			// this connection.
			case E100USBPhi.MSG_CONNECTED:
				Connected = true;
				mHandleToParent.obtainMessage(msg.what,msg.arg1,msg.arg2,msg.obj).sendToTarget();
				FilesCopied.clear();
				app.logNewMessage(FileName +", Device connected.");
				break;
				
			case E100USBPhi.MSG_DISCONNECTED:
				Connected = false;	
				app.logNewMessage(FileName +", Device dis-connected.");
				mHandleToParent.obtainMessage(msg.what,msg.arg1,msg.arg2,msg.obj).sendToTarget();
				break;
				
			case E100USBPhi.MSG_DATA_RXED:
				app.logNewMessage(FileName +", Device read.");
				// On USB a chunk without C_EOF yields CMD_ContinueUSBFrame (13), which is sent
				// back so the device goes on with the frame.
				cmd = (byte) UpdateFrameBuffer((byte[])msg.obj);
				Log.d(TAG, "Data Rxed"+bytesToHex((byte[]) msg.obj));
				
				if((isNetworkAvailable() == false) || (UploadHIDActivity.HID_NetworkConnectionLost == true))
	            {
	        		 if(cmd != 38)
	        			 mHandleToParent.obtainMessage(MainActivity.MESSAGE_NETWORK_CONNECTION_LOST, 0, 0, DeviceType).sendToTarget();
	            }
	            else
	            {
	            	byte[] payload=null;
					if( cmd == CMD_DeleteRecord )
					{
						Log.i(TAG, "Deleting Record");
						mHandleToParent.obtainMessage(39,0,0,"Deleting Record:"+mCurrentRecordName).sendToTarget();
						payload = new byte[mCurrentRecordName.length()];
						String fn = mCurrentRecordName.substring(0, 8) + ".XML"; // Always use XML record file to delete from
						
						for( int j = 0; j < mCurrentRecordName.length(); j++ )
						{
							payload[j] = (byte) fn.charAt(j);
						}
					}
						
	        		if(cmd != RESP_DeleteRecord && cmd != 38 )
	        		{
	        			if(FileTransferComplete == false)
	        			{	
	        				app.logNewMessage(FileName+", cmd 1 ="+cmd);
	        				SendCommand(cmd,payload);
	        			}	
	        			else
	        			{	
	        				app.logNewMessage(FileName+ ", cmd 2 check if it is OA ="+cmd);
	        			}	
	        		}
	        		if((ActivationCheckDone == false) && (cmd == RESP_DeleteRecord ))
	        		{
	        			ActivationCheckDone = true;
	        			app.logNewMessage(FileName+", cmd 2 ="+cmd);
	        			mHandleToParent.obtainMessage(15, 0, 0, DeviceType).sendToTarget();
	        		}
	            }	
				// The delete reply is forwarded whether or not the network is up.
				if(cmd == 38)
					mHandleToParent.obtainMessage(38, 0, 0, DeviceType).sendToTarget();
				break;
				
			default:
				mHandleToParent.obtainMessage(msg.what,msg.arg1,msg.arg2,msg.obj).sendToTarget();
				break;	
			
			}
		}
	};
	
	
	/**
	 * Builds only the link manager for the chosen mode; Bluetooth mode creates none here, as
	 * connectToE100L makes its service later. An exception is logged and leaves the object partly
	 * set up.
	 */
	private DeviceE100x(Handler handle, Context context, Common mobile, MainActivity.COMMUNICATION_MODES accessory)
	{
		try
		{
			mFrameBuffer = new byte[1024];
			
			clearLocalState();
			
			AutoDeleteRecordsAfterCopy = true;
			mHandleToParent = handle;
	        mAppContext = context;
			app = mobile;
			
			AccMode = accessory;
			Log.i(TAG, "Accessory Mode = " + AccMode);
			if ( AccMode  == MainActivity.COMMUNICATION_MODES.AOA)
			{	
		        accessoryManager = new E100USBPhi(mCommHandler, USBAccessoryWhat, mobile);
		        app.logNewMessage(FileName+", accessory = "+accessory+", ADK MODE");
			}	
			else if( AccMode  == MainActivity.COMMUNICATION_MODES.HID)
			{	
				usbHostManager = new E100USBHost(mCommHandler, USBHOSTWhat, mobile);
				app.logNewMessage(FileName+", accessory = "+accessory+", HID MODE");			
			}	
		}	
		catch(Exception ex)
		{
	      app.logNewMessage("DevE100x.j, excep in initializing DeviceE100x, accessory = "+accessory+"\nmCommHandler = "+mCommHandler+"\napp="+app+"\n "+ex.toString()+"; "+ex.getMessage());
		}	
	}

	/**
	 * Keeps one instance: for the same mode it is reused and rebound to the caller's handler,
	 * context and Common so messages reach the new caller; for another mode a new object replaces
	 * it, e.g. AOA then HID gives two constructions, the second creating the host manager.
	 */
	public static DeviceE100x getInstance(Handler handle, Context context, Common mobile, MainActivity.COMMUNICATION_MODES accessory)
	{
		if(instance == null) 
		{
			instance = new DeviceE100x(handle, context, mobile, accessory);
	        mobile.logNewMessage("DevE100x.j, accessory = "+accessory+", Created new object.");
		} 
		else if (instance.AccMode == accessory)
		{	
			instance.mHandleToParent = handle;
			instance.mAppContext = context;
			instance.app = mobile;
			instance.AccMode = accessory;
	        mobile.logNewMessage("DevE100x.j, accessory = "+accessory+", Returned the previously initialized object.");

	        if( instance.AccMode != accessory )
	        {
	        	usbHostManager.what = 0;
	        	usbHostManager.startCommThread();
	        }
		} 
		else 
		{
			instance = new DeviceE100x(handle, context, mobile, accessory);
		    mobile.logNewMessage("DevE100x.j, accessory = "+accessory+", Created new object-- 2.");
		}
		return instance;
	}
	
	
	/**
	 * Opens the exchange with CMD_GetNextFrame; the device's first reply carries
	 * RESP_ID_NoOfRecords and goes through analyzeFirstFrame.
	 */
	public void StartCommunication()
	{
		if(Connected)
		{
			SendCommand(CMD_GetNextFrame, null);
			app.logNewMessage(FileName+", SendCommand - CMD_GetNextFrame ");
		}
		else
		{
			app.logNewMessage(FileName+", Device  not connected??!!!!!");
		}
	}
	/**
	 * Closes the Bluetooth service whatever AccMode is.
	 */
	public void StopCommunication()
	{
		if(Connected)
		{
			E100xBTService.closeConnection();
		}
		else
		{
			app.logNewMessage(FileName+", Device  not connected??!!!!!");
		}
	}	
	public void SuspendCommunication()
	{
		if(Connected)
		{
			SendCommand(CMD_SuspendCommunication, null);
		}
	}	
	/**
	 * clearLocalState runs when not connected, but is skipped if SendCommand throws, because both
	 * share one try; the Bluetooth reset is chosen only while UploadHIDActivity.DeviceActivated is
	 * false.
	 */
	public void ResetDeviceState()
	{
		app.logNewMessage(FileName+", trying to reset - Connected="+Connected);
		try
		{
			if(Connected)
			{
				if(AccMode == MainActivity.COMMUNICATION_MODES.BLUETOOTH && !UploadHIDActivity.DeviceActivated)
				{
					SendCommand(CMD_ResetDeviceStatesBluetooth, null);
				}
				else
				{	
					SendCommand(CMD_ResetDeviceStates, null);
				}	
			}	
			clearLocalState();
		}
		catch(Exception ex)
		{
			
		}	
	}
	
	/**
	 * Resets parser state, counters and device identity for a new session; FilesCopied and the
	 * output stream are left as they are.
	 */
	public void clearLocalState()
	{
		mBufferTail = 0;
		mEscape = false;
		mFrameNumber = 0;
		mCurrentRecordName = "";
		mResendLastFrame = false;
		FileTransferComplete = false;
		TotalFilesOnDevice = 0;
		NoOfEventRecords = 0;
		NoOfLoopRecords = 0;
		NoOfFilesCopied = 0;
		ProtocolType = ProtocolTypes.Unknown;
		DeviceType = DeviceTypes.Unknown;
		ActivationCheckDone = false;
	}
		
	/**
	 * Unescapes a received chunk into mFrameBuffer and processes the frame once an unescaped C_EOF
	 * arrives. Example: 55 0B 01 AA BB 07 BB stores 0B 01 BB 07, leaving mBufferTail at 4, so the
	 * final BB fails the length test and nothing is processed.
	 */
	private int UpdateFrameBuffer(byte[] data)
	{
		// USB keeps asking for the rest of the frame; Bluetooth waits for a complete frame
		int retCommand ;

		// Without a full frame, USB asks for the rest of it and Bluetooth answers nothing.
		if (AccMode  != MainActivity.COMMUNICATION_MODES.BLUETOOTH )
		{
			retCommand = CMD_ContinueUSBFrame;
		}
		else
		{
			retCommand = CMD_NothingToDo;
		}
		for( int i = 0; i < data.length; i++ )
		{
			switch(data[i]) 
			{
				case (byte) C_EOF:	// Frame ends with C_EOF
					if( mEscape == true )
					{
						mFrameBuffer[ mBufferTail++ 	] = data[i];
						mEscape = false;
					}	
					else
					{
						Log.i(TAG, "FrameOver! LEN = " + Integer.toString(mBufferTail-1));
						
						if (mBufferTail > 4) 	// process only valid Frames, so that a dummy
						{						// EOF received over BT is skipped
							// mBufferTail-1 leaves the last stored byte before C_EOF out of the
							// length.
							retCommand = E100ProtocolProcessNewFrame(mBufferTail-1);
						}
						// Bytes after this C_EOF in the same chunk are dropped, including the
						// start of any following frame.
						mBufferTail = 0;			//Exit parent for loop to save Cycles
						i = data.length;
					}	
					break;
				
				case (byte) C_SOF: 	// Start new Frame
					if( mEscape == true )
					{
						mFrameBuffer[ mBufferTail++ 	] = data[i];
						mEscape = false;
					}
					else
					{
						// An unescaped C_SOF discards any partial frame held so far.
						mBufferTail = 0;  		// Start of new frame
						Log.i(TAG, "New Frame! SOF parsed!");
					}
					break;
					
				case (byte) C_ESCAPE: 	// FOUND the escape character
					if( mEscape == true )	// Was it preceded by a C_ESCAPE?
					{
						mFrameBuffer[ mBufferTail++ 	] = data[i];
						mEscape = false;
					}
					else
					{
						mEscape = true;
					}
					break;
				
				default:// For all the rest of the bytes in the frame
					mFrameBuffer[ mBufferTail++ 	] = data[i];
					mEscape = false;	// Just in case the escape flag was set
					break;
			}	// End of Switch
		}		// End of for() loop to parse frame
		
		app.logNewMessage(FileName+", ret ="+retCommand);
		return retCommand;
	}	
		
	/**
	 * Builds sync bytes, command and payload: USB always sends 64 bytes padded with zeros, so its
	 * payload must fit in the 61 bytes after the header, while Bluetooth sends exactly 3 plus the
	 * payload length, e.g. 15 bytes for a 12-byte delete name. The 30 ms sleep runs on the
	 * caller's thread before every command.
	 */
	public void SendCommand(byte cmd, byte[] payload)
	{	
		try
		{
			// 30 ms delay so commands don't overwrite one another while a write is in progress
			 Thread.sleep(30); 
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		int COMMAND_LENGTH ;
		byte[] txb;
		//Reduced command length 
		if (AccMode  != MainActivity.COMMUNICATION_MODES.BLUETOOTH)
		{
			COMMAND_LENGTH = 64;
			txb = new byte[COMMAND_LENGTH];
		}	
		else
		{
			if (payload != null )
			{	
				COMMAND_LENGTH = payload.length + 3;		//Sync1 , Sync2, cmd byte  and payload
				txb = new byte[COMMAND_LENGTH];
			}	
			else
			{
				COMMAND_LENGTH = 3;//Sync1, Sync2, cmd byte
				txb = new byte[COMMAND_LENGTH];
			}	
		}
		
		int pos = 0;
		
		txb[pos++] = SYNC_BYTE_1;
		txb[pos++] = SYNC_BYTE_2;
		txb[pos++] = cmd;
		
		if( payload != null && payload.length > 0 )
		{
			for( int i = 0; i < payload.length; i++ )
			{
				txb[pos++] = payload[i];
			}
		}		
		while( pos < txb.length )
		{
			txb[pos++] = 0;
		}
		
		Log.i(TAG," cmd = " +cmd);
		
		// When not connected the frame is built but only logged, never written.
		if (Connected == false)
		{
			app.logNewMessage(FileName+", SendCommand - Connected ="+Connected);
		}	
		else if ( AccMode  == MainActivity.COMMUNICATION_MODES.AOA)
		{
			accessoryManager.write(txb);
			app.logNewMessage(FileName+", called write to accessory. ");
		}	
		else if( AccMode  == MainActivity.COMMUNICATION_MODES.HID)
		{	
			
			// Only the reset command changes the host manager's what; other commands leave its
			// last value.
			if(cmd == CMD_ResetDeviceStates)
			{
				usbHostManager.what = CMD_ResetDeviceStates; 
			}	
			
			usbHostManager.data = txb;
			usbHostManager.startCommThread();
			
			E100USBHost.write = true;
			E100USBHost.read = false;
			
			app.logNewMessage(FileName+", Just set the flags to HID write-Read thread; write ="+E100USBHost.write+"; read="+E100USBHost.read+"; what="+usbHostManager.what);
		}
		else // Bluetooth
		{
			Log.i(TAG,"Sending Over BT " + bytesToHex(txb));
			E100xBTService.write(txb);
		}	
	}
	
	/**
	 * Reads the unescaped frame of the given length and chooses the reply, by default
	 * CMD_GetNextFrame so the device keeps streaming. Record sub-frames close, open or append to
	 * the output file, NoOfRecords identifies the device, NoMoreRecords ends the transfer, and a
	 * delete reply maps to 38.
	 */
	private int E100ProtocolProcessNewFrame(int length)
	{
		int newCmd = CMD_GetNextFrame;
		
		switch(mFrameBuffer[1])
		{
		case RESP_NewFrame: //Record data
			if( mFrameBuffer[2] == RESP_ID_NewRecord && mFrameBuffer[3] == RESP_ID_EndOfFile )
			{
				// A record whose file could not be made or written is not counted, sent or deleted:
				// it stays on the recorder.
				if( os == null )
				{
					app.logNewMessage(FileName+", record not saved on the phone, kept on the recorder ="+mCurrentRecordName);
					break;
				}
				Log.i(TAG,"Closing file");
				try
				{
					os.flush();
					os.close();
					if( os_debug != null )
					{
						os_debug.flush();
						os_debug.close();
						Log.e(TAG, "Closing Debug File");
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				NoOfFilesCopied += 1;//Just finished copying one File;
				
				FilesCopied.add(mCurrentRecordName.toUpperCase(Locale.ENGLISH));
				
				mHandleToParent.obtainMessage(E100USBPhi.MSG_NEW_RECORD_RXED,0,0,mCurrentRecordName).sendToTarget();
				
				Log.i(TAG,"Done!");
				//Send command to delete the XML file, if both the files exist on CF/SD card.
				if( AutoDeleteRecordsAfterCopy == true )
				{			
					if( DeviceType == DeviceTypes.E100L)
					{	
						// For E100L both halves must be saved first, e.g. "ABCD1234.ECG" needs
						// "ABCD1234.XML" and "ABCD1234.ECG" in FilesCopied.
						if( FilesCopied.contains((mCurrentRecordName.substring(0, 8)+".XML")) &&
							FilesCopied.contains((mCurrentRecordName.substring(0, 8)+".ECG")))
						{
							newCmd = CMD_DeleteRecord;
							app.logNewMessage(FileName+", sending delete cmd for E100L file ="+mCurrentRecordName);
						}
					}
					else
					{   
						// E100: delete irrespective of whether both XML & ECG exist or not
						newCmd = CMD_DeleteRecord;
						app.logNewMessage(FileName+", sending delete cmd for E100 file ="+mCurrentRecordName);
					}	
				}
				
				break;
			}
			
			
			// length >= 19 guarantees the 12 name bytes at offsets 7 to 18 are inside the frame.
			if( mFrameBuffer[2] == RESP_ID_NewRecord && mFrameBuffer[3] == RESP_ID_FileName && length >= 19)
			{
				char tmpname[] = new char[12];
				
				for( int i = 0; i< 12; i++ )
				{
					tmpname[i] = (char) mFrameBuffer[i+7];
				}
				
				mCurrentRecordName = new String(tmpname);
				Log.i(TAG,"Opening File" + mCurrentRecordName);
				
				try
				{
					File baseDir = mAppContext.getExternalFilesDir(null);
					File file = new File(baseDir, mCurrentRecordName); // app's external files directory
					// Canonical containment rejects a name such as "../x" that leaves the
					// directory; the FileNotFoundException lands in the catch below, so os stays
					// null, data frames are only logged, and the end frame keeps that record on
					// the recorder.
					if( !isInsideDirectory(baseDir != null ? baseDir : new File("").getAbsoluteFile(), file) )
					{
						throw new FileNotFoundException(mCurrentRecordName);
					}
					if( os != null )
					{
						os.close(); // a record cut short before its end frame
					}
					os = new FileOutputStream(file);//Open a file stream - back up the entire COM stream data
					app.logNewMessage(FileName+", Created file ="+mCurrentRecordName+" on mobile phone. os ="+os+", file ="+file);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					os = null;
				}
					
				Log.i(TAG,"Opened file name:" + mCurrentRecordName);
			}
			else if( mFrameBuffer[2] == RESP_ID_NewRecord && mFrameBuffer[3] == RESP_ID_FileFirst)  //First Frame
			{
				// Data starts at offset 7, so only frames longer than 7 carry bytes to write.
				if( length > 7 )
				{
					try 
					{
						if( os != null )
						{
							os.write(mFrameBuffer, 7, length-7);//Already Checked LEn for length-7 < 0
							if( os_debug != null )
							{
								os_debug.write(mFrameBuffer, 7, length-7);//Already Checked LEn for length-7 < 0
							}
						}
						else
						{
							Log.e(TAG, "File Stream not open yet");
						}
					} 
					catch (IOException e) 
					{
						Log.e(TAG, "IO Exception during write");
						e.printStackTrace();
						// the record is only partly on the phone: its stream is dropped
						try { os.close(); } catch (IOException e2) { }
						os = null;
					}
				}
			}
			else if( mFrameBuffer[2] == RESP_ID_NewRecord && mFrameBuffer[3] == RESP_ID_FileMiddle)  //Mid Frame
			{
				if( length > 7 )
				{
					try 
					{
						if( os != null )
						{
							os.write(mFrameBuffer, 7, length-7);//Already Checked LEn for length-7 < 0
							if( os_debug != null )
							{
								os_debug.write(mFrameBuffer, 7, length-7);//Already Checked LEn for length-7 < 0
							}
						}
						else
						{
							Log.e(TAG, "File Stream not open yet");
						}
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						// the record is only partly on the phone: its stream is dropped
						try { os.close(); } catch (IOException e2) { }
						os = null;
					}
				}
			}
			else if( mFrameBuffer[2] == RESP_ID_NoMoreRecords)
			{
				Log.i(TAG,"SD card is Empty");
				mHandleToParent.obtainMessage(E100USBPhi.MSG_ALL_RECORDS_RXED).sendToTarget();
				app.logNewMessage(FileName+" SD card is Empty, communicated same to parent.");
				FileTransferComplete = true;
				UploadHIDActivity.HIDUploadComplete = true;
			}
			else if( mFrameBuffer[2] == RESP_ID_NoOfRecords)//First command response, device identification
			{
				analyzeFirstFrame();
				newCmd = 15; // check device activation
				app.logNewMessage(FileName+" new CMD = CMD_CheckDeviceActivation");
			}
			else
			{
				Log.i(TAG,"Dummy");
			}
			break;
		case RESP_DeleteRecord:
			// length >= 14 ensures the 12 name bytes at offsets 2 to 13 are present; the name is
			// only logged.
			if( length >= 14 )
			{
				char[] delName = new char[12];
				
				for( int j = 0; j < 12; j++ )
				{
					delName[j] = (char) mFrameBuffer[j+2];
				}
				
				app.logNewMessage(FileName+", RESP_DeleteRecord, temp ="+delName.toString()+"; Before newCmd ="+newCmd);
				
				newCmd = 38; // delete response received
				app.logNewMessage(FileName+", RESP_DeleteRecord, temp ="+delName.toString()+"; After newCmd ="+newCmd);
			}
			break;
		default:
			Log.i(TAG, "Unknown Command");
			break;
		}
		// Counts every processed frame, whatever its type.
		mFrameNumber++;
		
		app.logNewMessage(FileName+", newCmd = "+newCmd);
		return newCmd;
	}

	/**
	 * Reads the device identity from the NoOfRecords reply: the serial number is 17 bytes decoded
	 * with the platform charset, and the counts are little-endian, e.g. bytes 0x10, 0x01 give 16 +
	 * 1*256 = 272, halved to 136 records on an E100L.
	 */
	private void analyzeFirstFrame()
	{
		if( mFrameBuffer.length > C_OFFSET_HW_VERSION)
		{
			DeviceSerialNumber = new String(mFrameBuffer,C_OFFSET_SNO,C_LEN_SNO);
			Log.i(TAG,"Serial Number =" + DeviceSerialNumber);
			app.logNewMessage(FileName+", Serial Number ="+DeviceSerialNumber);
			
			// Serial number starting with "ASC13" identifies an E100L
			if( ((mFrameBuffer[C_OFFSET_SNO] == 65 ) && (mFrameBuffer[C_OFFSET_SNO+1] == 83 ))
				&& ( mFrameBuffer[C_OFFSET_SNO+2] == 67) && (mFrameBuffer[C_OFFSET_SNO+3] == 49 )
				&& ( mFrameBuffer[C_OFFSET_SNO+4] == 51))
				
			{
				DeviceType = DeviceTypes.E100L;
				NoOfEventRecords = (mFrameBuffer[C_OFFSET_EV_FILE_CNT] & 0xFF) + (mFrameBuffer[C_OFFSET_EV_FILE_CNT+1] & 0xFF) * 256;
				NoOfLoopRecords = (mFrameBuffer[C_OFFSET_LOOP_FILE_CNT] & 0xFF) + (mFrameBuffer[C_OFFSET_LOOP_FILE_CNT+1] & 0xFF) * 256; 
				NoOfEventRecords /= 2;// each record consists of an XML and an ECG file
				NoOfLoopRecords /= 2;// each record consists of an XML and an ECG file
				Log.i(TAG,"Device Type == E100L");
				app.logNewMessage(FileName+", Device Type == E100L");
			}
			else
			{
				DeviceType = DeviceTypes.E100;
				NoOfEventRecords = (mFrameBuffer[C_OFFSET_EV_FILE_CNT] & 0xFF) + (mFrameBuffer[C_OFFSET_EV_FILE_CNT+1] & 0xFF) * 256;
				NoOfLoopRecords = 0;
				Log.i(TAG,"Device Type == E100");
				app.logNewMessage(FileName+", Device Type == E100");
			}
			// On an E100 the loop count is 0, so the total equals the event count.
			TotalFilesOnDevice = (NoOfEventRecords + NoOfLoopRecords);
			
			
			// Copies up to 15 bytes until a '#'; i is then the text length, so reusing versionText
			// for the hardware version reads only the bytes just written.
			byte[] versionText = new byte[15];
			int i;
			for(i = 0; i < versionText.length; i++)
			{
				if( mFrameBuffer[i+C_OFFSET_FW_VERSION] != '#')
				{
					versionText[i] = mFrameBuffer[i+C_OFFSET_FW_VERSION];
				}
				else
				{
					break;
				}
			}
			DeviceFWVersion = new String(versionText,0,i);
			Log.i(TAG,"Firmware Version =" + DeviceFWVersion);
			app.logNewMessage(FileName+", Firmware Version ="+DeviceFWVersion);
			
			for(i = 0; i < versionText.length; i++)
			{
				if( mFrameBuffer[i+C_OFFSET_HW_VERSION] != '#')
				{
					versionText[i] = mFrameBuffer[i+C_OFFSET_HW_VERSION];
				}
				else
				{
					break;
				}
			}
			DeviceHWVersion = new String(versionText,0,i);
			Log.i(TAG,"Total No of files = " + String.valueOf(TotalFilesOnDevice));
			app.logNewMessage(FileName+", Total No of files = "+String.valueOf(TotalFilesOnDevice));
		}
		else
		{
			Log.e(TAG,"Couldn't analyze first frame, not enough Data!!");
			app.logNewMessage(FileName+", Couldn't analyze first frame, not enough Data!!");
		}	
	}
	
	/**
	 * Any exception, such as a null context, leaves the result false.
	 */
	public boolean isNetworkAvailable() 
	{
		boolean isNetAvailable = false;
		try
		{
		    ConnectivityManager connectivityManager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    isNetAvailable = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
		}
		catch(Exception e)
		{
			
		}	
	    return isNetAvailable;
	}
	
	/**
	 * Shuts down the link for the current mode, resetting the device first on HID, and clears the
	 * shared instance so the next getInstance builds a new one.
	 */
	public void clear()
	{
		app.logNewMessage(FileName+", accessory="+AccMode+", accessoryManager = "+accessoryManager+", called clear.");
		if( MainActivity.COMMUNICATION_MODES.AOA == AccMode) //AOA Mode
		{
			accessoryManager.disable(mAppContext);
		}	
		else if(MainActivity.COMMUNICATION_MODES.HID == AccMode)
		{	
			SendCommand(CMD_ResetDeviceStates, null);
			usbHostManager.disable(mAppContext);
		}	
		else
		{	
			E100xBTService.closeConnection();
		}	
		
		instance = null;
	}	
	
	/**
	 * Adding the separator before the prefix test keeps "/a/bc/x" from passing as inside "/a/b"; a
	 * path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file)
	{
		try
		{
			String base = dir.getCanonicalPath();
			if( !base.endsWith(File.separator) )
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Each byte becomes two upper-case hex digits, e.g. (byte)0xA5 masks to 165, giving 'A' (165
	 * >>> 4 = 10) then '5' (165 & 0x0F).
	 */
	public static String bytesToHex(byte[] bytes) 
	{
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	private static final String TAG ="DeviceE100x";
	
}
