/*
 * Search box handler for new2's tag picker. An empty query reloads the room's tags, while any
 * other text or a submit starts a SuggestTagsTask on MainActivity's thread pool.
 */
package com.pelvalix.pantipconnector;

import android.widget.SearchView;

class TagSearchQueryListener implements SearchView.OnQueryTextListener
{
	final new2 activity;
	
	TagSearchQueryListener(new2 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onQueryTextChange(String s)
	{
		if (s.equals(""))
		{
			new2.loadRoomTags(activity.getApplication());
		}
		else
		{
			new new2.SuggestTagsTask(activity.getApplication()).executeOnExecutor(MainActivity.threadPool);
		}
		// Returning false leaves the search view's default handling in place.
		return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(String s)
	{
		new new2.SuggestTagsTask(activity.getApplication()).executeOnExecutor(MainActivity.threadPool);
		new2.tagSearchView.clearFocus();
		return false;
	}
}
