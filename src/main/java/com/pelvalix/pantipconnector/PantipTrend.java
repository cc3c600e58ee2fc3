/*
 * Activity that lists trending topics. onCreate sets up a custom toolbar, starts a TrendLoadTask
 * for page 1 and binds the RecyclerView to TrendAdapter. The task clears trendItems, fetches the
 * trend JSON and appends each topic, plus empty placeholder rows at the notificationIds positions
 * for unpaid users. The adapter reads trendItems for its count, view types and card contents. Up
 * and down gestures slide the toolbar and hide or show the floating top button, and tapping a card
 * opens Display for that topic.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PantipTrend extends android.support.v7.app.AppCompatActivity
        implements ObservableScrollViewCallbacks {

    Toolbar toolbar;
    FloatingActionButton actionButton;
    private android.support.v7.app.AppCompatActivity activity;
    private FirebaseAnalytics analytics;
    SwipeRefreshLayout refreshLayout;
    RecyclerView.Adapter adapter;
    ObservableRecyclerView recyclerView;

    /**
     * The one list shared by the load task, the adapter and the click handler; its adapter
     * positions match the JSON indices exactly.
     */
    JSONArray trendItems = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.applyTheme(this);
        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);
        // Without a connection onCreate stops here, so the layout, toolbar, adapter and load task
        // are never set up and all view fields stay null.
        if (!MainActivity.checkNetworkConnection(this)) return;
        MyApplication.createSwipeBack(this, R.layout.activity_pantip_pick);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customActionBarView = inflater.inflate(
                R.layout.actionbar_left,
                (ViewGroup) findViewById(R.id.tool_bar), false);
        final TextView titleText = customActionBarView.findViewById(R.id.title);
        final ImageView image = customActionBarView.findViewById(R.id.icon);
        titleText.setText(getString(R.string.title_activity_pantip_trend));
        image.setImageResource(R.drawable.button_trend);
        image.setColorFilter(MainActivity.themeHighlightColor);
        ab.setCustomView(customActionBarView, layoutParams);
        // After setCustomView the custom view sits inside the Toolbar; zeroing the Toolbar's
        // content insets lets the title and icon start at the very left edge.
        Toolbar parent = (Toolbar) customActionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new PantipTrendRefreshListener(this));
        MyApplication.applyRefreshColors(refreshLayout);
        // The post runs after this layout pass, and the spinner is turned on only if no items have
        // arrived by then.
        refreshLayout.post(new TrendRefreshRunnable(this));
        // executeOnExecutor runs onPreExecute on this thread straight away, before adapter is
        // assigned below, so onPreExecute must check adapter for null.
        new TrendLoadTask()
                .executeOnExecutor(MainActivity.threadPool, "1");
        adapter = new TrendAdapter();
        recyclerView = findViewById(R.id.lv_pantip_pick);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        actionButton = findViewById(R.id.fab);
        // The same layout manager is shared with the scroll tracker below, so both read the same
        // first visible position.
        actionButton.setOnClickListener(new FabScrollTopListener(this, layoutManager));
        recyclerView.setOnScrollListener(new ScrollPositionTracker(this, layoutManager));
    }

    @Override
    public void finish() {
        super.finish();
        MainActivity.applyTransitionAnimation(activity,
                false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On API 21 and up finishAfterTransition plays the shared-element return animation back to
        // the previous screen; older versions simply finish. The call to super still runs
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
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
        MyApplication.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        MyApplication.logAnalytics(analytics, "PantipTrend");
    }

    /**
     * showBars reveals the top button only when firstVisibleTrendRow is above 20.
     */
    int firstVisibleTrendRow = 0;
    int previousScrollOffset = 0;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * UP hides the bars only while the toolbar is fully shown, and DOWN shows them only while it
     * is fully hidden. Midway through a 200 ms slide neither check matches, so that gesture
     * changes nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        Log.e("DEBUG", "onUpOrCancelMotionEvent: " + scrollState);
        if (scrollState == ScrollState.UP) {
            if (isToolbarShown()) {
                hideBars();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (isToolbarHidden()) {
                showBars();
            }
        }
    }

    private boolean isToolbarShown() {
        // A translation of exactly 0 means the toolbar is at its resting place.
        return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == 0;
    }

    private boolean isToolbarHidden() {
        // Fully hidden means shifted up by its own height, for example -56 for a 56-pixel toolbar.
        return com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == -toolbar.getHeight();
    }

    /**
     * The toolbar always returns to 0. The top button appears only if "show_top_button" (default
     * true) is set and firstVisibleTrendRow is past 20.
     */
    private void showBars() {
        if (MyApplication.settings.getBoolean("show_top_button", true) && firstVisibleTrendRow > 20) {
            actionButton.setVisibility(View.VISIBLE);
            // setVisibility makes the button part of the layout again; show() then runs the
            // button's own reveal only when it does not already report itself visible.
            if (!actionButton.isVisible()) {
                actionButton.show();
            }
        }
        animateToolbarTo(0);
    }

    private void hideBars() {
        // The toolbar slides up by its full height, and the top button is hidden only if it is
        // currently shown.
        animateToolbarTo(-toolbar.getHeight());
        if (actionButton.isShown()) {
            actionButton.hide();
        }
    }

    private void animateToolbarTo(float y) {
        // Skipping a target that is already reached avoids starting an animation with no movement,
        // and keeps the exact equality checks in isToolbarShown and isToolbarHidden true.
        if (com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar) == y) {
            return;
        }
        // The animation always starts from the current translation, so a reversal partway through
        // continues smoothly rather than snapping.
        com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofFloat(com.nineoldandroids.view.ViewHelper.getTranslationY(toolbar), y).setDuration(200);
        animator.addUpdateListener(new HeaderAnimationListener(this));
        animator.start();
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * pageNumbers[0] is the page number appended as p=. Failures are shown as toasts through
     * publishProgress, and the result is then "".
     */
    class TrendLoadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... pageNumbers) {
            try {
                // An empty response is still returned after the toast, and onPostExecute then
                // stops once the spinner is off.
                String data = MainActivity.fetchUrl("https://pantip.com/home/ajax_pantip_trend?p=" + pageNumbers[0]);
                if (data.equals(""))
                    publishProgress("Connection failed");
                return data;
            } catch (Exception e) {
                // Exceptions that have no message fall back to the app's shared connection error
                // text, so a toast is shown either way.
                String err = e.getMessage();
                if (err != null) {
                    publishProgress(err);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                // Returning an empty string sends every failure down the same early-return path in
                // onPostExecute.
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // This runs on the main thread, so toasts are safe here; only the first string of each
            // publish is shown.
            MyApplication.showShortToast(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Starting from a fresh array makes each load replace the list instead of adding to
            // it, and the change is announced before any new rows arrive.
            trendItems = new JSONArray();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String data) {
            // The spinner is switched off before the data check so that a failed load still stops
            // it.
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            if (data.equals(""))
                return;
            try {
                JSONObject json = new JSONObject(data);
                // A response with no "trend" array throws; rows appended before the throw stay in
                // the list, and the error is only printed.
                JSONArray jsonTopics = json.getJSONArray("trend");
                JSONObject jsonChildRow;
                // Each list position found in notificationIds gets an empty object first, which
                // shifts later topics down. With {3}, topics 0 to 2 stay at 0 to 2, the
                // placeholder takes 3 and topic 3 moves to 4. Paid users get no placeholders.
                for (int i = 0, n = jsonTopics.length(); i < n; i++) {
                    // empty placeholder item at positions where an ad row is shown
                    if (MyApplication.notificationIds.contains(trendItems.length()) && !MyApplication.settings.getBoolean("is_paid", false)) {
                        trendItems.put(new JSONObject());
                        // Each insert is reported at its own final index (length - 1), so the
                        // RecyclerView can animate rows in one by one.
                        adapter.notifyItemInserted(trendItems.length() - 1);
                    }
                    jsonChildRow = jsonTopics.getJSONObject(i);
                    trendItems.put(jsonChildRow);
                    adapter.notifyItemInserted(trendItems.length() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class TrendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * -1 means no row has animated yet, so the first bind at position 0 animates.
         */
        private int lastAnimatedPosition = -1;

        @Override
        public int getItemCount() {
            return trendItems.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 2 only comes from getItemViewType at placeholder positions. Repeating the
            // is_paid check here means a paid user always gets a TrendViewHolder.
            if (viewType == 2 && !MyApplication.settings.getBoolean("is_paid", false))
                return new AdViewHolder(MyApplication.inflateAdItem(parent));
            else {
                CardView v = (CardView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pantippick_item, parent, false);
                return new TrendViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Ad rows carry an empty object, so they take no topic binding. Returning here also
            // skips the animation block below, whose cast to TrendViewHolder would fail for them.
            if (holder instanceof AdViewHolder) return;
            try {
                // A missing key such as "disp_topic" makes getString throw; the error is reported
                // with code 081 and the rest of the binding is skipped.
                JSONObject topicObject = trendItems.getJSONObject(position);
                final TextView title = ((TrendViewHolder) holder).card.findViewById(R.id.pick_name);
                final TextView author = ((TrendViewHolder) holder).card.findViewById(R.id.pick_author);
                final TextView content = ((TrendViewHolder) holder).card.findViewById(R.id.pick_content);
                final ImageView coverImage = ((TrendViewHolder) holder).card.findViewById(R.id.pick_image);
                title.setText(Html.fromHtml(topicObject.getString("disp_topic")));
                // Converting the HTML with toString keeps only plain text for the content, while
                // the title above keeps its formatted spans.
                content.setText(Html.fromHtml(topicObject
                        .getString("disp_msg")).toString());
                author.setText(topicObject.getString("name"));
                String coverImg = topicObject.getString("cover_img");
                if (!coverImg.equals("") && MyApplication.settings.getBoolean("show_cover_image", true)) {
                    coverImage.setVisibility(View.VISIBLE);
                    // Clearing the bitmap first stops a recycled card from showing its previous
                    // picture until the new one has loaded.
                    coverImage.setImageBitmap(null);
                    // Only the "-s." part of the URL is swapped, so "abc-s.jpg" is requested as
                    // "abc-o.jpg".
                    new MainActivity.SampledImageTask(coverImage, getApplicationContext()).execute(coverImg.replace("-s.", "-o."));
                } else
                    coverImage.setVisibility(View.GONE);

                // A topic with any row in log_table is drawn in the disabled colour with a dimmed
                // image. Otherwise the normal colours and full alpha are restored; both branches
                // set them because holders are recycled and may still carry a dimmed state.
                if (MyApplication.settings.getBoolean("change_topic_color", true)) {
                    Cursor cs = MyApplication.database.rawQuery(
                            "SELECT count1 FROM log_table WHERE topic_id = ?",
                            new String[]{topicObject.getString("topic_id")});
                    try {
                        if (cs.getCount() > 0) {
                            cs.moveToFirst();
                            title.setTextColor(MainActivity.disabledTagColor);
                            content.setTextColor(MainActivity.disabledTagColor);
                            MyApplication.dimImages(coverImage);
                        } else {
                            title.setTextColor(MainActivity.favoriteTagColor);
                            content.setTextColor(MainActivity.themeTextColor);
                            MyApplication.resetImagesAlpha(coverImage);
                        }
                    } finally {
                        if (cs != null) {
                            cs.close();
                        }
                    }
                }
            } catch (Exception e) {
                MyApplication.showError(e, "081");
            }

            // Positions animate only when they are higher than any animated so far. Scrolling back
            // up to earlier rows therefore never replays the slide-in, and a refresh keeps the old
            // high mark.
            if (MyApplication.settings.getBoolean("enable_recycler_animation", false) && position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(
                        getApplication(), R.anim.up_from_bottom);
                ((TrendViewHolder) holder).card.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // This is the same test used for placeholder insertion in TrendLoadTask, so each empty
            // object lands on a type-2 row.
            if (MyApplication.notificationIds.contains(position) &&
                    !MyApplication.settings.getBoolean("is_paid", false))
                return 2;
            else
                return 1;
        }

        public class TrendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public CardView card;

            TrendViewHolder(final CardView v) {
                super(v);
                card = v;
                card.setOnClickListener(this);
            }

            @Override
            public void onClick(final View v) {
                // The adapter index read here is also the index into trendItems, because
                // placeholders are stored in the same array.
                int itemPosition = recyclerView.getChildAdapterPosition(v);
                try {
                    // The card is dimmed straight away, matching how the topic will be drawn from
                    // log_table on a later bind.
                    MyApplication.dimImages(new ImageView[]{
                            ((ImageView) v.findViewById(R.id.pick_image))});
                    TextView title = v.findViewById(R.id.pick_name);
                    title.setTextColor(MainActivity.disabledTagColor);
                    ((TextView) v.findViewById(R.id.pick_content))
                            .setTextColor(MainActivity.disabledTagColor);
                    Intent topicPage = new Intent(getApplication(),
                            Display.class);
                    topicPage.putExtra("topic_id",
                            trendItems.getJSONObject(itemPosition).getString("topic_id"));
                    topicPage.putExtra("title",
                            trendItems.getJSONObject(itemPosition).getString("disp_topic"));
                    // The card and title become shared elements under "transition_background" and
                    // "transition_title", which Display's views are expected to use for the
                    // animation.
                    android.support.v4.app.ActivityOptionsCompat opts = android.support.v4.app.ActivityOptionsCompat
                            .makeSceneTransitionAnimation(PantipTrend.this,
                                    android.support.v4.util.Pair.create(card, "transition_background"),
                                    android.support.v4.util.Pair.create(title, "transition_title")
                            );
                    MyApplication.startActivityRespectingAnimation(
                            PantipTrend.this, topicPage, opts.toBundle());
                } catch (Exception e) {
                    MyApplication.showError(e, "080");
                }
            }
        }

        /**
         * Holds the inflated ad row unchanged; onBindViewHolder leaves it as it is.
         */
        class AdViewHolder extends RecyclerView.ViewHolder {
            AdViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
