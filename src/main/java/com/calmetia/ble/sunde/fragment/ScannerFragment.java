/*
 * Dialog that runs a Bluetooth LE scan and lists the devices whose advertised name and
 * manufacturer data match. Tapping a row stops the scan, closes the dialog and hands the device to
 * the listener given to registerListen. onCreate fetches the adapter, and onCreateDialog builds
 * the list and starts the first scan. The scan callback passes matches to addScannedDevice, which
 * posts them to the UI thread. mIsScanning is shared by the callback, the button and the timed
 * stop, and stopScan acts only while it is set.
 */
package com.calmetia.ble.sunde.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bob.libs.utils.ExtendedBluetoothDevice;
import com.bob.libs.utils.SpecScanRecord;
import com.calmetia.ble.sunde.R;
import com.calmetia.ble.sunde.adapter.DeviceListAdapter;

import java.util.Arrays;

public class ScannerFragment extends DialogFragment {
	private static final String TAG = "ScannerFragment";
	private static final boolean D = true;
	private static final String MATCH_NAME_1 = "xinDer_Ctrl";
	private static final boolean DEVICE_IS_BONDED = true;
	private static final boolean DEVICE_NOT_BONDED = false;
	public static final int NO_RSSI = -1000;

	/**
	 * Passed to postDelayed, so it is in milliseconds: 100,000,000 ms is about 27.8 hours before
	 * the automatic stop.
	 */
	private static final long SCAN_DURATION = 100000000;
	private BluetoothAdapter mBluetoothAdapter;
	private OnDeviceSelectedListener mListener;

	private Button mScanButton;
	private ProgressBar mProgressBar;
	private DeviceListAdapter mAdapter;

	private Handler mHandler = new Handler();
	/**
	 * Gates the scan callback, the button's cancel-or-rescan choice and the timed stop; set only
	 * by startScan and cleared only by stopScan.
	 */
	private boolean mIsScanning = false;

