/*
 * Adds a record-selection dialog and storage of selected record ids in preferences.
 * showRecordDialog builds a SelectParamsDialog from the recordSource, recordIds and selectedCount
 * held in RecordState, and calls onRecordSelected after the user confirms; restoreDialog shows it
 * again after recreation. saveRecordIds writes a list as consecutive 4-byte unsigned ints under a
 * preference key, and loadRecordIds reads them back. Both methods fall back to
 * recordState.recordIds when given a null list.
 */
package com.bravolix.hub.activities.base;

import com.bravolix.hub.dialogs.SelectParamsDialog;
import com.bravolix.hub.i.slots.RecordSource;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.PacketBuffer;

import java.util.ArrayList;

public class BaseActivity4 extends BaseActivity3 {

    protected RecordState recordState;

    public static class RecordState extends BaseAuthState {

        public boolean recordDialogRequested = false;
        public RecordSource recordSource = null;
        public ArrayList<Integer> recordIds = new ArrayList<>();
        public int selectedCount = 0;

    }

    /*
     * Record selection.
     */

    SelectParamsDialog recordDialog;

    /**
     * Recreated while recordDialogRequested is set and dismissed otherwise. Closing it clears the
     * request flag here.
     */
    public void showRecordDialog() {
        if (recordState.recordDialogRequested) {
            // Unlike the battery dialog, this builds a new dialog and replaces recordDialog on
            // every call while the request flag is set.
            recordDialog = new SelectParamsDialog(activity, app, recordState.recordSource, recordState.recordIds, recordState.selectedCount) {
                @Override
                public void onConfirm() {
                    super.onConfirm();
                    onRecordSelected();
                }
                @Override
                public void onDismissed() {
                    recordState.recordDialogRequested = false;
                    recordDialog = null;
                }
            };
        } else {
            if (recordDialog != null) {
                recordDialog.dismiss();
            }
        }
    }

    public void onRecordSelected() {
        // Hook for subclasses.
    }

    /*
     * Record persistence
     */

    public void saveRecordIds(String id, ArrayList<Integer> list) {
        byte[] buffer = null;
        if (list == null) {
            list = recordState.recordIds;
        }
        int amount = list.size();
        if (amount > 0) {
            // Four bytes per id, so three ids need a 12-byte buffer.
            PacketBuffer p = new PacketBuffer(4 * amount);
            for (int i = 0; i < amount; i++) {
                BinaryCodec.Writer.writeUnsignedInt(p, list.get(i));
            }
            buffer = p.data;
        }
        // An empty list stores null under the key, and loadRecordIds then leaves the list empty.
        app.service.preferences.putBytes(id, buffer);
    }

    public void loadRecordIds(String id, ArrayList<Integer> list) {
        if (list == null) {
            list = recordState.recordIds;
        }
        // The list is cleared even when nothing is stored, so a missing key yields an empty list.
        list.clear();
        byte[] buffer = app.service.preferences.getBytes(id, null);
        if (buffer != null && buffer.length > 0) {
            // Integer division drops trailing bytes: a 10-byte value gives two ids.
            int amount = buffer.length / 4;
            list.ensureCapacity(amount);
            PacketBuffer p = new PacketBuffer(buffer);
            for (int i = 0; i < amount; i++) {
                list.add((int) BinaryCodec.Reader.readUnsignedInt(p));
            }
        }
    }

    /*
     * State management.
     */

    @Override
    protected RetainedFragment createState() {
        return new RecordState();
    }

    @Override
    protected RetainedFragment getState() {
        recordState = (RecordState) super.getState();
        return recordState;
    }

    @Override
    protected void restoreDialog() {
        super.restoreDialog();

        // Re-show the record dialog if it was requested.
        showRecordDialog();
    }
}
