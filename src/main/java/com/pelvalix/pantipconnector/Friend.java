/*
 * Friends screen with three swipeable pages: friends, blocked members and a member search. Each
 * list page copies friend_table rows whose member_type equals its type string, "0" or "1", into a
 * JSONArray behind its adapter. The search page posts the typed term to a remote autocomplete
 * endpoint and lists the JSON array it returns. Long-pressing a list row opens a confirmation
 * dialog for that member. The activity takes the lists' scroll callbacks, sliding the tab strip up
 * by the toolbar height during a drag and snapping it shown or hidden on release. A set static
 * refreshPending flag makes the next onResume reload both lists.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ObservableScrollViewCallbacks so that, when auto-hide is on, each list page passes
 * its scroll and touch-release events here to move the tab strip.
 */
public class Friend extends android.support.v7.app.AppCompatActivity implements com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks {
	ViewPager viewPager;
	FriendPagerAdapter pagerAdapter;
	int pagerOffsetPixels;
	int pagerPosition;
	/**
	 * Assigned by the FriendPagerAdapter constructor. onContextItemSelected and onResume read
	 * them, so they are set only once onCreate has built the adapter.
	 */
	FriendListFragment friendsFragment,blockedFragment;
	/**
	 * Static and set to the search page's SearchView in FriendSearchFragment.onCreateView.
	 * onDestroy sets it back to null, so it does not keep pointing at a destroyed view.
	 */
	static SearchView searchView;
	private View tabsView;
	private View toolBar;
	/**
	 * The scrollY at which the current drag began moving the tab strip. onScrollChanged measures
	 * header movement from it, and onUpOrCancelMotionEvent resets it to 0.
	 */
	private int scrollAnchor;
	/**
	 * Static flag: while it is true, the next onResume reloads both list pages from the database
	 * and then clears it.
	 */
	static Boolean refreshPending=false;
	private FirebaseAnalytics analytics;
	/**
	 * Set to this in onCreate and passed by finish() to MainActivity.applyTransitionAnimation.
	 */
	private android.support.v7.app.AppCompatActivity activity;

	@Override
	public void finish() { 
		super.finish();
		MainActivity.applyTransitionAnimation(activity, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// If the group id is neither 0 nor 1, these stay empty, the dialog gets no message,
			// and the empty id goes to the delete listener.
			String memberid="",name="";
			// Group id 0 reads from friendsFragment and 1 from blockedFragment, matching the type
			// strings those fragments were created with.
			switch(String.valueOf(item.getGroupId())){
			case "0":
				// Subtracting 1 skips the padding header that onCreateView adds at list position
				// 0. For example, long-pressing the first friend gives position 1, which is items
				// index 0.
				memberid=friendsFragment.items.getJSONObject(info.position-1).getString("mid");
				name=friendsFragment.items.getJSONObject(info.position-1).getString("name");

				break;
			case "1":
				memberid=blockedFragment.items.getJSONObject(info.position-1).getString("mid");
				name=blockedFragment.items.getJSONObject(info.position-1).getString("name");

				break;
			}

			AlertDialog.Builder confirmDialog=new AlertDialog.Builder(Friend.this);
			switch(String.valueOf(item.getGroupId())){
			case "0":
				confirmDialog.setMessage(getString(R.string.txt_remove)+" \""+name+"\"");

				break;
			case "1":
				confirmDialog.setMessage(getString(R.string.txt_unblock)+" \""+name+"\"");

				break;
			}
			confirmDialog.setCancelable(true);
			// The delete listener receives the member id and the group id as a string, "0" or "1",
			// so it can tell a friend from a blocked entry.
			confirmDialog.setPositiveButton(R.string.txt_confirm, new DeleteFriendClickListener(Friend.this,memberid,String.valueOf(item.getGroupId())));         
			confirmDialog.setNegativeButton(getString(R.string.txt_cancel), new FriendRemoveCancelListener(Friend.this));

			confirmDialog.show();



		} catch (Exception e) {
			// Any failure, such as a missing menu info, an out-of-range index or a row without
			// "mid" or "name", ends here without showing a dialog.
			return false;
		}

		return true;
		
	}

	

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		 // The theme is applied before createSwipeBack is given the layout, so the inflated views
		 // pick it up.
		 MainActivity.applyTheme(this);		activity=  this;
			analytics = FirebaseAnalytics.getInstance(this);

			    
			SwipeBack sb=MyApplication.createSwipeBack(this, R.layout.activity_friend);
			// When createSwipeBack returns null, only the move-event filter is skipped; the rest
			// of the setup still runs.
			if(sb!=null){
				sb.setOnInterceptMoveEventListener(new FriendSwipeFilter(this));
			}
			Toolbar toolbar=(Toolbar)findViewById(R.id.tool_bar);
			// Installing the toolbar as the support action bar must come first, so that
			// getSupportActionBar below returns it.
			this.setSupportActionBar(toolbar);

