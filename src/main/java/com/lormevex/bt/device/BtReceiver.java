/*
 * Receives command broadcasts, reads the btwparam and btlparam extras and dispatches them in
 * HandleData. The targets are the BluetoothActivity set by setBTContext and its tab objects.
 * Command numbers without a case are logged and ignored.
 */
package com.lormevex.bt.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lormevex.bt.activity.BluetoothActivity;

public class BtReceiver extends BroadcastReceiver {
	private Context mContext;
	private BluetoothActivity mainActivity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		// A broadcast without extras makes getExtras return null, and the next line throws; a
		// missing btwparam reads as 0, which matches no case.
		Bundle bundle = intent.getExtras();
		int param = bundle.getInt("btwparam");
		String lparam = bundle.getString("btlparam");
		HandleData(param,lparam);
	}
	
	public void setBTContext(BluetoothActivity context) {
		mainActivity = context;
	}
	
	/**
	 * setBTContext must have run before the first matching command arrives, since every case
	 * dereferences mainActivity.
	 */
	public void HandleData(int param, String lparam) {
		Log.d("BtReceiver", param+"_"+lparam);
		switch (param) {
		case 0x44d:mainActivity.UpdateBtStatus(lparam);break;
		case 0x44e:mainActivity.showPhoneNum(lparam);break;
	
		case 0x835:mainActivity.mTabSetting.updateCodeNum(lparam);break;
		
		case 0x1005:
			mainActivity.mTabCallog.callsSearching(true);
			break;
		case 0x1006:
			mainActivity.mTabCallog.callsSearching(false);
			break;
		case 0x1007:
			mainActivity.mTabCallog.setCallsListData(lparam);
			break;
			
		case 0x13ed:
			mainActivity.mTabPhoneBook.bookSearching(true);
			break;
		case 0x13ee:
			mainActivity.mTabPhoneBook.bookSearching(false);
			break;
		case 0x13ef:
			mainActivity.mTabPhoneBook.addContactsData(lparam);
			break;	
				
			case 6106:
				mainActivity.mTabSetting.hideLoad();
				break;
		
				
			// Both command numbers hand lparam to the same device-list update.
			case 6102:
			case 6103:
				mainActivity.mTabSetting.addDevices(lparam);
				break;
				
			case 6107:
				mainActivity.mTabSetting.cancelProDialog();
				break;
				
			case 5104:
				mainActivity.mTabMusic.notifyCurrStatus(lparam);
				break;
		case 5105:
			mainActivity.handleModuleText(lparam);
			break;
		}
	}
}
