/*
 * Shows a MessageDialog with an extra checkbox whose changes are passed to the onCheckedChanged2
 * hook for subclasses; the enabled flag decides whether the checkbox is visible.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bravolix.hub.R;

public class CheckBoxDialog extends MessageDialog {

    /**
     * Field initializers run after the superclass constructor returns, so the layout is already
     * set and this lookup can find the view.
     */
    CheckBox checkBox = (CheckBox) findViewById(R.id.cbCheckBox);

    public CheckBoxDialog(Context context, boolean enabled, int resourceId) {
        this(context, enabled, null, context.getString(resourceId), null);
    }

    public CheckBoxDialog(Context context, boolean enabled, String title, String message, String buttonTitle) {
        this(context, enabled, title, message, buttonTitle, 0);
    }

    public CheckBoxDialog(Context context, boolean enabled, String title, String message, String buttonTitle, int imageId) {
        super(context, title, message, buttonTitle, imageId);

        if (checkBox != null) {
            checkBox.setTypeface(typeface);

            checkBox.setVisibility(View.VISIBLE);
            // Unchecked before the listener is attached, so this reset never reaches
            // onCheckedChanged2.
            checkBox.setChecked(false);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    onCheckedChanged2(isChecked);
                }
            });

            checkBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void onCheckedChanged2(boolean isChecked) { }
}
