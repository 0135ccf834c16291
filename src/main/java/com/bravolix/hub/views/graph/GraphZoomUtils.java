/*
 * Cycles the zoom factor 0.5, 1, 2 and back to 0.5, with a string resource to label each; any
 * other value goes to 0.5 next and gets the label for 2.
 */
package com.bravolix.hub.views.graph;

import android.content.Context;

import com.bravolix.hub.R;

public class GraphZoomUtils {
	
	public static float nextZoom(float current)
	{
		// cycle
		
		if( current == 0.5f )
			return 1f;
		else if( current == 1f )
			return 2f;
		else 
			return 0.5f;
	}
	
	public static String zoomLabel(Context ctx, float current)
	{
		String levelLabel;
		if( current == 0.5f )
			levelLabel = ctx.getString(R.string.Times05);
		else if( current == 1f )
			levelLabel = ctx.getString(R.string.Times1);
		else
			levelLabel = ctx.getString(R.string.Times2);
		return levelLabel;
	}
	
}
