/*
 * Runs a two-page search screen: a ViewPager whose first page holds a query box and result list
 * and whose second holds radio buttons for picking a room. When a query is submitted, SearchTask
 * posts the query, page number and chosen room tag off the UI thread. It then resets or extends
 * the activity's searchResults array, which ResultAdapter reads directly for its row count and row
 * contents. The two fragments, the progress bar and the ad container live in static fields so the
 * nested static fragment classes and the task can reach them. Tapping a result opens Display with
 * the topic address, the title without its numbering and, when the snippet starts with a comment
 * number, a scroll target.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search2 extends AppCompatActivity {

    ViewPager viewPager;
    TextView titleView;
    /**
     * Static, so the nested static classes and the pager adapter share one instance. The adapter
     * creates each fragment only while the field is null, so an instance outlives the activity
     * that created it for as long as the process lives.
     */
    static SearchFragment searchFragment;
    /**
     * Assigned in onCreate and toggled by SearchTask before and after each request.
     */
    static ProgressBar progressBar;
    static OptionsFragment optionsFragment;
    static View adsContainer;
    /**
     * Rows the result list shows, indexed by adapter position. A row holds title, url and pattern
     * for a hit, only a pattern for the not-found row, or nothing at all for a reserved ad slot.
     */
    JSONArray searchResults = new JSONArray();
    MenuItem searchOptionsItem;
    int pagerScrollPosition, pagerScrollOffset;
    SearchPagerAdapter pagerAdapter;

    private AppCompatActivity hostActivity;
    private FirebaseAnalytics analytics;

    @Override
    public void finish() {
        super.finish();
        // Runs the shared transition animation after the finish request has been made.
        MainActivity.applyTransitionAnimation(hostActivity, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.prepareActivity(this);
        hostActivity = this;
        analytics = FirebaseAnalytics.getInstance(this);

        // createSwipeBack may return null; the move-event filter is attached only when it does
        // not.
        SwipeBack mSwipeBack = MyApplication.createSwipeBack(this, R.layout.activity_search2);
        if (mSwipeBack != null)
            mSwipeBack.setOnInterceptMoveEventListener(new SearchSwipeFilter(this));

        // When the network check fails, everything below is skipped, including toolbar, pager and
        // adapter setup.
        if (!MainActivity.checkNetworkConnectionWithActivity(this)) return;

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        progressBar = findViewById(R.id.progress);
        adsContainer = findViewById(R.id.ads_container);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);

        final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The toolbar is passed only so inflation gets matching layout params; attachToRoot is
        // false, and setCustomView attaches the view later.
        View customNav = inflater.inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
        titleView = customNav.findViewById(R.id.title);
        ImageView imageView = customNav.findViewById(R.id.icon);
        titleView.setText(getString(R.string.title_activity_search));
        imageView.setImageResource(R.drawable.button_search);
        imageView.setColorFilter(MainActivity.themeHighlightColor);

        // The next line casts the custom view's parent to Toolbar once it is attached and zeroes
        // its content insets, so the custom title sits flush with the edges.
        mActionBar.setCustomView(customNav, layout);
        ((Toolbar) customNav.getParent()).setContentInsetsAbsolute(0, 0);

        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Registered straight on the pager, which keeps a single listener through this setter.
        viewPager.setOnPageChangeListener(new SearchPageChangeListener2(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Kept so the options item can be referred to after the menu is built.
        searchOptionsItem = menu.findItem(R.id.search_options);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the options page, Back returns to the search page and consumes the key instead of
            // closing the activity.
            if (viewPager.getCurrentItem() == 1) {
                viewPager.setCurrentItem(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.search_options) {
            searchOptionsItem = item;
            // The options item toggles between the pages: page 0 opens the options, and any other
            // page returns to search.
            if (viewPager.getCurrentItem() == 0) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
                // Re-run the current query so the chosen room takes effect
                if (searchFragment != null && searchFragment.searchView != null) {
                    // An empty query is skipped so that returning from the options never submits a
                    // blank search. Passing true to setQuery resubmits the text through the query
                    // listener.
                    if (searchFragment.searchView.getQuery().length() > 0) {
                        searchFragment.searchView.setQuery(searchFragment.searchView.getQuery(), true);
                    }
                }
            }
            return true;
        } else if (id == android.R.id.home) {
            if (viewPager.getCurrentItem() == 0) {
                // finishAfterTransition exists from Lollipop on and plays the reverse
                // shared-element transition; older versions just finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            } else {
                // From the options page, Up behaves like Back and returns to the search page.
                viewPager.setCurrentItem(0);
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
        // Takes focus off the query box when the screen comes back into view.
        if (searchFragment != null && searchFragment.searchView != null) {
            searchFragment.searchView.clearFocus();
        }
        MyApplication.pauseAdView();
    }

    /**
     * Search page: the query box submits to SearchTask, and the list shows the shared results and
     * loads more pages while scrolling.
     */
    public static class SearchFragment extends Fragment {
        SearchView searchView;
        ObservableRecyclerView resultList;
        ResultAdapter resultAdapter;
        Activity hostActivity;
        /**
         * Written by SearchTask at the start of each fetch and read in onPostExecute. A value of 1
         * makes onPostExecute start a new result array.
         */
        int currentPage;
        String searchRoomTag = "";
        /**
         * Set from each response's next_page flag, or false when nothing was found. While it is
         * false, every SearchTask returns "" without sending a request.
         */
        boolean hasNextPage = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            hostActivity = getActivity();

            View rootView = inflater.inflate(R.layout.fragment_search2, container, false);
            searchView = rootView.findViewById(R.id.sv_search);
            // Shows the box expanded with its text field open, not collapsed to an icon.
            searchView.setIconified(false);
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(new SearchQueryListener2(this));

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // getView() is non-null here because onCreateView has already returned the root view.
            resultList = getView().findViewById(R.id.lv_search);
            resultAdapter = new ResultAdapter();
            resultList.setAdapter(resultAdapter);

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            resultList.setLayoutManager(linearLayoutManager);
            // The endless-scroll listener gets this fragment and the same layout manager so it can
            // work out when the list end is reached.
            resultList.setOnScrollListener(new SearchEndlessScrollListener2(this, linearLayoutManager));
        }

        /**
         * One search request. The arguments come from the constructor; the execute params are
         * unused. Each instance runs once, as AsyncTask requires.
         */
        class SearchTask extends AsyncTask<String, String, String> {
            Context context;
            String query;
            int resultPage;
            String room;

            public SearchTask(String query, int page, String room, Context context) {
                this.context = context;
                this.query = query;
                this.resultPage = page;
                this.room = room;
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // Stops paging once a response has reported that no more pages exist.
                    if (!hasNextPage)
                        return  "";
                    currentPage = resultPage;
                    // The default radio tag means no room filter. Any other tag becomes a
                    // URL-encoded rooms[] form field. Example: tag "abc" gives "&rooms%5B%5D=abc".
                    if (room.equals("ทั้งหมด")) {
                        room = "";
                    } else {
                        room = "&rooms%5B%5D=" + URLEncoder.encode(room, "UTF-8");
                    }
                    // Builds the form body. Example: query "cat" on page 2 with no room gives
                    // "inputtext=cat&page=2".
                    String responseString =
                            MainActivity.postData("https://pantip.com/search/search/get_search",
                                    String.format("inputtext=%s&page=%s", URLEncoder.encode(query, "UTF-8"), currentPage) + room);
                    // An empty reply shows a toast, and "" is still returned, so onPostExecute
                    // leaves the list unchanged.
                    if (responseString.equals("")) {
                        publishProgress("Connection failed");
                    }
                    return responseString;
                } catch (Exception e) {
                    // Either the exception's message or the shared connection-error text is shown
                    // as a toast. The method returns "" so nothing is rendered.
                    String errMsg = e.getMessage();
                    if (errMsg != null) {
                        publishProgress(errMsg);
                    } else {
                        publishProgress(MyApplication.connectionErrorText);
                    }
                    return "";
                }
            }

            @Override
            protected void onProgressUpdate(String... message) {
                // publishProgress delivers here on the UI thread, so the toast can be shown
                // directly.
                MyApplication.showShortToast(message[0]);
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String responseString) {
                progressBar.setVisibility(View.GONE);
                // A failed or skipped request leaves the current rows and the adapter untouched.
                if (responseString == null || responseString.equals("")) return;
                // Page 1 replaces the rows; later pages append to the existing array.
                if (currentPage == 1) ((Search2) hostActivity).searchResults = new JSONArray();
                try {
                    // An empty array means the search found nothing
                    if (responseString.equals("[]\n")) {
                        hasNextPage = false;
                        JSONObject notFound = new JSONObject();
                        try {
                            // This row has a pattern but no title or url. Binding hides its
                            // header, and a tap on it does nothing.
                            notFound.put("pattern", "ค้นหาไม่พบ");
                            ((Search2) hostActivity).searchResults.put(notFound);
                        } catch (Exception ignored) {
                        }
                    } else {
                        JSONObject object = new JSONObject(responseString);
                        hasNextPage = object.getBoolean("next_page");
                        JSONArray data = object.getJSONArray("data");
                        // Before each hit is appended, the current array length is checked against
                        // notificationIds. If that index is listed and the user has not paid, an
                        // empty object fills it, and getItemViewType makes the same check by
                        // position, so the slot renders as an ad.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject dataObject = data.getJSONObject(i);
                            JSONObject resultObject = new JSONObject();
                            // Numbers hits ten per page. Example: page 2, i = 0 gives (2 - 1) * 10
                            // + 0 + 1 = 11, so the title reads "11. " plus the decoded HTML title.
                            resultObject.put("title", ((resultPage - 1) * 10) + i + 1 + ". " + Html.fromHtml(dataObject.getString("title")));
                            resultObject.put("url", "https://pantip.com/topic/" + dataObject.getString("topic_id"));
                            String description = dataObject.getJSONArray("description").getString(0);
                            JSONArray comment_description = dataObject.getJSONArray("comment_description");
                            // The post snippet is kept only when it contains an <em> highlight or
                            // when there are no comment matches. Otherwise only the comment
                            // snippets are shown.
                            if (!description.contains("<em>") && comment_description.length() > 0) {
                                description = "";
                            }
                            // Each comment match adds "#no text", with two <br> between entries.
                            // Example: comment 5 with text "hi" adds "#5 hi".
                            for (int j = 0; j < comment_description.length(); j++) {
                                JSONObject comment_description_object = comment_description.getJSONObject(j);
                                String comment_no = comment_description_object.getString("comment_no");
                                String desc = comment_description_object.getString("description");
                                if (!description.equals("")) {
                                    description += "<br><br>";
                                }
                                description += "#" + comment_no + " " + desc;
                            }
                            resultObject.put("pattern", Html.fromHtml(description));
                            // Reserve an empty slot where an ad row is shown
                            if (MyApplication.notificationIds.contains(((Search2) hostActivity).searchResults.length()) && !MyApplication.settings.getBoolean("is_paid", false)) {
                                ((Search2) hostActivity).searchResults.put(new JSONObject());
                            }
                            ((Search2) hostActivity).searchResults.put(resultObject);
                        }
                    }
                    // Rebinds the whole list, because the array may have been replaced or grown by
                    // any number of rows.
                    resultAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    MyApplication.showError(e, "196");
                }
            }
        }

        public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            @Override
            public int getItemCount() {
                // Reads the activity's array on every call, so it must be the same array that
                // onPostExecute just changed.
                return ((Search2) hostActivity).searchResults.length();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The paid setting is checked again here, and if it is set an ordinary result card
                // is built instead of an ad.
                if (viewType == 2 && !MyApplication.settings.getBoolean("is_paid", false)) {
                    return new AdViewHolder(MyApplication.inflateAdItem(parent));
                }
                CardView view = (CardView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_item, parent, false);
                return new ResultViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Ad rows are filled by the inflated ad item itself and hold no JSON to bind.
                if (holder instanceof AdViewHolder)
                    return;
                try {
                    JSONObject resultObject = ((Search2) hostActivity).searchResults.getJSONObject(position);
                    TextView headerView = (TextView) ((ResultViewHolder) holder).cardView.findViewById(R.id.search_result_header);
                    TextView detailView = (TextView) ((ResultViewHolder) holder).cardView.findViewById(R.id.search_result_detail);
                    // Only the not-found row lacks a title, and its header is hidden.
                    if (resultObject.has("title")) {
                        headerView.setVisibility(View.VISIBLE);
                        headerView.setText(resultObject.getString("title"));
                    } else {
                        headerView.setVisibility(View.GONE);
                    }
                    detailView.setText(resultObject.getString("pattern"));
                } catch (Exception e) {
                    MyApplication.showError(e, "097");
                }

            }

            @Override
            public int getItemViewType(int position) {
                // Returns 2 (ad) for positions listed in notificationIds while the user has not
                // paid, and 1 otherwise. This matches the slot reservation in onPostExecute.
                return MyApplication.notificationIds.contains(position) && !MyApplication.settings.getBoolean("is_paid", false) ? 2 : 1;
            }

            public class AdViewHolder extends RecyclerView.ViewHolder {
                public AdViewHolder(View itemView) {
                    super(itemView);
                }
            }

            public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                public CardView cardView;

                public ResultViewHolder(CardView itemView) {
                    super(itemView);
                    cardView = itemView;
                    cardView.setOnClickListener(this);
                }

                @Override
                public void onClick(View v) {
                    try {
                        // Reads the card's layout position from the list so the row matches what
                        // is on screen.
                        int position = resultList.getChildLayoutPosition(v);
                        JSONObject rowObject = ((Search2) hostActivity).searchResults.getJSONObject(position);
                        // Not-found rows have no url and ignore taps.
                        if (!rowObject.has("url"))
                            return;
                        Intent topicIntent = new Intent(SearchFragment.this.getActivity(), Display.class);
                        topicIntent.putExtra("url", rowObject.getString("url"));
                        // Finds a leading comment number with an optional "-n" part. Example: a
                        // pattern starting "#12-3 text" gives the scroll extra "comment12-3". A
                        // pattern that starts with post text gives none.
                        Pattern pattern = Pattern.compile("^#\\d+(-\\d+)?");
                        Matcher matcher = pattern.matcher(rowObject.getString("pattern"));
                        if (matcher.find()) {
                            topicIntent.putExtra("scroll", "comment" + matcher.group(0).replace("#", ""));
                        }
                        // Removes the "n. " numbering added in onPostExecute. Example: "11. Topic"
                        // becomes "Topic".
                        topicIntent.putExtra("title", rowObject.getString("title").replaceAll("^\\d+\\. ", ""));
                        // Shares the tapped card with the opened screen under the transition name
                        // "transition_background".
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                SearchFragment.this.getActivity(), Pair.create(cardView, "transition_background"));
                        MyApplication.startActivityRespectingAnimation(SearchFragment.this.getActivity(), topicIntent, options.toBundle());

                        SearchFragment.this.searchView.clearFocus();
                    } catch (Exception e) {
                        MyApplication.showError(e, "096");
                    }
                }
            }
        }
    }

    /**
     * Room picker page. The first radio button means no filter, followed by one button per stored
     * room.
     */
    public static class OptionsFragment extends Fragment {
        RadioGroup roomGroup;
        View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_search_options2, container, false);
            roomGroup = rootView.findViewById(R.id.radio_group_search_room);
            roomGroup.setOnCheckedChangeListener(new SearchRadioListener2(this));

            // The default button's tag is the same string SearchTask treats as no room filter. It
            // starts checked, so a search with no choice is unfiltered.
            RadioButton roomRadio = new RadioButton(getActivity());
            roomRadio.setText("ทั้งหมด");
            roomRadio.setTag("ทั้งหมด");
            roomRadio.setChecked(true);
            // RadioGroup tracks the checked button by view id, so every added button gets one from
            // nextRequestCode.
            roomRadio.setId(MyApplication.nextRequestCode());
            roomGroup.addView(roomRadio);
            roomRadio.setLayoutParams(
                    new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.MATCH_PARENT,
                            RadioGroup.LayoutParams.MATCH_PARENT
                    )
            );

            // Selects stored rooms of type 0, favourites first (is_fav descending) and then by
            // room_order. Only constants are formatted into the SQL.
            String sql = String.format("SELECT %s FROM %s WHERE %s = '%s' ORDER BY %s DESC, %s",
                    "room_id", "room_table", "room_type", "0", "is_fav", "room_order");
            Cursor cursor = MyApplication.database.rawQuery(sql, null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Stored as "name:=:...:=:path", the room tag is the third path segment
                        String[] roomFields = cursor.getString(0).split(":=:");
                        roomRadio = new RadioButton(getActivity());
                        roomRadio.setText(roomFields[0]);
                        // Example: a path field of "a/b/c" gives the tag "c". Rows with fewer than
                        // three fields or path segments throw, and the finally block still closes
                        // the cursor.
                        roomRadio.setTag(roomFields[2].split("/")[2]);
                        roomRadio.setId(MyApplication.nextRequestCode());
                        roomGroup.addView(roomRadio);
                        roomRadio.setLayoutParams(
                                new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.MATCH_PARENT,
                                        RadioGroup.LayoutParams.MATCH_PARENT
                                )
                        );
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        public String getSelectedRoomTag() {
            // With no button checked, the id is -1, no view is found, and the default no-filter
            // tag is returned.
            RadioButton rb = rootView.findViewById(roomGroup.getCheckedRadioButtonId());
            if (rb == null)
                return "ทั้งหมด";
            return rb.getTag().toString();
        }
    }

    public class SearchPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
            // Creates each shared fragment only when it is missing, so one instance is reused
            // across activity instances.
            if (optionsFragment == null)
                optionsFragment = new OptionsFragment();
            if (searchFragment == null)
                searchFragment = new SearchFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.txt_search);
                    break;
                case 1:
                    title = getString(R.string.txt_settings);
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the search page, and any other position gets the options page.
            return position != 0 ? optionsFragment : searchFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
