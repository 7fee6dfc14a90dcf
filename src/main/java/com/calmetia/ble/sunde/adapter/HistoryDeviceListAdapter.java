/*
 * List adapter for devices saved earlier, showing each device's name and a marker when it is
 * connected right now. The constructor copies the given models into the adapter's own list, and
 * after that the only change available is clearDevices. Each bind asks EnjetManager for the
 * device's connection state. The marker therefore changes only when a row is redrawn by
 * notifyDataSetChanged or by scrolling.
 */
package com.calmetia.ble.sunde.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetia.ble.sunde.R;
import com.calmetia.ble.sunde.model.DeviceModel;
import com.calmetia.ble.sunde.utils.EnjetManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryDeviceListAdapter extends BaseAdapter {
	private final ArrayList<DeviceModel> mListValues = new ArrayList<DeviceModel>();
	private final Context mContext;

	public HistoryDeviceListAdapter(Context context, List<DeviceModel> list) {
		mContext = context;
		// Copies the elements, so later changes to the caller's list do not change this adapter.
		mListValues.addAll(list);
	}

	public void clearDevices() {
		mListValues.clear();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View rowView = convertView;
		// Builds a ViewHolder only for a new row; a recycled row reuses the one stored in its tag.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.item_device_manager, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.tvName = (TextView) rowView.findViewById(R.id.tvName);
			holder.vConnectState = rowView.findViewById(R.id.vConnectState);
			rowView.setTag(holder);
		}
		//fill data
		final DeviceModel item = (DeviceModel) getItem(position);
		ViewHolder holder = (ViewHolder) rowView.getTag();

		String name = item.getName();
		if (name != null && name.contains("xinDer_Ctrl")) {
			name = "Vehicle Device";
		}
		// TextUtils.isEmpty handles both null and "" here, so a device with no name shows "unknown
		// device".
		if (!TextUtils.isEmpty(name)){
			holder.tvName.setText(name);
		} else {
			holder.tvName.setText("unknown device");
		}

		// Looks up the state by address on every bind; a device that has disconnected loses its
		// marker only when the row is bound again.
		if(!EnjetManager.getInstance().isConnect(item.getAddress())){
			holder.vConnectState.setVisibility(View.GONE);
		}else {
			holder.vConnectState.setVisibility(View.VISIBLE);
		}

		return rowView;
	}

	private class ViewHolder {
		private TextView tvName;
		private View vConnectState;
	}
}
