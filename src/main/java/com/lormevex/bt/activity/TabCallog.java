/*
 * Shows a call-history list of number strings, with buttons that ask a BtDevice for incoming,
 * outgoing or missed calls, dial the selected number or end the talk. A type button stores the
 * requested type in the static mCurCallsType and then calls GetCalls. Entries arrive one at a time
 * through setCallsListData, which picks the row icon from that type and appends to callogs, the
 * list CallogAdapter draws from. A TabSetting.ACTION_CLEAR_DATA broadcast, callsSearching(true) or
 * clearData each empty the list and the selection. setBtDevice must be called before any button is
 * pressed.
 */
package com.lormevex.bt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevex.bt.R;
import com.lormevex.bt.device.BtDevice;

import java.util.ArrayList;

public class TabCallog extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button mBtnCall,mBtnCallend,mBtnNoCall,mBtnCallin,mBtnCallout;
	private ListView mCallogList;
	/**
	 * Static, so the current type is shared by every TabCallog instance. While it is still "",
	 * setCallsListData leaves callStatusIcon unchanged.
	 */
	private static String mCurCallsType="";
	private CallogAdapter mCallogAdapter;
	private BtDevice mBtDevice;
	
	private Context mContext;
	private ArrayList<String> callogs = new ArrayList<String>();
	/**
	 * An empty number together with position -1 means no row is selected. In that state the dial
	 * button passes "" to DialOneCall.
	 */
	private String selectedPhoneNumber = "";
	private int selectedPosition = -1;
	/**
	 * One icon serves the whole list. Every row is drawn with the icon of the type that
	 * setCallsListData saw last, not one icon per entry.
	 */
	private int callStatusIcon;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			clearData();
		}
	};
	
	public TabCallog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Registered here and unregistered in onDetachedFromWindow, so the receiver is active from
		// construction until the view leaves its window.
		mContext.registerReceiver(receiver, new IntentFilter(TabSetting.ACTION_CLEAR_DATA));
	}
	
	public void setBtDevice(BtDevice btDevice) {
		mBtDevice = btDevice;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mContext.unregisterReceiver(receiver);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initWidget();
	}

	/***
	 * 
	 * 获取各个按钮和通话记录列表，并设置监听器
	 * 
	 */
	private void initWidget() {
		mBtnCallin = (Button) this.findViewById(R.id.btn_callin);
		mBtnCallout = (Button) this.findViewById(R.id.btn_callout);
		mBtnNoCall = (Button) this.findViewById(R.id.btn_nocall);
		mBtnCall = (Button) this.findViewById(R.id.btn_call_calllong);
		mBtnCallend = (Button) this.findViewById(R.id.btn_callend_calllong);

		mBtnCallin.setOnClickListener(this);
		mBtnCallout.setOnClickListener(this);
		mBtnNoCall.setOnClickListener(this);
		mBtnCall.setOnClickListener(this);
		mBtnCallend.setOnClickListener(this);
		
		mCallogList = (ListView) this.findViewById(R.id.callog_list);
		mCallogList.setOnItemClickListener(this);
		mCallogAdapter = new CallogAdapter();
		mCallogList.setAdapter(mCallogAdapter);
	}

	/**
	 * Only true has any effect: it drops the old entries and the selection before a new search
	 * fills the list. Passing false leaves everything as it is.
	 */
	public void callsSearching(boolean isSearching) {
		if (isSearching) {
			callogs.clear();
			selectedPhoneNumber = "";
			selectedPosition = -1;
			mCallogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The first character of s is dropped, so s needs at least one character. For example,
	 * "XT_TALKING" becomes "T_TALKING" and is skipped, while "X5551234" adds "5551234". The icon
	 * is chosen again from mCurCallsType on every call.
	 */
	public void setCallsListData(String s) {
		if ("CALLS_IN".equals(mCurCallsType)) {
			callStatusIcon = R.drawable.calls_list_in_icon;
		} else if (mCurCallsType.equals("CALLS_OUT")) {
			callStatusIcon = R.drawable.calls_list_out_icon;
		} else if (mCurCallsType.equals("CALLS_MISS")) {
			callStatusIcon = R.drawable.calls_list_miss_icon;
		}
		if(! ("T_TALKING".equals(s.substring(1)))){
			callogs.add(s.substring(1));
			mCallogAdapter.notifyDataSetChanged();
		}
	}

	public void clearData() {
		callogs.clear();
		selectedPhoneNumber = "";
		selectedPosition = -1;
		mCallogAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Highlights the tapped row at once. notifyDataSetChanged then redraws all rows, and
		// getView keeps the highlight on selectedPosition while clearing it from the previous
		// selection.
		selectedPhoneNumber = callogs.get(position);
		selectedPosition = position;
		view.setBackgroundColor(Color.parseColor("#0099cc"));
		mCallogAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each type button stores its type before GetCalls, so the replies that follow get the
		// matching icon in setCallsListData.
		case R.id.btn_callin:
			mCurCallsType = "CALLS_IN";
			mBtDevice.GetCalls(mCurCallsType);
			break;
		case R.id.btn_callout:
			mCurCallsType = "CALLS_OUT";
			mBtDevice.GetCalls(mCurCallsType);
			break;
		case R.id.btn_nocall:
			mCurCallsType = "CALLS_MISS";
			mBtDevice.GetCalls(mCurCallsType);
			break;
		case R.id.btn_call_calllong:
			mBtDevice.DialOneCall(selectedPhoneNumber);
			break;
		case R.id.btn_callend_calllong:
			mBtDevice.EndTalk();
			break;
		}
	}

	class CallogAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public CallogAdapter() {
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return callogs.size();
		}

		@Override
		public String getItem(int position) {
			return callogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row view is inflated on every call. Its background is set to transparent unless it
		 * is the selected position, so no old highlight is carried over.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String phoneNumber = callogs.get(position);
			convertView = mLayoutInflater.inflate(R.layout.callog_item, null);
			TextView callogPhoneNumber = (TextView) convertView
					.findViewById(R.id.callog_number);
			ImageView callogStatus = (ImageView) convertView
					.findViewById(R.id.callog_status);
			callogPhoneNumber.setText(phoneNumber);
			callogStatus.setImageResource(callStatusIcon);
			if (position == selectedPosition) {
				convertView.setBackgroundColor(Color.parseColor("#0099cc"));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}
	}
}
