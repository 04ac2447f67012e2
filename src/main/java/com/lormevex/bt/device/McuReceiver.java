/*
 * Maps MCU key codes to BtDevice commands: dial, end call, play/pause, next and previous track.
 */
package com.lormevex.bt.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


public class McuReceiver extends BroadcastReceiver {

	/**
	 * This field is static, so setDevice on any instance sets it for all, and it must be set
	 * before a mapped key arrives.
	 */
	private static BtDevice m_pBt = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		int[] readMcuData = bundle.getIntArray("McuReadData");
		// This is read before the action check, so every incoming array needs at least six
		// elements.
		int keyValue = readMcuData[5];
		
		if (intent.getAction().equals("com.lormevex.device.McuReadKeyToApp")) {
			switch (keyValue) {
			case 14:
				m_pBt.DialOneCall("");
				break;
			case 15:
				m_pBt.EndTalk();
				break;
			case 17:
				m_pBt.PlayPause();
				break;
			case 20:
				m_pBt.NextMusic();
				break;
			case 21:
				m_pBt.PrevMusic();
				break;
			default:
				break;
			}
		} else if (intent.getAction().equals("com.lormevex.device.McuReadUartToSource")) {
		}


	}
	
	public void setDevice( BtDevice p) {
		m_pBt = p;
	}
}
