/*
 * Base for the app's dialogs: records the owner activity when the context is one, loads the
 * default font into typeface for subclasses to apply, and, once attached, pushes the content's
 * bottom padding down by the logo's bottom edge.
 */
package com.bravolix.hub.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;

public class BaseDialog extends Dialog {

    protected Typeface typeface;

    /**
     * Original bottom padding, cached on the first run so later attaches add the logo offset to it
     * and not to an enlarged value; base 16 with logo bottom 120 gives 136 each time, not 136 then
     * 256.
     */
    private int contentBasePaddingBottom = -1;

    public BaseDialog(Context context, int theme) {
        super(context, theme);

        if (context instanceof Activity) {
            setOwnerActivity((Activity)context);
        }

        typeface = AppUtils.Fonts.getDefaultFont(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        final ImageView logo = (ImageView) findViewById(R.id.ivLogo);
        final View content = findViewById(android.R.id.content);

        if (logo == null || content == null) return;

        logo.post(new Runnable() {
            @Override
            public void run() {

                if (contentBasePaddingBottom < 0) contentBasePaddingBottom = content.getPaddingBottom();
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), contentBasePaddingBottom + logo.getBottom());

            }
        });
    }
}
