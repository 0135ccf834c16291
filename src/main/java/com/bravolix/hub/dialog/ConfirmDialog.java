/*
 * Shows a yes/no dialog: the constructors resolve string ids to text, fill in the title, message
 * and two buttons, and call show() themselves, so constructing one displays it. An empty title
 * hides the whole title bar, an empty message hides the message view, the progress bar is always
 * hidden, and empty button titles fall back to the platform yes and no strings. Each button calls
 * its hook, onPositive or onNegative, and then dismisses, so subclasses override those hooks to
 * react.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;

public class ConfirmDialog extends GenericDialog {

    public ConfirmDialog(Context context, String message) {

        this(context, null, message, null, null);

    }

    public ConfirmDialog(Context context, String title, String message, String positive, String negative) {

        this(context, R.layout.dialog_generic, R.style.DialogThemeTrasBgd, title, message, positive, negative);

    }

    /**
     * An id of 0 becomes null; for example (0, messageId, 0, 0) shows only the message, with the
     * default yes and no buttons and no title bar.
     */
    public ConfirmDialog(Context context, int titleId, int messageId, int positiveId, int negativeId) {

        this(context,
                (titleId != 0) ? context.getString(titleId) : null,
                (messageId != 0) ? context.getString(messageId) : null,
                (positiveId != 0) ? context.getString(positiveId) : null,
                (negativeId != 0) ? context.getString(negativeId) : null
        );
    }

    public ConfirmDialog(Context context, int layoutId, int themeId, String title, String message, String positiveTitle, String negativeTitle) {

        // Always cancelable, so the back key or an outside touch also closes the dialog, which
        // reaches GenericDialog's onCancel2 and not onNegative.
        super(context, true, layoutId, themeId);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) findViewById(R.id.tvTitle);
            if (titleView != null) {
                titleView.setTypeface(typeface);
                titleView.setText(title);
            }
        }
        else {
            LinearLayout title_ly = (LinearLayout) findViewById(R.id.lyTitle);
            if (title_ly != null) {
                title_ly.setVisibility(View.GONE);
            }
        }

        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.pbProgress);
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        TextView textView = (TextView) findViewById(R.id.tvMessage);
        if (textView != null) {
            if (!TextUtils.isEmpty(message)) {
                textView.setTypeface(typeface);
                textView.setText(message);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }

        Button negativeButton = (Button) findViewById(R.id.buNegative);
        if (negativeButton != null) {

            // Set button title
            if (TextUtils.isEmpty(negativeTitle)) {
                negativeTitle = context.getString(android.R.string.no);
            }

            // Set button attributes
            negativeButton.setTypeface(typeface);
            negativeButton.setText(negativeTitle);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hook runs before dismiss(), so an override acts while the dialog is
                    // still showing.
                    onNegative();
                    dismiss();
                }
            });
        }

        Button positiveButton = (Button) findViewById(R.id.buPositive);
        if (positiveButton != null) {

            // Set button title
            if (TextUtils.isEmpty(positiveTitle)) {
                positiveTitle = context.getString(android.R.string.yes);
            }

            // Set button attributes
            positiveButton.setTypeface(typeface);
            positiveButton.setText(positiveTitle);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPositive();
                    dismiss();
                }
            });
        }

        // Shown at the end of this constructor, so any subclass constructor body runs on a dialog
        // that is already visible.
        show();

    }

    // Button callbacks for subclasses to override
    public void onPositive() { }
    public void onNegative() { }
}
