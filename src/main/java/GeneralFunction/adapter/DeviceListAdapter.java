/*
 * Adapts a BLEDevice list the caller keeps changing to list rows: the list is held by reference,
 * so callers change it and then call notifyChanged. Rows with hasTag set are headers that show the
 * tag in grey without an address and cannot be clicked; the rest show name and address.
 */
package GeneralFunction.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import app.ble.BLEDevice;

/**
 * Rows of the BLE device list over the caller's live list: tagged entries are section headers, the others
 * found cameras with their name and address.
 */
public class DeviceListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<BLEDevice> devices;

	public DeviceListAdapter(Context context, ArrayList<BLEDevice> devices) {
		inflater = LayoutInflater.from(context);
		this.devices = devices;
	}

	public void notifyChanged() {
		notifyDataSetChanged();
	}

	/** The device at position, or null for a header row. */
	public BLEDevice getDevice(int position) {
		BLEDevice device = devices.get(position);
		// Click handlers get null for a header row, so they must check the result before using it.
		return device.hasTag ? null : device;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Turning headers off keeps the list from treating them as selectable or clickable items.
		return !devices.get(position).hasTag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may have been either kind, so each branch below sets the text, colour and
		// address visibility itself.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.widgets_device_row, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.TV_widgets_device_row_name);
		TextView address = (TextView) convertView.findViewById(R.id.TV_widgets_device_row_address);
		BLEDevice device = devices.get(position);
		if (device.hasTag) {
			name.setText(device.tag);
			name.setTextColor(Color.GRAY);
			address.setVisibility(View.GONE);
		} else {
			name.setText(device.name);
			name.setTextColor(Color.WHITE);
			address.setText(device.address);
			address.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
