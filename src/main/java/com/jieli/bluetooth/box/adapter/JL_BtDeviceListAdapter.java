/*
 * Holds scanned devices in arrival order for a ListView, skipping any whose address is already
 * listed, plus a separate set of addresses marked connected. getView shows the device name, or the
 * address when the name is null, and shows the connected label only for marked addresses. Each
 * change that reaches the lists calls notifyDataSetChanged.
 */
package com.jieli.bluetooth.box.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jieli.bluetooth.box.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The speakers found by a scan, one row per address; a row whose address is marked connected
 * shows it. The connected marks outlast clear(), as the connection does.
 */
public class JL_BtDeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private List<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Keyed by address, so a mark applies to whichever row shows that address, including one added
     * after the mark.
     */
    private Set<String> mConnectedAddresses = new HashSet<>();

    public JL_BtDeviceListAdapter(Context context) {
        mContext = context;
    }

    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    public void add(List<BluetoothDevice> devices) {
        if (devices == null) {
            return;
        }
        for (BluetoothDevice device : devices) {
            add(device);
        }
    }

    /**
     * The linear scan makes each add O(n); a duplicate address returns without a refresh.
     */
    public void add(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        for (BluetoothDevice item : mDevices) {
            if (item.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mDevices.add(device);
        notifyDataSetChanged();
    }

    public void addDiscoveredDevice(BluetoothDevice device) {
        add(device);
    }

    public void setConnectedDevice(BluetoothDevice device, boolean connected) {
        if (device == null) {
            return;
        }
        if (connected) {
            mConnectedAddresses.add(device.getAddress());
        } else {
            // Removing an address that was never marked does nothing to the set but still
            // refreshes the list.
            mConnectedAddresses.remove(device.getAddress());
        }
        notifyDataSetChanged();
    }

    public BluetoothDevice getDevice(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= mDevices.size()) {
            return null;
        }
        return mDevices.get(position);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not tied to a device, so they change when the list is cleared and
        // refilled in another order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_bt_device_item, parent, false);
        }
        BluetoothDevice device = mDevices.get(position);
        String name = device.getName();
        ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(name == null ? device.getAddress() : name);
        ((TextView) convertView.findViewById(R.id.tv_device_address)).setText(device.getAddress());
        boolean connected = mConnectedAddresses.contains(device.getAddress());
        // INVISIBLE keeps the label's space, so the row layout is the same whether or not the
        // device is connected.
        convertView.findViewById(R.id.tv_device_connected).setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
