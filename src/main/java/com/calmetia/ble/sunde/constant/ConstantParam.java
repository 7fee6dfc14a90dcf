/*
 * Central app-wide constants: package name, server base address, cache folders, BLE scan matching
 * rules, language position numbers, link addresses and date-time patterns. The cache paths are
 * computed once, when the class loads, by getBaseCacheDir. It uses the external storage root when
 * SystemUtil reports one and a package-scoped data folder otherwise.
 */
package com.calmetia.ble.sunde.constant;

import android.os.Environment;

import com.bob.libs.utils.SystemUtil;

public class ConstantParam {
	private static final String CACHE_DIR_NAME = "XinDe";


	/** application包名 */
	public static final String PACKAGE_NAME = "com.calmetia.ble.sunde";
	/** 后台接口地址 */
	public static final String IP = "http://app.vendor.example/";


	/** 缓存路径 */
	public static final String BASE_CACHE_DIR = getBaseCacheDir();
	/**
	 * Each sub-folder calls getBaseCacheDir again rather than reusing BASE_CACHE_DIR; with
	 * external storage present this gives e.g. <external root>/XinDe/saveImage/.
	 */
	public static final String IMAGE_SAVE_CACHE = getBaseCacheDir() + "saveImage/";
	public static final String FILE_SAVE_CACHE = getBaseCacheDir() + "saveFile/";
	public static final String LOG_SAVE_CACHE = getBaseCacheDir() + "saveLog/";

	/** 蓝牙搜索匹配设备名字 */
	public static final String MATCH_DEVICE_NAME = "iBBQ";
	/** 蓝牙搜索匹配信号强度 */
	public static final int MATCH_DEVICE_RSSI = -110;
	/** 链接延时使能 */
	public static final boolean CONNECT_DELAY_ENABLE = false;

	/**
	 * Language choices numbered 0 to 6, where 0 is the automatic entry and the rest follow in
	 * declaration order; code that stores or compares a choice relies on these exact numbers.
	 */
	public static final int POSITION_LANGUAGE_AUTO = 0;
	public static final int POSITION_LANGUAGE_EN = 1;
	public static final int POSITION_LANGUAGE_DE = 2;
	public static final int POSITION_LANGUAGE_FR = 3;
	public static final int POSITION_LANGUAGE_IT = 4;
	public static final int POSITION_LANGUAGE_ES = 5;
	public static final int POSITION_LANGUAGE_NL = 6;

	public static final String URL_USER_SHOP = "http://www.vendor.example/agreement.html";
	public static final String URL_USER_PROFILE = "http://www.vendor.example/agreement.html";
	/** 我的二维码 */
	public static final String MY_CODE_QR_TYPE = "smokeFriend";

	/** 下面为一些特定的默认值 */
	public final static String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final static String DEFAULT_TIME_FORMAT_SIMPLE = "MM-dd HH:mm:ss";

	/** 获取缓存数据路径 */
	private static String getBaseCacheDir() {
		// Always set by one of the two branches below, so the method never returns null.
		String base_Path;
		// Both branches end in CACHE_DIR_NAME plus "/". Only the parent folder depends on whether
		// external storage exists.
		if (SystemUtil.isExistSD()) {
			base_Path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + CACHE_DIR_NAME + "/";
		} else {
			// 没有SDCard时使用包名路径
			base_Path = "/data/data/" + PACKAGE_NAME + "/" + CACHE_DIR_NAME + "/";
		}
		return base_Path;
	}
}
