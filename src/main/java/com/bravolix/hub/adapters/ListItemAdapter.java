/*
 * Turns a list of ListItem entries into rows for an Android list view. getView reuses the recycled
 * row or inflates layoutResId, then hands it to bindView. bindView applies the shared typeface to
 * the label and sets the label text from the item's label resource. It shows or hides the icon
 * based on the item's icon resource and tags the row with the item's id.
 */
package com.bravolix.hub.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolix.hub.R;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {

	public ArrayList<ListItem> items;
	protected int layoutResId;
	public Typeface typeface;
	
	public ListItemAdapter(ArrayList<ListItem> items, int layoutResId, Typeface typeface) {
		this.items = items;
		this.layoutResId = layoutResId;
		this.typeface = typeface;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem i = (ListItem) getItem(position);		
				
		// A recycled row is reused as is; otherwise the layout is inflated with a null root and no
		// parent attached.
		View v = convertView == null ? LayoutInflater.from(parent.getContext()).inflate(layoutResId, null) : convertView;
		return bindView(position, i, v, parent);
	}
	
	protected View bindView(int position, ListItem item, View view, ViewGroup parent) {
		view.setEnabled(isEnabled(position));
		
		TextView tv = (TextView) view.findViewById(R.id.tvLabel);
		if(tv != null) {
			tv.setTypeface(typeface);
			int labelResId = item.getLabelRes();
			// A zero resource id means no label, and the text is cleared so a recycled row does
			// not keep the previous item's label.
			if(labelResId != 0) {
				tv.setText(labelResId);
			}
			else {
				tv.setText("");
			}
		}
		
		ImageView iv = (ImageView) view.findViewById(R.id.ivImage);
		if(iv != null) {
			int icon = item.getIconRes();
			// INVISIBLE rather than GONE keeps the icon's space in the layout when an item has no
			// icon.
			iv.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
			
			if(icon != 0) {
				iv.setImageResource(icon);
			}			
		}
		
		// The id is stored boxed as a Long, so code holding only the row view can read the item id
		// back.
		view.setTag(item.getId());
		
		return view;
	}
}
