/*
 * Media-control panel whose four buttons send previous, stop, play/pause and next commands to a
 * BtDevice. notifyCurrStatus records the player status string it is given. setBtDevice must be
 * called before any button is pressed.
 */
package com.lormevex.bt.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevex.bt.R;
import com.lormevex.bt.device.BtDevice;

public class TabMusic extends RelativeLayout implements View.OnClickListener {
	private TextView mSongName, mSinger;
	private Button mBtnPre,mBtnNext,mBtnPause,mBtnStop;
	/**
	 * Last status passed to notifyCurrStatus, null until the first call. The play button reads it
	 * but sends PlayPause whatever its value.
	 */
	String musicStatus;
	private BtDevice mBtDevice;

	public TabMusic(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initWidget();
	}

	/***
	 * 
	 * 获取各个Widget，并给各个按钮增加监听器
	 * 
	 */
	private void initWidget() {
		// Runs from onFinishInflate, so these ids must exist among the inflated children.
		// mSongName and mSinger are looked up here but never written by this class.
		mSongName = (TextView) findViewById(R.id.song_name);
		mSinger = (TextView) findViewById(R.id.singer);
		mBtnPre = (Button) findViewById(R.id.music_pre);
		mBtnStop = (Button) findViewById(R.id.music_stop);
		mBtnPause = (Button) findViewById(R.id.music_play);
		mBtnNext = (Button) findViewById(R.id.music_next);
		
		mBtnPre.setOnClickListener(this);
		mBtnStop.setOnClickListener(this);
		mBtnPause.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}

	public void setBtDevice(BtDevice btDevice) {
		mBtDevice = btDevice;
	}
	
	/**
	 * Stores the status for the play button and writes it to the debug log under the tag TabMusic.
	 */
	public void notifyCurrStatus(String status) {
		musicStatus = status;
		Log.d("TabMusic", status);
		if("MB".equals(status)) {
			
		} else if ("MA".equals(status)) {
			
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_pre:
			mBtDevice.PrevMusic();
			break;
		case R.id.music_stop:
			mBtDevice.StopMusic();
			break;
		case R.id.music_play:
			if("MB".equals(musicStatus)) {
				
			} else if ("MA".equals(musicStatus)) {
				
			}
			mBtDevice.PlayPause();
			break;
		case R.id.music_next:
			mBtDevice.NextMusic();
			break;
		}
	}
}
