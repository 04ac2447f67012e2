/*
 * Hosts the five-tab Bluetooth UI and routes module events into it. onCreate builds a BtDevice and
 * hands it to each tab view. It also registers three receivers, one of which is given this
 * activity, so module status and text come back through UpdateBtStatus and handleModuleText.
 * strBtStatus is the shared state: those two methods write it, while setCurrTabState, the
 * enable/disable helpers and the tab views read it to decide which buttons are usable. mCurrTab
 * records the selected tab, so status changes repaint buttons without moving the user, except call
 * states, which force the phone tab.
 */
package com.lormevex.bt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lormevex.bt.R;
import com.lormevex.bt.device.BtDevice;
import com.lormevex.bt.device.BtReceiver;
import com.lormevex.bt.device.McuReceiver;
import com.lormevex.bt.device.McuSoundReceiver;

public class BluetoothActivity extends Activity implements View.OnClickListener, OnSnapToScreenListener {
	public TabCallog mTabCallog;
	public TabPhone mTabPhone;
	public TabPhoneBook mTabPhoneBook;
	public TabMusic mTabMusic;
	public TabSetting mTabSetting;
	private Button mBtnPhone, mBtnCallog, mBtnPhonebook, mBtnMusic, mBtnSetting;
	private ScrollLayout mScrollLayout;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	// record current selected tab index
	private int mCurrTab = 0;

	/**
	 * Static, so it is shared by all instances of this activity and replaced by each onCreate; the
	 * dialog's OK button reads this field at click time.
	 */
	private static BtDevice m_pBt = null;
	private BtReceiver m_pBtReceiver = null;
	private McuReceiver m_pMcuReceiver = null;
	private McuSoundReceiver m_pMcuSoundReceiver = null;
	
	private String deviceAddress = "00";
	
	/**
	 * Holds "00" until a JH message supplies the connected device's address; onClick compares it
	 * with the stored pairAddress to decide whether a full phonebook sync is needed.
	 */
	private String connectDeviceAddress = "00";
	
	/**
	 * Starts as BT_UNLINK, so until a status arrives the UI behaves as unlinked, with call log,
	 * phonebook and music shown disabled.
	 */
	public String strBtStatus = "BT_UNLINK";
	
	public Dialog dialog;
	private AlertDialog.Builder builder;
	public Dialog openDialog;
	private AlertDialog.Builder openBuilder;
	
	public Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mScrollLayout = (ScrollLayout) findViewById(R.id.tabs_context);
		
		// The "btinfo" file is also read by ELALinkReceiver, so the "name" key written from MM
		// messages is shared between the two classes.
		sp = this.getSharedPreferences("btinfo", Context.MODE_PRIVATE);
		editor = sp.edit();

		m_pBt = new BtDevice(this);
		m_pBtReceiver = new BtReceiver();
		m_pBtReceiver.setBTContext(this);
		m_pMcuReceiver = new McuReceiver();
		m_pMcuSoundReceiver = new McuSoundReceiver();
		
		m_pMcuReceiver.setDevice(m_pBt);

		// McuReadUartToSource is in both mcuFilter and mcuSourceFilter, so one such broadcast
		// reaches both McuReceiver and McuSoundReceiver.
		IntentFilter btDataFilter = new IntentFilter("com.lormevex.model.btsenddata");
		IntentFilter mcuFilter = new IntentFilter();
		mcuFilter.addAction("com.lormevex.device.McuReadKeyToApp");
		mcuFilter.addAction("com.lormevex.device.McuReadUartToSource");
		IntentFilter mcuSourceFilter = new IntentFilter("com.lormevex.device.McuReadUartToSource");

		// These three registrations are undone in onDestroy, which must unregister exactly these
		// receiver objects.
		this.registerReceiver(m_pBtReceiver, btDataFilter);
		this.registerReceiver(m_pMcuReceiver, mcuFilter);
		this.registerReceiver(m_pMcuSoundReceiver, mcuSourceFilter);

		mBtnPhone = (Button) findViewById(R.id.tab_phone);
		mBtnCallog = (Button) findViewById(R.id.tab_callog);
		mBtnPhonebook = (Button) findViewById(R.id.tab_phonebook);
		mBtnMusic = (Button) findViewById(R.id.tab_music);
		mBtnSetting = (Button) findViewById(R.id.tab_setting);

