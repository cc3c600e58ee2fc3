/*
 * Shows the newest entries of the local log table in a searchable list, under a toolbar that
 * slides away on scroll. onCreate builds the custom action bar, then loadHistory reads up to 500
 * rows into topics and attaches HistoryAdapter, which renders only from filteredTopics. Typing in
 * the search view reaches filterHistory through HistorySearchListener; it either points
 * filteredTopics back at topics or fills a new array with matches, then notifies the adapter.
 * Scroll gestures drive animateToolbarTo, whose animator hands each frame to
 * HistoryAnimationListener. The menu also offers a confirmed clear of the history.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show history
 */
public class History extends android.support.v7.app.AppCompatActivity implements ObservableScrollViewCallbacks {

	/**
	 * Full list built by loadHistory; each entry is an object with topic_id and topic_name, or a
	 * single placeholder with an empty topic_id when the log is empty.
	 */
	JSONArray topics = new JSONArray(); 

	/**
	 * Either the same array instance as topics (no search text) or a fresh array of matches; the
	 * adapter reads it directly, so a change here shows only after notifyDataSetChanged.
	 */
	JSONArray filteredTopics = new JSONArray();
	HistoryAdapter adapter;
	ObservableListView listView;
	Toolbar toolbar;
	private android.support.v7.app.AppCompatActivity activity;

	private FirebaseAnalytics analytics;

	@Override
	public void finish() {
		super.finish();
		MainActivity.applyTransitionAnimation(activity, false);
	}

	// Custom adapter for listview
	public class HistoryAdapter extends BaseAdapter {
		private final Context context;

		public HistoryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions in the current filtered list, not identifiers of topics.
			return position;
		}

		@Override
		public boolean isEmpty() {
			return (filteredTopics == null || filteredTopics.length() == 0);
		}

		@Override
		public int getCount() {
			return filteredTopics.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				// An out-of-range position makes getJSONObject throw, so getItem returns null
				// instead.
				return filteredTopics.getJSONObject(position);
			} catch (JSONException e) {
			}

			return null;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call; its text is the entry's topic_name, and a bad
			// entry leaves the row blank and reports error code "059".
			View rowView = inflater.inflate(R.layout.club_item, parent, false);

			try {

				JSONObject json = filteredTopics.getJSONObject(position);
				TextView textView = rowView.findViewById(R.id.club_name);
				textView.setText(json.getString("topic_name"));

			} catch (Exception e) {
				MyApplication.showError(e, "059");
			}

