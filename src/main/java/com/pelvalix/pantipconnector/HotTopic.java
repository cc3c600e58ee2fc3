/*
 * Shows a list of hot topics fetched from a remote service as cards in a recycler view, with a
 * toolbar that slides away while scrolling. onCreate wires the toolbar, swipe-to-refresh, adapter
 * and scroll listeners, then starts HotTopicTask with the saved filter. The task's onPostExecute
 * fills eight parallel lists that TopicsAdapter reads by position. The options menu switches the
 * filter, persists it and refetches. Topics with a disabled tag are dropped unless a favorite tag
 * also matches, and unpaid users get empty placeholder rows at positions in
 * MyApplication.notificationIds, which the adapter renders as ad rows.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotTopic extends AppCompatActivity implements ObservableScrollViewCallbacks {
	ObservableRecyclerView recyclerView;
	RecyclerView.Adapter adapter;
	SwipeRefreshLayout swipeRefresh;
	FloatingActionButton fab;
	Toolbar toolbar;
	private AppCompatActivity host;
	/**
	 * These eight lists are parallel: index i in each describes the same row, so every add or
	 * clear must touch all of them together, or onBindViewHolder reads mismatched or out-of-range
	 * entries.
	 */
	ArrayList<String> titles = new ArrayList<>();
	ArrayList<String> topicIds = new ArrayList<>();
	ArrayList<String> dates = new ArrayList<>();
	ArrayList<String> votes = new ArrayList<>();
	ArrayList<String> replies = new ArrayList<>();
	ArrayList<String> authors = new ArrayList<>();
	ArrayList<String> coverImages = new ArrayList<>();
	ArrayList<Integer> topicTypes = new ArrayList<>();
	/**
	 * Read by showToolbar: the scroll-to-top button is only offered once this is past 20.
	 */
	int firstVisibleHotRow = 0;
	int rootViewFullHeight = 0;

    private FirebaseAnalytics analytics;

    /**
     * Slides the toolbar up by its full height and hides the scroll-to-top button with it.
     */
    private void hideToolbar() {
        animateToolbar(-toolbar.getHeight());
        if (fab.isShown()) fab.hide();
    }

    /**
     * Slides the toolbar back to 0. The scroll-to-top button reappears only when show_top_button
     * is on (default true) and firstVisibleHotRow is beyond 20.
     */
    private void showToolbar() {
        if(MyApplication.settings.getBoolean("show_top_button", true)) {
            if(firstVisibleHotRow > 20) {
                fab.setVisibility(View.VISIBLE);
                if(!fab.isVisible()) {
                    fab.show();
                }
            }
        }
        animateToolbar(0);
    }

    /**
     * Hidden means the translation equals exactly minus the toolbar height, the end value of
     * hideToolbar, so a toolbar caught mid-animation counts as neither hidden nor shown.
     */
    private boolean isToolbarHidden() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == -toolbar.getHeight();
    }


    private boolean isToolbarShown() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == 0;
    }

	/**
	 * Plays the exit transition on host, which onCreate sets to this activity.
	 */
	@Override
	public void finish() {
		super.finish();
		MainActivity.applyTransitionAnimation(host, false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyApplication.hideStatusBarOnRotate(newConfig, this.getWindow());
	}
	
	/**
	 * The whole UI is built only when the network check passes. Otherwise no views, adapter or
	 * task are set up and fields such as swipeRefresh and fab stay null, which is why the menu
	 * handlers null-check swipeRefresh.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.setupActivity(this);
		host = this;
		analytics = FirebaseAnalytics.getInstance(HotTopic.this);
		if(MainActivity.checkNetworkConnectionWithActivity(this)){
			MyApplication.createSwipeBack(this, R.layout.activity_hot_topic);
            toolbar = findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
            TextView title = customNav.findViewById(R.id.title);
            ImageView icon = customNav.findViewById(R.id.icon);
            title.setText(getString(R.string.title_activity_hot_topic));
            icon.setImageResource(R.drawable.button_fire);
            icon.setColorFilter(MainActivity.themeHighlightColor);
            ab.setCustomView(customNav, lp);
            // The custom view's parent is the toolbar, and zeroing its content insets lets the
            // custom title span the full width.
            Toolbar parent =(Toolbar) customNav.getParent();
            parent.setContentInsetsAbsolute(0,0);
            swipeRefresh = findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setOnRefreshListener(new HotTopicRefreshListener(this));
            MyApplication.applyRefreshColors(swipeRefresh);
            // post queues the loading runnable on the refresh layout's message queue rather than
            // running it during onCreate.
            swipeRefresh.post(new HotTopicLoadingRunnable(this));
            // The fetch starts before adapter and recyclerView are assigned below. This works
            // because onPostExecute is delivered on the main thread only after onCreate returns.
            // The default filter is "3".
            new HotTopicTask().execute(MyApplication.settings.getString("hot_filter", "3"));
			adapter = new TopicsAdapter();
			recyclerView = findViewById(R.id.lv_hottopic);
			recyclerView.setAdapter(adapter);
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
            fab = findViewById(R.id.fab);
            fab.setOnClickListener(new ScrollToTopClickListener(this, layoutManager));
			recyclerView.setOnScrollListener(new HotTopicScrollListener(this, layoutManager));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_hot_topic, menu);
		// Maps the stored filter "1".."4" to menu items a..d, e.g. the default "3" gives index 2
		// and checks item c. Any other value leaves the index at -1 and checks nothing.
		String hotFilter = MyApplication.settings.getString("hot_filter", "3");
		int checkedFilterIndex = -1;
			switch(hotFilter){
			case "1":
				checkedFilterIndex = 0;
				break;
			case "2":
				checkedFilterIndex = 1;
				break;
			case "3":
				checkedFilterIndex = 2;
				break;
			case "4":
				checkedFilterIndex = 3;
				break;
			}
		switch(checkedFilterIndex){
		case 0:
			menu.findItem(R.id.a).setChecked(true);
			break;
		case 1:
			menu.findItem(R.id.b).setChecked(true);
			break;
		case 2:
			menu.findItem(R.id.c).setChecked(true);
			break;
		case 3:
			menu.findItem(R.id.d).setChecked(true);
			break;
		}


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
            switch (item.getItemId()) {
                case android.R.id.home:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAfterTransition();
                    } else {
                        finish();
                    }
                    break;
                // Each filter item shows the spinner, refetches with its value and saves it as
                // hot_filter, so the next onCreate and menu inflation start from it.
                case R.id.a:
                    if(swipeRefresh != null) swipeRefresh.setRefreshing(true);
                    new HotTopicTask().execute("1");
                    MyApplication.settingsEditor.putString("hot_filter", "1");
                    MyApplication.settingsEditor.apply();
                    break;
                case R.id.b:
                    if(swipeRefresh != null) swipeRefresh.setRefreshing(true);
                    new HotTopicTask().execute("2");
                    MyApplication.settingsEditor.putString("hot_filter", "2");
                    MyApplication.settingsEditor.apply();
                    break;
                case R.id.c:
                    if(swipeRefresh != null) swipeRefresh.setRefreshing(true);
                    new HotTopicTask().execute("3");
                    MyApplication.settingsEditor.putString("hot_filter", "3");
                    MyApplication.settingsEditor.apply();
                    break;
                case R.id.d:
                    if(swipeRefresh != null) swipeRefresh.setRefreshing(true);
                    new HotTopicTask().execute("4");
                    MyApplication.settingsEditor.putString("hot_filter", "4");
                    MyApplication.settingsEditor.apply();
                    break;
            }
		// Runs for every selected item, including home.
		item.setChecked(true);

		// With auto_save_settings on, SaveHotFilterTask is also queued on the shared thread pool
		// after the filter change.
		if (MyApplication.settings.getBoolean("auto_save_settings", false) == true) {
			new MyApplication.SaveHotFilterTask().executeOnExecutor(MainActivity.threadPool);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches the hot topic JSON for one filter value in the background and reports failures as
	 * short toasts through onProgressUpdate.
	 */
	class HotTopicTask extends AsyncTask<String, String, String> {
		
	    protected void onPreExecute() {

	    }
		
		@Override
		protected String doInBackground(String... params) {
			
			String resultAll = null;
			
			try{
				// An empty response is still returned after the toast, and onPostExecute then
				// stops without touching the current list.
				resultAll = MainActivity.fetchUrl("http://hot-topics.example:8000/get.php?order="+params[0]);
				if(resultAll.equals("")){
					publishProgress("Connection failed");
				}
				return resultAll;
				
			}catch(Exception e){
				e.printStackTrace();
				// The toast text has the quoted app name stripped, and a null message falls back
				// to the generic connection error text. Returning "" leaves the shown list as it
				// is.
				String message = e.getMessage();
				if(message != null) publishProgress(message.replace("\"pantipconnector\"", ""));
				else publishProgress(MyApplication.connectionErrorText);
				return "";
			}

		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			MyApplication.showShortToast(progress[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The spinner is stopped before any parsing, so an empty or failed result still clears
			// it.
			if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
			try {
				if(result.equals("")){
					return;
				}
				JSONArray results = new JSONArray(result);
				// Old rows are cleared and the adapter notified before new rows are inserted one
				// by one, keeping the adapter's count in step with the lists.
				titles.clear();
				topicIds.clear();
				dates.clear();
				replies.clear();
				votes.clear();
				authors.clear();
				topicTypes.clear();
				coverImages.clear();
				adapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(0);

				// At most 61 response entries are examined (i from 0 to 60). Filtered-out topics
				// still use up that budget, so fewer rows may appear.
				for(int i=0; i<results.length() && i<=60; i++){
					JSONObject r = results.getJSONObject(i);


					// Tags arrive as one comma-separated string. A topic is skipped only if some
					// tag is disabled and none is a favorite; e.g. tags "a,b" with a disabled and
					// b favorite keep the topic.
					String[] topic_tags = r.getString("tags").split(",");

					boolean includesDisabledTag = false;
					boolean includesFavoriteTag = false;
					for(int j=0; j<topic_tags.length; j++){
						String s = topic_tags[j];
						if (MainActivity.favoriteTags.contains(s)) {
							includesFavoriteTag = true;
						}

						if (MainActivity.disabledTags.contains(s)) {
							includesDisabledTag = true;
						}

					}
					if (includesDisabledTag && !includesFavoriteTag) {
						continue; //don't need to parse json further
					}

					// empty placeholder entry at positions where an ad row is shown
					if (MyApplication.notificationIds.contains(topicIds.size()) && !MyApplication.settings.getBoolean("is_paid", false)) {
						for (ArrayList<String> list : Arrays.asList(topicIds, titles, dates, replies, votes, authors, coverImages)) list.add("");
						topicTypes.add(0);
						adapter.notifyItemInserted(topicIds.size() - 1);
					}
					topicIds.add(r.getString("topic_id"));
					titles.add(r.getString("topic_name"));
					String date = r.getString("date_start_string");
					dates.add(Display.formatThaiDate(date));
					replies.add(r.getString("total_reply"));
					votes.add(r.getString("total_vote"));
					authors.add(r.getString("author"));
					topicTypes.add(r.getInt("topic_type"));
					// cover_img is optional, and the empty string stands for no image in
					// onBindViewHolder.
					if(r.has("cover_img")){
						coverImages.add(r.getString("cover_img"));
					} else {
						coverImages.add("");
					}
					adapter.notifyItemInserted(topicIds.size() - 1);
				}
				

			} catch (Exception e) {
				// A malformed response or a missing field ends the loop here, and rows inserted
				// before the failure stay shown.
				e.printStackTrace();
			}

		}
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
        MyApplication.logAnalytics(analytics, "HotTopic");
	}

	@Override
	public void onDownMotionEvent(){}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

	/**
	 * An UP scroll state hides a fully shown toolbar and DOWN shows a fully hidden one. A toolbar
	 * mid-animation matches neither check and is left alone.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState upOrCancelEvent) {
        Log.e("DEBUG", "onUpOrCancelMotionEvent: " + upOrCancelEvent);
        if (upOrCancelEvent == ScrollState.UP) {
            if (isToolbarShown()) {
                hideToolbar();
            }
        } else if (upOrCancelEvent == ScrollState.DOWN) {
            if (isToolbarHidden()) {
                showToolbar();
            }
        }
	}

    /**
     * Animates from the current translationY to toY over 200 ms, handing each frame to
     * HotTopicAnimationUpdater. No animator is started when the toolbar is already at the target.
     */
    private void animateToolbar(final float toY) {
        float layoutTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar);
        if (layoutTranslationY != toY) {
            com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofFloat(com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar), toY).setDuration(200);
            animator.addUpdateListener(new HotTopicAnimationUpdater(this));
            animator.start();
        }
    }

	/**
	 * Adapter over the parallel lists: positions in notificationIds become ad rows for unpaid
	 * users, and all others become topic cards.
	 */
	public class TopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Highest position animated so far, so the entry animation plays only when a row first
		 * appears further down, not when scrolling back up.
		 */
		private int lastAnimatedPosition = -1;
		
		public class AdViewHolder extends RecyclerView.ViewHolder {
	        public AdViewHolder(View view) {
	             super(view);
	        }
	    }
		
		public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		    public CardView card;
		    
		    public TopicViewHolder(CardView v) {
		        super(v);
		        card = v;
		        card.setOnClickListener(this);
		    }
            @Override
            public void onClick(View v) {
                // When the activity was started with isfinish set to true, taps on cards do
                // nothing.
                if (getIntent().hasExtra("isfinish") && getIntent().getBooleanExtra("isfinish", false) == true) return;
                else {
                    // Get the position of the item that was clicked.
                    int mPosition = recyclerView.getChildLayoutPosition(v);
                    // Before opening, the card is marked read on screen: image dimmed, title
                    // greyed and the new-comment badge hidden. The layout position indexes
                    // topicIds and titles, which go to Display with a shared-element transition of
                    // the card and title. Any failure is reported with code 060.
                    try {
                        //dim topic image
                        MyApplication.dimImages((ImageView) v.findViewById(R.id.cover_img));
                        //disable title
                        TextView title = v.findViewById(R.id.topic_name);
                        title.setTextColor(MainActivity.disabledTagColor);
                        //hide comment diff badge
                        if (v.findViewById(R.id.comment_diff).getVisibility() == View.VISIBLE) {
                            v.findViewById(R.id.comment_diff).setVisibility(View.GONE);
                        }
                        //put in intent
                        Intent intent = new Intent(getApplication(), Display.class);
                        intent.putExtra("topic_id", topicIds.get(mPosition));
                        intent.putExtra("title", titles.get(mPosition));
                        android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(HotTopic.this,
                                android.support.v4.util.Pair.create(card, "transition_background"), android.support.v4.util.Pair.create(title, "transition_title"));
                        MyApplication.startActivityRespectingAnimation(HotTopic.this, intent, options.toBundle());
                    } catch (Exception e) {
                        MyApplication.showError(e, "060");
                    }
                }
            }
		}
		
        // Create new views (invoked by the layout manager)
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Ad rows are created only for type 2 and unpaid users. Since getItemViewType already
			// returns 2 only when unpaid, paid users always get topic cards.
			if(viewType == 2 && !MyApplication.settings.getBoolean("is_paid", false)){
				return new AdViewHolder(MyApplication.inflateAdItem(parent));
			}
			CardView v = (CardView) LayoutInflater.from(parent.getContext())
		            .inflate(R.layout.topics_item, parent, false);
		        return new TopicViewHolder(v);
			
		}



		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			try {
				// Ad rows carry no topic data to bind.
				if(holder instanceof AdViewHolder) return;
				TextView title = ((TopicViewHolder) holder).card.findViewById(R.id.topic_name);
                ImageView cover_img = ((TopicViewHolder) holder).card.findViewById(R.id.cover_img);
                TextView commentDiff = ((TopicViewHolder) holder).card.findViewById(R.id.comment_diff);
                // The badge is reset first because a recycled holder keeps the visibility of the
                // row it showed before.
                commentDiff.setVisibility(View.GONE);
                if (MyApplication.settings.getBoolean("change_topic_color", true)) {
                    // With topic coloring on, a topic found in log_table is drawn as read. The
                    // badge shows current replies minus the logged count1 when positive, e.g. 25
                    // replies against 20 logged shows 5. A reply count that is not an integer
                    // throws to the outer catch, reported as 061.
                    Cursor c = MyApplication.database.rawQuery("SELECT count1 FROM log_table WHERE topic_id = ?", new String[]{topicIds.get(position)}); //check history log
                    try {
                        if (c.getCount() > 0) { //if found in db
                            c.moveToFirst();
                            int oldCommentCount = c.getInt(0);
                            int commentDiffValue = Integer.parseInt(replies.get(position)) - oldCommentCount;
                            if (commentDiffValue > 0) {
                                commentDiff.setText(String.valueOf(commentDiffValue));
                                commentDiff.setVisibility(View.VISIBLE);
                            }
                            title.setTextColor(MainActivity.disabledTagColor);
                            MyApplication.dimImages(cover_img);
                        } else {
                            title.setTextColor(MainActivity.themeTextColor);
                            MyApplication.resetImagesAlpha(cover_img);
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even when parsing the
                        // reply count throws.
                        if(c != null) c.close();
                    }
                }
				TextView date = ((TopicViewHolder) holder).card.findViewById(R.id.topic_date);
				TextView vote = ((TopicViewHolder) holder).card.findViewById(R.id.vote);
				TextView comment = ((TopicViewHolder) holder).card.findViewById(R.id.comment);
				TextView author = ((TopicViewHolder) holder).card.findViewById(R.id.topic_author);
                ImageView topicTypeIcon = ((TopicViewHolder) holder).card.findViewById(R.id.topic_icon);
                title.setText(titles.get(position));
				date.setText(dates.get(position));
				vote.setText(votes.get(position));
				comment.setText(replies.get(position));
				author.setText(authors.get(position));
				// The image is cleared before the async load so a recycled view does not show the
				// previous row's picture while CachedImageTask runs on the shared pool.
				if(!coverImages.get(position).equals("") && MyApplication.settings.getBoolean("show_cover_image", true)){
                    cover_img.setVisibility(View.VISIBLE);
                    cover_img.setImageBitmap(null);
                    new MainActivity.CachedImageTask(cover_img, getApplication()).executeOnExecutor(MainActivity.threadPool, coverImages.get(position));
                }
                else{
                    cover_img.setVisibility(View.GONE);
                }
                // Types 1 to 6 each map to an icon, and any other value leaves the icon untouched.
                switch (topicTypes.get(position)){
                    case 1:
                        topicTypeIcon.setImageResource(R.drawable.topic_type_chat);
                        break;
                    case 2:
                        topicTypeIcon.setImageResource(R.drawable.topic_type_poll);
                        break;
                    case 3:
                        topicTypeIcon.setImageResource(R.drawable.topic_type_question);
                        break;
                    case 4:
                        topicTypeIcon.setImageResource(R.drawable.topic_type_star);
                        break;
                    case 5:
                        topicTypeIcon.setImageResource(R.drawable.topic_type_news);
                        break;
                    case 6:
                        topicTypeIcon.setImageResource(R.drawable.topic_type_shopping);
                        break;
                }
	
			} catch (Exception e) {
				MyApplication.showError(e, "061");
			}

			//animate

			if(MyApplication.settings.getBoolean("enable_recycler_animation", false) && position > lastAnimatedPosition){
	            Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.up_from_bottom);
	            ((TopicViewHolder) holder).card.startAnimation(animation);
	            lastAnimatedPosition = position;
	        }
		}
		
		@Override
		public int getItemViewType(int position) {
			// Must agree with the placeholder insertion in onPostExecute, which puts empty rows at
			// exactly these positions for unpaid users.
			if(MyApplication.notificationIds.contains(position) && !MyApplication.settings.getBoolean("is_paid", false)) return 2;
			else return 1;
		}

		@Override
		public int getItemCount() {
			// The row count comes from topicIds, which relies on all eight lists having the same
			// length.
			return topicIds.size();
		}

		
	}

}
