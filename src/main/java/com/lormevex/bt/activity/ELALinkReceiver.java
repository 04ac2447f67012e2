/*
 * Bridges external link broadcasts to the MCU and the music player. A status check queries the
 * Bluetooth state and pauses music. Acquire pauses music, writes a 0x9A frame with value 1 and
 * then a 0x43 frame to the MCU, and answers with acquire.ok. Release and quit write the 0x9A frame
 * with value 0. Bluetooth data with code 1101 becomes an opened or connected broadcast, using the
 * name stored by BluetoothActivity and a stored pin.
 */
package com.lormevex.bt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lormevex.bt.device.BtDevice;

public class ELALinkReceiver extends BroadcastReceiver {
	public static final String SERIAL_MCU_ACTION = "com.lormevex.device.McuWriteUart";
	public static final String SERIAL_MCU_DATA = "McuWriteData";
	/**
	 * Set at the start of every onReceive; sendDataToBroadCast uses it, so the frame helpers work
	 * only while a broadcast is being handled.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String action = intent.getAction();
		if ("net.easyconn.bt.checkstatus".equals(action)) {
			BtDevice m_pBt = new BtDevice(context);
			m_pBt.GetBtStatus();
			pauseMusic(context);
		} else if ("net.easyconn.a2dp.acquire".equals(action)) {
			pauseMusic(context);
			enterELALink();
			Intent i = new Intent();
			i.setAction("net.easyconn.a2dp.acquire.ok");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.sendBroadcast(i);
		} else if ("net.easyconn.a2dp.release".equals(action)) {
			outELALink();
			Intent i = new Intent();
			i.setAction("net.easyconn.a2dp.release.ok");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.sendBroadcast(i);
		} else if ("net.easyconn.quit".equals(action)) {
			outELALink();
		} else if ("com.lormevex.model.btsenddata".equals(action)) {
			Bundle bundle = intent.getExtras();
			int code = bundle.getInt("btwparam");
			String data = bundle.getString("btlparam");
			if (code == 1101) {
				SharedPreferences sp = context.getSharedPreferences("btinfo", Context.MODE_PRIVATE);
				
				// The name comes from "btinfo" and the pin from a separate "bt" file, which
				// defaults to 0000 when unset.
				if (data.equals("BT_UNLINK")) {
					SharedPreferences bt = context.getSharedPreferences("bt", Context.MODE_PRIVATE);
					String pin = bt.getString("pin", "0000");
					Intent i = new Intent();
					i.setAction("net.easyconn.bt.opened");
					i.putExtra("name", sp.getString("name", "Demo Headunit"));
					i.putExtra("pin", pin);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.sendBroadcast(i);
				} else if (data.equals("BT_LINKED")) {
					Intent i = new Intent();
					i.setAction("net.easyconn.bt.connected");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.sendBroadcast(i);
				}
			}
		}
	}
	
	private void enterELALink () {
		// The frame is the header 5A A5, a length, then destination, command, key, value and
		// checksum; length 5 counts the bytes after it. The checksum is zero minus bytes 2 to 6:
		// 0−5−6−0x9A−0−1 = −166, stored as a negative int.
		int[] data = new int[8];
		data[0] = 0x5A;
		data[1] = 0xA5;
		data[2] = 0x05; // len
		data[3] = 0x06; // dest
		data[4] = 0x9A; // cmd
		data[5] = 0x00; // key
		data[6] = 0x01; // value
		data[7] = 0x00 -data[2] -data[3] -data[4] -data[5] -data[6];
		sendDataToBroadCast(data);
		int[] data1 = new int[6];
		data1[0] = 0x5A;
		data1[1] = 0xA5;
		data1[2] = 0x03; // len
		data1[3] = 0x06; // dest
		data1[4] = 0x43; // cmd
		// Three bytes follow the length here; the checksum is 0−3−6−0x43 = −76.
		data1[5] = 0x00 -data1[2] -data1[3] -data1[4];
		sendDataToBroadCast(data1);
	}
	
	private void sendDataToBroadCast(int[] value) {
		Intent mIntent = new Intent();
		mIntent.setAction(SERIAL_MCU_ACTION);
		mIntent.putExtra(SERIAL_MCU_DATA, value);
		context.sendBroadcast(mIntent);
	}
	
	private void outELALink() {
		int[] data = new int[8];
		data[0] = 0x5A;
		data[1] = 0xA5;
		data[2] = 0x05; // len
		data[3] = 0x06; // dest
		data[4] = 0x9A; // cmd
		data[5] = 0x00; // key
		data[6] = 0x00; // value
		// This is the same frame as in enterELALink, but with value 0, so the checksum is −165.
		data[7] = 0x00 -data[2] -data[3] -data[4] -data[5] -data[6];
		sendDataToBroadCast(data);
	}
	
	private void pauseMusic(Context context) {
		Intent i = new Intent();
		i.setAction("com.musicplayer.pause");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.sendBroadcast(i);
	}

}
