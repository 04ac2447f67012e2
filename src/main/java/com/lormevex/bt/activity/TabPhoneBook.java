/*
 * A phone-book panel that shows contacts received from a Bluetooth device, lets the user pick one,
 * and dials or hangs up through BtDevice. onFinishInflate wires the list and buttons, and
 * setBtDevice must be called before any button is pressed. The sync button clears the list and
 * stored set and asks the device for its book. Each incoming record then goes through
 * addContactsData, and syncBookCompleted writes the gathered name/number set to the "btinfo"
 * preferences. syncBookForStorage rebuilds the list from that saved set.
 */
package com.lormevex.bt.activity;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevex.bt.R;
import com.lormevex.bt.device.BtDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TabPhoneBook extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener{

	private ContactAdapter mContactAdapter;
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	private String selectedPhoneNumber = "";
	/**
	 * Index of the highlighted row; -1 means none, which no row position matches.
	 */
	private int selectedPosition=-1;
	private ListView mPhonebookList;
	private Button mBtnSync;
	private Button mBtnCall;
	private Button mBtnCallend;
	private ProgressBar mProgressBar;
	
	private BtDevice mBtDevice;
	private Context mContext;
	
	/**
	 * Entries are name + "_" + number, so identical pairs collapse to one in storage even though
	 * the live list keeps every record.
	 */
	private Set<String> contactSet = new HashSet<String>();
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	public TabPhoneBook(Context context,AttributeSet attrSet){
		super(context, attrSet);
		mContext = context;
		sp = mContext.getSharedPreferences("btinfo", Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	private void initWidget(){
		mContactAdapter = new ContactAdapter();
		mPhonebookList = (ListView) findViewById(R.id.contacts_list);
		mPhonebookList.setAdapter(mContactAdapter);
		mPhonebookList.setOnItemClickListener(this);
		
		mBtnSync = (Button) findViewById(R.id.book_sync);
		mBtnCall = (Button) findViewById(R.id.book_call);
		mBtnCallend = (Button) findViewById(R.id.book_callend);
		
		mBtnSync.setOnClickListener(this);
		mBtnCall.setOnClickListener(this);
		mBtnCallend.setOnClickListener(this);
		
		mProgressBar = (ProgressBar)findViewById(R.id.loadding_contacts);
	}
	
	public void setBtDevice(BtDevice btDevice){
		mBtDevice = btDevice;
		
	}	
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Child views exist only after inflation, so the findViewById lookups cannot run in the
		// constructor.
		initWidget();
		
	}

	
	public void bookSearching(boolean shouldClear){
		if(shouldClear){
			contacts.clear();
			mContactAdapter.notifyDataSetChanged();
		}
	}
	
	public void addContactsData(String str){
		Contact cnt = convertToContact(str);
		contacts.add(cnt);
		// Only the set is persisted, and only when syncBookCompleted runs.
		contactSet.add(cnt.contactName + "_" + cnt.contactPhoneNumber);
		mContactAdapter.notifyDataSetChanged();
	
	}
	
	public void clearContactsData(){
		contacts.clear();
		selectedPhoneNumber = "";
		selectedPosition = -1;
		contactSet.clear();
		// Removing the stored set as well keeps a later syncBookForStorage from bringing back the
		// old book.
		editor.remove("contacts");
		editor.commit();
		mContactAdapter.notifyDataSetChanged();
	}
	
	public void syncBookCompleted(){
		mProgressBar.setVisibility(View.GONE);
		
		// The set holds every record added since the last clear, so this saves exactly what the
		// current sync delivered.
		editor.putStringSet("contacts",contactSet);
		editor.commit();
		
		currentSyncBookState = false;
	}
	
	public void syncBookForStorage(){
		Set<String> storedContacts = sp.getStringSet("contacts", null);
		contacts.clear();
		if(storedContacts != null){
			Iterator<String> itor= storedContacts.iterator();
	        while(itor.hasNext()){
	        	try {
	        		Contact cnt=new Contact();
	                String contactStr = itor.next();
	                // Splitting at the last underscore lets names contain underscores, e.g.
	                // "Ann_B_555" gives name "Ann_B" and number "555". An entry with no underscore
	                // throws here and is skipped by the catch. Restored order follows the stored
	                // set's iteration, not arrival order.
	                cnt.contactName = contactStr.substring(0, contactStr.lastIndexOf("_"));
	        		cnt.contactPhoneNumber = contactStr.substring(contactStr.lastIndexOf("_") + 1);
	        		// Names that are empty or only spaces are dropped, e.g. "  _555" is never
	        		// shown.
	        		if (cnt.contactName.length() == 0) {
	        			continue;
	        		} else {
	        			String tmpName = cnt.contactName.replaceAll(" ", "");
	        			if (tmpName.length() == 0) {
	        				continue;
	        			}
	        		}
	        		contacts.add(cnt);
	        		mContactAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}
	}
	
	/**
	 * Any status string not listed leaves the call button as it was.
	 */
	public void updateStatus(String status){
		if ("BT_UNLINK".equals(status)){
			mBtnCall.setEnabled(false);
			mBtnCall.setBackgroundResource(R.drawable.phone_call_disable);
		}else if("BT_LINKED".equals(status) || "BT_TALKEXIT".equals(status)){
			mBtnCall.setEnabled(true);
			mBtnCall.setBackgroundResource(R.drawable.phone_call_linked);
		}else if("BT_TALKING".equals(status) || "BT_DAILING".equals(status) || "BT_INCOMING".equals(status)){
			mBtnCall.setEnabled(true);
			mBtnCall.setBackgroundResource(R.drawable.phone_call_linked);
		}
	}
	
	// Record layout: 2-digit name length, 2-digit number length, then name and number bytes
	private Contact convertToContact(String str){
		Contact cnt=new Contact();
		try{
			byte [] bytes = str.getBytes("utf8");
			// Both lengths count UTF-8 bytes, not characters. For "0305Bob12345": bytes 0..2 give
			// "03", so the name is 3 bytes, and bytes 2..4 give "05", so the number is 5 bytes.
			// The name then comes from bytes 4..7 ("Bob") and the number from bytes 7..12
			// ("12345").
			int bytes_len_name     = 2,  bytes_len_number   = 2;
                        int bytes_off_nameLen  = 0;
                        int bytes_off_numberLen= bytes_off_nameLen + bytes_len_name;
                        int bytes_off_contact  = bytes_off_numberLen + bytes_len_number ;
			
   		        byte[] nameLenBytes = Arrays.copyOfRange(bytes, bytes_off_nameLen, bytes_off_numberLen);
			String lengthText = new String(nameLenBytes);
			
			int nameLen = Integer.parseInt(lengthText);
			
			
			byte[] numberLenBytes = Arrays.copyOfRange(bytes, bytes_off_numberLen, bytes_off_contact);
			lengthText = new String(numberLenBytes);
			
			int numberLen = Integer.parseInt(lengthText);
			
			byte[] nameBytes = Arrays.copyOfRange(bytes, bytes_off_contact, bytes_off_contact+nameLen);
			byte[] numberBytes = Arrays.copyOfRange(bytes, bytes_off_contact+nameLen, bytes_off_contact+nameLen+numberLen);
			
			String name = new String(nameBytes,"utf8");
			String number = new String(numberBytes,"utf8");
			
			cnt.contactName = name;
			cnt.contactPhoneNumber = number;
			
			
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return cnt;
	}
	
	class Contact{
		String contactName;
		String contactPhoneNumber;
	}
	
	
	class ContactAdapter extends BaseAdapter{
		private LayoutInflater mLayoutInflater;
		public ContactAdapter(){
			mLayoutInflater = LayoutInflater.from(TabPhoneBook.this.mContext);
		}
		
		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Contact getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contact cnt=contacts.get(position);
			ViewHolder holder;
			// Rows are recycled, and the holder kept in the tag avoids repeating the findViewById
			// lookups.
			if(convertView==null){
				holder = new ViewHolder();
				convertView =mLayoutInflater.inflate(R.layout.contact_item, null);
				
				holder.contactIcon = (ImageView)convertView.findViewById(R.id.contact_icon);
				holder.contactText=(TextView)convertView.findViewById(R.id.contact_name);
				holder.contactPhoneNumber = (TextView) convertView.findViewById(R.id.contact_phonenumber);
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			holder.contactText.setText(cnt.contactName);
			holder.contactPhoneNumber.setText(cnt.contactPhoneNumber);
			
			// Both branches set a color because a recycled row would otherwise keep the highlight
			// of the row it last showed.
			if(position == selectedPosition){
				convertView.setBackgroundColor(Color.parseColor("#0099cc"));
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		ImageView contactIcon;
		TextView contactText;
		
		TextView contactPhoneNumber;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Records the number for the call button and redraws the list so only the tapped row is
		// highlighted.
		selectedPhoneNumber = contacts.get(position).contactPhoneNumber;
		selectedPosition =position;
		mContactAdapter.notifyDataSetChanged();
	}
	boolean currentSyncBookState;
	public void syncPhoneBook(){
		currentSyncBookState = true;
		mProgressBar.setVisibility(View.VISIBLE);
		// Clearing first empties both the list and the saved set, so until syncBookCompleted runs
		// nothing is stored. endSearch is called before GetBook requests the book.
		clearContactsData();
		mBtDevice.endSearch();
		mBtDevice.GetBook();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.book_sync:
			syncPhoneBook();
			break;
		case R.id.book_call:
			// An empty string means no contact is selected, so the call button does nothing until
			// a row is tapped.
			if(!"".equals(selectedPhoneNumber)){
				mBtDevice.DialOneCall(selectedPhoneNumber);
			}
			break;
		case R.id.book_callend:
			mBtDevice.EndTalk();
			break;
		}
	}

	
}