	/** 搜索的蓝牙设备名字 */
	private static final String MATCH_NAME = "xinDer_Ctrl";

	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] recordBytes) {
			SpecScanRecord record = SpecScanRecord.parseFromBytes(recordBytes);
			if (D) {
				Log.d(TAG, record.toString());
			}

			if (device == null) {
				return;
			}

			// Results that arrive after stopScan has cleared the flag are dropped here.
			if (mIsScanning) {
				// 匹配名字
				String name = null;
				// The name parsed from the advertisement wins; device.getName() is only the
				// fallback when the record carries none.
				if (TextUtils.isEmpty(record.getDeviceName())) {
					name = device.getName();
				} else {
					name = record.getDeviceName();
				}

				if (TextUtils.isEmpty(name)) {
					return;
				}
				if (!name.contains(MATCH_NAME) && !name.contains(MATCH_NAME_1)) {
					Log.w(TAG, "Name not match, need: " + MATCH_NAME + "," + "or" + " " + MATCH_NAME_1
							+ ", current: " + device.getName());
					return;
				}

				// 匹配Manufac，其中前三个为使能Manufac的标识
				byte[] manufacData = getManufacData(recordBytes);
				// The length check comes first, so arrays shorter than 3 bytes are rejected before
				// index 2 is read; e.g. data {0x01, 0x02, 0xAB, ...} passes, while {0x01, 0xAB}
				// fails.
				if (null == manufacData || manufacData.length < 3 || manufacData[2] != (byte) 0xAB) {
					Log.w(TAG, "Manufac not match");
					return;
				}

				// Every device added here is flagged as not bonded.
				addScannedDevice(device, rssi, DEVICE_NOT_BONDED);
			}
		}

	};

	/**
	 * Returns a new fragment on each call; registerListen must be called before a row is tapped,
	 * because onItemClick calls mListener without a null check.
	 */
	public static ScannerFragment getInstance(final Context context) {
		return new ScannerFragment();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	public void registerListen(final ScannerFragment.OnDeviceSelectedListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// startScan uses mBluetoothAdapter, so this must run before onCreateDialog, which the
		// DialogFragment lifecycle ensures.
		final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager.getAdapter();
	}

	@Override
	public void onDestroyView() {
		// Stops the scan before the view goes away so no callbacks keep adding rows to a dead
		// list.
		stopScan();

		super.onDestroyView();
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		final LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		final View dialogView = dialogInflater.inflate(R.layout.fragment_device_selection, null);

		// Initialize the device list
		final ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
		final View emptyView = dialogView.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);

		mAdapter = new DeviceListAdapter(getActivity());
		listView.setAdapter(mAdapter);

		final AlertDialog dialog = dialogBuilder.setView(dialogView).create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The scan stops first, then the dialog closes, and only then is the chosen device
				// passed on.
				stopScan();

				dialog.cancel();
				mListener.onDeviceSelected(((ExtendedBluetoothDevice) mAdapter.getItem(position)).device);
			}
		});

		// One button does two jobs: while scanning it closes the dialog, otherwise it starts a new
		// scan.
		mScanButton = (Button) dialogView.findViewById(R.id.action_cancel);
		mScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int id = v.getId();
				if (id == R.id.action_cancel) {
					if (mIsScanning) {
						dialog.cancel();
					} else {
						startScan();
					}
				}
			}
		});

		mProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);

		// Only a fresh creation starts scanning; after recreation from saved state the user must
		// tap the button.
		if (savedInstanceState == null) {
			startScan();
		}

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// Makes the dialog window 80% opaque.
		wl.alpha = 0.8f;
		window.setAttributes(wl);

		return dialog;
	}

	/**
	 * 开始搜索
	 */
	private void startScan() {
		// A rescan begins with an empty list.
		mAdapter.clearDevices();

		mScanButton.setText(R.string.scanner_action_cancel);
		mProgressBar.setVisibility(View.VISIBLE);

		mBluetoothAdapter.startLeScan(mLEScanCallback);
		mIsScanning = true;

		// The delayed stop checks the flag, so it does nothing if the scan was already stopped by
		// the user or the view.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mIsScanning) {
					stopScan();
				}
			}
		}, SCAN_DURATION);
	}

	/**
	 * 搜索结束
	 */
	private void stopScan() {
		// The guard makes repeated calls harmless, e.g. a row tap followed by onDestroyView.
		if (mIsScanning) {
			mScanButton.setText(R.string.scanner_action_scan);
			mProgressBar.setVisibility(View.GONE);
			mBluetoothAdapter.stopLeScan(mLEScanCallback);
			mIsScanning = false;
		}
	}

	/**
	 * 在UI线程中把搜索到的设备加入列表
	 */
	private void addScannedDevice(final BluetoothDevice device, final int rssi, final boolean isBonded) {
		// Rows are added on the UI thread because the adapter feeds the ListView.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new wrapper carrying the latest RSSI is built for every matching advertisement
				// and handed to the adapter.
				mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(device, rssi, isBonded));
			}

		});
	}

	/**
	 * 获取广播包里面的的Manufac字段的值
	 */
	private byte[] getManufacData(byte[] scanRecord) {
		if (null == scanRecord) {
			return null;
		}

		int index = 0;
		try {
			// The record is a chain of structures, each made of a length byte, a type byte and
			// length-1 data bytes; e.g. 0x03, 0xFF, 0x12, 0xAB gives length 3, type 0xFF and data
			// {0x12, 0xAB}.
			while (index < scanRecord.length) {
				int length = scanRecord[index++] & 0xFF;
				// A zero length marks the padding after the last structure.
				if (length == 0)
					break;

				int type = scanRecord[index++] & 0xFF;

				// index already points past the type byte, so the data spans length-1 bytes from
				// here.
				int nextScanRecordStartIndex = index + length - 1;
				// Stops when a structure claims more data bytes than remain, instead of copying
				// past the end.
				if (length - 1 > scanRecord.length - index) {
					if (D) {
						Log.w(TAG, "Data length not match.");
					}
					break;
				}
				byte[] bytes = null;

				switch (type) {
				case 0xFF: // Manufacturer Specific data
					bytes = new byte[length - 1];
					System.arraycopy(scanRecord, index, bytes, 0, length - 1);
					index = nextScanRecordStartIndex;
					// Only the first manufacturer-specific structure is returned; any later one is
					// ignored.
					return bytes;
				default:
					index = nextScanRecordStartIndex;
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to parse scan record: " + Arrays.toString(scanRecord));
		}

		return null;
	}

	public interface OnDeviceSelectedListener {

		void onDeviceSelected(BluetoothDevice device);
	}
}
