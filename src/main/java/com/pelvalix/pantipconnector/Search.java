/*
 * Runs a two-page search screen: page 0 holds a SearchView above a result list, and page 1 holds
 * radio buttons for choosing a room read from the local database. SearchTask fetches one
 * search.pantip.com result page in the background and parses its HTML with regular expressions
 * into JSONObjects. It appends them to the activity's results array, which ResultAdapter reads
 * directly by position. Paging state lives in SearchFragment: maxPage, nextPageToken and
 * currentPage are reset by a first-page request and reused by later pages. The static progressBar
 * and searchFragment let the fragment's task and the activity's menu and resume handling reach
 * each other, so onCreate must assign them before any search runs.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends android.support.v7.app.AppCompatActivity {
    /**
     * Static views and fragments are shared across the activity and its nested fragments;
     * SearchTask shows and hides progressBar directly.
     */
    static View adsContainer;
    static ProgressBar progressBar;
    static OptionsFragment optionsFragment;
    /**
     * Read by onOptionsItemSelected and onResume to reach the SearchView; may still be null before
     * the pager adapter is built.
     */
    static SearchFragment searchFragment;
    int savedPosition;
    int savedOffset;
    // This is the activity itself
    private android.support.v7.app.AppCompatActivity activity;
    private FirebaseAnalytics analytics;
    // The adapter used to paginate view between fragments
    PagerAdapter pagerAdapter;
    // This is the ViewPager, the container for displaying pages
    ViewPager pager;
    // This is search options toolbar menu item
    MenuItem searchOptionsItem;
    // This is show title on the toolbar
    TextView titleView;
    // This is the JSONArray that stores search results list to display
    JSONArray results = new JSONArray();

    @Override
    public void finish() {
        // Finishes first, then applies the app's closing transition for this activity.
        super.finish();
        MainActivity.applyTransitionAnimation(this.activity, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hiding or showing the status bar on rotation is delegated to MyApplication.
        MyApplication.hideStatusBarOnRotate(newConfig, this.getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.applyTheme(this);
        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);
        // createSwipeBack may return null, so the swipe interceptor is attached only when a
        // SwipeBack was created.
        SwipeBack swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_search); if (swipeBack != null) swipeBack.setOnInterceptMoveEventListener(new SearchSwipeListener(this));
        // Without a network connection, onCreate stops here, so the toolbar, progressBar,
        // adsContainer, titleView and pager are left unset.
        if (!MainActivity.checkNetworkConnectionWithActivity(this)) return;
        android.support.v7.widget.Toolbar toolbar;
        toolbar = findViewById(R.id.tool_bar);
        this.setSupportActionBar(toolbar);
        // Stored statically so SearchTask can toggle it without a reference to this activity.
        progressBar = findViewById(R.id.progress);
        adsContainer = findViewById(R.id.ads_container);
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        // The built-in title, logo and home icon are turned off in favour of the custom view
        // below, while the up arrow stays enabled.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // The custom title view fills the whole action bar in both directions.
        android.support.v7.app.ActionBar.LayoutParams layout = new android.support.v7.app.ActionBar.LayoutParams
                (android.support.v7.app.ActionBar.LayoutParams.FILL_PARENT, android.support.v7.app.ActionBar.LayoutParams.FILL_PARENT);
        // Inflated with the toolbar as parent only for layout parameters; setCustomView attaches
        // it afterwards.
        View customActionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) (findViewById(R.id.tool_bar)), false);
        titleView = customActionBar.findViewById(R.id.title);
        ImageView icon = customActionBar.findViewById(R.id.icon);
        titleView.setText(getString(R.string.title_activity_search));
        icon.setImageResource(R.drawable.button_search);
        // The search icon is tinted with the theme highlight colour.
        icon.setColorFilter(MainActivity.themeHighlightColor);
        actionBar.setCustomView(customActionBar, layout);
        ((Toolbar) customActionBar.getParent()).setContentInsetsAbsolute(0, 0);
        // The adapter constructor creates the two static fragments if they don't exist yet.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());  // Instantiate an adapter
        pager = findViewById(R.id.pager); // Set up page view pager
        pager.setAdapter(pagerAdapter);
        // Page changes are handled by SearchPageChangeListener with this activity.
        pager.setOnPageChangeListener(new SearchPageChangeListener(this));
    }

    // This is used for creating search options menu item
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Kept so the options item can be referenced outside the menu callbacks.
        searchOptionsItem = menu.findItem(R.id.search_options);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // The back key returns from the options page to the search page
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only page 1 (options) intercepts back; on page 0 the normal back handling closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && pager.getCurrentItem() == 1) {
            pager.setCurrentItem(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // This is used for handling search options menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handle item selection
        if (id == R.id.search_options) {
            // The options item toggles between the two pages.
            searchOptionsItem = item;
            if (pager.getCurrentItem() == 0) pager.setCurrentItem(1);
            else {
                // Going back from options to search resubmits a non-empty query, so the query
                // listener runs again and results are fetched anew; an empty query is left alone.
                pager.setCurrentItem(0);
                SearchFragment searchFragment = Search.searchFragment;
                if (searchFragment != null) {
                    final SearchView searchView = searchFragment.searchView;
                    if (searchView != null) {
                        if (searchView.getQuery().length() > 0)
                            searchView.setQuery(searchView.getQuery(), true);
                    }
                }
            }
            return true;
        } else if (id == android.R.id.home) {
            // Up on the search page leaves the activity, using the shared-element exit on Lollipop
            // and later; on the options page it only returns to the search page. Either way the
            // call then falls through to super.
            if (pager.getCurrentItem() == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAfterTransition();
                else finish();
            }
            else pager.setCurrentItem(0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ad view handling is delegated to MyApplication on pause and resume.
        MyApplication.resumeAdView();
    }

    // This is used for removing focus from the search view
    @Override
    public void onResume() {
        super.onResume();
        // Both the fragment and its SearchView may be null before the pager has created the
        // fragment view.
        SearchFragment searchFragment = Search.searchFragment;
        if (searchFragment != null) {
            final SearchView searchView = searchFragment.searchView;
            if (searchView != null) searchView.clearFocus();
        }
        MyApplication.pauseAdView();
    }

    // This is the pager adapter that will enable the user to swipe between fragments
    public class PagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        public PagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            // The fragments are static and created only when null, so a later Search instance
            // reuses the same fragment objects.
            if (optionsFragment == null) optionsFragment = new OptionsFragment();
            if (searchFragment == null) searchFragment = new SearchFragment();
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the search page; every other position returns the options page, and
            // getCount limits positions to 0 and 1.
            if (position == 0) return searchFragment;
            else return optionsFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles come from string resources; positions beyond 1 have no title.
            if (position == 0) return getString(R.string.txt_search);
            else if (position == 1) return getString(R.string.txt_settings);
            else return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    // This is the fragment which displays search options
    public static class OptionsFragment extends Fragment {
        View rootView;
        RadioGroup roomGroup;
        RadioGroup optionsGroup;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Room choices are built in code: the all-rooms entry first, then one button per room
            // row.
            rootView = inflater.inflate(R.layout.fragment_search_options, container, false);
            roomGroup = rootView.findViewById(R.id.radio_group_search_room);
            roomGroup.setOnCheckedChangeListener(new RoomCheckListener(this));
            optionsGroup = rootView.findViewById(R.id.radio_group_search_options);
            optionsGroup.setOnCheckedChangeListener(new SearchRadioListener(this));
            // The all-rooms button is checked by default and uses the same string as text and tag;
            // SearchTask compares roomName against this string.
            RadioButton roomButton = new RadioButton(getActivity()); roomButton.setText("ทั้งหมด"); roomButton.setTag("ทั้งหมด"); roomButton.setChecked(true); roomButton.setId(MyApplication.nextRequestCode()); roomButton.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); roomGroup.addView(roomButton);
            // Selects room_id from room_table rows whose room_type is '0', higher is_fav values
            // first and then by room_order ascending.
            Cursor cursor = MyApplication.database.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s' ORDER BY %s DESC, %s", "room_id", "room_table", "room_type", "0", "is_fav", "room_order"), null);
            // The finally block closes the cursor even if building a button throws.
            try {
                // With no matching rows, only the all-rooms button is shown.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                        // room_id holds fields joined by ":=:"; only the first field becomes the
                        // button text and tag, so "A:=:B" gives a button labelled "A".
                        String[] parts = cursor.getString(0).split(":=:");
                        RadioButton button = new RadioButton(getActivity()); button.setText(parts[0]); button.setTag(parts[0]); button.setId(MyApplication.nextRequestCode()); button.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); roomGroup.addView(button);
                    }
                }
            } finally { if (cursor != null) cursor.close(); }
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    // This is the fragment which displays search input box
    public static class SearchFragment extends Fragment {
        Activity activity;
        /**
         * Page requested by the latest SearchTask; onPostExecute reads it to decide whether to
         * start a new result list.
         */
        int currentPage;
        SearchView searchView;
        ObservableRecyclerView resultList;
        String lastRoomId = "";
        String lastRoom = "";
        /**
         * Highest page number seen in the page links of the last response; pages above it are not
         * requested.
         */
        int maxPage = 1;
        /**
         * The y value taken from a page link and sent with requests for pages after the first.
         */
        String nextPageToken = "";
        ResultAdapter resultAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Kept so SearchTask and the adapter can cast it to Search and reach the shared
            // results array.
            activity = getActivity();
            View rootView = inflater.inflate(R.layout.fragment_search, container, false);
            searchView = rootView.findViewById(R.id.sv_search);
            // Expanded with a submit button; query text events go to SearchQueryListener.
            searchView.setIconified(false); searchView.setSubmitButtonEnabled(true); searchView.setOnQueryTextListener(new SearchQueryListener(this));
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Looked up here rather than in onCreateView because getView is available only after
            // onCreateView has returned.
            resultList = getView().findViewById(R.id.lv_search);
            resultAdapter = new ResultAdapter();
            resultList.setAdapter(resultAdapter);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity()); // This is the LayoutManager
            resultList.setLayoutManager(llm);
            // The scroll listener gets the same LinearLayoutManager used for layout.
            resultList.setOnScrollListener(new SearchEndlessScrollListener(this, llm));
        }

        // This is search method class
        class SearchTask extends AsyncTask<String, String, String> {
            // There are query string, room id, and to be displayed room name
            String query;
            int page;
            String roomId, roomName;
            Context context;

            public SearchTask(String query, int page, String roomId, String roomName, Context context) {
                this.context = context;
                this.query = query;
                this.page = page;
                this.roomId = roomId;
                this.roomName = roomName;
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // A page beyond maxPage returns an empty string without a network call, and
                    // onPostExecute then returns without changes.
                    if (page > maxPage) return "";
                    // Set on the background thread before fetching; onPostExecute relies on it to
                    // reset results for page 1.
                    currentPage = page;
                    String nms = "", y = "", f = "", ac = "";
                    // Later pages send the stored token and an offset of 20 per page, e.g. page 3
                    // sends f=40.
                    if (page > 1) {
                        y = String.format("&y=%s", nextPageToken);
                        f = String.format("&f=%s", (page-1)*20);
                    } else {
                        // A first-page request resets the paging state and adds the ac and nms
                        // parameters instead of y and f.
                        maxPage = 1;
                        nextPageToken = "";
                        nms = "&nms=+Smart+Search+";
                        ac = "ac=0&";
                    }
                    // The all-rooms label is sent as an empty r parameter.
                    if (roomName.equals("ทั้งหมด")) roomName = "";  // check for all rooms
                    // Query and room name are URL-encoded and roomId is inserted as is. Page 1
                    // gives ss?ac=0&q=Q&r=R&s=ID&nms=+Smart+Search+, page 2 gives
                    // ss?q=Q&y=T&f=20&r=R&s=ID.
                    String content = MainActivity.fetchUrl(String.format("http://search.pantip.com/ss?%sq=%s%s%s&r=%s&s=%s%s", ac, URLEncoder.encode(query, "UTF-8"), y, f, URLEncoder.encode(roomName, "UTF-8"), roomId, nms));
                    // An empty response is reported by a toast and returned as empty, so
                    // onPostExecute skips it.
                    if (content.equals("")) publishProgress("Connection failed");
                    return content; // Not empty on success
                } catch (Exception e) {
                    // Exception messages are shown as toasts, with the app's connection error text
                    // when the message is null.
                    String errorText = e.getMessage();
                    if (errorText != null) publishProgress(errorText);
                    else publishProgress(MyApplication.connectionErrorText);
                }
                return "";
            }

            @Override
            protected void onProgressUpdate(String... errorText) { MyApplication.showShortToast(errorText[0]); }

            @Override
            protected void onPreExecute() { progressBar.setVisibility(View.VISIBLE); }

            @Override
            protected void onPostExecute(String result) {
                progressBar.setVisibility(View.GONE);
                // Failed or skipped fetches leave the current list untouched.
                if (result == null || result.equals("")) return;
                // Only page 1 replaces the array; later pages append to it. The adapter reads the
                // field on every call, so it sees the new array.
                if (currentPage == 1) ((Search) activity).results = new JSONArray(); // Start a new result list on the first page
                // Finds a page div holding a single link and captures its y value; without a match
                // the previous token is kept.
                Pattern pNextPage = Pattern.compile("<div align=\"center\" class=\"gp\">\\r?\\n?<a href=\"/ss\\?q=\\S+&s=\\S*&f=\\d+&r=\\S*&y=(\\S+)\" rel=\"nofollow\">\\d+</a>\\r?\\n?</div>", Pattern.DOTALL);
                Matcher mNextPage = pNextPage.matcher(result);
                if (mNextPage.find()) nextPageToken = mNextPage.group(1);
                // Every page div, linked or plain, yields a number, and maxPage becomes the
                // largest one, e.g. divs 1, 2 and 3 give maxPage 3.
                Pattern pageNumberPattern = Pattern.compile("<div align=\"center\" class=\"gp\">(\\r?\\n?<a href=\"/ss\\?.+?\" rel=\"nofollow\">)?(\\d+)(</a>\\r?\\n?)?</div>", Pattern.DOTALL);
                Matcher pageNumberMatcher = pageNumberPattern.matcher(result);
                while (pageNumberMatcher.find()) {
                    int linkedPageNumber = Integer.parseInt(pageNumberMatcher.group(2));
                    if (linkedPageNumber > maxPage) maxPage = linkedPageNumber;
                }
                // The zero-count marker adds one item with only a "pattern" key, so it is bound
                // without a header and ignored on click.
                if (result.contains("พบ <span class=\"ndf\">0</span> กระทู้")) {
                    JSONObject obj = new JSONObject(); try { obj.put("pattern",  "ค้นหาไม่พบ"); } catch(Exception ignored) {} ((Search) activity).results.put(obj);
                }
                else {
                    // Each match is one numbered entry, from its "n:&nbsp;" up to the double line
                    // break. p3 then takes the number, link, title and snippet from that entry.
                    Pattern entryPattern = Pattern.compile("\\d+:&nbsp;\\r?\\n?.*?<br />\\r?\\n?<br />\\r?\\n?", Pattern.DOTALL);
                    Matcher entryMatcher = entryPattern.matcher(result);
                    while (entryMatcher.find()) {
                        // Groups: 1 entry number, 2 relative link, 3 title HTML, 4 snippet HTML up
                        // to the double break.
                        Pattern entryFieldsPattern = Pattern.compile("(\\d+):&nbsp;\\r?\\n?<a href=\"(\\S+)\" target=\"_blank\" rel=\"nofollow\">&nbsp;(.+?)</a><br />\\r?\\n?(.*?)<br />\\r?\\n?<br />", Pattern.DOTALL);
                        Matcher entryFieldsMatcher = entryFieldsPattern.matcher(entryMatcher.group(0));
                        while (entryFieldsMatcher.find()) {
                            JSONObject obj = new JSONObject();
                            try {
                                // Title becomes "n: title" with HTML converted to plain text; the
                                // click handler strips the "n: " again.
                                obj.put("title", Html.fromHtml(String.format("%s: %s", entryFieldsMatcher.group(1), entryFieldsMatcher.group(3))).toString());
                                // The two replacements remove the line break between those tags
                                // before the snippet is converted to text.
                                obj.put("pattern", Html.fromHtml(entryFieldsMatcher.group(4).replaceAll("</font>\\n&nbsp;&nbsp;&nbsp;&lt;&lt;&lt;&nbsp;", "</font>&nbsp;&nbsp;&nbsp;&lt;&lt;&lt;&nbsp;").replaceAll("</a>&nbsp;&nbsp;\r?\n<font", "</a>&nbsp;&nbsp;<font")).toString());
                                // The link is relative; the click handler prefixes the search
                                // host.
                                obj.put("url", entryFieldsMatcher.group(2));
                                // Insert an empty placeholder item at reserved positions
                                if (MyApplication.notificationIds.contains(((Search) activity).results.length()) && !MyApplication.settings.getBoolean("is_paid", false)) ((Search)activity).results.put(new JSONObject());
                                ((Search) activity).results.put(obj);
                            } catch(JSONException ignored) {}
                        }
                    }
                }
                // All rows are rebound, covering both a replaced and an appended list.
                resultAdapter.notifyDataSetChanged();
            }
        }

        public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            public class LockedViewHolder extends RecyclerView.ViewHolder {
                public LockedViewHolder(View v) {
                    super(v);
                }
            }

            public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                public CardView cardView;
                public ResultViewHolder(CardView v) {
                    super(v);
                    cardView = v;
                    cardView.setOnClickListener(this);
                }

                @Override
                public void onClick(View view) {
                    try {
                        // The row's layout position is used directly as the index into results,
                        // which includes placeholders and the no-result item.
                        int position = resultList.getChildLayoutPosition(view);
                        JSONObject json = ((Search) activity).results.getJSONObject(position);
                        // Items without a link, such as the no-result item or an empty
                        // placeholder, do nothing on click.
                        if (!json.has("url")) return;
                        Intent intent = new Intent(SearchFragment.this.getActivity(), Display.class);
                        intent.putExtra("url", "http://search.pantip.com" + json.getString("url"));
                        // A snippet that starts with "#n" or "#n-m" adds a scroll target, e.g.
                        // "#12-3 ..." gives "comment12-3".
                        Pattern commentRefPattern = Pattern.compile("^#\\d+(-\\d+)?"); Matcher commentRefMatcher = commentRefPattern.matcher(json.getString("pattern")); if (commentRefMatcher.find()) intent.putExtra("scroll", "comment" + commentRefMatcher.group(0).replace("#", ""));
                        intent.putExtra("title", json.getString("title").replaceAll("^\\d+: ", ""));
                        // The tapped card is shared with Display as "transition_background".
                        android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(SearchFragment.this.getActivity(), android.support.v4.util.Pair.create(cardView, "transition_background")); // Shared element transition from the card background
                        MyApplication.startActivityRespectingAnimation(SearchFragment.this.getActivity(), intent, options.toBundle());
                        searchView.clearFocus();
                    } catch (Exception e) {
                        // Any failure while opening the result is reported with code "096".
                        MyApplication.showError(e, "096");
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Type 2 becomes an ad view only for unpaid users; every other case inflates a
                // result card.
                if (viewType == 2 && !MyApplication.settings.getBoolean("is_paid", false)) {
                    // This is a locked item
                    View lockedView = com.pelvalix.pantipconnector.MyApplication.createAdView(parent);
                    return new LockedViewHolder(lockedView);
                } else {
                    CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
                    return new ResultViewHolder(v);
                }
            }

            // Replace the contents of a view (invoked by the layout manager)
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                // - get element from your data set at this position
                // - replace the contents of the view with that element
                if (viewHolder instanceof LockedViewHolder) {
                    // this is a locked item, nothing to bind
                } else {
                    try {
                        // Reads the entry at the same position from the activity's results array.
                        JSONObject json = ((Search) activity).results.getJSONObject(position);
                        TextView header = (TextView) ((ResultViewHolder)viewHolder).cardView.findViewById(R.id.search_result_header);
                        TextView detail = (TextView) ((ResultViewHolder)viewHolder).cardView.findViewById(R.id.search_result_detail);
                        // Items without a title, such as the no-result item, hide the header.
                        if (json.has("title")) {
                            header.setVisibility(View.VISIBLE);
                            header.setText(json.getString("title"));
                        } else {
                            // Items without a title, such as the no-result item
                            header.setVisibility(View.GONE);
                        }
                        detail.setText(json.getString("pattern"));
                    } catch (Exception e) { MyApplication.showError(e, "097"); }
                }
            }

            // Return the size of your data set (invoked by the layout manager)
            @Override
            public int getItemCount() {
                // The count includes placeholder entries and the no-result item.
                return ((Search) activity).results.length();
            }

            @Override
            public int getItemViewType(int position) {
                // Reserved positions are shown as locked items for users who haven't paid
                if (MyApplication.notificationIds.contains(position) && !MyApplication.settings.getBoolean("is_paid", false)) return 2;
                // Uses the same notificationIds and is_paid check as onPostExecute, so the empty
                // objects inserted there land on positions that return type 2; all other positions
                // are type 1.
                return 1;

            }
        }
    }
}
