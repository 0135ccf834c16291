/*
 * Lists scanned devices from a DeviceList2 through a DeviceAdapter, under an optional caption.
 * Tapping a row hands that row's DeviceMatch to onDeviceSelected, then resets the adapter and
 * dismisses. The constructor shows the dialog.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.BT.DeviceAdapter;
import com.bravolix.hub.app.BT.DeviceList2;
import com.bravolix.hub.app.BT.DeviceMatch;

public class ScannedDevicesDialog extends com.bravolix.hub.dialog.GenericDialog {

    DeviceAdapter adapter;

    public ScannedDevicesDialog(Context context, String caption, DeviceList2 devices) {

        super(context, true, R.layout.dialog_scanned_devices, R.style.DialogThemeTrasBgd);

        // Kept in a field because the row click handler reads from it later.
        adapter = new DeviceAdapter(devices, R.layout.list_item_settings_categories, typeface);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            // An empty or null caption hides the message view entirely.
            if (!TextUtils.isEmpty(caption)) {
                tvMessage.setTypeface(typeface);
                tvMessage.setText(caption);
            }
            else {
                tvMessage.setVisibility(View.GONE);
            }
        }

        ListView lvDevices = (ListView) findViewById(R.id.lvDevices);
        if (lvDevices != null) {

            lvDevices.setAdapter(adapter);
            lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The item is read and the hook runs before adapter.reset(), so the reset cannot
                // affect the match being passed.
                onDeviceSelected((DeviceMatch) adapter.getItem(position));
                adapter.reset();
                dismiss();
            } });
        }

        show();

    }
    public void onDeviceSelected(DeviceMatch option) {
        // override to do whatever
    }
}