		mBtnPhone.setOnClickListener(this);
		mBtnCallog.setOnClickListener(this);
		mBtnPhonebook.setOnClickListener(this);
		mBtnMusic.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);

		mTabPhone = (TabPhone) findViewById(R.id.phonelayout);
		mTabPhone.setBtDevice(this, m_pBt);
		
		mTabCallog = (TabCallog) findViewById(R.id.calloglayout);
		mTabCallog.setBtDevice(m_pBt);
		
		mTabPhoneBook = (TabPhoneBook) findViewById(R.id.phonebooklayout);
		mTabPhoneBook.setBtDevice(m_pBt);
		
		mTabMusic = (TabMusic) findViewById(R.id.musiclayout);
		mTabMusic.setBtDevice(m_pBt);
		
		mTabSetting = (TabSetting) findViewById(R.id.settinglayout);
		mTabSetting.setBtDevice(m_pBt);
		
		mContext = this;
		
		// Asks to turn Bluetooth on: OK calls openBT, and the other button closes the whole
		// activity. It is built once here and shown by UpdateBtStatus when the status is NO.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warn);
		builder.setMessage(R.string.openbt);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	m_pBt.openBT();
            }
        });
		builder.setNeutralButton(R.string.cancal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	BluetoothActivity.this.finish();
            }
        });
		dialog = builder.create();
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// The check below reads strBtStatus as it stands at this point; while it is still
		// BT_UNLINK the settings tab is forced, so an unlinked device always opens on settings.
		m_pBt.EnterBt();
		m_pBt.GetBtStatus();
		if ("BT_UNLINK".equals(strBtStatus)) {
			mCurrTab = 4;
		}
		setCurrTabState(mCurrTab);
		
		// The phone number comes from the system setting btPhone, and an empty string is used when
		// it is unset, so the phone tab is reset instead of receiving null.
		m_pBt.unMuteMusic();
		String btPhone = Settings.System.getString(this.getContentResolver(), "btPhone");
		if (btPhone == null) {
			btPhone = "";
		}
		mTabSetting.clearDevices();
		showPhoneNum(btPhone);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The device list is cleared here and again in onResume, so each visit starts with an
		// empty list.
		mTabSetting.clearDevices();
	}
	
	/**
	 * Only repaints tab button backgrounds for the given index; enabling and disabling are done by
	 * SetCutDisable and SetConnectEnable. Tabs 0 and 4 depend on strBtStatus: BT_LINKED and
	 * BT_TALKEXIT show the other tabs as usable, and any other status shows call log, phonebook
	 * and music as disabled. Indexes outside 0 to 4 change nothing.
	 */
	private void setCurrTabState(int tabIndex) {
		switch (tabIndex) {
		case 0: // current screen phone, turn to phone button image
			if (strBtStatus.equals("BT_LINKED")) {
				mBtnPhone.setBackgroundResource(R.drawable.tab_phone_p);
				mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_change);
				mBtnPhonebook.setBackgroundResource(R.drawable.tab_phonebook_change);
				mBtnMusic.setBackgroundResource(R.drawable.tab_music_change);
				mBtnSetting.setBackgroundResource(R.drawable.tab_setting_change);
			} else if ("BT_TALKEXIT".equals(strBtStatus)) {
				mBtnPhone.setBackgroundResource(R.drawable.tab_phone_p);
				mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_change);
				mBtnPhonebook.setBackgroundResource(R.drawable.tab_phonebook_change);
				mBtnMusic.setBackgroundResource(R.drawable.tab_music_change);
				mBtnSetting.setBackgroundResource(R.drawable.tab_setting_change);
			} else {
				mBtnPhone.setBackgroundResource(R.drawable.tab_phone_p);
				mBtnSetting.setBackgroundResource(R.drawable.tab_setting_change);
				mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_diable);
				mBtnPhonebook.setBackgroundResource(R.drawable.tab_phone_book_disable);
				mBtnMusic.setBackgroundResource(R.drawable.tab_music_disable);
			}
			break;

		case 1: // current screen Callog, turn to Callog button image
			mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_p);
			mBtnPhone.setBackgroundResource(R.drawable.tab_phone_change);
			mBtnPhonebook.setBackgroundResource(R.drawable.tab_phonebook_change);
			mBtnMusic.setBackgroundResource(R.drawable.tab_music_change);
			mBtnSetting.setBackgroundResource(R.drawable.tab_setting_change);
			break;

		case 2: // current is phonebook, turn to phonebook button image
			mBtnPhonebook.setBackgroundResource(R.drawable.tab_phone_book_p);
			mBtnPhone.setBackgroundResource(R.drawable.tab_phone_change);
			mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_change);
			mBtnMusic.setBackgroundResource(R.drawable.tab_music_change);
			mBtnSetting.setBackgroundResource(R.drawable.tab_setting_change);
			break;
			
		case 3: // current is music, turn to music button image
			mBtnMusic.setBackgroundResource(R.drawable.tab_music_p);
			mBtnPhone.setBackgroundResource(R.drawable.tab_phone_change);
			mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_change);
			mBtnPhonebook.setBackgroundResource(R.drawable.tab_phonebook_change);
			mBtnSetting.setBackgroundResource(R.drawable.tab_setting_change);
			break;
			
		case 4: // current is setting, turn to setting button image
			if (strBtStatus.equals("BT_LINKED")) {
				mBtnSetting.setBackgroundResource(R.drawable.tab_setting_p);
				mBtnPhone.setBackgroundResource(R.drawable.tab_phone_change);
				mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_change);
				mBtnPhonebook.setBackgroundResource(R.drawable.tab_phonebook_change);
				mBtnMusic.setBackgroundResource(R.drawable.tab_music_change);
			} else if ("BT_TALKEXIT".equals(strBtStatus)) {
				mBtnPhone.setBackgroundResource(R.drawable.tab_phone_change);
				mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_change);
				mBtnPhonebook.setBackgroundResource(R.drawable.tab_phonebook_change);
				mBtnMusic.setBackgroundResource(R.drawable.tab_music_change);
				mBtnSetting.setBackgroundResource(R.drawable.tab_setting_p);
			} else {
				// Unlike the other cases, this branch also scrolls to screen 4, keeping settings
				// visible while unlinked.
				mScrollLayout.setToScreen(4);
				mBtnSetting.setBackgroundResource(R.drawable.tab_setting_p);
				mBtnPhone.setBackgroundResource(R.drawable.tab_phone_change);
				mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_diable);
				mBtnPhonebook.setBackgroundResource(R.drawable.tab_phone_book_disable);
				mBtnMusic.setBackgroundResource(R.drawable.tab_music_disable);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Applies a status token to the buttons, tab views and broadcasts, then repaints for mCurrTab.
	 * "NO" disables call log, phonebook and music, sends the unlink broadcast and shows the
	 * open-Bluetooth dialog; "BT_UNLINK" does the same but cancels the dialog. BT_LINKING and
	 * BT_PAIROK only store the token, update the phonebook tab and repaint. BT_TALKING, BT_DAILING
	 * and BT_INCOMING set mCurrTab to 0 and disable settings until BT_LINKED, BT_TALKEXIT or an
	 * unlink status enables it again.
	 */
	public void UpdateBtStatus(String status) {
		strBtStatus = status;
		Log.d("BluetoothActivity", strBtStatus);
		if (status.equals("BT_UNLINK") || status.equals("NO")) {
			SetCutDisable();
			mBtnSetting.setEnabled(true);
			mTabPhone.updateStatus(strBtStatus);
			mTabSetting.updateConnectState(strBtStatus);
			Intent intent = new Intent("com.lormevex.bluetooth.unlink");
			sendBroadcast(intent);
			if (status.equals("NO")) {
				showDialog();
			} else {
				disDialog();
			}
		} else if (status.equals("BT_LINKING")) {
		} else if (status.equals("BT_LINKED")) {
			SetConnectEnable();
			mTabSetting.updateConnectState(strBtStatus);
			mTabPhone.updateStatus(strBtStatus);
			Intent intent = new Intent("com.lormevex.bluetooth.linked");
			sendBroadcast(intent);
		} else if (status.equals("BT_TALKEXIT")) {
			SetConnectEnable();
			mTabPhone.updateStatus(strBtStatus);
			mTabPhone.updatePhoneNum("");
		} else if (status.equals("BT_PAIROK")) {

		} else if (status.equals("BT_TALKING")) {
			mCurrTab = 0;
			mScrollLayout.setToScreen(0);
			SetTalkingDisable();
			SetCutDisable();
			mTabPhone.updateStatus(strBtStatus);
			mBtnSetting.setEnabled(false);
			mBtnSetting.setBackgroundResource(R.drawable.tab_setting_disable);
		} else if (status.equals("BT_DAILING")) {
			mCurrTab = 0;
			mScrollLayout.setToScreen(0);
			SetTalkingDisable();
			SetCutDisable();
			mTabPhone.updateStatus(strBtStatus);
			mBtnSetting.setEnabled(false);
			mBtnSetting.setBackgroundResource(R.drawable.tab_setting_disable);
		} else if (status.equals("BT_INCOMING")) {
			mCurrTab = 0;
			mScrollLayout.setToScreen(0);
			SetTalkingDisable();
			mTabPhone.updateStatus(strBtStatus);
			SetCutDisable();
			mBtnSetting.setEnabled(false);
			mBtnSetting.setBackgroundResource(R.drawable.tab_setting_disable);
		}
		// The phonebook tab receives every status, including ones that no branch above handles.
		mTabPhoneBook.updateStatus(strBtStatus);
				
		setCurrTabState(mCurrTab);
	}

	/**
	 * Disables the three tabs that need a link and turns off swiping between screens, so only the
	 * phone and settings buttons still move the view.
	 */
	public void SetCutDisable() {
		mBtnCallog.setEnabled(false);
		mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_diable);
		mBtnPhonebook.setEnabled(false);
		mBtnPhonebook.setBackgroundResource(R.drawable.tab_phone_book_disable);
		mBtnMusic.setEnabled(false);
		mBtnMusic.setBackgroundResource(R.drawable.tab_music_disable);
		mTabPhone.updateStatus(strBtStatus);
		mScrollLayout.setScrollEnabled(false);
	}

	/**
	 * 
	 * @category As long as it is successful to connect bluetooth then the
	 *           buttons will be enabled
	 */
	public void SetConnectEnable() {
		// This also re-enables the settings button that the call statuses disable.
		mBtnCallog.setEnabled(true);
		mBtnCallog.setBackgroundResource(R.drawable.tab_calllog_change);
		mBtnPhonebook.setEnabled(true);
		mBtnPhonebook.setBackgroundResource(R.drawable.tab_phonebook_change);
		mBtnMusic.setEnabled(true);
		mBtnMusic.setBackgroundResource(R.drawable.tab_music_change);
		mTabPhone.updateStatus(strBtStatus);
		mScrollLayout.setScrollEnabled(true);
		mBtnSetting.setEnabled(true);
		mBtnSetting.setBackgroundResource(R.drawable.tab_setting_change);
	}

	public void SetTalkingDisable() {
		mTabPhone.updateStatus(strBtStatus);
	}
	
	public void showPhoneNum(String phoneNum) {
		mTabPhone.updatePhoneNum(phoneNum);
	}
	
	/**
	 * @param text message from the bluetooth module, led by a two-letter command
	 * 
	 * MM: device name
	 * MN: device pin code
	 * SA: ignored
	 * MF: auto-connect and auto-answer settings
	 * S: hfp and a2dp state
	 * IS: request the bluetooth state again
	 * PC: phonebook sync completed
	 * SP: ignored
	 * JH: connected device address
	 * IZ: paired device address
	 * IC: incoming phone number
	 * ID: dialing phone number 
	 *
	 */
	public void handleModuleText(String text) {
		// The first two characters select the handler, so text shorter than two characters makes
		// substring throw. SA and SP are tested before the generic S branch; otherwise their
		// second letter would be parsed as a digit and throw NumberFormatException.
		String command = text.substring(0, 2);
		if ("MM".equals(command)) {
			mTabSetting.deviceName.setText(text.substring(2));
			editor.putString("name", text.substring(2));
			editor.commit();
		} else if ("MN".equals(command)) {
			mTabSetting.deviceCode.setText(text.substring(2));
		} else if ("SA".equals(command)) {
		} else if ("IZ".equals(command)) {
			deviceAddress = text.substring(2);
		} else if ("JH".equals(command)) {
			connectDeviceAddress = text.substring(2);
			mTabSetting.setConnectedDeviceAddress(connectDeviceAddress);
		} else if ("SP".equals(command)) {
		} else if (command.startsWith("S")) {
			// Layout is S, then an hfp digit, then an a2dp digit. For "S30", hfp is 3, the status
			// becomes BT_LINKED, and UpdateBtStatus enables the tabs. Codes 0 and 2 leave
			// strBtStatus unchanged, so UpdateBtStatus simply reapplies the current status.
			int hfpStatus = Integer.parseInt(text.substring(1, 2));
			int a2dpStatus = Integer.parseInt(text.substring(2, 3));
			switch (hfpStatus) {
			case 0://BT_UNLINK
				break;
			case 1://disable
				strBtStatus = "BT_UNLINK";
				break;

			case 2://BT_LINKING
				break;

			case 3://BT_LINKED
				strBtStatus = "BT_LINKED";
				break;

			case 4://BT_DAILING
				strBtStatus = "BT_DAILING";
				mScrollLayout.setToScreen(0);
				break;

			case 5://BT_INCOMING
				strBtStatus = "BT_INCOMING";
				mScrollLayout.setToScreen(0);
				break;

			case 6://BT_TALKING
				strBtStatus = "BT_TALKING";
				mScrollLayout.setToScreen(0);
				break;

			default:
				break;
			}
			// Runs for every S message, so the call states also get the phone-tab switch and
			// button changes made by UpdateBtStatus.
			UpdateBtStatus(strBtStatus);
			switch (a2dpStatus) {
			default:
				break;
			}
		} else if ("IS".equals(command)) {
			m_pBt.GetBtStatus();
		} else if ("MF".equals(command)) {
			// Each flag is one digit after MF: "MF10" gives autoConn 1 and autoCall 0.
			int autoConnStatus = Integer.parseInt(text.substring(2, 3));
			int autoCallStatus = Integer.parseInt(text.substring(3, 4));
			mTabSetting.initSettingData(autoConnStatus, autoCallStatus);
		} else if ("PC".equals(command)) {
			mTabPhoneBook.syncBookCompleted();
		} else if ("IC".equals(command) || "ID".equals(command)) {
			// The number starts at index 4, skipping two characters after the command; text
			// shorter than four characters makes substring throw.
			showPhoneNum(text.substring(4));
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch records the tab in mCurrTab and scrolls to its screen; setCurrTabState then
		// repaints the buttons to match.
		switch (v.getId()) {
		case R.id.tab_phone:
			mCurrTab = 0;
			mScrollLayout.setToScreen(0);
			break;
		case R.id.tab_callog:
			mCurrTab = 1;
			mScrollLayout.setToScreen(1);
			break;
		case R.id.tab_phonebook:
			mCurrTab = 2;
			mScrollLayout.setToScreen(2);
				// Loading runs only when no sync is in progress. A full sync starts when the
				// connected address differs from the stored pairAddress, or when no contacts set
				// is stored; the new address is saved first. Otherwise contacts are loaded from
				// storage. Example: the first visit after connecting a different phone sees a new
				// address, so it syncs from the phone.
				if (!mTabPhoneBook.currentSyncBookState) {
					if (!connectDeviceAddress.equals(sp.getString("pairAddress", "")) || sp.getStringSet("contacts", null) == null) {//to judge different paired device
						editor.putString("pairAddress", connectDeviceAddress);
						editor.commit();
						mTabPhoneBook.syncPhoneBook();
					} else {
						mTabPhoneBook.syncBookForStorage();
					}
				}
			break;
		case R.id.tab_music:
			mCurrTab = 3;
			mScrollLayout.setToScreen(3);
			break;
		case R.id.tab_setting:
			mCurrTab = 4;
			mScrollLayout.setToScreen(4);
			break;
		default:
			break;
		}
		setCurrTabState(mCurrTab);
	}
	
	/**
	 * Recreates the dialog from the builder if the public field has been set to null.
	 */
	public void showDialog() {
		if (dialog == null) {
			dialog = builder.create();
		}
		dialog.show();
	}
	
	/**
	 * Called on every BT_UNLINK status, whether or not the dialog is currently showing.
	 */
	public void disDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the three receivers registered in onCreate, so none stays attached after the
		// activity is gone.
		unregisterReceiver(m_pBtReceiver);
		unregisterReceiver(m_pMcuReceiver);
		unregisterReceiver(m_pMcuSoundReceiver);
		super.onDestroy();
	}
	
}
