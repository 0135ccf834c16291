/*
 * Builds a confirmation dialog on the agreement layout whose message is rendered as HTML with
 * clickable links, plus an optional HTML checkbox that gates the accept button. The ConfirmDialog
 * constructor fills in the titles and button handlers and shows the dialog; this constructor then
 * reworks the message and checkbox views. Link taps go to onLinkClick, and a cancel goes to
 * onNegative, so declining by button, back key or outside touch all take the same path.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.views.widget.UrlLinkMovementMethod;

public class AgreementDialog extends ConfirmDialog {

    /**
     * Looked up only when checkbox text is present; the checkbox listener toggles it, so accept
     * stays disabled until the box is checked.
     */
    Button acceptButton;

    public AgreementDialog(Context context, int messageResourceId, int checkBoxResourceId) {

        this(context, messageResourceId, checkBoxResourceId, R.string.IAGREE, R.string.DECLINE);

    }

    /**
     * The fourth id supplies the positive button title and the fifth the negative one; an id of 0
     * yields null, which ConfirmDialog replaces with the platform yes or no string.
     */
    public AgreementDialog(Context context, int messageResourceId, int checkBoxResourceId, int checkboxResourceId, int declineResourceId) {

        super(context,  R.layout.dialog_agreement, R.style.DialogThemeTrasBgd, null,
                (messageResourceId != 0) ? context.getString(messageResourceId) : null,
                (checkboxResourceId != 0) ? context.getString(checkboxResourceId) : null,
                (declineResourceId != 0) ? context.getString(declineResourceId) : null
        );

        TextView message = (TextView) findViewById(R.id.tvMessage);
        if (message != null) {

            String text = (messageResourceId != 0) ? context.getString(messageResourceId) : null;

            // Sets the message again, parsed as HTML, replacing the plain text that ConfirmDialog
            // already put into tvMessage.
            if (text != null) message.setText(Html.fromHtml(text));

            message.setMovementMethod(new UrlLinkMovementMethod() {
                @Override
                public void onUrlClicked(String url) {
                    onLinkClick(url);
                }
            });

        }

        CheckBox checkBox = (CheckBox) findViewById(R.id.cbMessage);
        if (checkBox != null) {

            String text = (checkBoxResourceId != 0) ? context.getString(checkBoxResourceId) : null;

            // An id of 0 or an empty string hides the checkbox and leaves the accept button
            // enabled.
            if (!TextUtils.isEmpty(text)) {
                checkBox.setTypeface(typeface);
                checkBox.setText(Html.fromHtml(text));
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setMovementMethod(LinkMovementMethod.getInstance());

                acceptButton = (Button) findViewById(R.id.buPositive);
                if (acceptButton != null) acceptButton.setEnabled(false);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        acceptButton.setEnabled(isChecked);
                    }
                });
            }
            else {
                checkBox.setVisibility(View.GONE);
            }

        }
    }

    public void onLinkClick(String url) {}

    @Override
    public void onCancel2() {
        onNegative();
    }
}
