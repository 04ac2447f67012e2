/*
 * When an MCU report has 0x87 at index 3 and 0x0F at index 4, sends back the same seven-element
 * frame that BtDevice.EnterBt builds, broadcast directly under SERIAL_MCU_ACTION.
 */
package com.lormevex.bt.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class McuSoundReceiver extends BroadcastReceiver {

	private BtDevice btDevice;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		btDevice = new BtDevice(context);

		int[] readMcuData = bundle.getIntArray( "McuReadData");
		// Any other report is ignored; the array needs at least five elements for this test.
		if (readMcuData[3] == 0x87 && readMcuData[4] == 0x0F) {
			Intent mIntent = new Intent();
			mIntent.setAction(BtDevice.SERIAL_MCU_ACTION);
			int[] data = new int[7];
			data[0] = 0x5A;
			data[1] = 0xA5;
			data[2] = 0x04;
			data[3] = 0x06;
			data[4] = 0x0F;
			data[5] = 0x0F;
			// checksum: negated sum of every byte after the 0x5A 0xA5 header
			data[6] = 0x00 - data[2] - data[3] - data[4] - data[5];
			mIntent.putExtra(BtDevice.SERIAL_MCU_DATA, data);
			context.sendBroadcast(mIntent);

		}
	}
}