			tabsView = findViewById(R.id.tabs);
			toolBar = findViewById(R.id.tool_bar);
			android.support.v7.app.ActionBar ab = getSupportActionBar();

			// Hides the default title and home icon and keeps the up arrow, so the custom view
			// supplies the title and icon.
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
			android.support.v7.app.ActionBar.LayoutParams customNavParams=
					new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The toolbar is given as the parent only for layout params (attachToRoot is false);
			// setCustomView attaches the view below.
			View customNavBar=LayoutInflater.from(Friend.this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false) ;
			TextView cat=(TextView)customNavBar.findViewById(R.id.title);
			ImageView icon=(ImageView)customNavBar.findViewById(R.id.icon);
			cat.setText(getString(R.string.title_activity_friend));
			icon.setImageResource(R.drawable.button_people);
			icon.setColorFilter(MainActivity.themeHighlightColor);
			ab.setCustomView(customNavBar, customNavParams);
			// After setCustomView the custom view's parent is the toolbar. Zeroing its content
			// insets lets the custom bar start at the left edge.
			Toolbar parent =(Toolbar) customNavBar.getParent();
			parent.setContentInsetsAbsolute(0,0);
			
		    
		    // Creating the adapter also creates friendsFragment and blockedFragment, so nothing
		    // that reads those fields can run before this line.
		    pagerAdapter = new FriendPagerAdapter(Friend.this.getSupportFragmentManager());

		    viewPager = (ViewPager) findViewById(R.id.pager);
		    viewPager.setAdapter(pagerAdapter);

