/*
 * Accepts the edited text only when it parses as a URL. OK is enabled only while ParsedUrl.parse()
 * returns true for the current text. The check runs for the initial value and again on every text
 * change, and confirm and cancel behaviour is inherited unchanged.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.bravolix.hub.R;
import com.bravolix.hub.net.ParsedUrl;
import com.bravolix.hub.views.EditTextWCaption;

public class ValidatedStringEditDialog extends StringEditDialog {

    public ValidatedStringEditDialog(Context context, String title, String caption, String initialValue) {

        super(context, title, caption, initialValue);

        // A null initial value is checked as an empty string.
        updateOkState(initialValue != null ? initialValue : "");

        final EditTextWCaption valueField = (EditTextWCaption) findViewById(R.id.etValue);
        if (valueField != null) {
            valueField.setTextChangedListener(new TextWatcher() {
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
            // A fresh parser is built for each change, and the result of parse() becomes the
            // enabled state directly.
            ParsedUrl url = new ParsedUrl(value);

            buOk.setEnabled(url.parse());
        }
    }
}
