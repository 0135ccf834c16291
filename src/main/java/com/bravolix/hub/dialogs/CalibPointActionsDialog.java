/*
 * Presents a full-screen menu of calibration point actions: add, delete, delete all, reset all and
 * cancel. Each button calls its matching hook and then dismisses; the hooks are empty so that
 * subclasses can override them. Back or an outside tap goes through the cancel listener to
 * onCancel. The dismiss listener sends every way of closing to onDismissed, which runs last. The
 * dialog shows itself at the end of the constructor.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.dialog.BaseDialog;

public class CalibPointActionsDialog extends BaseDialog {

    public CalibPointActionsDialog(Context context, boolean canDel, boolean canDelAll) {

        super(context, R.style.DialogThemeTrasBgd);
        setContentView(R.layout.dialog_calib_points_actions);

        // Stretches the window to the full width and height instead of wrapping its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(true);
        // Tapping outside cancels the dialog, and the cancel listener turns that into an onCancel
        // call.
        setCanceledOnTouchOutside(true);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
        }

        Button buAdd = (Button) findViewById(R.id.buAdd);
        if (buAdd != null) {
            buAdd.setTypeface(typeface);
            buAdd.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onAdd();
                dismiss();
            } });
        }

        Button buDel = (Button) findViewById(R.id.buDelete);
        if (buDel != null) {
            buDel.setTypeface(typeface);
            // When canDel is false the button stays visible but cannot be clicked, so onDelete
            // cannot fire.
            buDel.setEnabled(canDel);
            buDel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onDelete();
                dismiss();
            } });
        }
        Button buDelAll = (Button) findViewById(R.id.buDeleteAll);
        if (buDelAll != null) {
            buDelAll.setTypeface(typeface);
            buDelAll.setEnabled(canDelAll);
            buDelAll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onDeleteAll();
                dismiss();
            } });
        }

        Button buResetAll = (Button) findViewById(R.id.buResetAll);
        if (buResetAll != null) {
            buResetAll.setTypeface(typeface);
            buResetAll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onResetAll();
                dismiss();
            } });
        }

        Button buCancel = (Button) findViewById(R.id.buCancel);
        if (buCancel != null) {
            buCancel.setTypeface(typeface);
            buCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // This path calls onCancel directly, because dismiss() does not fire the cancel
                // listener; onCancel therefore runs exactly once.
                onCancel();
                dismiss();
            } });
        }

        setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) {
            // The call needs the outer qualifier: inside the anonymous listener, a bare onCancel
            // name refers to the listener's own onCancel(DialogInterface).
            CalibPointActionsDialog.this.onCancel();
        } });
        setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
            // Runs after both button dismissals and cancellations, so onDismissed follows onAdd,
            // onDelete, onCancel and the other hooks.
            onDismissed();
        } });
        show();
    }
    /**
     * Hooks are called before dismiss(), so an override runs while the dialog is still showing.
     */
    public void onAdd() {
        // override to do whatever
    }
    public void onDelete() {
        // override to do whatever
    }
    public void onDeleteAll() {
        // override to do whatever
    }
    public void onResetAll() {
        // override to do whatever
    }

    public void onDismissed() {
        // override to do whatever
    }
    public void onCancel() {
        // override to do whatever
    }
}
