/*
 * A spinner adapter over CharSequence entries that draws both the closed view and the drop-down
 * rows in one typeface. The closed view comes from ArrayAdapter's own handling of
 * list_item_spinner, so that layout must be a bare TextView for the cast below. Drop-down rows are
 * inflated here and filled through their tvLabel view.
 */
package com.bravolix.hub.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravolix.hub.R;

public class TypefaceSpinnerAdapter extends ArrayAdapter<CharSequence> {

	Typeface typeface;
	
	public TypefaceSpinnerAdapter(Context c, Typeface typeface) {
		super(c, R.layout.list_item_spinner);
		this.typeface = typeface;
		setDropDownViewResource(R.layout.list_item_spinner_dropdown);
	}
	
	/**
	 * Scans linearly for the first position whose item id matches and returns -1 if none does;
	 * ArrayAdapter's item id equals the position.
	 */
	public int findPositionById(long id) {
		int count = getCount();
		
		for(int i = 0; i < count; i++) {
			if(getItemId(i) == id)
				return i;				
		}

		return -1;
	}	
	
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {  
    	// A recycled drop-down row is reused; otherwise a fresh one is inflated with no parent.
    	convertView = convertView == null ? View.inflate(getContext(), R.layout.list_item_spinner_dropdown, null) : convertView;
    	
    	TextView tv = (TextView) convertView.findViewById(R.id.tvLabel);
    	if(tv != null) {
			tv.setTypeface(typeface);
			tv.setText(getItem(position));
    	}

        return convertView;
    }  
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		TextView tv = (TextView) view;
		tv.setTypeface(typeface);
		
		return view;
	}
}
