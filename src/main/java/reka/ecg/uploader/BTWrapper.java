package reka.ecg.uploader;

/**
 * Process-wide static flag that starts false; this class never sets it.
 */
public class BTWrapper {
	
	/** This variable stores whether the BT transfer is complete or not.*/
	public static boolean BTTransferComplete = false;
	
}
