/*
 * Reuses the delete confirmation with reset wording. It replaces the message and relabels the
 * confirming buNo button, which still calls onNo; the other hooks are unchanged.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;

public class ConfirmResetDialog extends ConfirmDeleteDialog {

    public ConfirmResetDialog(Context context) {

        super(context);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setText(R.string.USureResetAll);
        }

        Button buNo = (Button) findViewById(R.id.buNo);
        if (buNo != null) {
            buNo.setText(R.string.RESET);
        }
    }
}
