package com.bravolix.hub.app.BT;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;

/**
 * BaseAdapter that displays the Bluetooth devices of a DeviceList2
 */
public class DeviceAdapter extends BaseAdapter implements DeviceList2.ChangeListener {

    Typeface typeface;
    DeviceList2 devices;
    int layoutId;               // ID of layout to inflate and use for each item in the list (may contain TextView android:id="@+id/tvLabel")

    /**
     * After constructing this object, remember to fill it with some items, otherwise list will be empty
     *
     * @param devices list of devices to show
     * @param layoutId Id of layout for the device view
     * @param typeface typeface of the labels
     */
    public DeviceAdapter(DeviceList2 devices, int layoutId, Typeface typeface) {
        this.devices = devices;
        // The list holds a single listener, so this replaces any adapter registered before.
        this.devices.setListener(this);
        this.layoutId = layoutId;
        this.typeface = typeface;
    }

    protected View bindView(int position, DeviceMatch device, View convertView, ViewGroup parent) {
        // Item enabled state follows isEnabled(position).
        convertView.setEnabled(isEnabled(position));

        TextView label = (TextView) convertView.findViewById(R.id.tvLabel);
        if (label != null) {
            label.setTypeface(typeface);
            String name = device.device.getName();
            // Falls back to the address when the name is null or empty.
            if (TextUtils.isEmpty(name))
                name = device.device.getAddress();

            label.setText(AppUtils.BluetoothUtils.passThroughName(AppUtils.DeviceModes.currentConfig, name));
        }

        ImageView img = (ImageView) convertView.findViewById(R.id.ivImage);
        if (img != null) {
            // The image view is always hidden in this adapter.
            img.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Called on list changes to refresh the adapter view
     */
    @Override
    public void onChanged() {
        notifyDataSetChanged();
    }

    /**
     * Detaches from the old list so its later changes no longer refresh this adapter. No listener
     * is set on the new empty list.
     */
    public void reset() {
        DeviceList2 old = devices;
        devices = new DeviceList2();
        old.setListener(null);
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
        // All items report id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceMatch sensor = (DeviceMatch)getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflates only when no recycled view is passed in; a null root means the item root's
            // layout_ attributes are not applied.
            convertView = inflater.inflate(layoutId, null);
        }

        return bindView(position, sensor, convertView, parent);
    }


}
