package com.bravolix.hub.app.BT;

import java.util.ArrayList;

/**
 * A List that notifies changes so that the view (BaseAdapter) can be updated accordingly
 */
public class DeviceList2 extends ArrayList {

    public interface ChangeListener {
        void onChanged();
    }

    ChangeListener listener = null;


    /**
     * Removes the entry and notifies the listener; the cast fails for anything that is not a
     * DeviceMatch.
     */
    public DeviceMatch removeAt(int i) {
        DeviceMatch res = (DeviceMatch) super.remove(i);
        notifyChanged();
        return res;
    }

    /**
     * With no listener set, changes happen silently.
     */
    protected void notifyChanged() {
        if (listener != null)
            listener.onChanged();
    }

    public void insertAt(int i, DeviceMatch newDevice) {
        super.add(i, newDevice);
        notifyChanged();
    }

    public void setListener(ChangeListener l) {
        listener = l;
    }

    /**
     * Inserts the device into the list ordered by its scan record value
     *
     * @param newDevice new Bluetooth device
     * @return always true
     */
    public boolean addSorted(DeviceMatch newDevice) {
        // Entries are unique by address: a new entry without a scan record never replaces an old
        // one, and one with a record replaces only a record-less or lower-valued entry. Equal
        // values keep the old entry.
        int size = size();
        // check if there is already an entry that can be replaced by this one
        for (int i = 0; i < size; i++) {
            DeviceMatch oldDevice = (DeviceMatch) get(i);
            if (oldDevice.device.getAddress().equals(newDevice.device.getAddress())) {
                if (newDevice.scanRecord == null)
                    return true;       // no new info, keep old entry
                if (oldDevice.scanRecord == null || oldDevice.scanRecord.type < newDevice.scanRecord.type) {
                    removeAt(i);       // remove old entry to be replaced by this newer one
                } else
                    return true;       // superfluous info, ignore it
                break;
            }
        }

        // insert ordered by scan record value (highest first)
        if (newDevice.scanRecord != null) {
            // Re-read, since removeAt above may have shrunk the list.
            size = size();
            for (int i = 0; i < size; i++) {
                DeviceMatch oldDevice = (DeviceMatch) get(i);
                // Record-less entries sort after all others. A new value equal to existing ones
                // goes after them: with 5, 3 present, a new 3 is appended.
                if (oldDevice.scanRecord == null || oldDevice.scanRecord.type < newDevice.scanRecord.type) {
                    insertAt(i, newDevice);
                    return true;
                }
            }
        }

        // no position found, append at the end
        super.add(newDevice);
        notifyChanged();
        return true;
    }


    @Override
    public void add(int i, Object joint) {
        // Positional insert skips sorting and de-duplication.
        insertAt(i, (DeviceMatch) joint);
    }

    @Override
    public boolean add(Object joint) {
        // Always true, even when the entry was ignored as a duplicate.
        return addSorted((DeviceMatch) joint);
    }

    @Override
    public void clear() {
        super.clear();
        notifyChanged();
    }

    @Override
    public Object remove(int i) {
        return removeAt(i);
    }
}
