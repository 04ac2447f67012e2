/*
 * Dial-pad panel for a Bluetooth hands-free link. Digit keys build a number in phoneNumberStr that
 * is mirrored into mInputNumber, and the action buttons pass dial, end, redial, audio-transfer and
 * connect/disconnect commands to a BtDevice. updateStatus receives link-state strings and enables
 * or greys out the call buttons to match. Its stored copy, strLinkStatus, also decides what the
 * call, break and key buttons do. setBtDevice must be called before any click, since it supplies
 * both the device and the toast shown for an empty number.
 */
package com.lormevex.bt.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevex.bt.R;
import com.lormevex.bt.device.BtDevice;

public class TabPhone extends RelativeLayout implements View.OnClickListener,View.OnLongClickListener {
	private Button mBtnRedial, mBtnDevolve, mBtnBreak, mBtnCall, mBtnEnd,
			mBtnBackspace, mBtnCode1, mBtnCode2, mBtnCode3, mBtnCode4,
			mBtnCode5, mBtnCode6, mBtnCode7, mBtnCode8, mBtnCode9, mBtnCode10,
			mBtnCode11, mBtnCode12;
	private TextView mInputNumber,mBtStatusInfo;
	private BluetoothActivity mainActivity;
	private Toast mToast;
	private BtDevice mBtDevice;
	/**
	 * Latest status from updateStatus, "" until the first update. The break button treats "" as
	 * linked, and the call button treats it as not incoming.
	 */
	private String strLinkStatus = "";
	/**
	 * Working copy of the typed number. Every change to it is followed by setText on mInputNumber,
	 * so the two stay equal.
	 */
	private StringBuffer phoneNumberStr = new StringBuffer();
	
