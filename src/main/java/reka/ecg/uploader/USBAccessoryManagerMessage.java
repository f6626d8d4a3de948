package reka.ecg.uploader;

import android.hardware.usb.UsbAccessory;

/**
 * What E100USBPhi hands to its handler when the accessory is opened.
 */
public class USBAccessoryManagerMessage {

	public enum MessageType {
		READY
	}

	public MessageType type;
	public UsbAccessory accessory;

	public USBAccessoryManagerMessage(MessageType type, UsbAccessory accessory) {
		this.type = type;
		this.accessory = accessory;
	}
}
