/*
 * Activity that lists saved offline topics: each entry under MainActivity.offlineDir becomes one
 * row, named from that entry's topic_name.dat file. loadTopics rebuilds the shared topics
 * JSONArray and then notifies OfflineAdapter, which reads the same array by position. The
 * context-menu handler also indexes that array to find the topic_id it hands to
 * RemoveTopicListener. When nothing is stored, a single placeholder row with an empty topic_id is
 * listed. onUpOrCancelMotionEvent slides the toolbar out of view or back in by animating its
 * vertical translation.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offline extends AppCompatActivity implements ObservableScrollViewCallbacks {

	@Override
	public void finish() {
		// The shared exit transition runs after the normal finish and uses the activity field set
		// early in onCreate.
		super.finish();
		MainActivity.applyTransitionAnimation(activity, false);
	}

	@Override
	public void onDownMotionEvent() {
	}


	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		Log.e("DEBUG", "onUpOrCancelMotionEvent: " + scrollState);
		// UP hides the toolbar and DOWN shows it. Any other state leaves it where it is.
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

	private boolean isToolbarHidden() {
		// Hidden means translated up by exactly the toolbar's height, which is the end value
		// hideToolbar animates to. Values in the middle of an animation count as neither hidden
		// nor shown.
		return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == -toolbar.getHeight();
	}

	private boolean isToolbarShown() {
		return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == 0;
	}

	private void showToolbar() {
		moveToolbar(0);
	}

	private void hideToolbar() {
		moveToolbar(-toolbar.getHeight());
	}

	private void moveToolbar(float toTranslationY) {
		// If the toolbar already sits at the target, no animation is started.
		if (com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == toTranslationY) {
			return;
		}
		// Animates from the current translation to the target over 200 ms. For a 56 px toolbar,
		// showing runs -56 to 0 and hiding runs 0 to -56. Each value goes to
		// OfflineAnimationListener.
		com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofFloat(com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar), toTranslationY).setDuration(200);
		animator.addUpdateListener(new OfflineAnimationListener(this));
		animator.start();
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}


	Toolbar toolbar;

	ObservableListView listView;

	OfflineAdapter adapter;
	/**
	 * Shared by loadTopics, the adapter and the context-menu handler. Adapter position i is always
	 * entry i of this array.
	 */
	JSONArray topics = new JSONArray();

	int offlineRootHeight = 0;
	private FirebaseAnalytics analytics;
	/**
	 * Captured in onCreate so that finish can pass it to the transition helper.
	 */
	private AppCompatActivity activity;

	@Override

	public boolean onContextItemSelected(MenuItem item) {
		try {
			// Position indexes topics directly. On the placeholder row the topic_id is empty and
			// is still passed on. Any exception, such as menu info of another type, returns false
			// so the item is left to other handlers.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int index = info.position;
			JSONObject topic = topics.getJSONObject(index);
			final String topic_id = topic.getString("topic_id");

			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage(getString(R.string.txt_remove_confirmation));
			build.setCancelable(true);
			// The removal itself happens in RemoveTopicListener, which receives the topic_id of
			// the long-pressed row.
			build.setPositiveButton(getString(R.string.txt_remove), new RemoveTopicListener(this, topic_id));
			build.setNegativeButton(getString(R.string.txt_cancel), new OfflineDialogCancelListener(this));
			build.show();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before any view below is inflated or looked up.
		MainActivity.applyTheme(this);

		activity = this;
		analytics = FirebaseAnalytics.getInstance(this);

		MyApplication.createSwipeBack(this, R.layout.activity_offline);

		// These lookups need the activity_offline layout, which is passed to createSwipeBack on
		// the line above.
		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowHomeEnabled(false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The custom title bar is inflated with the toolbar as parent for its layout params, but
		// is not attached until setCustomView.
		View customBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
		TextView text = customBarView.findViewById(R.id.title);
		ImageView icon = customBarView.findViewById(R.id.icon);

		text.setText(getString(R.string.title_activity_offline));
		icon.setImageResource(R.drawable.button_offline);
		icon.setColorFilter(MainActivity.themeHighlightColor);

		ab.setCustomView(customBarView, lp);

		((Toolbar) customBarView.getParent()).setContentInsetsAbsolute(0, 0);

		// The adapter must exist before loadTopics, which ends by calling notifyDataSetChanged on
		// it.
		adapter = new OfflineAdapter(this);
		listView = findViewById(R.id.lv_offline);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OfflineItemClickListener(this));
		listView.setOnCreateContextMenuListener(new OfflineContextMenuListener(this));


		loadTopics();

		MyApplication.logAnalytics(analytics, "Offline");
	}

	void loadTopics() {
		// A fresh array is used so that a repeated call does not append the same topics a second
		// time.
		if (topics.length() > 0) {
			topics = new JSONArray();
		}
		File offlineDir = new File(MainActivity.offlineDir);
		if ( ! offlineDir.exists() ) {
			// The mkdirs result is not checked. If the directory is still missing, listFiles
			// returns null, which is handled below.
			offlineDir.mkdirs();
		}
		File[] files = offlineDir.listFiles();
		// A null listing (an I/O error, or a path that is not a directory) and an empty listing
		// both produce one placeholder row with an empty topic_id and a fixed label.
		if (files == null || files.length == 0) {
			try {
				JSONObject new_item = new JSONObject();
				new_item.put("topic_id", "");
				new_item.put("topic_name", "ไม่มี");

				topics.put(new_item);
			} catch (JSONException e) {
				// Failing to build the placeholder shows the error and closes the screen.
				MyApplication.showError(e, "074");
				finish();
			}
		} else {

			// Every entry becomes a row and its name is the topic_id. File.listFiles gives no
			// ordering guarantee, so row order is not defined.
			for (File file : files) {
				try {

					File topicNameFile = new File(file, "topic_name.dat");
					// Falls back to "unknown" when the entry has no topic_name.dat.
					String topic_name = "unknown";
					if (topicNameFile.exists()) {
						topic_name = MainActivity.readFileText(topicNameFile.toString());
					}

					JSONObject new_item = new JSONObject();
					new_item.put("topic_id", file.getName());
					new_item.put("topic_name", topic_name);

					topics.put(new_item);
				} catch (Exception e) {
					MyApplication.showError(e, "075");
					// finish does not stop the loop, so the remaining entries are still added.
					finish();
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {

			// On Lollipop and later, finishAfterTransition lets the shared-element return play. In
			// both branches the call still reaches super.onOptionsItemSelected.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the outer topics array directly, so it reflects the latest loadTopics result once
	 * notified. The item id is the row position.
	 */
	public class OfflineAdapter extends BaseAdapter {
		private final Context context;

		public OfflineAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return topics.length();
		}

		@Override
		public Object getItem(int i) {
			try {
				return topics.getJSONObject(i);
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Every call inflates a new club_item row; the recycled view argument is not reused.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View item_view = inflater.inflate(R.layout.club_item, viewGroup, false);

			try {
				JSONObject item = topics.getJSONObject(i);

				TextView offlineTitleView = item_view.findViewById(R.id.club_name);
				offlineTitleView.setText(item.getString("topic_name"));
			} catch (Exception e) {
				MyApplication.showError(e, "076");
			}

			return item_view;
		}

		@Override
		public boolean isEmpty() {
			// After loadTopics runs on an empty directory, the placeholder row keeps this false.
			return topics == null || topics.length() == 0;
		}
	}
}
