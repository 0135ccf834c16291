/*
 * Shows a non-cancelable dialog on the progress layout with a gray-tinted spinner and an optional
 * title, image, message and single close button. The shorter constructors fill in a null title and
 * button, no image, immediate showing and the light theme, and all of them end in the full
 * constructor. A message equal to the BigProgress string switches to a large spinner with no text.
 * The positive button and the button spacer are always hidden, and without a button title the
 * whole button bar goes too, so only code can dismiss the dialog.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.views.LinearLayoutBounded;

public class IndeterminateProgressDialog extends GenericDialog {

    public IndeterminateProgressDialog(Context context, int resourceId) {

        this(context, null, context.getString(resourceId), null, true);

    }

    public IndeterminateProgressDialog(Context context, String message, int imageId) {

        this(context, null, message, null, imageId, true);
    }

    public IndeterminateProgressDialog(Context context, String title, String message, String buttonTitle, boolean show) {

        this(context, title, message, buttonTitle, 0, show);

    }

    public IndeterminateProgressDialog(Context context, String title, String message, String buttonTitle, int imageId) {

        this(context, title, message, buttonTitle, imageId, true);

    }

    public IndeterminateProgressDialog(Context context, String title, String message, String buttonTitle, int imageId, boolean show) {

        this(context, title, message, buttonTitle, imageId, show, R.style.DialogThemeTrasBgdLight);

    }

    public IndeterminateProgressDialog(Context context, String title, String message, String buttonTitle, int imageId, boolean show, int themeId) {

        // Passing false makes the dialog ignore the back key and outside touches; it closes only
        // through the button, if any, or a dismiss() call.
        super(context, false, R.layout.dialog_progress_indeterminate, themeId);

        LinearLayoutBounded ly = (LinearLayoutBounded) findViewById(R.id.lyInnerBgd);
        if (ly != null) {
            ly.setBackground(null);
        }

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
            // Only a positive id is decoded into a bitmap; 0 or a negative value hides the image
            // view.
            if (imageId > 0) {
                image.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), imageId));
                image.setVisibility(View.VISIBLE);
            }
            else {
                image.setVisibility(View.GONE);
            }
        }

        // message must be non-null here, since equals is called on it before any null check; it
        // must match the BigProgress resource string exactly to turn on big mode.
        boolean big = message.equals(context.getString(R.string.BigProgress));

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbProgress);
        if (progressBar != null) {
            if (big) {
                LinearLayout.LayoutParams pstlp = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                int size = context.getResources().getDimensionPixelSize(R.dimen.big_progress_size);
                // Width and height both become the big_progress_size dimension in pixels, giving a
                // square spinner; the existing layout params object is changed in place.
                pstlp.width = pstlp.height = size;
            }
            // SRC_IN tints the spinner drawable with the weba_gray_bgd color while keeping its
            // shape.
            progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.weba_gray_bgd), PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.tvMessage);
        if (textView != null) {
            // In big mode the text is hidden even though the message is non-empty, since there the
            // message only marks the big style.
            if (!big && message != null && !message.isEmpty()) {
                textView.setTypeface(typeface);
                textView.setText(message);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }

        Button button = (Button) findViewById(R.id.buNegative);
        if (button != null) {
            button.setTypeface(typeface);
            // With a title the button only dismisses and has no callback of its own, so callers
            // learn of it through onDismissed.
            if (buttonTitle != null && !buttonTitle.isEmpty()) {
                button.setText(buttonTitle);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
            else {
                LinearLayout button_ly = (LinearLayout) findViewById(R.id.lyButtonBar);
                if (button_ly != null) {
                    button_ly.setVisibility(View.GONE);
                }
            }
        }

        Button button2 = (Button) findViewById(R.id.buPositive);
        if (button2 != null) {
            button2.setVisibility(View.GONE);
        }

        // hide bottom button space
        View space = findViewById(R.id.vButtonSpacer);
        if (space != null) {
            space.setVisibility(View.GONE);
        }

        // With show false the views are already configured and the caller must call show() later.
        if (show) {
            show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // disable window animations for this dialog
        getWindow().setWindowAnimations(R.style.NoAnimation);
    }
}