			return rowView;
		}

	}

	/**
	 * Animate toolbar in Y direction
	 * 
	 * @param toolbarTranslationY target translation of the toolbar
	 */
	private void animateToolbarTo(float toolbarTranslationY) {
		// Returns early when the toolbar already sits at the target, so repeated hide or show
		// calls start no new animation.
		if (com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == toolbarTranslationY) {
			return;
		}

		// Starts from the current offset over 200 ms, so an interrupted slide continues from where
		// it stopped.
		com.nineoldandroids.animation.ValueAnimator animation = com.nineoldandroids.animation.ValueAnimator.ofFloat(com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar), toolbarTranslationY).setDuration(200L);
		animation.addUpdateListener(new HistoryAnimationListener(this));
		animation.start();
	}

	/**
	 * Hide toolbar
	 */
	private void hideToolbar() {
		// Moving up by its full height places the toolbar just above the top edge.
		animateToolbarTo(-toolbar.getHeight());
	}

	/**
	 * Reveal toolbar
	 */
	private void showToolbar() {
		animateToolbarTo(0);
	}

	private boolean isToolbarHidden() {
		// Exact float comparisons: while an animation is running neither isToolbarHidden nor
		// isToolbarShown is true, so onUpOrCancelMotionEvent starts nothing until the toolbar
		// settles.
		return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == -toolbar.getHeight();
	}

	private boolean isToolbarShown() {
		return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == 0;
	}

	@Override
	public void onDownMotionEvent() {}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		Log.e("DEBUG", "onUpOrCancelMotionEvent: " + scrollState);
		// An UP scroll hides a fully shown toolbar and a DOWN scroll shows a fully hidden one;
		// other states leave it alone.
		if (scrollState == ScrollState.UP) {
			if (isToolbarShown()) {
				hideToolbar();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (isToolbarHidden()) {
				showToolbar();
			}
		}
	}

	int historyRootHeight = 0;

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
	}

	/**
	 * Reads newest first by unixtime, at most 500 rows; column 0 is topic_id and column 1 the
	 * title, stored as topic_name. Rows are appended to topics without clearing it, and onCreate
	 * calls this once.
	 */
	void loadHistory() {
		// load history
		Cursor logCursor = MyApplication.database.rawQuery(String.format("SELECT %s, %s FROM %s ORDER BY %s DESC LIMIT 500", "topic_id", "title", "log_table", "unixtime"), null);

		try {
			// An empty log yields one placeholder row so the list always has something to show.
			if (logCursor.getCount() == 0) {
				try {
					JSONObject json_obj = new JSONObject();
					json_obj.put("topic_id", "");
					json_obj.put("topic_name", "ไม่มี");
					topics.put(json_obj);
				} catch (JSONException e) {
					MyApplication.showError(e, "056");
					finish();
				}

			} else {
				logCursor.moveToFirst();
				while (logCursor.isAfterLast() == false) {
					try {
						JSONObject json_obj = new JSONObject();
						json_obj.put("topic_id", logCursor.getString(0));
						json_obj.put("topic_name", logCursor.getString(1));
						topics.put(json_obj);
					} catch (JSONException e) {
						MyApplication.showError(e, "057");
						finish();
					}
					logCursor.moveToNext();
				}
			}
		} finally {
			// Closed in finally so the cursor is released even when building an entry fails.
			if (logCursor != null) {
				logCursor.close();
			}
		}

		// Starts unfiltered by sharing the topics array; setting the adapter needs listView, which
		// onCreate finds first.
		filteredTopics = topics;
		adapter = new HistoryAdapter(History.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new HistoryItemClickListener(this));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.applyTheme(this);

		activity = this;
		
		analytics = FirebaseAnalytics.getInstance(this);

		MyApplication.createSwipeBack(this, R.layout.activity_history);

		toolbar = findViewById(R.id.tool_bar);
		this.setSupportActionBar(toolbar);

		// Must be found before loadHistory runs at the end of onCreate, because loadHistory sets
		// its adapter.
		listView = findViewById(R.id.lv_history);

		// add custom layout in action bar
		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_left,
				(ViewGroup) findViewById(R.id.tool_bar), false);

		TextView titleTextView = actionBarView.findViewById(R.id.title);
		ImageView iconImageView = actionBarView.findViewById(R.id.icon);
		titleTextView.setText(getString(R.string.title_activity_history));
		titleTextView.setSelected(true); // make text scrolling
		iconImageView.setImageResource(R.drawable.button_clock);
		iconImageView.setColorFilter(MainActivity.themeHighlightColor);
		actionBar.setCustomView(actionBarView, params);
		((Toolbar) actionBarView.getParent()).setContentInsetsAbsolute(0, 0); // disable padding

		loadHistory();
	}

	/**
	 * Safety filter listview with search text
	 * 
	 * @param search text search
	 */
	void filterHistory(final String search) {
		// Empty text restores the full list. Otherwise the match is a case-insensitive literal
		// substring, quoted so regex characters count as plain text: "ab" keeps "xABy", and "a.b"
		// keeps only titles containing "a.b".
		if (search.equals("")) {
			filteredTopics = topics;
		} else {
			filteredTopics = new JSONArray();

			for (int i = 0; i < topics.length(); i++) {
				// An entry that fails, such as one without topic_name, is left out of the results
				// instead of stopping the filter.
				try {
					JSONObject obj = topics.getJSONObject(i);
					String historyTitle = obj.getString("topic_name");

					Pattern queryPattern = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
					Matcher queryMatcher = queryPattern.matcher(historyTitle);

					if (queryMatcher.find()) {
						filteredTopics.put(obj);
					}
				} catch (final Exception e) {
					// Must do nothing
				}
			}
		}

		// Requires adapter, which loadHistory creates during onCreate.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_history, menu);

		MenuItem menuItem = menu.findItem(R.id.action_search);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = null;
		// The action view may be absent, in which case the menu shows without search.
		if (menuItem != null) {
			searchView = (SearchView) menuItem.getActionView();
		}
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
			searchView.setOnQueryTextListener(new HistorySearchListener(this));
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// Ends with a transition for Back, and still passes the key on to the default
			// handling.
			android.support.v4.app.ActivityCompat.finishAfterTransition(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.clear_history) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(getString(R.string.txt_please_confirm));
			alertDialog.setPositiveButton(getString(R.string.txt_clear_history), new DeleteLogClickListener(this));
			alertDialog.setNegativeButton(getString(R.string.txt_cancel), new ClearHistoryDismissListener(
					this));
			alertDialog.show();
			return true;
		} else if (id == android.R.id.home) {
			// finishAfterTransition needs API 21; older devices close with finish, which still
			// runs the overridden exit animation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records the screen name "History" with analytics each time the page resumes.
		MyApplication.logAnalytics(analytics, "History");
	}

}
