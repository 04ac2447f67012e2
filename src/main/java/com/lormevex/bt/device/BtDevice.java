/*
 * Turns UI and key actions into broadcasts. Most methods call SendDataToBroadCast(int, String)
 * with a fixed command number and an optional string, carried as the extras btwparam and btlparam,
 * which are the keys BtReceiver reads. EnterBt, enterOther, GotoHome and toTalking instead build
 * framed int arrays and send them through SendDataToBroadCast(int[]) under SERIAL_MCU_ACTION. Each
 * call sends one broadcast and returns without reading any reply.
 */
package com.lormevex.bt.device;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BtDevice {

	public final static String SERIAL_MCU_ACTION = "com.lormevex.device.McuWriteUart";
	public final static String SERIAL_MCU_DATA = "McuWriteData";
	public final static String SERIAL_BT_ACTION = "com.lormevex.device.BtWriteUart";
	public final static String SERIAL_BT_DATA = "BtWriteData";
	/**
	 * Both send methods check this field, so a null context turns every command into a silent
	 * no-op.
	 */
	private Context m_context = null;
	
	public BtDevice( Context context ) {
		m_context = context;
	}
	
	/**
	 * Sends a command number with a string argument; the argument-less commands in this class pass
	 * an empty string, so btlparam is present for them.
	 */
	public void SendDataToBroadCast( int param, String value) {
		if (m_context != null) {
			Intent mIntent = new Intent();
			mIntent.setAction("com.lormevex.model.btwritedata");
			mIntent.putExtra("btwparam", param);
			mIntent.putExtra("btlparam", value);
			m_context.sendBroadcast(mIntent);
			Log.d("TabPhone", "sendDataToBroadCast... to bt "+param);
		}
	}
	
	// Sends a raw frame to the MCU over the serial bridge
	public void SendDataToBroadCast( int[] value) {
		if (m_context != null) {
			Intent mIntent = new Intent();
			mIntent.setAction(SERIAL_MCU_ACTION);
			mIntent.putExtra(SERIAL_MCU_DATA, value);
			m_context.sendBroadcast(mIntent);
		}
	}
	
	public void EnterBt() {
		// Frame layout shared by the four frame builders: a 0x5A 0xA5 header, then data[2] equal
		// to the count of elements after it, checksum included (here 4: data[3] to data[6]).
		int[] data = new int[7];
		data[0] = 0x5A;
		data[1] = 0xA5;
		data[2] = 0x04;
		data[3] = 0x06;
		data[4] = 0x0F;
		data[5] = 0x0F;
		// checksum: negated sum of every byte after the 0x5A 0xA5 header
		data[6] = 0x00 - data[2] - data[3] - data[4] - data[5];
		SendDataToBroadCast( data);
	}
	
	public void enterOther() {
		int[] data = new int[6];
		data[0] = 0x5A;
		data[1] = 0xA5;
		data[2] = 0x03;
		data[3] = 0x06;
		data[4] = 0x43;
		// Same checksum rule: 0 - 3 - 6 - 67 = -76.
		data[5] = 0x00 - data[2] - data[3] - data[4];
		SendDataToBroadCast( data);
	}

	public void GotoHome() {
		int[] data = new int[8];
		data[0] = 0x5A;
		data[1] = 0xA5;
		data[2] = 0x05;
		data[3] = 0x03;
		// data[4] and data[5] stay at Java's default 0 but still enter the checksum: 0 - 5 - 3 - 0
		// - 0 - 1 = -9.
		data[6] = 0x01;
		data[7] = 0x00 - data[2] - data[3] - data[4] - data[5] - data[6];
		SendDataToBroadCast( data);
	}
	
	public void toTalking() {
		int[] data = new int[6];
		data[0] = 0x5A;
		data[1] = 0xA5;
		data[2] = 0x03;
		data[3] = 0x29;
		data[4] = 0x02;
		// Same checksum rule: 0 - 3 - 41 - 2 = -46.
		data[5] = 0x00 - data[2] - data[3] - data[4];
		SendDataToBroadCast( data);
	}
	
	
	public void ConnectToHandset() {
		SendDataToBroadCast( 0x66, "");
	}
	
	public void DisconnectFromHandset() {
		SendDataToBroadCast( 0x65, "");
	}

	public void DialOneCall(String num) {
		SendDataToBroadCast( 0x67, num);
	}
	
	public void SendDTMF(String num) {
		SendDataToBroadCast( 0x68, num);
	}

	public void EndTalk() {
		SendDataToBroadCast( 0x69, "");
	}

	public void Redial() {
		SendDataToBroadCast( 0x6a, "");
	}
	
	public void TransferAudio() {
		SendDataToBroadCast( 0x6b, "");
	}
	
	public void GetBtStatus() {
		SendDataToBroadCast( 0x6c, "");
	}
	
	public void GetA2DPStatus() {
		SendDataToBroadCast( 0xd1, "");
	}

	public void GetPinCode() {
		SendDataToBroadCast( 0xca, "");
	}
	
	public void setLocalName(String localName) {
		SendDataToBroadCast(0xc8,localName);
	}
	
	public void resetBt() {
		SendDataToBroadCast(0x1f7, "");
	}

	public void SetPinCode(String code) {
		SendDataToBroadCast( 0xc9, code);
	}

	public void EnableAutoAnswer() {
		SendDataToBroadCast( 0xcb, "");
	}

	public void GetAutoAnswer() {
		SendDataToBroadCast( 0xcc, "");
	}

	public void EnableAutoConn() {
		SendDataToBroadCast( 0xcd, "");
	}

	public void GetAutoConn() {
		SendDataToBroadCast( 0xce, "");
	}
	

	public void PlayPause() {
		SendDataToBroadCast( 0x12d,"");
	}
	
	public void StopMusic() {
		SendDataToBroadCast( 0x12e, "");
	}

	public void PrevMusic() {
		SendDataToBroadCast( 0x12f, "");
	}

	public void NextMusic() {
		SendDataToBroadCast( 0x130, "");
	}	
	
	public void muteMusic() {
		SendDataToBroadCast( 0x131, "");
	}	
	
	public void unMuteMusic() {
		SendDataToBroadCast( 0x132, "");
	}
	
	public void getCurrMusicStatus() {
		SendDataToBroadCast( 0x133, "");
	}	
	
	
	public void GetCalls(String type) {
		SendDataToBroadCast(  0x191, type);
	}
	
	/**
	 * The index travels as decimal text, for example 3 becomes "3", because this channel carries
	 * only a string argument.
	 */
	public void DialOneCallFromCalls(int index) {
		SendDataToBroadCast(  0x192, String.valueOf(index));
	}
	
	
	public void GetBook() {
		SendDataToBroadCast( 0x1f5, "");
	}
	
	public void DialOneCallFromBook(int index) {
		SendDataToBroadCast( 0x1f6, String.valueOf(index));
	}
	
	
	
	
	
	/**
	 * Command numbers from here on are written in decimal rather than hex; they still go through
	 * the same int extra.
	 */
	public void beginSearch() {
		SendDataToBroadCast( 6100, "");
	}
	
	public void endSearch() {
		SendDataToBroadCast( 6101, "");
	}
	
	public void getConnDevices() {
		SendDataToBroadCast( 6102, "");
	}
	
	
	/**
	 * The address string is passed unchanged as btlparam.
	 */
	public void pairToDevice(String addr) {
		SendDataToBroadCast(  6103,addr );
	}
	
	public void obdToDevice(String addr) {
		SendDataToBroadCast( 6105,addr);
	}
	
	public void searchSuccess(String addr) {
		SendDataToBroadCast( 6106,addr );
	}
	
	public void deletePairDevice(String addr) {
		SendDataToBroadCast(  6104,addr );
	}
	
	
	
	public void voiceToPhone() {
		SendDataToBroadCast( 6108,"" );
	}
	
	public void voiceToBT() {
		SendDataToBroadCast( 6109,"" );
	}
	
	public void openBT() {
		SendDataToBroadCast( 507, "" );
	}
	
	public void stopBT() {
		SendDataToBroadCast( 506, "" );
	}
}
