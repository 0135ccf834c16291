package com.bravolix.hub.views.widget;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to lookup the registered Fragment tag for certain positions.
 * 
 * Useful with pager tabs, eg to find child fragment from page position.
 */
public abstract class FragmentTagPagerAdapter extends FragmentPagerAdapter {
	
	protected FragmentManager fragmentManager;
	protected Map<Integer,String> tags; // position => tag
	
	public FragmentTagPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		this.tags = new HashMap<Integer,String>();
	}

	@Override
	public Parcelable saveState()  {
	    // The saved state wraps the base state under "superState", with the position-to-tag map
	    // beside it, so both survive a restore.
	    Bundle bundle = new Bundle();
	    bundle.putParcelable("superState", super.saveState());
	    bundle.putSerializable("tags", (HashMap<Integer,String>)tags);
	    return bundle;
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position );
		if(item instanceof Fragment) {
		    String tag = ((Fragment)item).getTag();
		    // Entries are only ever added or overwritten, so a position keeps the tag of the last
		    // fragment created for it.
		    tags.put(position, tag);
		}
		return item;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	    // A state that is not a Bundle goes to the base class unchanged and leaves the current map
	    // in place.
	    if(state instanceof Bundle) {
		    Bundle bundle = (Bundle)state;
	        tags = (HashMap<Integer,String>)bundle.getSerializable("tags");
	        state = bundle.getParcelable("superState");
		}
        super.restoreState(state, loader);
    }
	
	/**
	 * @return the Fragment that is at the specified position in this PagerAdapter
	 * or null if there's no such Fragment in the container.
	 */
	public Fragment findFragment(int position) {
	    String tag = tags.get(position);
	    // A position never instantiated returns null without asking the fragment manager.
	    if(tag == null) {
	        return null;
	    }
        return fragmentManager.findFragmentByTag(tag);
	}

}
