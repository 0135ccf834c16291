/*
 * Restricts the inherited text editor to integers within an inclusive range. The OK button is
 * enabled only while the text parses as an int between min and max. The check runs once for the
 * start value and again on every text change. The inherited OK handler still passes the text to
 * onConfirm as a string.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;

import com.bravolix.hub.R;
import com.bravolix.hub.views.EditTextWCaption;

public class RangedIntEditDialog extends StringEditDialog {

    int min, max;

    public RangedIntEditDialog(Context context, String title, String caption, int aStartValue, int aMin, int aMax) {

        super(context, title, caption, String.valueOf(aStartValue));

        min = aMin;
        max = aMax;

        // Runs after min and max are set, because the superclass constructor has already shown the
        // dialog with an unchecked OK button.
        updateOkState(String.valueOf(aStartValue));

        final EditTextWCaption value = (EditTextWCaption) findViewById(R.id.etValue);
        if (value != null) {
            // Switches the shared text field to numeric input.
            value.setInputType(InputType.TYPE_CLASS_NUMBER);
            value.setTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateOkState(s.toString());
                }
                @Override public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    public void updateOkState(String value) {

        Button buOk = (Button)findViewById(R.id.buOk);

        if (buOk != null) {
            boolean bState = false;

            try {
                int v = Integer.parseInt(value);
                // Both bounds are inclusive: with min 1 and max 10, "10" enables OK, while "11",
                // "", "-" or an int overflow disables it.
                bState = (v >= min) && (v <= max);
            } catch (NumberFormatException nfe) {
            }

            buOk.setEnabled(bState);
        }
    }
}
