/*
 * List adapter for the BLE scan results shown to the user. Scan callbacks feed devices through
 * addOrUpdateDevice, which appends new devices at once and applies signal-strength updates for
 * known devices only now and then. getView shows a stored name from HistoryManager if there is
 * one, otherwise the advertised name, along with the address and the raw RSSI number. clearDevices
 * empties the list and resets the update counter before a new scan.
 */
package com.calmetia.ble.sunde.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bob.libs.utils.ExtendedBluetoothDevice;
import com.calmetia.ble.sunde.R;
import com.calmetia.ble.sunde.fragment.ScannerFragment;
import com.calmetia.ble.sunde.model.DeviceModel;
import com.calmetia.ble.sunde.utils.HistoryManager;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<ExtendedBluetoothDevice>();
	private final ExtendedBluetoothDevice.AddressComparator comparator = new ExtendedBluetoothDevice.AddressComparator();
	private final Context mContext;
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 2;
	/**
	 * One counter shared by all known devices, not one per device.
	 */
	private int mRefreshDelayCount = 0;
	private final int REFRESH_MAX_DELAY = 5;

	public DeviceListAdapter(Context context) {
		mRefreshDelayCount = 0;
		mContext = context;
	}

	public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
		// Finds the device through ExtendedBluetoothDevice equality; -1 means it has not been seen
		// yet.
		final int position = mListValues.indexOf(device);
		if (position >= 0) {
			// only refresh the rssi of a known device every few updates
			if(mRefreshDelayCount < REFRESH_MAX_DELAY) {
				// Starting from 0, five calls for known devices only raise the counter to 5, and
				// the sixth call updates the RSSI and resets it. So one in six repeat sightings
				// reaches the list, whichever device it comes from.
				mRefreshDelayCount ++;
				return;
			}
			mRefreshDelayCount = 0;
			mListValues.get(position).rssi = device.rssi;
		}  else {
			// New devices are added and redrawn at once, and the throttle counter is left
			// unchanged.
			mListValues.add(device);
		}
		this.notifyDataSetChanged();
	}
	public void clearDevices() {
		mListValues.clear();
		mRefreshDelayCount = 0;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mListValues.size();

	}
	@Override
	public Object getItem(int position) {

		return mListValues.get(position);
	}
	@Override
	public long getItemId(int position) {

		// The id is the position, so ids change after clearDevices or a reorder.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		LayoutInflater inflater = LayoutInflater.from(mContext);
		View rowView = convertView;
		// Only a freshly inflated row gets a new ViewHolder; a recycled convertView already has
		// one in its tag.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.device_list_row, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.address = (TextView) rowView.findViewById(R.id.address);
			holder.rssi_text = (TextView) rowView.findViewById(R.id.rssi_text);
			holder.rssi = (ImageView) rowView.findViewById(R.id.rssi);
			rowView.setTag(holder);
		}
		//fill data
		final ExtendedBluetoothDevice item = (ExtendedBluetoothDevice) getItem(position);
		ViewHolder holder = (ViewHolder) rowView.getTag();
		String name = item.device.getName();
		if (name != null && name.contains("xinDer_Ctrl")) {
			name = "Guidosimplex_Ctrl";
		}
		// A saved name from HistoryManager takes priority over the advertised name, so a renamed
		// device keeps its custom label.
		DeviceModel deviceModel = HistoryManager.getDeviceInfo(mContext, item.device.getAddress());
		if (deviceModel == null) {
			if (name != null && (name.length() > 0)){
				holder.name.setText(name);
			} else{
				holder.name.setText("unknown device");
			}
		}else{
			holder.name.setText(deviceModel.getName());
		}

		holder.address.setText(item.device.getAddress());
		// update the item rssi
		if (item.isBonded && item.rssi == ScannerFragment.NO_RSSI) {
			holder.rssi.setVisibility(View.GONE);
			holder.rssi_text.setText(String.valueOf(item.rssi));
		} else {
			// Maps RSSI onto 0 to 100 over -127 to 20 dBm: for example, -60 gives (67*100)/147 =
			// 45 using integer division. Both branches hide the icon and show only the number.
			int level = (item.rssi + 127)*100/147;
			holder.rssi.setImageLevel(level);
			holder.rssi.setVisibility(View.GONE);
			holder.rssi_text.setText(String.valueOf(item.rssi));
		}
		return rowView;
	}
	private class ViewHolder {
		private TextView name;
		private TextView address;
		private TextView rssi_text;
		private ImageView rssi;
	}
}
