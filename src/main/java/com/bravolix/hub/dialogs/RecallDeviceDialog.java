/*
 * Builds a full-screen keep-or-discard prompt and shows it from its own constructor, so callers
 * override the empty callbacks in a subclass. The No button calls onKeep and the Discard button
 * calls onDiscard, and each then closes the dialog. A back press or an outside touch cancels,
 * which also reaches onKeep. Every close ends in onDismissed.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.dialog.BaseDialog;

public class RecallDeviceDialog extends BaseDialog {

    public RecallDeviceDialog(Context context, boolean translucent) {

        // When translucent is true the dialog uses DialogThemeNoBgd; when it is false it uses
        // DialogThemeTrasBgd.
        super(context, translucent ? R.style.DialogThemeNoBgd : R.style.DialogThemeTrasBgd);

        // Load layout
        setContentView(R.layout.dialog_session_discard);

        Window window = getWindow();
        // The window is sized after the content is set, so the dialog fills the screen instead of
        // wrapping its layout.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Configure text views
        TextView tv = findViewById(R.id.tvMessage);
        if (tv != null)
            tv.setTypeface(typeface);

        // Configure buttons
        Button bu = findViewById(R.id.buNo);
        if (bu != null) {
            bu.setTypeface(typeface);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeep();
                    dismiss();
                }
            });
        }

        bu = findViewById(R.id.buDiscard);
        if (bu != null) {
            bu.setTypeface(typeface);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDiscard();
                    dismiss();
                }
            });
        }

        // Cancelling keeps the device, just as No does. Android dismisses the dialog after a
        // cancel, so onDismissed follows.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onKeep();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        // Show dialog
        show();
    }

    //region - Callbacks

    public void onKeep() {
    }

    public void onDiscard() {
    }

    public void onDismissed() {
    }

    //endregion
}
