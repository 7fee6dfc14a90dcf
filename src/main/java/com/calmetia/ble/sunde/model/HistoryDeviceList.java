/*
 * Holds a list of DeviceModel entries, which stays null until setList is called.
 */
package com.calmetia.ble.sunde.model;

import java.util.ArrayList;

public class HistoryDeviceList {
	
	private ArrayList<DeviceModel> list;

	public ArrayList<DeviceModel> getList() {
		return list;
	}

	public void setList(ArrayList<DeviceModel> list) {
		this.list = list;
	}

}
