/*
 * Asks the user to confirm a deletion in a full-screen two-button dialog. The button with id buNo
 * carries the DELETE label and calls onNo; buDiscard carries the CANCEL label and calls onDiscard.
 * Back or an outside tap also calls onDiscard, so cancelling counts as declining. Every close ends
 * in onDismissed. Subclasses reuse the dialog by changing texts after super().
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;

public class ConfirmDeleteDialog extends com.bravolix.hub.dialog.BaseDialog {

    public ConfirmDeleteDialog(Context context) {

        super(context, R.style.DialogThemeTrasBgd);
        setContentView(R.layout.dialog_discard_medium);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
            tvMessage.setText(R.string.USureDelete);
        }

        Button buNo = (Button) findViewById(R.id.buNo);
        if (buNo != null) {
            buNo.setTypeface(typeface);
            // The id and the label differ: the button with id buNo is the confirming DELETE
            // action, so onNo is the confirm hook.
            buNo.setText(R.string.DELETE);
            buNo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onNo();
                dismiss();
            } });
        }

        Button buDiscard = (Button) findViewById(R.id.buDiscard);
        if (buDiscard != null) {
            buDiscard.setTypeface(typeface);
            buDiscard.setText(R.string.CANCEL);
            buDiscard.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onDiscard();
                dismiss();
            } });
        }

        setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) {
            // Cancellation takes the same path as the CANCEL button.
            onDiscard();
        } });
        setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
            onDismissed();
        } });
        // The dialog is already visible when a subclass constructor continues, so subclass text
        // changes apply to the showing dialog.
        show();
    }
    public void onNo() {
        // override to do whatever
    }
    public void onDiscard() {
        // override to do whatever
    }
    public void onDismissed() {
        // override to do whatever
    }
}
