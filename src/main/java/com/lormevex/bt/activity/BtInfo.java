/*
 * Plain holder for one device record's address, name and index, each read and written through its
 * own getter and setter, with no checks or defaults.
 */
package com.lormevex.bt.activity;

/**
 * One Bluetooth device record of the settings list.
 */
public class BtInfo {
	private String addr;
	private String name;
	private int index;

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
