/*
 * Preference row holding a single button whose text toggles between connect and disconnect
 * strings. bindView finds the button, sets the typeface, stored click listener and a fixed
 * background, then calls resetTypeface; setConnected and setClickListener store their values and
 * apply them once a button is bound.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravolix.hub.R;

public class PreferenceButtonConnectTP extends TypefacePreference {
    protected boolean connected;
    protected Button button;
    protected View.OnClickListener clickListener;

    public PreferenceButtonConnectTP(Context context) {
        this(context, null);
    }

    public PreferenceButtonConnectTP(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceButtonConnectTP(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The button is used unchecked, so this must only run after bindView found one; notifyChanged
     * then asks the preference framework to refresh the row.
     */
    public void resetTypeface() {
        button.setText(connected ? R.string.DisconnectTP : R.string.ConnectTP);
        notifyChanged();
    }

    /**
     * Always stored; a bound button also gets it at once, and a later bindView applies the stored one.
     */
    public void setClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        if (button != null) {
            button.setOnClickListener(onClickListener);
        }
    }

    public void bindView(View view) {
        button = ((Button) view.findViewById(R.id.buButton));
        if (button != null) {
            button.setTypeface(typeface);
            button.setOnClickListener(clickListener);
            // The background stays fixed; only the text reflects the connection state.
            button.setBackground(getContext().getResources().getDrawable(R.drawable.background_tp));
            resetTypeface();
        }
    }

    public void setConnected(boolean status) {
        this.connected = status;
        if (button != null) {
            resetTypeface();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.preference_button_tp, null);
        bindView(view);
        return view;
    }
}
