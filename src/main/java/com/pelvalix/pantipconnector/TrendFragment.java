/*
 * Shows a room's trending topics in a list with pull-to-refresh. onActivityCreated wires up the
 * refresh layout, reads the room name from the fragment arguments and, when no titles are loaded
 * yet, starts TrendLoadTask on MainActivity's thread pool. The task fetches the trend JSON in the
 * background and toasts connection problems. Back on the UI thread it appends each topic's id and
 * title to two parallel lists and tells the adapter to redraw. TopicAdapter builds rows from those
 * lists, colouring a title with MainActivity.disabledTagColor when its id appears in the local log
 * table.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrendFragment extends Fragment {

    /**
     * Set in onCreateView and null before it runs.
     */
    BaseAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    /**
     * topicTitles and topicIds are parallel lists: entry i of each belongs to the same topic, so
     * they are filled and cleared together.
     */
    ArrayList<String> topicTitles = new ArrayList<String>();
    ArrayList<String> topicIds = new ArrayList<String>();
    String title = "";
    /**
     * Taken from the "name" argument in onActivityCreated, or "" when that argument is missing,
     * and appended as the r parameter of the trend URL.
     */
    String roomName;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // TrendLoadTask's callbacks check refreshLayout for null, so a load that finishes after
        // the view is gone leaves the destroyed layout alone.
        refreshLayout = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_topic_list_trend, container, false);

        ObservableListView lv = view.findViewById(R.id.lv_TopicList);

        final Activity activity = getActivity();
        if (activity != null) {
            // Let the top bar hide on scroll if the setting is enabled
            boolean autoHideTopBar = MyApplication.settings.getBoolean("auto_hide_top_bar", true);
            if (autoHideTopBar) {
                // Touches the list intercepts while scrolling go to the activity's root view
                // group; scroll callbacks are only wired when the activity implements the
                // interface.
                lv.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
                if (activity instanceof ObservableScrollViewCallbacks) {
                    lv.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
                }
            }
        }

        // The padding header takes list position 0, so positions the ListView reports for clicks
        // are one ahead of the index into topicTitles.
        lv.addHeaderView(inflater.inflate(R.layout.padding, lv, false));

        adapter = new TopicAdapter(getActivity());

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new TrendItemClickListener(this));

        return view;
    }

    /**
     * Needs an existing instance to call, but returns a new fragment whose "name" argument is the
     * key onActivityCreated reads.
     */
    public TrendFragment newInstance(String roomName) {
        TrendFragment f = new TrendFragment();

        // Supply room as an argument.
        Bundle args = new Bundle();
        args.putString("name", roomName);
        f.setArguments(args);

        return f;
    }

    public void loadTrend() {
        // Each call makes a new task, as an AsyncTask instance can run only once; it runs on
        // MainActivity.threadPool instead of the default serial executor.
        new TrendLoadTask().executeOnExecutor(MainActivity.threadPool);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup refresh listener which triggers new data loading
        refreshLayout = getView().findViewById(R.id.swipe_refresh_layout);

        // Offset the refresh indicator below the tabs
        if (!((TopicList) getActivity()).isTag && !((TopicList) getActivity()).isClub) {
            // Tab height times two sets the spinner's end offset; the cast assumes the host
            // activity is a TopicList, and tag or club screens keep the default offset.
            refreshLayout.setProgressViewOffset(false, 0, (int) (getResources().getDimension(R.dimen.tab_height) * 2));
        }

        refreshLayout.setOnRefreshListener(new TrendRefreshListener(this));

        // Set the color scheme
        MyApplication.applyRefreshColors(refreshLayout);

        // Show refresh icon on the first load
        if (adapter == null)
            refreshLayout.post(new ShowRefreshingRunnable(this));

        // getArguments must be non-null here; newInstance supplies the bundle this reads.
        roomName = getArguments().getString("name", "");
        // The lists are fields that outlive the view, so a recreated view reuses topics already
        // loaded instead of fetching again.
        if (topicTitles.size() == 0) loadTrend();
    }

    public class TopicAdapter extends BaseAdapter {

        private final Context context;

        TopicAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Counts data rows only; the ListView adds its header row on top of this count.
            return topicTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return topicTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View topicRowView = inflater.inflate(R.layout.recommend_item, parent, false);

            TextView topicName = topicRowView.findViewById(R.id.recommend_topic_name);

            // Strip HTML markup
            topicName.setText(Html.fromHtml(topicTitles.get(position)).toString());

            // Set read topic color
            boolean changeTopicColor = MyApplication.settings.getBoolean("change_topic_color", true);
            if (changeTopicColor) {
                String selectString = "SELECT count1 FROM log_table WHERE topic_id = ?";
                // Any matching row in log_table marks the topic as read; the count1 value itself
                // is never read, only the row count, and the id is bound as a parameter rather
                // than built into the SQL.
                Cursor cursor = MyApplication.database.rawQuery(selectString, new String[]{topicIds.get(position)});
                try {
                    int rows = cursor.getCount();
                    if (rows > 0) {
                        topicName.setTextColor(MainActivity.disabledTagColor);
                    }
                } finally {
                    // The finally block closes the cursor even when getCount throws.
                    if (cursor != null)
                        cursor.close();
                }
            }

            return topicRowView;
        }

        @Override
        public boolean isEmpty() {
            // Also treats a null list as empty, not only a zero-sized one.
            return (topicTitles == null || topicTitles.size() == 0);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    // Load newest topic in an async task
    public class TrendLoadTask extends AsyncTask<String, String, String> {

        @Override
        // Load content in a background thread
        protected String doInBackground(String... params) {
            String jsonString;

            try {
                // Load from site
                String site = "https://pantip.com/forum/topic/ajax_room_pantip_trend?p=1&r=" + roomName;

                // An empty result counts as a failed fetch: a toast is queued and "" is still
                // returned, which onPostExecute then skips.
                jsonString = MainActivity.fetchUrl(site);

                if (jsonString.equals("")) {
                    publishProgress("Connection failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                // Falls back to a generic message when the exception has none; the empty result
                // set on the next line makes onPostExecute stop early.
                if (msg != null) publishProgress(msg);
                else publishProgress("Connection failed");
                jsonString = "";
            }

            return jsonString;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread, where toasts may be shown; values[0] is the single message
            // each publishProgress call sends.
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Null once onDestroyView has run, so the spinner is only shown while a view exists.
            if (refreshLayout != null)
                refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(String jsonString) {
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);

            // Stop processing if nothing was loaded
            if (jsonString.equals("")) return;

            // Load to array
            // Results are appended rather than replacing older entries, since a refresh clears the
            // lists first; items read before a parse error stay in the lists.
            try {
                JSONObject json = new JSONObject(jsonString);
                // Expects an object whose "trend" array holds items with "topic_id" and
                // "disp_topic" strings; for item i, the id and title are added in the same loop
                // step.
                JSONArray items = json.getJSONArray("trend");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jsonItem = items.getJSONObject(i);
                    topicIds.add(jsonItem.getString("topic_id"));
                    topicTitles.add(jsonItem.getString("disp_topic"));
                }
            } catch (Exception e) {
            }

            // adapter is null only if the view was never created; otherwise the list redraws with
            // whatever was appended.
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
