/*
 * Shows an information dialog with an optional title, image and message and one button labelled
 * with the given title or the platform OK string. Every constructor ends in the full one, which is
 * cancelable, uses the generic layout with the light theme, hides the progress bar, positive
 * button and spacer, and calls show() itself. The single button is the layout's negative button;
 * tapping it calls onConfirm, sets dismissedByButton and dismisses, while the back key or an
 * outside touch closes the dialog with neither.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;

public class MessageDialog extends GenericDialog {

    /**
     * Starts false and is set only by the button, so after a cancel it stays false; it is set
     * before dismiss(), so an onDismissed override can tell the two cases apart.
     */
    public boolean dismissedByButton = false;

    public MessageDialog(Context context, int resourceId) {
        this(context, null, context.getString(resourceId), null);
    }

    public MessageDialog(Context context, String message) {
        this(context, null, message, null);
    }

    public MessageDialog(Context context, String message, int imageId) {
        this(context, null, message, null, imageId);
    }

    public MessageDialog(Context context, String title, String message) {
        this(context, title, message, null);
    }

    public MessageDialog(Context context, String title, String message, String buttonTitle) {
        this(context, title, message, buttonTitle, 0);
    }

    public MessageDialog(Context context, String title, String message, String buttonTitle, int imageId) {
        super(context, true, R.layout.dialog_generic, R.style.DialogThemeTrasBgdLight);

        if (title != null && !title.isEmpty()) {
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

        ImageView image = (ImageView) findViewById(R.id.ivImage);
        if (image != null) {

            // Only a positive id is decoded into a bitmap; 0, the default from the shorter
            // constructors, hides the image.
            if (imageId > 0) {
                image.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), imageId));
                image.setVisibility(View.VISIBLE);
            }
            else {
                image.setVisibility(View.GONE);
            }
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbProgress);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        TextView textView = (TextView) findViewById(R.id.tvMessage);
        if (textView != null) {
            if (message != null && !message.isEmpty()) {
                textView.setTypeface(typeface);
                textView.setText(message);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }

        // The one visible button reuses the buNegative view; buPositive is hidden below.
        Button button = (Button) findViewById(R.id.buNegative);
        if (button != null) {

            // Set button title
            if (buttonTitle == null || buttonTitle.isEmpty()) {
                buttonTitle = context.getString(android.R.string.ok);
            }

             // Set button attributes
            button.setTypeface(typeface);
            button.setText(buttonTitle);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onConfirm();
                    dismissedByButton = true;
                    dismiss();
                }
            });
        }

        Button button2 = (Button) findViewById(R.id.buPositive);
        if (button2 != null) {
            button2.setVisibility(View.GONE);
        }

        View space = findViewById(R.id.vButtonSpacer);
        if (space != null) {
            space.setVisibility(View.GONE);
        }

        // Shown from the constructor, so CheckBoxDialog's own setup runs after the dialog is
        // already visible.
        show();
    }

    public void onConfirm() { }
}