		    // The tab strip takes its tab labels from FriendPagerAdapter.getPageTitle once it is
		    // bound to the pager by setViewPager.
		    SlidingTabLayout friendTabStrip = (SlidingTabLayout) findViewById(R.id.tabs);
		    friendTabStrip.setDistributeEvenly(true);
		    friendTabStrip.setCustomTabColorizer(new FriendTabColorizer(Friend.this));
		    friendTabStrip.setOnPageChangeListener(new PageChangeListener(Friend.this));
		    friendTabStrip.setViewPager(viewPager);
		 

	}

	/**
	 * Fixed three pages. The fragments are built once in the constructor, so getItem(i) returns the same
	 * instance every time for i in 0..2.
	 */
	public class FriendPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		/**
		 * Created once with the other two fragments and returned by getItem(2).
		 */
		FriendSearchFragment searchFragment;
		
		public FriendPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
			// These assign the activity's fields, so each new adapter replaces the fragments that
			// onContextItemSelected and onResume use.
			friendsFragment = FriendListFragment.newInstance("0");	
			blockedFragment = FriendListFragment.newInstance("1");
			searchFragment = FriendSearchFragment.newInstance();
			
		}

		@Override
		public android.support.v4.app.Fragment getItem(int i) {
			switch (i) {
			case 0:
				return friendsFragment;
			case 1:
				return blockedFragment;

			case 2:
				return searchFragment;

			}
			// An index outside 0..2 gets a new friends-list fragment instead of null.
			return FriendListFragment.newInstance("0");
		}

		@Override
		public int getCount() { 
			// Must match the cases handled in getItem(int) and getPageTitle(int).
			return 3;
		}

		@Override 
		public CharSequence getPageTitle(int position) {
			switch (position) {

			case 0:
				return getString(R.string.txt_friend);
			case 1:
				return getString(R.string.txt_block);
			case 2:
				return getString(R.string.txt_search);

			}
			// A position outside 0..2 has no title.
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		searchView = null;
		// When the auto_save_settings preference is on (it defaults to false), SaveFriendsTask
		// runs on MainActivity's shared thread pool with no arguments.
		if(MyApplication.settings.getBoolean("auto_save_settings", false))
			new MyApplication.SaveFriendsTask().executeOnExecutor(MainActivity.threadPool, new String[0]);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up arrow: on API 21 and later, finishAfterTransition plays the shared-element return. In
		// every case the result comes from super.
		case android.R.id.home:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both fragments exist from onCreate onward; the null checks only matter if onResume runs
		// without them.
		if(refreshPending){
			if(friendsFragment!=null)
				friendsFragment.loadFriends();
			if(blockedFragment!=null)
				blockedFragment.loadFriends();
			refreshPending=false;
		}
	}


	/**
	 * A list of members of one type. The type string travels in the fragment's arguments, so a
	 * fragment recreated by the framework keeps it.
	 */
	public static class FriendListFragment extends Fragment {
		/**
		 * Each element holds "mid", "name", "type" and "avatar". Its index is the list position
		 * minus the one header row.
		 */
		JSONArray items=new JSONArray();
		FriendListAdapter adapter;
		String  type;

		public static FriendListFragment newInstance(String type) {
			FriendListFragment f = new FriendListFragment();
			Bundle args = new Bundle();
			args.putString("type", type);
			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.fragment_friend,
					container, false);

			// loadFriends builds its query from this field, so it depends on onCreateView having
			// run.
			type=getArguments().getString("type");
			ObservableListView friendlist = (ObservableListView) rootView.findViewById(R.id.lv_TopicList);
			friendlist.setOnItemClickListener(new FriendRowClickListener(this));
			friendlist.setOnCreateContextMenuListener(new FriendRowContextMenuListener(this));
			Activity context;
			// Auto-hide is on unless the "auto_hide_top_bar" setting (default true) is off, and it
			// needs an attached activity. Touches are intercepted for the activity's container
			// view, and scroll callbacks go to the activity when it implements the interface.
			if ((context=getActivity())!=null&&MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
				friendlist.setTouchInterceptionViewGroup((ViewGroup) context.findViewById(R.id.container));
				if (context instanceof com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) {
					friendlist.setScrollViewCallbacks((com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) context);
				}
			}

			// The single padding header shifts every row down by one, which is why
			// onContextItemSelected subtracts 1.
			View paddingView = inflater.inflate(R.layout.padding2, friendlist,false);
			friendlist.addHeaderView(paddingView);

			adapter = new FriendListAdapter(getActivity());
			friendlist.setAdapter(adapter);

			return rootView;
		}

		public void loadFriends(){
			// The four columns are selected in the order read by getString(0..3) below. With type
			// "1" the query is SELECT member_id,member_name,member_type,member_avatar FROM
			// friend_table WHERE member_type = '1'.
			String query=String.format("SELECT %s,%s,%s,%s FROM %s WHERE %s = '%s'", "member_id","member_name"
					, "member_type","member_avatar","friend_table"
					,"member_type",type);
			Cursor cur=MyApplication.database.rawQuery(query, null);
			// A non-empty array is replaced with a new one rather than cleared, so rows do not
			// pile up on reload.
			if(items.length()>0){
				items=new JSONArray();
			}
			try {
				if(cur.getCount()>0){
					cur.moveToFirst();
					while(cur.isAfterLast()==false){ 
						String avatarURL=cur.getString(3);
						// A null or empty stored avatar falls back to a fixed default image URL.
						if(avatarURL==null||avatarURL.equals("")){
							avatarURL="https://pantip.com/images/unknown-avatar-128x128.png";
						}
						// Removes the literal text `" width="128px;" height="128px;` if it appears
						// in the stored value, leaving only the URL.
						avatarURL=avatarURL.replace("\" width=\"128px;\" height=\"128px;", "");
						items.put(new JSONObject()
						.put("mid", cur.getString(0))
						.put("name",cur.getString(1))
						.put("type",cur.getString(2))
						.put("avatar", avatarURL));
						cur.moveToNext();
					}
				}else{
					// With no rows, a single placeholder entry with type "3" and the not-found
					// text is added. The list then shows one row, and onActivityCreated will not
					// reload it.
					items.put(new JSONObject()
					.put("mid", getString(R.string.txt_not_found))
					.put("name", getString(R.string.txt_not_found))
					.put("type", "3")
					.put("avatar", ""));
				}
				// adapter is null until onCreateView runs; in that case the data is kept and shown
				// once the view binds the adapter.
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			} catch (Exception e) {
				// Errors are reported with code "054", and the cursor is still closed in finally.
				MyApplication.showError(e,"054");
			}finally{
				if(cur!=null)
					cur.close();
		}
		}

		public class FriendListAdapter extends BaseAdapter {
			private final Context context;
			public FriendListAdapter( Context context) {
				this.context=context;
			}

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.friend_item, parent, false);


				TextView label= (TextView) rowView.findViewById(R.id.friend_name);
				ImageView av_imageView=(ImageView) rowView.findViewById(R.id.image_avatar);
				
				try{
					JSONObject item=items.getJSONObject(position);
					label.setText(item.getString("name"));
					// If the fragment has been detached, getActivity() returns null; the resulting
					// exception is reported with code "055" and the row shows without an avatar.
					MainActivity.AnimatedImageTask avatarTask=new MainActivity.AnimatedImageTask(av_imageView,getActivity().getApplicationContext(),80);
					avatarTask.executeOnExecutor(MainActivity.threadPool,item.getString("avatar"));
				}catch(Exception e){
					MyApplication.showError(e,"055");
				}
				return rowView;
			}

			@Override
			public int getCount() {
				return items.length();
			}

			@Override
			public Object getItem(int position) {
				try {
					return items.getJSONObject(position);
				} catch (JSONException e) {
					return null;
				}
			}
			@Override
			public long getItemId(int position) {
				return (long) position;
			}

			@Override
			public boolean isEmpty() {
				if(items==null||items.length()==0)
					return true;
				return false;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}
		}

		@Override
		public void onActivityCreated(Bundle b) {
			super.onActivityCreated(b);
			// Loads only when items is empty, so a fragment that already has data, including the
			// not-found placeholder, is not queried again here.
			if(items.length()==0)
				loadFriends();
		}


	}



	
	/**
	 * The member search page. Its results hold "mid", "label", "type" and "avatar", and it has no
	 * header row, so list positions match results indices.
	 */
	public static class FriendSearchFragment extends Fragment {
		JSONArray results=new JSONArray();
		SearchResultAdapter adapter;

		public static FriendSearchFragment newInstance() {
			FriendSearchFragment f = new FriendSearchFragment();
			return f;
		}

		@Override
		public android.view.View onCreateView(final LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_friend_search,
					container, false);

			// Held as a plain ListView and given no scroll callbacks, so scrolling this page does
			// not move the tab strip by itself.
			ListView friendlist = (ObservableListView) rootView.findViewById(R.id.lv_TopicList);
			friendlist.setOnItemClickListener(new FriendSearchResultClickListener(FriendSearchFragment.this));
			// Sets the activity's static searchView.
			searchView=(SearchView) rootView.findViewById(R.id.searchview_friend);
			// Expands the field, then clears its focus so the page does not open focused.
			searchView.setIconified(false);
			searchView.setOnQueryTextListener(new FriendSearchListener(this));
			searchView.clearFocus();
			adapter = new SearchResultAdapter(getActivity());
			friendlist.setAdapter(adapter);

			return rootView;
		}

		/**
		 * Takes the search term as its only argument and returns the raw response body, or "" on
		 * failure.
		 */
		class SearchAutocompleteTask extends AsyncTask<String, String, String>
		{
			@Override
			protected String doInBackground(String... args) {

				try {
					String term=args[0];
					// Posts "str=" plus the URL-encoded term, with a generateUniqueId value as the
					// t query parameter.
					String data = MainActivity.postData("https://pantip.com/message/private_message/get_autocomplete?t="+ MainActivity.generateUniqueId(),"str="+URLEncoder.encode(term));
					// An empty body shows a "Connection failed" toast; "" is still returned, and
					// onPostExecute ignores it.
					if(data.equals("")){
						this.publishProgress("Connection failed");
					}
					return data;
				} catch (Exception e) {
					e.printStackTrace();
					// Shows the exception message, or the unknown-error string when the message is
					// null, then falls through to return "".
					String msg = e.getMessage();
					if( msg != null )
						this.publishProgress(msg);
					else
						this.publishProgress(getActivity().getString(R.string.txt_unknown_error));
				}

				return "";
			}
			@Override
			protected void onProgressUpdate(String... args){
				// Runs on the UI thread, so the toast can be shown here.
				MyApplication.showShortToast(args[0]);
			}

			@Override
			protected void onPostExecute(String result)
			{
				// An empty result leaves the previous results on screen.
				if(result.equals("")){
					return;
				}
				try {
					// If the body is not a JSON array, the constructor throws before the
					// assignment, so the old results stay and the error is reported with code
					// "051".
					results=new JSONArray(result);
					// An empty array becomes one not-found placeholder row with type "3", matching
					// the list fragment's placeholder.
					if(results.length()==0){
						results.put(new JSONObject()
						.put("mid", getString(R.string.txt_not_found))
						.put("label", getString(R.string.txt_not_found))
						.put("type", "3")
						.put("avatar", ""));
					}

					if(adapter!=null)
						adapter.notifyDataSetChanged();
				} catch (Exception e) {
					MyApplication.showError(e,"051");
				}
			}
		}

		public class SearchResultAdapter extends BaseAdapter {
			private final Context context;

			public SearchResultAdapter( Context context) {
				this.context=context;
			}

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.friend_item, parent, false);


				TextView label= (TextView) rowView.findViewById(R.id.friend_name);
				ImageView av_imageView=(ImageView) rowView.findViewById(R.id.image_avatar);
				
				try{
					JSONObject item=results.getJSONObject(position);
					// The label is parsed as HTML and flattened to plain text, so its tags and
					// entities do not appear in the row.
					label.setText(Html.fromHtml(item.getString("label")).toString());
					MainActivity.AnimatedImageTask avatarTask=new MainActivity.AnimatedImageTask(av_imageView,getActivity().getApplicationContext(),80);
					avatarTask.executeOnExecutor(MainActivity.threadPool,item.getString("avatar"));
				}catch(Exception e){
					MyApplication.showError(e,"052");
				}
				return rowView;
			}

			@Override
			public int getCount() {
				return results.length();
			}

			@Override
			public Object getItem(int position) {
				try {
					return results.getJSONObject(position);
				} catch (JSONException e) {
					return null;
				}
			}
			@Override
			public long getItemId(int position) {
				return (long) position;
			}

			@Override
			public boolean isEmpty() {
				if(results==null||results.length()==0)
					return true;
				return false;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}
		}

		@Override
		public void onActivityCreated(Bundle b) {
			super.onActivityCreated(b);
		}


	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		if (dragging) {
			int toolbarHeight = toolBar.getHeight();
			float currentHeaderTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
			// On the first scroll of a drag, the anchor resets only while the strip is not fully
			// hidden; a hidden strip keeps the old anchor.
			if (firstScroll) {
				float minHeaderTranslationY = -toolbarHeight;
				if (minHeaderTranslationY < currentHeaderTranslationY) {
					scrollAnchor = scrollY;
				}
			}
			float headerTranslationY = com.github.ksoichiro.android.observablescrollview.ScrollUtils.getFloat(-(scrollY - scrollAnchor), -toolbarHeight, 0.0F);
			// Cancels any running show or hide animation so it does not override the position set
			// directly here.
			com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
			com.nineoldandroids.view.ViewHelper.setTranslationY(tabsView, headerTranslationY);
		}
	}
	@Override
	public void onUpOrCancelMotionEvent(com.github.ksoichiro.android.observablescrollview.ScrollState scrollState) {
		// Clears the anchor for the next drag, then settles the strip according to the current
		// page's list.
		scrollAnchor = 0;
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment == null) {
			return;
		}
		View view = currentFragment.getView();
		if (view == null) {
			return;
		}
		handleScrollDirection(scrollState, view);
	}
	private Fragment getCurrentFragment() { 
		// getItem returns the adapter's cached fragment for positions 0..2, so this is the live
		// page's fragment.
		return pagerAdapter.getItem(viewPager.getCurrentItem());
	}

	/**
	 * DOWN always shows the strip. UP hides it only once the list is scrolled at least the tab
	 * strip's height; for example, with tabHeight 48, ty 30 shows it and ty 60 hides it. Any other
	 * state keeps a fully shown or fully hidden strip and shows a part-way one.
	 */
	private void handleScrollDirection(com.github.ksoichiro.android.observablescrollview.ScrollState scrollState, View view){

		final int tabHeight=tabsView.getHeight();

		com.github.ksoichiro.android.observablescrollview.Scrollable lv;
		// All three page layouts use lv_TopicList; a view without that id leaves the strip as it
		// is.
		if ((lv = (com.github.ksoichiro.android.observablescrollview.Scrollable) view.findViewById(R.id.lv_TopicList)) == null) {
			return;
		}
		
		int ty=lv.getCurrentScrollY();
		if(scrollState==com.github.ksoichiro.android.observablescrollview.ScrollState.DOWN){
			showToolbar();
		}else if(scrollState==com.github.ksoichiro.android.observablescrollview.ScrollState.UP){
			if(tabHeight<=ty){
				hideToolbar();
			}else{
				showToolbar();
			}
		}else{
			if(isToolbarShown()||isToolbarHidden()){
				updateOtherFragments(isToolbarShown());
			}else{
				showToolbar();

			}
		}
	}

	/**
	 * Visits each page other than the current one whose fragment has a view, and passes that view,
	 * toShow and the tab strip height to syncFragmentScroll.
	 */
	private void updateOtherFragments(boolean toShow){
		int tabStripHeight = tabsView.getHeight();
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			if (i != viewPager.getCurrentItem()) {
				Fragment otherFragment = pagerAdapter.getItem(i);
				if (otherFragment != null) {
					View view = otherFragment.getView();
					if (view != null) {
						syncFragmentScroll(toShow,view,tabStripHeight);
					}
				}
			}
		}
	}

	private void syncFragmentScroll(boolean toShow,View view, int tabStripHeight){
		final com.github.ksoichiro.android.observablescrollview.Scrollable lv;
		if ((lv = (com.github.ksoichiro.android.observablescrollview.Scrollable) view.findViewById(R.id.lv_TopicList)) == null) {
			return;
		}
		if(toShow){
			lv.getCurrentScrollY();
		}else{
			lv.getCurrentScrollY();
		}
	}

	private boolean isToolbarHidden(){
		// An exact float comparison. It matches the value hideToolbar animates to and the lower
		// clamp used in onScrollChanged.
		return (com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView)==-toolBar.getHeight());
	}

	private boolean isToolbarShown(){
		// True only when the translation is exactly 0, the value showToolbar animates to and the
		// upper clamp in onScrollChanged.
		return (com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView)==0);
	}

	private void hideToolbar(){
		float headerTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
		// Skips the animation when the strip is already fully hidden. Any running animation is
		// cancelled first, and the 200 ms slide targets -toolbar height.
		if (headerTranslationY != -toolBar.getHeight()) {

			com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
			com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY((float) -toolBar.getHeight()).setDuration(200L).start();

		}
		// Runs even when no animation was needed.
		updateOtherFragments(false);
	}
	final void showToolbar() {
		float ty=com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
		// Same pattern as hideToolbar: slides back to 0 over 200 ms unless already there, then
		// updates the other pages either way.
		if (ty!=0) {
			com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
			com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY(0.0F).setDuration(200L).start();
		}
		updateOtherFragments(true);
	}

	/**
	 * Nothing to do on touch-down; onScrollChanged sets the anchor on the first scroll of a drag.
	 */
	@Override
	public void onDownMotionEvent() {
		
	}

}
