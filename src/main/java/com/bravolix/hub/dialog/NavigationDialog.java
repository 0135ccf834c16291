/*
 * Dialog base whose header offers an optional back control and an optional Done control, switched
 * on by the two public flags. It sets no layout itself: a subclass sets its content view and the
 * flags, then calls initViews, which reads the flags once and wires the controls. A back tap calls
 * onBack and dismisses, Done calls onConfirm and dismisses, every dismissal reaches onDismissed,
 * and a released back key also calls onBack.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolix.hub.R;

public class NavigationDialog extends BaseDialog {

    /**
     * Read only inside initViews, so changing them after that call has no effect on the header.
     */
    public boolean showBackButton = false;
    public boolean showDoneButton = false;

    public NavigationDialog(Context context, int theme) {
        super(context, theme);
    }

    public void onConfirm() {}
    public void onDismissed() {}

    public void initViews() {

        TextView title = (TextView) findViewById(R.id.tvTitle);
        if (title != null) {
            title.setTypeface(typeface);
        }

        LinearLayout ly1 = (LinearLayout) findViewById(R.id.lyBack);
        LinearLayout ly2 = (LinearLayout) findViewById(R.id.lyBuBack);
        ImageView back   = (ImageView) findViewById(R.id.ivBack);
        // The back control is handled only when all three of its views exist; otherwise the layout
        // is left as it is.
        if (ly1 != null && ly2 != null && back != null) {

            if (showBackButton) {
                back.setImageResource(R.drawable.png_icon_back);
                ly1.setVisibility(View.VISIBLE);

                ly2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBack();
                        dismiss();
                    }
                });
            }
            else {
                ly1.setVisibility(View.GONE);
            }
        }

        View space0         = findViewById(R.id.vSpace0);
        LinearLayout ly3    = (LinearLayout) findViewById(R.id.lyBu0);
        TextView buttonText = (TextView) findViewById(R.id.tvBu0);
        ImageView button    = (ImageView) findViewById(R.id.ivBu0);
        // All four Done views must exist as well; when Done is shown, the spacer before it is
        // revealed too.
        if (space0 != null && ly3 != null && buttonText != null && button != null) {

            if (showDoneButton) {
                space0.setVisibility(View.VISIBLE);
                ly3.setVisibility(View.VISIBLE);

                buttonText.setTypeface(typeface);
                buttonText.setText(R.string.DONE);
                button.setImageResource(R.drawable.png_ok);

                ly3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConfirm();
                        dismiss();
                    }
                });
            }
            else {
                space0.setVisibility(View.GONE);
                ly3.setVisibility(View.GONE);
            }
        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });

        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                // Acts on key release only, so one press calls onBack once; returning false leaves
                // the default back handling, such as cancelling the dialog, in place.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    onBack();
                }
                return false;
            }
        });
    }

    public void onBack() {}
}
