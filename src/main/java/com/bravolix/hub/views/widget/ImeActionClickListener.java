/*
 * Makes a keyboard editor action act as a button press: the configured action id clicks the button
 * and consumes the event, and any other action id is passed on.
 */
package com.bravolix.hub.views.widget;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public class ImeActionClickListener implements TextView.OnEditorActionListener {

    final int actionId;
    final Button button;

    public ImeActionClickListener(int actionId, Button button) {
        this.actionId = actionId;
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == this.actionId) {
            button.performClick();
            return true;
        }
        return false;
    }

}
