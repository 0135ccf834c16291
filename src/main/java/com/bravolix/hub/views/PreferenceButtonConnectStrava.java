/*
 * Preference row whose layout holds a single connect/disconnect button. bindView finds the button,
 * gives it the typeface and the stored click listener, and calls resetTypeface; setConnected and
 * setClickListener store their values and apply them at once when a button is bound, otherwise at
 * the next bindView.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravolix.hub.R;

public class PreferenceButtonConnectStrava extends TypefacePreference {

    protected Button button;
    protected boolean connected;
    protected View.OnClickListener clickListener;

    public PreferenceButtonConnectStrava(Context context) {
        this(context, null);
    }

    public PreferenceButtonConnectStrava(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceButtonConnectStrava(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Switches background and text between the connected and disconnected looks; when disconnected
     * the text is cleared, so only the background marks the state. The button is used unchecked,
     * so this needs a bound button; notifyChanged then asks the preference framework to refresh
     * the row.
     */
    public void resetTypeface() {
        if (connected) {
            button.setBackground(getContext().getDrawable(R.drawable.selector_button_strava));
            button.setText(R.string.DisconnectStrava);
        } else {
            button.setBackground(getContext().getDrawable(R.drawable.selector_button_connect_strava));
            button.setText("");
        }
        notifyChanged();
    }

    /**
     * The listener is always stored. When a button is bound, it also goes straight to the
     * button, and a later bindView applies the stored one.
     */
    public void setClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (this.button != null) {
            this.button.setOnClickListener(onClickListener);
        }
    }

    public void bindView(View view) {
        // A layout without R.id.buButton leaves button null, and the setters then only store their
        // values.
        this.button = ((Button) view.findViewById(R.id.buButton));
        if (this.button != null) {
            this.button.setTypeface(this.typeface);
            this.button.setOnClickListener(this.clickListener);
            resetTypeface();
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (this.button != null) {
            resetTypeface();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Each created view replaces the button reference, so later state changes reach only the
        // newest view.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.preference_button_strava, null);
        bindView(view);
        return view;
    }
}
