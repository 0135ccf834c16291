/*
 * Reuses the delete confirmation and changes only the message to the delete-all wording; the
 * buttons and hooks stay as inherited.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.widget.TextView;

import com.bravolix.hub.R;

public class DeleteAllDialog extends ConfirmDeleteDialog {

    public DeleteAllDialog(Context context) {

        super(context);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setText(R.string.USureDeleteAll);
        }

    }

}
