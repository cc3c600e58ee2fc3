/*
 * Activity that shows Pantip Pick topics. A PickLoadTask in mode 1 fetches the pantip.com home
 * page, cuts out the pick block with regular expressions and appends each pick's title, id, image,
 * description and author to the shared picks JSONArray. Tasks in any other mode read the
 * ajax_loadmore JSON, paging with the nextPage cursor taken from the previous response.
 * PantipAdapter binds picks by position, turns indexes listed in MyApplication.notificationIds
 * into ad rows for unpaid users, and dims topics that already have a log_table row. Tapping a card
 * opens Display with a shared-element transition.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melnykov.fab.FloatingActionButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PantipPick extends AppCompatActivity implements ObservableScrollViewCallbacks {

	@Override
	public void onDownMotionEvent() {
	}


	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		Log.e("DEBUG", "onUpOrCancelMotionEvent: " + scrollState);
		// UP hides the top button. DOWN shows it only when show_top_button is on and the first
		// visible row is past 20: at row 25 it appears, at row 10 it stays hidden.
		if (scrollState == ScrollState.UP) {
			fab.hide();
		} else if (scrollState == ScrollState.DOWN && MyApplication.settings.getBoolean("show_top_button", true)) {
			if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 20) {
				// The view is made visible first, and show() is called only when the button
				// reports itself hidden.
				fab.setVisibility(View.VISIBLE);
				if (!fab.isVisible()) {
					fab.show();
				}
			}
		}
	}


	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}


	private FirebaseAnalytics analytics;
	private AppCompatActivity activity;
	private Toolbar toolbar;

	/**
	 * Holds pick objects plus empty placeholder objects at ad positions. It is appended by
	 * onPostExecute and addPicks and read by the adapter.
	 */
	JSONArray picks = new JSONArray();
	/**
	 * Cursor for the next load-more request. While it is empty, a load-more task fetches nothing
	 * and stops.
	 */
	String nextPage = "";

	RecyclerView.Adapter adapter;

	ObservableRecyclerView recyclerView;

	SwipeRefreshLayout refreshLayout;

	FloatingActionButton fab;

	LinearLayoutManager layoutManager;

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.applyTheme(this);

		activity = this;
		analytics = FirebaseAnalytics.getInstance(this);

		// Without a network, onCreate returns before the layout and views are set up. analytics is
		// assigned above so that onResume can still log.
		if ( ! MainActivity.checkNetworkConnection(this) )
			return;
		MyApplication.createSwipeBack(this, R.layout.activity_pantip_pick);

		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowHomeEnabled(false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		View pickActionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);

		TextView text = pickActionBarView.findViewById(R.id.title);
		ImageView icon = pickActionBarView.findViewById(R.id.icon);

		text.setText(getString(R.string.title_activity_pantip_pick));
		icon.setImageResource(R.drawable.button_thumbs_up);
		icon.setColorFilter(MainActivity.themeHighlightColor);

		ab.setCustomView(pickActionBarView, lp);
		((Toolbar) pickActionBarView.getParent()).setContentInsetsAbsolute(0, 0);

		refreshLayout = findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(new PantipPickRefreshListener(this));
		MyApplication.applyRefreshColors(refreshLayout);

		// Posting queues the loading runnable on the view's message queue instead of running it
		// inside onCreate.
		refreshLayout.post(new PantipPickLoadingRunnable(this));
		// executeOnExecutor calls onPreExecute on this thread at once, while adapter is still
		// null, which is why onPreExecute checks it. onPostExecute runs later on the main thread,
		// after the adapter below exists.
		new PickLoadTask(1).executeOnExecutor(MainActivity.threadPool);

		adapter = new PantipAdapter();
		recyclerView = findViewById(R.id.lv_pantip_pick);
		recyclerView.setAdapter(adapter);
		layoutManager = new LinearLayoutManager(this);
		// Registers this activity so that onUpOrCancelMotionEvent receives the list's scroll
		// states.
		recyclerView.setScrollViewCallbacks(this);

		fab = findViewById(R.id.fab);
		fab.setOnClickListener(new PantipPickTopButtonListener(this));

		recyclerView.setLayoutManager(layoutManager);
		// The paging listener gets the same layout manager the list uses, so it sees the same
		// positions.
		recyclerView.setOnScrollListener(new PantipPickPageListener(this, layoutManager));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {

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
		MyApplication.resumeAdView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApplication.pauseAdView();
		// Analytics logs the screen on every resume, not only on creation.
		MyApplication.logAnalytics(analytics, "PantipPick");
	}

	class PickLoadTask extends AsyncTask<String, String, String> {

		int mode; // 1 = load first page, otherwise load next page
		public PickLoadTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected void onProgressUpdate(String... toastMessages) {
			MyApplication.showShortToast(toastMessages[0]);
		}

		@Override
		protected void onPreExecute() {
			// A first-page load clears picks so a refresh starts over. This is skipped on the very
			// first call from onCreate, where adapter is null and picks is already empty.
			if (mode == 1) {
				if (adapter != null) {
					picks = new JSONArray();
					PantipPick.this.adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected String doInBackground(String... ignoredArgs) {
			try {
				if (mode == 1) {
					return MainActivity.fetchUrl("https://pantip.com");
				} else {
					if (nextPage.equals("")) {
						return null; // disable if reached last page
					}
					return MainActivity.fetchUrl("https://pantip.com/home/ajax_loadmore?p=" + nextPage);
				}
			} catch (Exception e) {
				// Errors reach the user as a toast through onProgressUpdate on the UI thread, with
				// connectionErrorText used when the exception has no message. Returning null makes
				// onPostExecute stop right after clearing the spinner.
				String message = e.getMessage();
				if (message != null) {
					publishProgress(message);
				} else {
					publishProgress(MyApplication.connectionErrorText);
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner is cleared on every outcome, failures included.
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}

			if (result == null) {
				return;
			}

			if (mode == 1) {

				// Group 1 captures the pick block and group 2 the p= value of the "next" link.
				// DOTALL lets the lazy .*? span line breaks. With no match, picks stays empty and
				// nextPage is unchanged.
				Pattern pattern = Pattern.compile("<div id=\"item_pantip-pick\" class=\"b-block-content data-tabMenu-item\">(.*?)\\r?\\n?\\s*<div class=\"loadmore-bar\" id='.*?'> <a href=\"/\\?p=(.*?)\" rel=\"next\">", Pattern.DOTALL);
				Matcher matcher = pattern.matcher(result);

				String pickBlockHtml = null;
				String temp_last = null;
				while (matcher.find()) {
					pickBlockHtml = matcher.group(1);
					temp_last = matcher.group(2);

					// Each match overwrites the cursor, so the last match wins.
					nextPage = temp_last;

					// The greedy .* removes everything from the first ad marker through the last
					// post-pick-ads div.
					pickBlockHtml = Pattern.compile("<!--post-pick-ad-->.*<div class=\"post-pick-ads\">", Pattern.DOTALL).matcher(pickBlockHtml).replaceAll("");
					// Any fragment without a post-pick-title div, such as markup before the first
					// marker, is skipped by the find below.
					String[] items = pickBlockHtml.split("<!--post-pick-->");
					for (String item : items) {
						try {
							JSONObject new_item = new JSONObject();

							Pattern fieldPattern = Pattern.compile("<div class=\"post-pick-title\"> (.*?) </div>", Pattern.DOTALL);
							Matcher fieldMatcher = fieldPattern.matcher(item);

							// Title and topic id are required for a pick to be kept; the image is
							// optional and defaults to an empty string.
							if (fieldMatcher.find()) {
								String topicName = fieldMatcher.group(1);

								fieldPattern = Pattern.compile("<a href=\"/topic/(\\d+)\" target=\"_blank\">", Pattern.DOTALL);
								fieldMatcher = fieldPattern.matcher(item);
								if (fieldMatcher.find()) {
									String topicId = fieldMatcher.group(1);

									fieldPattern = Pattern.compile("src=\"(\\S+)\"", Pattern.DOTALL);
									fieldMatcher = fieldPattern.matcher(item);
									String imageUrl = "";
									if (fieldMatcher.find()) {
										imageUrl = fieldMatcher.group(1);
									}

									fieldPattern = Pattern.compile("<div class=\"post-pick-desc\"> (.*?) </div>", Pattern.DOTALL);
									fieldMatcher = fieldPattern.matcher(item);
									// The find results here are not checked, so a pick missing its
									// description or author throws from group(1). The catch below
									// drops that pick and moves on to the next one.
									fieldMatcher.find();
									// Strips trailing newlines from the description.
									String description = fieldMatcher.group(1).replaceAll("\\n*$", "");

									fieldPattern = Pattern.compile("<span class=\"by-name\">(.*?)</span>", Pattern.DOTALL);
									fieldMatcher = fieldPattern.matcher(item);
									fieldMatcher.find();
									String author = fieldMatcher.group(1);


									new_item.put("name", MainActivity.stripHtml(topicName));
									new_item.put("image", imageUrl);
									new_item.put("content", Html.fromHtml(description).toString()); // decode html entities
									new_item.put("author", MainActivity.stripHtml(author));
									new_item.put("topic_id", topicId);

									// When the next index is listed in notificationIds, an empty
									// object goes in first, and getItemViewType turns that slot
									// into an ad row. For example, with 3 listed and three picks
									// stored, the placeholder takes index 3 and the pick lands at
									// 4. Paid users get no placeholder, as they see no ad rows.
									if (MyApplication.notificationIds.contains(picks.length()) && ! MyApplication.settings.getBoolean("is_paid", false)) {
										picks.put(new JSONObject());
										adapter.notifyItemInserted(picks.length() - 1);
									}

									picks.put(new_item);
									// Each insert is reported on its own so the list shows new
									// rows as they are parsed.
									adapter.notifyItemInserted(picks.length() - 1);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			} else {
				if (nextPage.equals("")) {
					return; // disable if reached last page
				}

				try {
					// The cursor comes from last_time, then pick1, pick2 and pick3 are appended in
					// that order. A missing key throws and the later arrays are skipped, but picks
					// already added stay.
					JSONObject data = new JSONObject(result);
					nextPage = data.getString("last_time");
					addPicks(data.getJSONArray("pick1"));
					addPicks(data.getJSONArray("pick2"));
					addPicks(data.getJSONArray("pick3"));

				} catch (Exception e) {

				}
			}

		}
	}

	/**
	 * Maps load-more fields onto the same keys the HTML parser writes, so onBindViewHolder handles
	 * both sources, ad placeholders included.
	 */
	void addPicks(JSONArray pickArray) throws JSONException {
		// Each item reads the current picks.length() before it is added, so the placeholder rule
		// matches getItemViewType. For example, with 5 listed and five entries stored, index 5
		// becomes the ad slot and this pick lands at 6.
		for (int i = 0; i < pickArray.length(); i++) {
			JSONObject item = pickArray.getJSONObject(i);

			JSONObject new_item = new JSONObject();

			new_item.put("name", MainActivity.stripHtml(item.getString("disp_topic")));
			new_item.put("image", item.getString("cover_img"));
			// Unlike the HTML path, which decodes entities with Html.fromHtml, the load-more text
			// passes through stripHtml.
			new_item.put("content", MainActivity.stripHtml(item.getString("disp_msg")));
			new_item.put("author", item.getString("name"));
			new_item.put("topic_id", item.getString("_id"));

			if (MyApplication.notificationIds.contains(picks.length()) && ! MyApplication.settings.getBoolean("is_paid", false)) {
				picks.put(new JSONObject());
				adapter.notifyItemInserted(picks.length() - 1);
			}
			picks.put(new_item);
			adapter.notifyItemInserted(picks.length() - 1);
		}
	}

	public class PantipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Highest position animated so far. Only rows beyond it animate, so scrolling back up does
		 * not replay the animation.
		 */
		private int lastAnimatedPosition = -1;

		public class PickViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public CardView cardView;

			public PickViewHolder(CardView v) {
				super(v);
				cardView = v;
				cardView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// Converts the tapped card to its adapter position, which indexes picks directly.
				// A position of -1 makes getJSONObject throw, and the catch below shows the error.
				int index = recyclerView.getChildAdapterPosition(v);
				try {
					// The card is dimmed right away to mark the topic as read before Display
					// opens.
					ImageView imageView = v.findViewById(R.id.pick_image);
					MyApplication.dimImages(imageView);
					TextView title = v.findViewById(R.id.pick_name);
					title.setTextColor(MainActivity.disabledTagColor);
					TextView desc = v.findViewById(R.id.pick_content);
					desc.setTextColor(MainActivity.disabledTagColor);
					Intent intent = new Intent(getApplication(), Display.class);
					intent.putExtra("topic_id", picks.getJSONObject(index).getString("topic_id"));
					intent.putExtra("title", picks.getJSONObject(index).getString("name"));

					// Pairs the card and the title with the shared-element names
					// transition_background and transition_title.
					android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
							PantipPick.this,
							android.support.v4.util.Pair.create(cardView, "transition_background"),
							android.support.v4.util.Pair.create(title, "transition_title"));

					MyApplication.startActivityRespectingAnimation(PantipPick.this, intent, options.toBundle());
				} catch (Exception e) {
					MyApplication.showError(e, "078");
				}
			}
		}

		/**
		 * Holds the inflated ad row. onBindViewHolder returns early for it, so it never reads
		 * picks.
		 */
		public class AdLockViewHolder extends RecyclerView.ViewHolder {

			public AdLockViewHolder(View v) {
				super(v);
			}
		}

		@Override
		public int getItemCount() {
			return picks.length();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// A type-2 request while is_paid is set falls back to a pick card.
			if (viewType == 2 && ! MyApplication.settings.getBoolean("is_paid", false)) {
				View v = MyApplication.inflateAdItem(parent);
				return new AdLockViewHolder(v);
			} else {
				CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.pantippick_item, parent, false);
				return new PickViewHolder(v);
			}
		}

		@Override
		public int getItemViewType(int position) {

			// ad rows for unpaid users
			if (MyApplication.notificationIds.contains(position) && ! MyApplication.settings.getBoolean("is_paid", false)) {
				return 2;
			}

			return 1;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pickPosition) {

			// Ad rows have no data to bind. Every later cast to PickViewHolder relies on this
			// return.
			if (holder instanceof AdLockViewHolder) return;

			try {
				JSONObject item = picks.getJSONObject(pickPosition);

				TextView name = ((PickViewHolder) holder).cardView.findViewById(R.id.pick_name);
				TextView author = ((PickViewHolder) holder).cardView.findViewById(R.id.pick_author);
				TextView content = ((PickViewHolder) holder).cardView.findViewById(R.id.pick_content);
				ImageView thumbnail = ((PickViewHolder) holder).cardView.findViewById(R.id.pick_image);

				name.setText(item.getString("name"));
				content.setText(item.getString("content"));
				author.setText(item.getString("author"));

				String urlString = item.getString("image");
				// The image loads only when a URL exists and show_cover_image is on. Clearing the
				// bitmap first keeps a recycled card from showing the previous pick's image while
				// SampledImageTask loads.
				if ( ! urlString.equals("") && MyApplication.settings.getBoolean("show_cover_image", true) ) {
					thumbnail.setVisibility(View.VISIBLE);
					thumbnail.setImageBitmap(null);
					MainActivity.SampledImageTask task = new MainActivity.SampledImageTask(thumbnail, getApplicationContext());
					task.execute(urlString);
				} else {
					thumbnail.setVisibility(View.GONE);
				}

				if (MyApplication.settings.getBoolean("change_topic_color", true)) {
					// The topic_id is bound as a query parameter. Any matching log_table row marks
					// the topic as read, and colors are set in both branches because cards are
					// recycled. With change_topic_color off, colors are left as they were.
					Cursor c = MyApplication.database.rawQuery(
							"SELECT " + "count1"
									+ " FROM " + "log_table"
									+ " WHERE topic_id = ?", new String[] { item.getString("topic_id") });
					try {
						if (c.getCount() > 0) {
							c.moveToFirst();
							name.setTextColor(MainActivity.disabledTagColor);
							content.setTextColor(MainActivity.disabledTagColor);
							MyApplication.dimImages(thumbnail);
						} else {
							name.setTextColor(MainActivity.favoriteTagColor);
							content.setTextColor(MainActivity.themeTextColor);
							MyApplication.resetImagesAlpha(thumbnail);
						}
					} finally {
						// The cursor is closed even when reading it throws.
						if (c != null) {
							c.close();
						}
					}
				}

			} catch (Exception e) {
				MyApplication.showError(e, "079");
			}


			// The entrance animation runs only when enable_recycler_animation is on, and only for
			// positions past lastAnimatedPosition.
			if (MyApplication.settings.getBoolean("enable_recycler_animation", false)) {
				if (pickPosition > lastAnimatedPosition) {
					Animation animation = AnimationUtils.loadAnimation(PantipPick.this.getApplication(), R.anim.up_from_bottom);
					((PickViewHolder) holder).cardView.startAnimation(animation);
					lastAnimatedPosition = pickPosition;
				}
			}

		}
	}

}
