/*
 * Mutes Bluetooth music when the MCU reports a source, unless it is one of two excluded codes.
 * onReceive builds a fresh BtDevice, reads the source and message from the McuReadData array and
 * passes them to muteMusic.
 */
package com.lormevex.bt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevex.bt.device.BtDevice;

public class SourceReadReveiver extends BroadcastReceiver {

	BtDevice mBtDevice;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mBtDevice = new BtDevice(context);
		Bundle bundle = intent.getExtras();
		// The array must have at least six elements, since indexes 4 and 5 are read.
		int[] value = bundle.getIntArray("McuReadData");
		int source = value[4];
		int msg = value[5];
		muteMusic(context, source, msg);
	}
	
	/**
	 * Relies on mBtDevice having been set by onReceive.
	 */
	public void muteMusic(Context context, int source, int msg) {
		// every source except 0x0F and 0x12 mutes the bluetooth music
		if (source == 0x0F || source == 0x12) {
			return;
		} else {
			mBtDevice.muteMusic();
		}
	}
	

}
