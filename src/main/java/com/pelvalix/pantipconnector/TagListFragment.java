/*
 * Lists tags scraped from the hosting TopicList activity's page HTML. loadTags runs on every
 * resume and, once that HTML is non-empty, collects each tag's link and name into two parallel
 * lists. It then hides the progress view and refreshes the adapter. The adapter shows names from
 * those lists, coloring any found in MainActivity's favorite or disabled tag sets. The activity
 * stored in onAttach is cast to TopicList, so the fragment only works inside that host.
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

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagListFragment extends Fragment {
    /**
     * Parallel lists: tagLinks.get(i) is the link for tagNames.get(i), and both are filled
     * together in loadTags.
     */
    ArrayList<String> tagNames = new ArrayList<>();
    ArrayList<String> tagLinks = new ArrayList<>();
    BaseAdapter adapter;
    View rootView;
    /**
     * Set in onAttach; loadTags and onCreateView cast it to TopicList to read pageHtml.
     */
    Activity activity;

    @Override
    public void onResume() {
        super.onResume();

        // Loading is retried on every resume; loadTags returns early while page HTML is empty or
        // once tags exist.
        loadTags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_topic_list_tag, container, false);

        ObservableListView listView = rootView.findViewById(R.id.lv_TopicList);

        Activity hostActivity = getActivity(); // host activity
        if (hostActivity != null) {
            // With auto_hide_top_bar on (the default is true), the list hands touch gestures to
            // the host's root view. It also reports scrolling to the host when the host implements
            // the callbacks.
            if (MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
                listView.setTouchInterceptionViewGroup((ViewGroup) hostActivity.findViewById(R.id.root));
                if (hostActivity instanceof com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) {
                    listView.setScrollViewCallbacks((com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) hostActivity);
                }
            }
        }

        // Header spacer row. Positions passed to ListView item listeners count this header, so
        // they run one ahead of indices into tagNames.
        listView.addHeaderView(inflater.inflate(R.layout.padding2, listView, false));

        adapter = new TagAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new TopicListClickListener(this));
        listView.setOnCreateContextMenuListener(new TagContextMenuListener3(this));

        // If the HTML is already present, the spinner is hidden now; otherwise loadTags hides it
        // later.
        if (!((TopicList) activity).pageHtml.equals(""))
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void loadTags() {
        // Returns when detached, when tags were already parsed (so repeated resumes add no
        // duplicates), or while no page HTML is available.
        if (activity == null || (tagNames.size() != 0) || ((TopicList) activity).pageHtml.equals(""))
            return;

        // Group 1 is the optional pair of interest action links, group 2 is the tag href and group
        // 3 is the text inside em. DOTALL lets each .*? span line breaks.
        Pattern regex = Pattern.compile("<div class=\"tag-item\".*?>\\r?\\n?\\t*(<a href=\"javascript:void\\(0\\);\" title=\"สนใจสิ่งนี้\" class=\"tag-action-mostleft tag-action-allow\">\\r?\\n?\\t*<span class=\"icon-tag icon-tag-allow\"></span>\\r?\\n?\\t*</a>\\r?\\n?\\t*<a href=\"javascript:void\\(0\\);\" title=\"ไม่สนใจสิ่งนี้\" class=\"tag-action-mostright tag-action-notallow\">\\r?\\n?\\t*<span class=\"icon-tag icon-tag-notallow\"></span>\\r?\\n?\\t*</a>)?\\r?\\n?\\t*<a class=\"tag-title .*?\" href=\"(.*?)\" target=\"_blank\">\\r?\\n?\\t*<span class=\"tag-pick\">\\r?\\n?\\t*<em>(.*?)</em>\\r?\\n?\\t*</span>\\r?\\n?\\t*</a>\\r?\\n?\\t*</div>", Pattern.DOTALL);
        Matcher matcher = regex.matcher(((TopicList) activity).pageHtml);

        while (matcher.find()) {
            // Entries whose name is the literal {{:tag}} placeholder are skipped and never added
            // to either list.
            if (matcher.group(3).equals("{{:tag}}"))
                continue;
            tagLinks.add(matcher.group(2));
            tagNames.add(matcher.group(3));
        }

        // Both checks cover a call made before onCreateView; in that case the parsed data stays in
        // the lists for the adapter built later.
        if (rootView != null)
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public class TagAdapter extends BaseAdapter {
        private final Context context;

        TagAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isEmpty() {
            return tagNames == null || tagNames.size() == 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return tagNames.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int pos) {
            return tagNames.get(pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = null;

            if (inflater != null) {
                rowView = inflater.inflate(R.layout.tag_item, parent, false);
            }

            if (rowView != null) {
                TextView txtName = rowView.findViewById(R.id.tag_name);

                if (txtName != null) {
                    String tag = tagNames.get(position);
                    // The name is kept as captured from the page. Html.fromHtml turns it into
                    // plain text for display, while the raw string is used for the favorite and
                    // disabled lookups.
                    txtName.setText(Html.fromHtml(tag).toString());
                    // A tag found in both sets gets the favorite color. A tag in neither keeps the
                    // layout's default color.
                    if (MainActivity.favoriteTags.contains(tag)) {
                        txtName.setTextColor(MainActivity.favoriteTagColor);
                    } else if (MainActivity.disabledTags.contains(tag)) {
                        txtName.setTextColor(MainActivity.disabledTagColor);
                    }

                }
            }
            return rowView;
        }
    }
}
