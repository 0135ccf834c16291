/*
 * Edits one string in a full-screen dialog with a title and a captioned field. OK copies the field
 * text into the public value and passes it to onConfirm. The Cancel button, back or an outside tap
 * calls onCancel, and every close ends in onDismissed. The constructor shows the dialog, so
 * subclass constructors such as the range and URL validators run while it is already visible and
 * then attach their own watchers to the field.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.dialog.BaseDialog;
import com.bravolix.hub.views.EditTextWCaption;

public class StringEditDialog extends BaseDialog {

    /**
     * Holds the initial value until OK is pressed and then the confirmed text; cancelling leaves
     * it unchanged.
     */
    public String value;

    public StringEditDialog(Context context, String title, String caption, String initialValue) {

        super(context, R.style.DialogThemeTrasBgd);
        value = initialValue;

        // The same layout also serves RangedIntEditDialog, which switches the field to numeric
        // input.
        setContentView(R.layout.dialog_edit_int);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
            tvMessage.setText(title);
        }

        final EditTextWCaption valueField = (EditTextWCaption) findViewById(R.id.etValue);
        if (valueField != null) {
            valueField.setTypeface(typeface);
            // Plain text without suggestions; subclasses may change the input type afterwards.
            valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            valueField.setCaption(caption);
            // String.valueOf on a null String gives "null", so a null initialValue shows that
            // text.
            valueField.setText(String.valueOf(value));
        }

        Button buConfirm = (Button) findViewById(R.id.buOk);
        if (buConfirm != null) {
            buConfirm.setTypeface(typeface);
            buConfirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Reset to empty first, so onConfirm gets "" rather than a stale value if reading
                // the field throws.
                value = "";

                try {
                    value = valueField.getText().toString();
                } catch (Exception e) {
                }
                onConfirm(value);
                dismiss();
            } });
        }

        Button buCancel = (Button) findViewById(R.id.buCancel);
        if (buCancel != null) {
            buCancel.setTypeface(typeface);
            buCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onCancel();
                dismiss();
            } });
        }

        setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) {
            // The outer qualifier avoids resolving to the listener's own
            // onCancel(DialogInterface).
            StringEditDialog.this.onCancel();
        } });
        setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
            onDismissed();
        } });
        show();
    }
    public void onConfirm(String v) {
        // override to do whatever
    }
    public void onCancel() {
        // override to do whatever
    }
    public void onDismissed() {
        // override to do whatever
    }
}
