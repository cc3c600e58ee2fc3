/*
 * Shows a list of club names taken from the hosting TopicList activity's page HTML. onAttach
 * stores the activity, onCreateView builds the list with a top padding header and the adapter, and
 * loadClubs (run from onResume) scans pageHtml with a regex, filling titles and urls in step so
 * that index i of each refers to the same link. Parsing happens only while titles is empty, so
 * later resumes keep the first result. An empty pageHtml leaves the list empty and the progress
 * bar visible until a later resume finds HTML.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*** Fragment for displaying sub-fav/clubs list
 */
public class ClubListFragment extends Fragment {
    /**
     * Club names exactly as captured from the HTML, markup included; getView strips it for
     * display. Kept index-aligned with urls.
     */
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    /**
     * Set in onAttach, which runs before onCreateView; both onCreateView and loadClubs cast it to
     * TopicList, so the host must be one.
     */
    Activity activity;
    BaseAdapter adapter;
    View rootView;
    @Override
    public void onResume() {
        super.onResume();
        loadClubs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_topic_list_club, container, false);
        //hide/show actionbar on scroll
        ObservableListView list = (ObservableListView)rootView.findViewById(R.id.lv_TopicList);
        Activity activity = getActivity();
        // auto_hide_top_bar defaults to true. With it on, touch interception goes to the
        // activity's root view, and scroll callbacks go to the activity when it implements them.
        if(activity != null && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
            list.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
            if (activity instanceof ObservableScrollViewCallbacks) {
                list.setScrollViewCallbacks((ObservableScrollViewCallbacks)activity);
            }
        }
        //add padding for the top bar
        View header = inflater.inflate(R.layout.padding2, list, false);
        // The header is an extra row at list position 0, so positions the list reports are one
        // above the adapter indices into titles and urls.
        list.addHeaderView(header);

        adapter = new ClubAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ClubItemClickListener(this));

        // If the activity already holds page HTML, the spinner is hidden here; otherwise loadClubs
        // hides it once parsing runs.
        if(!((TopicList)this.activity).pageHtml.equals("")){
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        }

        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }
    public class ClubAdapter extends BaseAdapter {
        private final Context context;
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public boolean hasStableIds(){
            return true;
        }
        public ClubAdapter(Context context){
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
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.club_item, parent, false);

            TextView name = (TextView) rowView.findViewById(R.id.club_name);
            // Html.fromHtml turns tags and entities in the captured name into plain text, e.g.
            // "&amp;" becomes "&".
            name.setText(Html.fromHtml(titles.get(position)).toString());

            return rowView;
        }
        @Override
        public boolean isEmpty(){
            if(titles == null || titles.size() == 0)
                return true;
            return false;
        }
    }
    public void loadClubs(){
        // Runs only after onAttach and only while nothing is loaded yet; an empty pageHtml returns
        // early so a later resume can try again.
        if(activity != null && titles.size() == 0){
            if(( (TopicList)activity).pageHtml.equals(""))
                return;
            // Matches each anchor whose text is wrapped in a span. Group 1 is the href without
            // whitespace, and group 2 is the lazily matched inner text, which DOTALL lets cross
            // line breaks. E.g. <a href="/c/x"><span>A</span></a> adds "/c/x" to urls and "A" to
            // titles.
            Pattern p = Pattern.compile("<a href=\"(\\S+?)\"><span>(.+?)</span></a>", Pattern.DOTALL);
            Matcher m = p.matcher(( (TopicList)activity).pageHtml);
            while(m.find()){
                urls.add(m.group(1));
                titles.add(m.group(2));
            }
            if(rootView != null){
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            }
            // adapter is null if this runs before onCreateView; the list then reads the filled
            // titles when the adapter is set.
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
