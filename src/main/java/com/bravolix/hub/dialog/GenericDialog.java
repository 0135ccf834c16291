/*
 * Base for layout-driven dialogs: inflates the given layout into a window sized MATCH_PARENT in
 * both directions, applies one cancelable flag to both the back key and outside touches, and turns
 * the show, cancel and dismiss events into the overridable hooks onShow2, onCancel2 and
 * onDismissed.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.bravolix.hub.R;

public class GenericDialog extends BaseDialog {

    /**
     * Defaults to cancelable, the generic layout and the DialogThemeTrasBgd style through the
     * chained constructors.
     */
    public GenericDialog(Context context) {
        this(context, true);
    }

    public GenericDialog(Context context, boolean cancelable) {
        this(context, cancelable, R.layout.dialog_generic);
    }

    public GenericDialog(Context context, boolean cancelable, int layoutId) {
        this(context, cancelable, layoutId, R.style.DialogThemeTrasBgd);
    }

    public GenericDialog(Context context, boolean cancelable, int layoutId, int themeId) {
        super(context, themeId);

        setContentView(layoutId);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // One flag drives both settings, so a non-cancelable dialog closes only when code such as
        // dismiss() is called.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                onShow2();
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                onCancel2();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                onDismissed();
            }
        });

    }

    public void onShow2() {}
    public void onCancel2() {}
    public void onDismissed() {}
}
