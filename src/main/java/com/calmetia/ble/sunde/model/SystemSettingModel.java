/*
 * Settings for one DeviceModel: alarm sound and vibration switches, alarm interval, a
 * disconnect-alarm switch and the temperature unit. All are plain fields behind getters and
 * setters, with no checks.
 */
package com.calmetia.ble.sunde.model;

public class SystemSettingModel {

	private DeviceModel deviceModel;

	private boolean isAlarmRingtone;// 是否开启提醒音乐
	private boolean isAlarmVib;// 是否开启提醒震动
	/**
	 * No range check; any int set here is kept as given.
	 */
	private int alarmInterval;// 提醒间隔
	private boolean isDisconnectAlarmEnable;
	/**
	 * Boolean fields default to false, so a new instance uses ℉ and has every alarm switch off
	 * until set.
	 */
	private boolean isTempUnitC;// 温度单位，true为℃，false为℉

	public boolean isTempUnitC() {
		return isTempUnitC;
	}

	public void setTempUnitC(boolean isTempUnitC) {
		this.isTempUnitC = isTempUnitC;
	}

	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public int getAlarmInterval() {
		return alarmInterval;
	}

	public void setAlarmInterval(int alarmInterval) {
		this.alarmInterval = alarmInterval;
	}

	public boolean isDisconnectAlarmEnable() {
		return isDisconnectAlarmEnable;
	}

	public void setDisconnectAlarmEnable(boolean isDisconnectAlarmEnable) {
		this.isDisconnectAlarmEnable = isDisconnectAlarmEnable;
	}

	public boolean isAlarmRingtone() {
		return isAlarmRingtone;
	}

	public void setAlarmRingtone(boolean isAlarmRingtone) {
		this.isAlarmRingtone = isAlarmRingtone;
	}

	public boolean isAlarmVib() {
		return isAlarmVib;
	}

	public void setAlarmVib(boolean isAlarmVib) {
		this.isAlarmVib = isAlarmVib;
	}
}
