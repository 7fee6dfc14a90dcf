package com.calmetia.ble.sunde.model;

/**
 * A known device as HistoryManager stores it in JSON. lastKeyModel stays null until the vehicle
 * has reported a key mode.
 */
public class DeviceModel {

	private String name;
	private String address;
	private Integer lastKeyModel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Integer getLastKeyModel() {
		return lastKeyModel;
	}

	public void setLastKeyModel(Integer lastKeyModel) {
		this.lastKeyModel = lastKeyModel;
	}
}
