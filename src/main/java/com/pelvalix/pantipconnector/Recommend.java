/*
 * Hosts a two-page ViewPager whose adapter hands out the RoomFragment and TopicFragment created in
 * onCreate; the room menu item jumps back to page 0, and RecommendPageListener follows page
 * changes. RoomFragment builds its list from the local room_table, while TopicFragment fetches
 * weeks of recommended topics over the network through TopicLoadTask. TopicFragment keeps its
 * topic array and adapter in static fields: loadTopics swaps in an empty array and zeroes
 * weekOffset, and every finished TopicLoadTask appends to whichever array is current.
 * EndlessScrollListener supplies the near-the-end trigger as onLoadMore calls.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recommended topics by room. Page 0 lists the rooms, page 1 the chosen room's recommended topics,
 * a week at a time: reaching the end of the list loads the week before.
 */
public class Recommend extends AppCompatActivity {

    /**
     * Static, so it is shared by every Recommend instance and holds the pager of the latest
     * onCreate that got past the network check.
     */
    static ViewPager pager;
    RecommendPagerAdapter pagerAdapter;
    RoomFragment roomFragment;
    TopicFragment topicFragment;
    /**
     * Null until onCreateOptionsMenu runs; selections are matched against it by identity.
     */
    MenuItem roomMenuItem;
    // Page and pixel offset of the pager, read by the swipe-back filter.
    int selectedPage;
    int pageOffsetPixels;

    /**
     * Same object as this, set in onCreate and passed to the transition call in finish.
     */
    private AppCompatActivity activity;
    private FirebaseAnalytics analytics;

    @Override
    public void finish() {
        // The transition call comes after super.finish, and every close through this method gets
        // it, including the home button path before Lollipop.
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
        // The theme is applied before any layout is inflated here, since a theme only affects
        // views inflated after it is set.
        MainActivity.applyTheme(this);
        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);