	public TabPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initWidget();
	}

	private void initWidget() {
		mInputNumber = (TextView) findViewById(R.id.input_phonenumber);
		mBtStatusInfo = (TextView) findViewById(R.id.bt_status_info);
		mBtStatusInfo.setVisibility(GONE);
		mBtnRedial = (Button) findViewById(R.id.btn_redial);
		mBtnDevolve = (Button) findViewById(R.id.btn_devolve);
		mBtnBreak = (Button) findViewById(R.id.btn_break);
		mBtnCall = (Button) findViewById(R.id.btn_call);
		mBtnEnd = (Button) findViewById(R.id.btn_callend);
		mBtnBackspace = (Button) findViewById(R.id.btn_back);

		mInputNumber.setOnClickListener(this);
		mBtnRedial.setOnClickListener(this);
		mBtnDevolve.setOnClickListener(this);
		mBtnBreak.setOnClickListener(this);
		mBtnCall.setOnClickListener(this);
		mBtnEnd.setOnClickListener(this);
		mBtnBackspace.setOnClickListener(this);
		mBtnBackspace.setOnLongClickListener(this);
		
		mBtnCode1 = (Button) findViewById(R.id.code_1);
		mBtnCode2 = (Button) findViewById(R.id.code_2);
		mBtnCode3 = (Button) findViewById(R.id.code_3);
		mBtnCode4 = (Button) findViewById(R.id.code_4);
		mBtnCode5 = (Button) findViewById(R.id.code_5);
		mBtnCode6 = (Button) findViewById(R.id.code_6);
		mBtnCode7 = (Button) findViewById(R.id.code_7);
		mBtnCode8 = (Button) findViewById(R.id.code_8);
		mBtnCode9 = (Button) findViewById(R.id.code_9);
		mBtnCode10 = (Button) findViewById(R.id.code_10);
		mBtnCode11 = (Button) findViewById(R.id.code_11);
		mBtnCode12 = (Button) findViewById(R.id.code_12);
		
		mBtnCode1.setOnClickListener(this);
		mBtnCode2.setOnClickListener(this);
		mBtnCode3.setOnClickListener(this);
		mBtnCode4.setOnClickListener(this);
		mBtnCode5.setOnClickListener(this);
		mBtnCode6.setOnClickListener(this);
		mBtnCode7.setOnClickListener(this);
		mBtnCode8.setOnClickListener(this);
		mBtnCode9.setOnClickListener(this);
		mBtnCode10.setOnClickListener(this);
		mBtnCode11.setOnClickListener(this);
		mBtnCode11.setOnLongClickListener(this);
		mBtnCode12.setOnClickListener(this);
		
		// Each inflation starts with an empty number.
		phoneNumberStr = new StringBuffer();
		
	}
	
	public void setBtDevice(BluetoothActivity activity, BtDevice btDevice) {
		mainActivity = activity;
		mBtDevice = btDevice;
		// Built once here with the activity as context, then reused each time a call press is
		// refused.
		mToast = Toast.makeText(mainActivity, R.string.call_error_info, Toast.LENGTH_SHORT);
	}
	
	/**
	 * BT_UNLINK greys out call, end, redial and transfer, and BT_LINKED or BT_TALKEXIT enables all
	 * four. BT_INCOMING enables all but redial, and BT_TALKING or BT_DAILING leaves only end and
	 * transfer enabled. The break button is never disabled, only given a new background. Any other
	 * string leaves the buttons as they are.
	 */
	public void updateStatus(String status) {
		strLinkStatus = status;
		Log.d("TabPhone", "current bt status: " + status);
		if ("BT_UNLINK".equals(strLinkStatus)) {			
			mBtnCall.setEnabled(false);
			mBtnCall.setBackgroundResource(R.drawable.phone_call_disable);					
			mBtnEnd.setEnabled(false);
			mBtnEnd.setBackgroundResource(R.drawable.phone_end_disable);
			
			mBtnRedial.setEnabled(false);
			mBtnRedial.setBackgroundResource(R.drawable.phone_redial_disable);
			mBtnDevolve.setEnabled(false);
			mBtnDevolve.setBackgroundResource(R.drawable.phone_devolve_disable);
				
			mBtnBreak.setBackgroundResource(R.drawable.btn_conn_change);			}
		else if ("BT_LINKED".equals(strLinkStatus) || "BT_TALKEXIT".equals(strLinkStatus)) {
			mBtnCall.setEnabled(true);
			mBtnCall.setBackgroundResource(R.drawable.btn_call_change);					
			mBtnEnd.setEnabled(true);
			mBtnEnd.setBackgroundResource(R.drawable.btn_callend_change);
				
			mBtnRedial.setEnabled(true);
			mBtnRedial.setBackgroundResource(R.drawable.btn_redial_change);
			mBtnDevolve.setEnabled(true);
			mBtnDevolve.setBackgroundResource(R.drawable.btn_devolve_change);
			
			mBtnBreak.setBackgroundResource(R.drawable.bt_break_change);
		}
		else if ("BT_INCOMING".equals(strLinkStatus)) {
			mBtnRedial.setEnabled(false);
			mBtnRedial.setBackgroundResource(R.drawable.phone_redial_disable);
			
			mBtnCall.setEnabled(true);
			mBtnCall.setBackgroundResource(R.drawable.btn_call_change);					
			mBtnEnd.setEnabled(true);
			mBtnEnd.setBackgroundResource(R.drawable.btn_callend_change);

			mBtnDevolve.setEnabled(true);
			mBtnDevolve.setBackgroundResource(R.drawable.btn_devolve_change);
			
			mBtnBreak.setBackgroundResource(R.drawable.bt_break_change);
		}
		else if ("BT_TALKING".equals(strLinkStatus) || "BT_DAILING".equals(strLinkStatus)) {
			
			mBtnRedial.setEnabled(false);
			mBtnRedial.setBackgroundResource(R.drawable.phone_redial_disable);
			
			mBtnCall.setEnabled(false);
			mBtnCall.setBackgroundResource(R.drawable.phone_call_disable);					
			mBtnEnd.setEnabled(true);
			mBtnEnd.setBackgroundResource(R.drawable.btn_callend_change);

			mBtnDevolve.setEnabled(true);
			mBtnDevolve.setBackgroundResource(R.drawable.btn_devolve_change);
			
			mBtnBreak.setBackgroundResource(R.drawable.bt_break_change);
		}
	}
	
	/**
	 * Replaces the whole number rather than appending to it. pn is already a separate String, so
	 * clearing the buffer first still works when pn came from phoneNumberStr itself, as in
	 * SetStringKeyNum.
	 */
	public void updatePhoneNum(String pn) {
		phoneNumberStr.delete(0, phoneNumberStr.length());
		phoneNumberStr.append(pn);
		mInputNumber.setText(phoneNumberStr.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// voiceToPhone runs first in both branches. When unlinked, it runs again before
		// ConnectToHandset; otherwise voiceToBT and DisconnectFromHandset follow. The two tests
		// are opposites, so exactly one branch runs per press.
		case R.id.btn_break:
			mBtDevice.voiceToPhone();
			if ("BT_UNLINK".equals(strLinkStatus)) {
				mBtnBreak.setBackgroundResource(R.drawable.btn_conn_change);
				mBtDevice.voiceToPhone();
				mBtDevice.ConnectToHandset();
				break;
			}
			if (!"BT_UNLINK".equals(strLinkStatus)) {
				mBtnBreak.setBackgroundResource(R.drawable.bt_break_change);
				mBtDevice.voiceToBT();
				mBtDevice.DisconnectFromHandset();
			}
			break;
		case R.id.btn_devolve:
			mBtDevice.TransferAudio();
			break;
		case R.id.btn_back:
			// Removes only the last character and does nothing on an empty number. A long press
			// clears everything instead.
			if(phoneNumberStr.length() != 0){
				phoneNumberStr.deleteCharAt((phoneNumberStr.length() - 1));
				mInputNumber.setText(phoneNumberStr.toString());
			}
			break;
		case R.id.btn_call:
			// An empty number is refused with the toast unless a call is incoming; in that case
			// the empty string goes to DialOneCall.
			if (phoneNumberStr.length() == 0 && ! "BT_INCOMING".equals(strLinkStatus)) {
				mToast.show();
			}
			else {
				mBtDevice.DialOneCall(phoneNumberStr.toString());				
			}
			break;
		case R.id.btn_callend:
			mBtDevice.EndTalk();
			break;
		case R.id.btn_redial:
			mBtDevice.Redial();
			break;
		case R.id.code_1:
			SetStringKeyNum("1");
			break;
		case R.id.code_2:
			SetStringKeyNum("2");
			break;
		case R.id.code_3:
			SetStringKeyNum("3");
			break;
		case R.id.code_4:
			SetStringKeyNum("4");
			break;
		case R.id.code_5:
			SetStringKeyNum("5");
			break;
		case R.id.code_6:
			SetStringKeyNum("6");
			break;
		case R.id.code_7:
			SetStringKeyNum("7");
			break;
		case R.id.code_8:
			SetStringKeyNum("8");
			break;
		case R.id.code_9:
			SetStringKeyNum("9");
			break;
		// code_10, code_11 and code_12 enter star, zero and hash. A long press on code_11 adds a
		// plus sign instead.
		case R.id.code_10:
			SetStringKeyNum("*");
			break;
		case R.id.code_11:
			SetStringKeyNum("0");
			break;
		case R.id.code_12:
			SetStringKeyNum("#");
			break;
		}
	}
	
	/**
	 * Accepts a key only while the shown number has at most 18 characters, so the number can grow
	 * to 19: at 18 the key makes 19, and at 19 it is ignored. In BT_TALKING the key is also sent
	 * as a DTMF tone, and it is still added to the shown number.
	 */
	public void SetStringKeyNum(String key) {
		if (mInputNumber.length() <= 18) {
			if ("BT_TALKING".equals(strLinkStatus)) {
				mBtDevice.SendDTMF(key);
			}
			phoneNumberStr.append(key);
			updatePhoneNum(phoneNumberStr.toString());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true marks each long press as handled, so the click listener does not also
		// fire. The plus sign uses the same 19-character limit as SetStringKeyNum but sends no
		// DTMF.
		switch (v.getId()) {
		case R.id.code_11:		
			if (mInputNumber.length() <= 18) {
				phoneNumberStr.append("+");
				mInputNumber.setText(phoneNumberStr.toString());
			}
			break;
		case R.id.btn_back:
			phoneNumberStr.delete(0, phoneNumberStr.length());
			mInputNumber.setText("");
			break;
		}
		return true;
	}
}
