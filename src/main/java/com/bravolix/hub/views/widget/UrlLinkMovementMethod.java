/*
 * Looks up the URLSpan under a released touch and passes its URL to onUrlClicked. Other touch
 * actions go to LinkMovementMethod.
 */
package com.bravolix.hub.views.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Notifies url clicks.
 */
public class UrlLinkMovementMethod extends LinkMovementMethod {

	public void onUrlClicked(String url)
	{
		// override this in derived classes
	}
	
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) 
	{   
	    int action = event.getAction();
	    if (action != MotionEvent.ACTION_UP)
	    	return super.onTouchEvent(widget, buffer, event);

	    int x = (int)event.getX();
	    int y = (int)event.getY();

	    // This maps view coordinates into layout text coordinates by removing padding and adding
	    // the scroll offset.
	    x -= widget.getTotalPaddingLeft();
	    y -= widget.getTotalPaddingTop();

	    x += widget.getScrollX();
	    y += widget.getScrollY();

	    Layout layout = widget.getLayout();
	    int line = layout.getLineForVertical(y);
	    int off = layout.getOffsetForHorizontal(line, x);

	    URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
	    // Only the first span at the offset is reported. The release is consumed even when there
	    // is no link, and it never reaches the base class.
	    if( link.length != 0 )
	    	onUrlClicked(link[0].getURL());
 
	    return true;
	    
	}
}