        SwipeBack swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_search);
        // A null result leaves the activity without the RecommendSwipeBackFilter on move events.
        if (swipeBack != null)
            swipeBack.setOnInterceptMoveEventListener(new RecommendSwipeBackFilter(this));

        // Stopping here leaves the toolbar, the fragments and the adapter unset. The static pager
        // keeps whatever it held before, possibly null, which onCreateOptionsMenu checks.
        if (!MainActivity.checkNetworkConnectionWithActivity(this))
            return;

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
        TextView title = customView.findViewById(R.id.title);
        ImageView icon = customView.findViewById(R.id.icon);
        title.setText(getString(R.string.txt_recommend_tab));
        icon.setImageResource(R.drawable.button_thumbs_up);
        icon.setColorFilter(MainActivity.themeHighlightColor);
        // After setCustomView the custom view's parent is the Toolbar, which is cast next to drop
        // its content insets so the title starts at the left edge.
        actionBar.setCustomView(customView, lp);
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);

        roomFragment = new RoomFragment();
        topicFragment = new TopicFragment();
        // getItem hands out these two instances, and the pager asks for them only for pages that
        // have no fragment yet.
        pagerAdapter = new RecommendPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new RecommendPageListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The room item leads back to the room list, so it is hidden while that list shows.
        roomMenuItem = menu.add(R.string.txt_tab_select);
        roomMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        roomMenuItem.setVisible(pager != null && pager.getCurrentItem() != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item was added without an id, so it is recognised by identity.
        if (item == roomMenuItem) {
            pager.setCurrentItem(0);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // finishAfterTransition exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }
        // After home is handled, the superclass still gets the item, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.logAnalytics(analytics, "Recommend");
    }

    /**
     * Position 0 is the room list and any other position is the topic list; getCount keeps the
     * pager at two pages.
     */
    public class RecommendPagerAdapter extends FragmentPagerAdapter {
        RecommendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? roomFragment : topicFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * The rooms of room_table, favourites first. Each entry has the room's name and room_url.
     */
    public static class RoomFragment extends Fragment {
        Activity activity;
        /**
         * Filled at most once per fragment instance, because onCreateView queries only while the
         * array is empty, so a recreated view reuses it.
         */
        JSONArray rooms = new JSONArray();

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_topic_list_recommend, container, false);
            // The room list comes from the local database, so the progress bar is hidden at once.
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);

            if (rooms.length() == 0) {
                Cursor cursor = MyApplication.database.rawQuery("SELECT room_id FROM room_table WHERE room_type = ? ORDER BY is_fav DESC, room_order", new String[]{"0"});
                try {
                    while (cursor.moveToNext()) {
                        // Stored as "name:=:description:=:url"
                        String[] parts = cursor.getString(0).split(":=:");
                        // A value with fewer than three parts throws here. The catch sits outside
                        // the loop, so rooms read before that row stay and later rows are skipped.
                        rooms.put(new JSONObject().put("name", parts[0]).put("room_url", parts[2]));
                    }
                } catch (Exception e) {
                    MyApplication.showError(e, "095");
                } finally {
                    cursor.close();
                }
            }

            ListView listView = rootView.findViewById(R.id.lv_TopicList);
            listView.setAdapter(new RoomAdapter());
            listView.setOnItemClickListener(new RoomClickListener(this));
            return rootView;
        }

        class RoomAdapter extends MainActivity.JsonListAdapter {
            @Override
            JSONArray items() {
                return rooms;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = LayoutInflater.from(activity).inflate(R.layout.recommend_item, parent, false);
                ((TextView) row.findViewById(R.id.recommend_topic_name)).setText(rooms.optJSONObject(position).optString("name"));
                return row;
            }
        }
    }

    /**
     * The recommended topics of roomName, newest week first. weekOffset counts the weeks already
     * loaded before the one being requested.
     */
    public static class TopicFragment extends Fragment {
        /**
         * Static, so every TopicFragment instance and its adapter share one list, and
         * TopicLoadTask appends to whichever array is current when it finishes.
         */
        static JSONArray topics = new JSONArray();
        static TopicAdapter topicAdapter;
        Activity activity;
        View rootView;
        /**
         * Sent as the r parameter of each request; it is "all" until changed.
         */
        String roomName = "all";
        int weekOffset;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_topic_list_recommend, container, false);
            ListView listView = rootView.findViewById(R.id.lv_TopicList);
            topicAdapter = new TopicAdapter();
            listView.setAdapter(topicAdapter);
            listView.setOnItemClickListener(new TopicClickListener(this));
            listView.setOnScrollListener(new RecommendPagingListener(this));
            // Runs on every view creation, so each new view starts over from the current week.
            loadTopics();
            return rootView;
        }

        /**
         * Starts the list of roomName again from the current week.
         */
        void loadTopics() {
            // A new array rather than a cleared one; the adapter's items() reads the static field
            // on each call, so it sees the swap.
            topics = new JSONArray();
            weekOffset = 0;
            // Both are null before the first onCreateView.
            if (topicAdapter != null)
                topicAdapter.notifyDataSetChanged();
            if (rootView != null)
                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            // execute uses AsyncTask's serial executor rather than MainActivity.threadPool, so
            // loads queue one behind another.
            new TopicLoadTask().execute();
        }

        public class TopicAdapter extends MainActivity.JsonListAdapter {
            // The furthest row animated so far; a new room sets it back to -1.
            int furthestAnimatedRow = -1;

            @Override
            JSONArray items() {
                return topics;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = LayoutInflater.from(activity).inflate(R.layout.recommend_item, parent, false);
                TextView nameText = row.findViewById(R.id.recommend_topic_name);
                JSONObject topic = topics.optJSONObject(position);
                nameText.setText(Html.fromHtml(topic.optString("topic_name")).toString());
                // Topics already read are drawn in the read colour.
                if (topic.has("topic_id") && MyApplication.settings.getBoolean("change_topic_color", true)) {
                    // Any row in log_table for the topic marks it as read; the count1 value itself
                    // is never looked at.
                    Cursor cs = MyApplication.database.rawQuery("SELECT count1 FROM log_table WHERE topic_id = ?", new String[]{topic.optString("topic_id")});
                    try {
                        if (cs.getCount() > 0)
                            nameText.setTextColor(MainActivity.disabledTagColor);
                    } finally {
                        cs.close();
                    }
                }
                // A row animates only the first time it is reached going down. For example, after
                // row 10 has shown, going back to row 3 does not animate.
                if (MyApplication.settings.getBoolean("enable_recycler_animation", false) && position > furthestAnimatedRow) {
                    row.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom));
                    furthestAnimatedRow = position;
                }
                return row;
            }
        }

        /**
         * Calls onLoadMore as the end of the list comes near. A shorter list, as after loadTopics,
         * starts the count again.
         */
        public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
            // Rows left below the visible ones when the next week is asked for.
            private int visibleThreshold = 5;
            /**
             * Number of completed loads, counting the first batch; previousTotal is the row count
             * after the last completed load.
             */
            private int currentPage = 0;
            private int previousTotal = 0;
            /**
             * Starts true, so the first rows to arrive count as a finished load: 10 rows arriving
             * from 0 set previousTotal to 10 and currentPage to 1.
             */
            private boolean loading = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount < previousTotal) {
                    currentPage = 0;
                    previousTotal = totalItemCount;
                    loading = true;
                }
                // A load has finished once the list grew; a week with no topics leaves loading on,
                // so nothing older is asked for.
                if (loading && totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
                // With 20 rows, 8 visible and the first visible at 7, 20 - 8 = 12 <= 7 + 5 = 12,
                // so the next page is asked for.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    loading = true;
                    // currentPage + 1 is the page to fetch and totalItemCount is the number of
                    // rows shown now; loading stays true until the list grows.
                    onLoadMore(currentPage + 1, totalItemCount);
                }
            }

            public abstract void onLoadMore(int page, int totalItemsCount);
        }

        /**
         * Reads week weekOffset + 1 (1 is the current week) of roomName's recommended topics.
         */
        class TopicLoadTask extends AsyncTask<String, String, String> {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // weekOffset and roomName are read when the task runs. For example, weekOffset
                    // 2 with roomName "all" gives p=3&r=all.
                    String data = MainActivity.fetchUrl("https://pantip.com/forum/topic/ajax_room_pantip_best?p=" + (weekOffset + 1) + "&r=" + roomName);
                    // An empty body still returns "", which onPostExecute ignores after the toast.
                    if (data.equals(""))
                        publishProgress("Connection failed");
                    return data;
                } catch (Exception e) {
                    // An exception without a message falls back to the app's generic connection
                    // error text.
                    String err = e.getMessage();
                    if (err != null) {
                        publishProgress(err);
                    } else {
                        publishProgress(MyApplication.connectionErrorText);
                    }
                    return "";
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // onProgressUpdate runs on the main thread, so publishProgress is how the
                // background step shows a toast; only the first value is shown.
                MyApplication.showShortToast(progress[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                // Hidden before the result check, so a failed load does not leave the spinner
                // showing.
                if (rootView != null)
                    rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                if (result.equals(""))
                    return;
                try {
                    // Expects an object with a "best" array whose entries carry topic_id and
                    // title. A missing key throws to showError, and entries already appended from
                    // this response are kept.
                    JSONArray best = new JSONObject(result).getJSONArray("best");
                    for (int i = 0; i < best.length(); i++) {
                        JSONObject item = best.getJSONObject(i);
                        // title is stored as topic_name, which getView passes through
                        // Html.fromHtml.
                        topics.put(new JSONObject().put("topic_id", item.getString("topic_id")).put("topic_name", item.getString("title")));
                    }
                    // A room with nothing recommended gets one not-found row, which has no
                    // topic_id and so opens nothing.
                    if (topics.length() == 0)
                        topics.put(new JSONObject().put("topic_name", getString(R.string.txt_not_found)));
                    if (topicAdapter != null)
                        topicAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    MyApplication.showError(e, "093");
                }
            }
        }
    }
}
