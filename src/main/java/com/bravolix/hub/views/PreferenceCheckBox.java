/*
 * Preference row with a title, optional summary and a checkbox, inflated from
 * R.layout.preference_check_box. The checked flag lives in the preference and is pushed to the
 * checkbox whenever one exists. Changes reach the OnPreferenceChangeListener two ways: a tap on
 * the checkbox reports after the box has already toggled, while a tap on the row asks
 * callChangeListener first and toggles only if it agrees.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolix.hub.R;

public class PreferenceCheckBox extends TypefacePreference {
    private CheckBox checkBox;
    /**
     * The state itself; it outlives views and is copied into each new checkbox in onCreateView.
     */
    private boolean checked = false;

    public PreferenceCheckBox(Context context) {
        this(context, null);
    }

    public PreferenceCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PreferenceCheckBox(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Updates the flag before the box, so the checkbox callback finds them equal and does not
     * notify the change listener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (this.checkBox != null) {
            this.checkBox.setChecked(this.checked);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.preference_check_box, null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            // An empty title hides both title and separator (8 is View.GONE); otherwise the title
            // is shown (0 is View.VISIBLE) with the preference typeface.
            if (TextUtils.isEmpty(getTitle())) {
                title.setVisibility(8);
                View separator = view.findViewById(R.id.vSeparator);
                if (separator != null) {
                    separator.setVisibility(8);
                }
            } else {
                title.setVisibility(0);
                title.setTypeface(this.typeface);
            }
        }
        TextView body = (TextView) view.findViewById(android.R.id.summary);
        if (body != null) {
            // An empty summary also hides the separator, so the separator shows only when title
            // and summary both have text; the summary view itself stays visible.
            if (TextUtils.isEmpty(getSummary())) {
                View separator = view.findViewById(R.id.vSeparator);
                if (separator != null) {
                    separator.setVisibility(8);
                }
            } else {
                body.setTypeface(this.typeface);
            }
        }
        // Not null-checked, so the layout must contain R.id.chCheckBox.
        this.checkBox = (CheckBox) view.findViewById(R.id.chCheckBox);
        // Setting the box before attaching the listener keeps this initial sync from reaching the
        // change listener.
        this.checkBox.setChecked(this.checked);
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Skips the report when the flag already matches, as after setChecked. For a
                // direct tap the box has already changed and the listener's boolean result is
                // ignored, so it cannot veto the toggle.
                if (PreferenceCheckBox.this.checked != isChecked) {
                    PreferenceCheckBox.this.checked = isChecked;
                    Preference.OnPreferenceChangeListener changeListener = PreferenceCheckBox.this
                            .getOnPreferenceChangeListener();
                    if (changeListener != null) {
                        changeListener.onPreferenceChange(PreferenceCheckBox.this, Boolean.valueOf
                                (isChecked));
                    }
                }
            }
        });
        LinearLayout main = (LinearLayout) view.findViewById(R.id.lyMain);
        if (main != null) {
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles only if callChangeListener allows it, which is true when no listener
                    // is set. The new value is reported here once, and the echo from setChecked
                    // stays silent.
                    boolean newValue = !PreferenceCheckBox.this.checkBox.isChecked();
                    if (PreferenceCheckBox.this.callChangeListener(Boolean.valueOf
                            (newValue))) {
                        PreferenceCheckBox.this.setChecked(newValue);
                    }
                }
            });
        }
        return view;
    }
}
