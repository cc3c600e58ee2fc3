/*
 * Fragment that lists a room's "best" topics. onCreateView inflates a list with a padding header,
 * attaches RecommendAdapter over the parallel titles and topicIds lists, and starts BestTopicsTask
 * if nothing has been loaded yet. The task fetches the JSON for the room named in the "name"
 * argument and appends each title and id at the same index. When there are no entries it adds a
 * not-found row with an empty id. onDestroy cancels a task that is still running, and
 * RecommendItemClickListener reads the same two lists to open topics.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendFragment extends Fragment {

    ObservableListView listView;
    BaseAdapter adapter;
    String title = "";
    /**
     * titles and topicIds are kept in step: index i of each describes the same topic, and an empty
     * id marks the not-found row.
     */
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> topicIds = new ArrayList<>();
    String name;
    private Bundle savedState = null;
    AsyncTask<String, String, String> loadTask;
    Activity activity;
    View rootView;

    @Override
    public void onDestroy() {
        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a finished
        // fetch no longer touches the lists or views of a destroyed fragment.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_topic_list_recommend,
                container, false);

        listView = this.rootView.findViewById(R.id.lv_TopicList);

        Activity ownerActivity = getActivity();
        // Scroll callbacks are wired to the host only when auto-hide is on and the host implements
        // the callback interface.
        if (ownerActivity != null && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
            listView.setTouchInterceptionViewGroup((ViewGroup) ownerActivity.findViewById(R.id.root));
            if (ownerActivity instanceof ObservableScrollViewCallbacks) {
                listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) ownerActivity);
            }
        }
        //Extend listView by header
        ListView lvMain = listView;
        // This header takes list position 0 and shifts every adapter row down by one, which is why
        // the click listener subtracts one.
        View padding = inflater.inflate(R.layout.padding, lvMain, false);
        lvMain.addHeaderView(padding);

        adapter = new RecommendAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new RecommendItemClickListener(this));

        // The cast requires the host stored in onAttach to be a TopicList; if it already holds
        // page HTML the progress view is hidden at once.
        if (!((TopicList) activity).pageHtml.equals("")) {
            this.rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        }
        Bundle args = getArguments();
        name = args.getString("name", "");
        // The lists outlive the view, so a recreated view of the same fragment reuses loaded
        // topics without fetching again.
        if (titles.size() == 0)
            loadTask = new BestTopicsTask(getActivity(), this.rootView)
                    .executeOnExecutor(MainActivity.threadPool
                            , "https://pantip.com/forum/topic/ajax_room_pantip_best?p=1&r=" + name);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a separate fragment whose arguments carry the room name that onCreateView later reads
     * to build the request URL.
     */
    public RecommendFragment newInstance(String name) {
        RecommendFragment recFragment = new RecommendFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        recFragment.setArguments(args);
        return recFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    public class RecommendAdapter extends BaseAdapter {
        private final Context context;

        private int lastAnimatedPosition = -1;

        public RecommendAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int rowPosition, View view, ViewGroup parent) {
            // A new row is inflated on every call rather than reusing view, so it starts with the
            // layout's default colour. That is why only the visited case sets a colour.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(
                    R.layout.recommend_item,
                    parent, false);

            final TextView nameText = view.findViewById(
                    R.id.recommend_topic_name);

            nameText.setText(Html.fromHtml
                    (titles.get(rowPosition)).toString());
            if (MyApplication.settings.getBoolean("change_topic_color", true)) {
                Cursor cs = MyApplication.database.rawQuery(
                        "SELECT count1 FROM log_table WHERE topic_id = ?",
                        new String[]{topicIds.get(rowPosition)});
                try {
                    if (cs.getCount() > 0) {
                        nameText.setTextColor(MainActivity.disabledTagColor);
                    }
                } finally {
                    if (cs != null) {
                        cs.close();
                    }
                }
            }
            // Rows animate only when they go past the highest position animated so far, for
            // example 0, 1, 2 on first display but not when scrolling back to 1.
            if (MyApplication.settings.getBoolean("enable_recycler_animation", false) && rowPosition > lastAnimatedPosition) {
                view.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), R.anim.up_from_bottom));
                lastAnimatedPosition = rowPosition;
            }

            return view;
        }

        @Override
        public boolean isEmpty() {
            // A list that holds only the not-found row is not empty, so that row is still shown.
            return titles == null ||
                    titles.size() == 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    private class BestTopicsTask extends AsyncTask<String, String, String> {

        Activity activity;
        View fragmentRoot;

        BestTopicsTask(Activity activity, View fragmentRoot) {
            this.activity = activity;
            this.fragmentRoot = fragmentRoot;
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                // An empty response is returned after the toast; parsing "" in onPostExecute then
                // throws and is reported with code 103.
                String data = MainActivity.fetchUrl(url[0]);
                if (data.equals(""))
                    publishProgress("Connection failed");
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                String err = e.getMessage();
                if (err != null) {
                    publishProgress(err);
                } else {
                    publishProgress("Connection failed");
                }
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The shared cache dialog is cancelled before parsing, so it closes even when the
            // response is bad.
            MyApplication.cacheDialog.cancel();
            try {
                JSONObject jAll = new JSONObject(result);
                JSONArray jRecommends = jAll.getJSONArray("best");
                // Each entry adds its title and id at the same index, keeping the two lists
                // aligned.
                for (int i = 0; i < jRecommends.length(); i++) {
                    JSONObject jRec = jRecommends
                            .getJSONObject(i);
                    String bestTitle = jRec.getString("title");
                    String recId = jRec.getString("topic_id");
                    topicIds.add(recId);
                    titles.add(bestTitle);
                }
                // An empty "best" array leaves exactly one row with the not-found text and an
                // empty id.
                if (titles.size() == 0) {
                    titles.add(getString(R.string.txt_not_found));
                    topicIds.add("");
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
                MyApplication.showError(e, "103");
            }
            // The progress view is hidden even after a parse failure.
            if (fragmentRoot != null)
                fragmentRoot.findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

}
