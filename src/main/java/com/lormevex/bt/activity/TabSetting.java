/*
 * Shows a Bluetooth settings panel, built from an inflated layout, whose clicks are turned into
 * calls on a BtDevice: local name and PIN, auto-connect and auto-answer toggles, a full reset, and
 * search, pair and delete actions on a device list. setBtDevice must be called before any click is
 * handled, because each action calls the device directly. The list rows come from text records
 * passed to addDevices, and listType decides whether the rows are read as paired devices or as
 * search results. Connection progress is tracked only by the two address strings, which
 * setConnectedDeviceAddress and updateConnectState keep current; each adapter refresh recolors
 * rows from them.
 */
package com.lormevex.bt.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevex.bt.R;
import com.lormevex.bt.device.BtDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页面
 */
public class TabSetting extends LinearLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private boolean isAutoAnswer;// 是否自动应答
	private boolean isAutoConn;// 是否自动连接
	private StringBuffer mPairCode;// 配对码
	private Button mBtnConfirm;// 配置完成
	public EditText deviceName;// 设备名称
	public EditText deviceCode;// 配对密码
	public TextView deviceConnectedName;//设备连接中
	private Button mAutoConnected;// 自动连接是否开启
	private Button mAutoCalling;// 自动应答是否开启
	private Button mInitializeBt;// 初始化
	/**
	 * Static, so it is shared by every TabSetting instance; it holds "end" or "begin", and the
	 * search button uses it to choose between starting and stopping a search.
	 */
	private static String currSearchStatus = "end";// 当前是否正在搜索
	public static String ACTION_CLEAR_DATA = "com.lormevex.bt.cleardata";

	private Context mContext;
	private BtDevice mBtDevice;
	private Button btn_search, btn_devices;
	private ListView lv_devices;
	private ProgressBar mProgress;
	private int listType = 0;// 0-列表，1-搜索
	/**
	 * Backs the adapter; rows are keyed by address, and addDevices keeps each address unique.
	 */
	private List<BtInfo> deviceList = new ArrayList<BtInfo>();
	private LayoutInflater inflater;
	/**
	 * Empty means no device is connected; the adapter highlights the row whose address matches it.
	 */
	public String connectedDeviceAddress = "";
	public String connectingDeviceAddress = "";
	/**
	 * Stays null until a reset is confirmed; a later reset replaces it with a new dialog.
	 */
	private ProgressDialog proDialog;
	

	public TabSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Needed before the first click or list action, since those call mBtDevice without a null
	 * check.
	 */
	public void setBtDevice(BtDevice btDevice) {
		mBtDevice = btDevice;
	}

	/**
	 * Child views exist only once inflation has finished, so findViewById in initWidget would
	 * return null if it ran from the constructor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initWidget();
	}

	/**
	 * 初始化界面
	 */
	private void initWidget() {
		
		// getView uses inflater, so it must be set before the adapter is attached below.
		inflater = LayoutInflater.from(mContext);

		deviceName = (EditText) findViewById(R.id.device_name_ed);
		deviceCode = (EditText) findViewById(R.id.device_code_ed);
		mAutoConnected = (Button) findViewById(R.id.auto_connected_change);
		mAutoCalling = (Button) findViewById(R.id.auto_call_change);
		mInitializeBt = (Button) findViewById(R.id.bt_initialize);
		mBtnConfirm = (Button) findViewById(R.id.setting_done);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_devices = (Button) findViewById(R.id.btn_device_list);
		lv_devices = (ListView) findViewById(R.id.lv_devices);
		mProgress = (ProgressBar) findViewById(R.id.probar);

		lv_devices.setAdapter(mAdapter);
		lv_devices.setOnItemClickListener(this);
		lv_devices.setOnItemLongClickListener(this);

		mAutoConnected.setOnClickListener(this);// 是否自动连接状态
		mAutoCalling.setOnClickListener(this);// 是否自动应答状态
		mInitializeBt.setOnClickListener(this);// 蓝牙初始化

		mBtnConfirm.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		btn_devices.setOnClickListener(this);
		mPairCode = new StringBuffer();
	}

	/**
	 * 初始化设置参数数据（自动连接和自动应答）
	 * 
	 * @param autoConn
	 *            自动连接的值
	 * @param autoAnswer
	 *            自动应答的值
	 */
	void initSettingData(int autoConn, int autoAnswer) {
		// 初始化自动连接状态
		isAutoConn = autoConn == 1;
		// 初始化自动应答状态
		isAutoAnswer = autoAnswer == 1;

		// Only the value 1 turns a flag on; for example 0 or 2 both leave it off, and the button
		// backgrounds are redrawn to match.
		updateAutoConnStatus(isAutoConn);
		updateAutoAnswerStatus(isAutoAnswer);
	}

	/* 更新配对密码 */
	public void updateCodeNum(String num) {
		deviceCode.setText(num);
	}

	/* 更新自动应答状态 */
	private void updateAutoAnswerStatus(boolean flag) {
		if (flag) {
			mAutoCalling.setBackgroundResource(R.drawable.bts_autoyes);
		} else {
			mAutoCalling.setBackgroundResource(R.drawable.bts_autono);
		}
		// Keeps the stored flag equal to what the button shows, so setCurrStatus can toggle from
		// it.
		isAutoAnswer = flag;
	}

	/* 更新自动连接状态 */
	private void updateAutoConnStatus(boolean flag) {
		if (flag) {
			mAutoConnected.setBackgroundResource(R.drawable.bts_autoyes);
		} else {
			mAutoConnected.setBackgroundResource(R.drawable.bts_autono);
		}
		isAutoConn = flag;
	}

	/**
	 * 取消初始化进度对话框
	 */
	public void cancelProDialog(){
		// Null when no reset has been confirmed yet, so this call is then a no-op.
		if(proDialog != null){
			proDialog.cancel();	
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Switches to the paired-device view: stops any search, empties the rows, then asks the
		// device for its connected devices so that later addDevices calls refill the list.
		case R.id.btn_device_list:
			listType = 0;
			btn_search.setBackgroundResource(R.drawable.btn_search_change);
			btn_devices.setBackgroundResource(R.drawable.button_device_list_down);
			currSearchStatus = "end";
			mBtDevice.endSearch();
			mProgress.setVisibility(View.GONE);
			clearDevices();
			mBtDevice.getConnDevices();
			break;
		case R.id.btn_search:
			// Clears the connecting mark on every press, whether the search is being started or
			// stopped.
			connectingDeviceAddress = "";
			if ("end".equals(currSearchStatus)) {
				currSearchStatus = "begin";
				mBtDevice.StopMusic();
				listType = 1;
				btn_search.setBackgroundResource(R.drawable.button_search_down);
				btn_devices.setBackgroundResource(R.drawable.btn_device_list_change);
				clearDevices();
				mBtDevice.beginSearch();
				mProgress.setVisibility(View.VISIBLE);
			} else {
				currSearchStatus = "end";
				mBtDevice.endSearch();
				mProgress.setVisibility(View.GONE);
				// Stopping keeps the rows already found and only refreshes them, unlike the
				// paired-list button, which clears them.
				mAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.setting_done:
			// Both fields must be non-empty; otherwise the press does nothing and gives no
			// feedback.
			if (deviceName.getText().toString().length() != 0
					&& deviceCode.getText().toString().length() != 0) {
				mBtDevice.setLocalName(deviceName.getText().toString());
				mBtDevice.SetPinCode(deviceCode.getText().toString());
			}
			break;
		// 自动连接
		case R.id.auto_connected_change:
			setCurrStatus(mAutoConnected);
			break;
		case R.id.auto_call_change:
			// 自动应答开启和关闭
			setCurrStatus(mAutoCalling);
			break;
		case R.id.bt_initialize:
			AlertDialog.Builder resetBuilder = new AlertDialog.Builder(mContext);

			resetBuilder.setTitle(R.string.init_warn);
			// The negative button carries the OK label and runs the reset; the neutral button only
			// closes the dialog.
			resetBuilder.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The search is stopped and the handset disconnected before the reset,
							// and the shared search state is set back to "end" so the next search
							// press starts a new search.
							mBtDevice.endSearch();
							currSearchStatus = "end";
							// 初始化前重置蓝牙连接
							 mBtDevice.DisconnectFromHandset();
							mBtDevice.resetBt();

							deviceList.clear();
							mAdapter.notifyDataSetChanged();
							
							// Tells other receivers to drop their stored data; this view clears
							// only its own list.
							Intent i = new Intent();
							i.setAction(ACTION_CLEAR_DATA);
							mContext.sendBroadcast(i);
							
							mProgress.setVisibility(View.INVISIBLE);
							btn_search.setBackgroundResource(R.drawable.button_search);
							btn_devices.setBackgroundResource(R.drawable.button_device_list);
							
							// Non-cancelable; cancelProDialog is the only code here that closes
							// it.
							proDialog = new ProgressDialog(mContext);
							proDialog.setTitle(R.string.warn);
							proDialog.setMessage(mContext.getResources().getString(R.string.initing));
							// Not cancelable, so it stays open until cancelProDialog is called.
							proDialog.setCancelable(false);
							proDialog.show();
						}
					});
			resetBuilder.setNeutralButton(R.string.cancal,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			Dialog resetDialog = resetBuilder.create();
			resetDialog.show();
			break;
		default:
			break;

		}

	}

	/**
	 * 设置配对密码
	 * 
	 * @param inNum
	 */
	private void setPairCode(int inNum) {

		// Caps the code at four characters; for example, once "1234" is entered, each further
		// digit only shows the hint toast.
		if (mPairCode.length() == 4) {
			Toast.makeText(mContext, R.string.input_pair_code_hint,
					Toast.LENGTH_SHORT).show();
		} else {
			mPairCode.append(inNum);
			deviceCode.setText(mPairCode.toString());
		}
	}

	/**
	 * 设置自动连接,自动接听
	 * 
	 * @param view
	 */
	private void setCurrStatus(View view) {

		// EnableAutoConn or EnableAutoAnswer is sent on every press. The local flag and the button
		// background toggle to mirror it.
		if (view == mAutoConnected) {
			// The command is sent on every press while the flag flips locally, so the shown state
			// relies on local and device state starting equal through initSettingData.
			mBtDevice.EnableAutoConn();
			updateAutoConnStatus(!isAutoConn);
		} else if (view == mAutoCalling) {
			mBtDevice.EnableAutoAnswer();
			updateAutoAnswerStatus(!isAutoAnswer);
		}
	}

	/**
	 * getItem returns the position rather than the BtInfo; callers read deviceList directly.
	 */
	public BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets visibility, color and typeface
			// explicitly rather than relying on defaults.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			Button btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
			TextView bluetoothConnecting = (TextView) convertView.findViewById(R.id.connecting);
			if(deviceList.get(position).getAddr().equals(connectingDeviceAddress)){
				bluetoothConnecting.setVisibility(View.VISIBLE);
			}else{
				bluetoothConnecting.setVisibility(View.GONE);
			}

			// Search results never show a delete button; only the connected row is highlighted.
			if (listType == 1) {
				btn_delete.setVisibility(View.INVISIBLE);
				if(connectedDeviceAddress.equals(deviceList.get(position).getAddr())){
					tv_name.setTextColor(Color.argb(255, 0, 153, 204));
					tv_name.setTypeface(null, Typeface.BOLD);
				}else{
					tv_name.setTextColor(Color.WHITE);
					tv_name.setTypeface(null, Typeface.NORMAL);
				}				
			}else{
				// In the paired list the connected device cannot be deleted from its row, while
				// every other row offers delete.
				if(connectedDeviceAddress.equals(deviceList.get(position).getAddr())){
					tv_name.setTextColor(Color.argb(255, 0, 153, 204));
					tv_name.setTypeface(null, Typeface.BOLD);
					btn_delete.setVisibility(View.INVISIBLE);
				}else{
					tv_name.setTextColor(Color.WHITE);
					tv_name.setTypeface(null, Typeface.NORMAL);
					btn_delete.setVisibility(View.VISIBLE);
				}
				// A fresh listener is set on each bind so a recycled row deletes the position it
				// now shows.
				btn_delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						disConnectBtDialog(position);
					}
				});	
			}
			tv_name.setText(deviceList.get(position).getName());
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}
	};

	/**
	 * Parses one record. "IX" is followed by a 12-character address and an optional name, for
	 * example "IX"+"001122334455"+"Phone" gives address "001122334455" and name "Phone". "JI" adds
	 * a single index digit before the address. Without a name, the address is used as the name.
	 * Other prefixes are ignored.
	 */
	public void addDevices(String devicesInfo) {
		int deviceListLength = deviceList.size();
		String devicesAddress = "";
		String deviceName = "";
		int deviceIndex = 0 ;
		BtInfo btInfo = new BtInfo();
		if (devicesInfo.startsWith("IX")) {
			// A record shorter than 14 characters makes substring throw
			// StringIndexOutOfBoundsException.
			devicesAddress = devicesInfo.substring(2, 14);
			if(devicesInfo.length() > 14){
				deviceName = devicesInfo.substring(14, devicesInfo.length());
			}else{
				deviceName = devicesAddress;
			}
			
			btInfo.setAddr(devicesAddress);
			btInfo.setName(deviceName);
			// If the address is already listed, the new record is dropped, so the first name seen
			// for it is kept.
			for (int i = 0; i < deviceListLength; i++) {
				if (deviceList.get(i).getAddr().equals(devicesAddress)) {
					return;
				}
			}
			deviceList.add(btInfo);
			mAdapter.notifyDataSetChanged();
		}else if(devicesInfo.startsWith("JI")){
			// Only one digit is read, so indexes run from 0 to 9; a non-digit there makes parseInt
			// throw NumberFormatException.
			deviceIndex = Integer.parseInt(devicesInfo.substring(2, 3));
			devicesAddress = devicesInfo.substring(3, 15);
			if(devicesInfo.length() > 15){
				deviceName = devicesInfo.substring(15, devicesInfo.length());
			}else{
				deviceName = devicesAddress;
			}
			btInfo.setAddr(devicesAddress);
			btInfo.setName(deviceName);
			btInfo.setIndex(deviceIndex);
			for (int i = 0; i < deviceListLength; i++) {
				if (deviceList.get(i).getAddr().equals(devicesAddress)) {
					return;
				}
			}
			deviceList.add(btInfo);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void clearDevices() {
		deviceList.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void setConnectedDeviceAddress(String addr) {
		connectedDeviceAddress = addr;
	}

	public void hideLoad() {
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Returning true consumes the long press; the connected device gets no pairing dialog.
		if(!deviceList.get(position).getAddr().equals(connectedDeviceAddress)){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.obd_pair);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mBtDevice.obdToDevice(deviceList.get(position).getAddr());
					hideLoad();
				}
			});
			builder.setNeutralButton(R.string.cancal, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}		
		return false;
	}

	public void updateConnectState(String type) {
		// An unlink clears both marks. A link clears only the connecting mark, because the
		// connected address comes separately from setConnectedDeviceAddress. Any other type is
		// ignored.
		if("BT_UNLINK".equals(type)){
			connectedDeviceAddress = "";
			connectingDeviceAddress = "";
			mAdapter.notifyDataSetChanged();
		}else if("BT_LINKED".equals(type)){
			connectingDeviceAddress = "";
			mAdapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * 确认删除配对设备
	 */
	private void disConnectBtDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.bluetooth_disconnect_title);
		// The dialog is created first, so buttons are added to it directly and each listener can
		// cancel that dialog.
		final AlertDialog disConnectBtDialog = builder.create();
		disConnectBtDialog.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getText(R.string.cancal), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				disConnectBtDialog.cancel();
			}
		});

		disConnectBtDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getText(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The device is asked to forget the pairing by its stored index as text, for
				// example index 3 gives "3"; the row is then removed at the position captured when
				// the dialog opened.
				mBtDevice.deletePairDevice(String.valueOf(deviceList.get(position).getIndex()));
				deviceList.remove(position);
				mAdapter.notifyDataSetChanged();				
				disConnectBtDialog.cancel();
			}
		});
		
		disConnectBtDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In the paired list, tapping the connected device offers deletion and tapping any other
		// device offers connection. In search results every tap goes to the connect dialog, which
		// ignores the connected device.
		if(listType == 0){
			if(!deviceList.get(position).getAddr().equals(connectedDeviceAddress)){
				btConnectDialog(position);
			}else{
				disConnectBtDialog(position);
			}
		}else{
			btConnectDialog(position);
		}
	}

	/**
	 * 配对连接设备
	 */
	private void btConnectDialog(final int position){
		// Tapping the connected device does nothing here.
		if(!deviceList.get(position).getAddr().equals(connectedDeviceAddress)){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.pair);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mBtDevice.pairToDevice(deviceList.get(position).getAddr());
					// Marks this row as connecting until updateConnectState reports a link or an
					// unlink.
					connectingDeviceAddress = deviceList.get(position).getAddr();
					mAdapter.notifyDataSetChanged();
					hideLoad();
				}
			});
			builder.setNeutralButton(R.string.cancal, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
			
}
