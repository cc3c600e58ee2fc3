/*
 * Runs a two-tab mailbox screen: a ViewPager holds one list fragment for the inbox and one for the
 * outbox. Each fragment POSTs to a mailbox endpoint and appends pages as the user nears the end of
 * its list. The activity owns a header view that the current list's scroll events slide up or
 * down. It also handles the context-menu delete flow, which confirms, posts the delete and then
 * reloads the visible tab. The two fragments are created once by the pager adapter and held in
 * activity fields, which the delete and context-menu code read directly.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.melnykov.fab.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scroll callbacks from the fragments' lists when the auto-hide setting is on, and moves
 * the tabs view in response.
 */
public class Message extends AppCompatActivity implements ObservableScrollViewCallbacks {

    Message.MessagePagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Static, so it holds the progress view of whichever Message activity ran onCreate most
     * recently; DeleteMessageTask toggles it.
     */
    static ProgressBar progressBar;
    /**
     * Set by the MessagePagerAdapter constructor and returned by its getItem, so these fields and
     * the pager always refer to the same two instances.
     */
    Message.MessageListFragment inboxFragment;
    Message.MessageListFragment outboxFragment;
    private AppCompatActivity context;
    /**
     * Scroll position at which the current drag began, used as the zero point for header
     * translation; reset to 0 when the finger lifts.
     */
    private int scrollStartY;
    private View tabsView;
    private View toolBar;
    private FirebaseAnalytics analytics;
    int pagerScrollPage;
    int pagerScrollOffsetPixels;

    /**
     * Returns null when onCreate returned early (not logged in or no network) or before the pager
     * is built.
     */
    final Fragment getCurrentFragment() {
        if ( pagerAdapter == null || viewPager == null ) return null;
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Slides the header up by the toolbar's height over 200 ms unless it is already there. A
     * running animation is cancelled first so two animations never fight over translationY.
     */
    private void hideHeader() {
        if (com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) != -toolBar.getHeight()) {
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY((float) -toolBar.getHeight()).setDuration(200L).start();
        }

        adjustOtherFragments(false);

        Fragment fragment = getCurrentFragment();
        if ( fragment != null ) {
            // The cast holds because the pager only ever returns MessageListFragment instances.
            MessageListFragment listFragment = (MessageListFragment) fragment;
            ImageButton fab = listFragment.fab;
            if ( fab != null && fab.isShown() ) {
                listFragment.fab.hide();
            }
        }
    }

    /**
     * Animates the header back to translation 0 and brings the scroll-to-top button back only when
     * far enough down the list.
     */
    final void showHeader() {
        if (com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) != 0) {
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY(0.0F).setDuration(200L).start();
        }

        adjustOtherFragments(true);

        Fragment fragment = getCurrentFragment();
        // The button appears only if the show_top_button setting is on (default true) and the
        // first visible row is past position 20, e.g. at row 25 but not at row 10.
        if ( MyApplication.settings.getBoolean("show_top_button", true)
             && fragment != null
        ) {
            MessageListFragment listFragment = (MessageListFragment) fragment;
            if ( listFragment.listView != null && listFragment.listView.getFirstVisiblePosition() > 20 ) {
                ImageButton fab = listFragment.fab;
                if ( fab != null ) {
                    if (listFragment.fab.getVisibility() != View.VISIBLE) {
                        listFragment.fab.setVisibility(View.VISIBLE);
                    }
                    if ( !listFragment.fab.isVisible() ) {
                        listFragment.fab.show();
                    }
                }
            }
        }
    }

    /**
     * Exact float comparison: true only when translation is exactly minus the toolbar height,
     * which hideHeader and the clamp in onScrollChanged both produce.
     */
    final boolean isHeaderHidden() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) == -toolBar.getHeight();
    }

    private boolean isHeaderShown() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) == 0;
    }

    /**
     * Plays the app's closing transition after finishing, so every exit path (back key, home
     * button) gets the same animation.
     */
    @Override
    public void finish() {
        super.finish();
        MainActivity.applyTransitionAnimation(context, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    /**
     * Group id 0 selects the inbox list, any other group the outbox. The item id is taken as one
     * past the message index, so id 1 reads messages[0]. A bad index, a missing subject or a null
     * fragment lands in the catch, which logs and returns false so the menu event is not consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            JSONObject information;
            if (item.getGroupId() == 0 /* This is inbox */)
                information = inboxFragment.messages.getJSONObject(item.getItemId() - 1);
            else
                information = outboxFragment.messages.getJSONObject(item.getItemId() - 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.txt_please_confirm));
            builder.setMessage(information.getString("subject"));
            builder.setCancelable(false);
            // The delete only runs if the user confirms; the dialog is non-cancelable so it must
            // be answered with one of the two buttons.
            builder.setPositiveButton(getString(R.string.txt_delete), new DeleteMessageListener(this, information));
            builder.setNegativeButton(getString(R.string.txt_cancel), new DialogCancelListener(this));
            builder.show();
        } catch (Exception ex) {
            Log.e("", "bad menuInfo", ex);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Without a login the activity shows only a dialog and returns before any layout or pager
        // exists, which is why getCurrentFragment and onKeyDown check for null.
        if ( !MyApplication.settings.getBoolean( "is_login", false ) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.txt_please_login));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.txt_ok), new FinishClickListener(this));
            builder.show();
            return;
        }

        MainActivity.applyTheme(this);

        analytics = FirebaseAnalytics.getInstance(this);

        // With no network connection the same early return happens, after theme and analytics are
        // set up.
        if ( !MainActivity.checkNetworkConnection(this) ) return;

        // No setContentView is called here; the views looked up below come from the
        // activity_message layout handed to createSwipeBack.
        SwipeBack swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_message);
        if ( swipeBack != null ) {
            swipeBack.setOnInterceptMoveEventListener(new InterceptMoveListener(this));
        }

        // tabsView is the same R.id.tabs view that is used below as the SlidingTabLayout; it is
        // the view the scroll logic translates.
        tabsView = findViewById(R.id.tabs);
        toolBar = findViewById(R.id.tool_bar);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Turns off the standard title and home icon but keeps the up arrow, so the inflated
        // custom view supplies the title and icon.
        ActionBar ab = getSupportActionBar();
        //noinspection ConstantConditions
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        //noinspection ConstantConditions
        View customNavView = layoutInflater.inflate(R.layout.actionbar_left, (ViewGroup)findViewById(R.id.tool_bar), false);
        TextView mTitle = (TextView)customNavView.findViewById(R.id.title);
        ImageView mImage = (ImageView)customNavView.findViewById(R.id.icon);

        // setCustomView attaches the view to the toolbar, so getParent on the next statement only
        // works after this call; zeroing the insets lets the custom view start at the toolbar's
        // left edge.
        ab.setCustomView(customNavView, params);

        //noinspection ConstantConditions
        ((Toolbar)customNavView.getParent()).setContentInsetsAbsolute(0, 0);

        mTitle.setText(R.string.txt_message);
        mImage.setImageResource(R.drawable.button_mail_box);
        mImage.setColorFilter(MainActivity.themeHighlightColor);

        // Building the adapter also creates the two fragments if they do not exist yet.
        pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout)findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new MessageTabColorizer(this));
        slidingTabLayout.setOnPageChangeListener(new MessagePageChangeListener(this));

        // The adapter is set on the pager before the tab strip is bound, so getPageTitle supplies
        // the inbox and outbox tab labels.
        slidingTabLayout.setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Back on the outbox tab (index 1) switches to the inbox instead of leaving; on the inbox it
     * falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if ( viewPager != null && viewPager.getCurrentItem() == 1 ) {
                    viewPager.setCurrentItem(0);
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // On Lollipop and later finishAfterTransition is used; the case still falls through to
            // super after finishing.
            case android.R.id.home:
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) finishAfterTransition();
                else finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the current list's floating button when the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        Fragment fragment = getCurrentFragment();
        if ( fragment != null ) {
            MessageListFragment listFragment = (MessageListFragment) fragment;
            ImageButton fab = listFragment.fab;
            if ( fab != null && fab.isShown() ) {
                listFragment.fab.hide();
            }
        }
    }

    @Override
    public void onResume() {
        // Clears every notification this app has posted once the mailbox is on screen.
        super.onResume();
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Walks every pager page except the current one and passes each created view to
     * syncFragmentScroll; pages whose view is null are skipped.
     */
    private void adjustOtherFragments(boolean showHeader) {
        int headerHeight = tabsView.getHeight();
        int currentTabIndex = viewPager.getCurrentItem();
        int fragmentCount = pagerAdapter.getCount();
        for (int i = 0; i < fragmentCount; i++) {
            if (i == currentTabIndex) {
                continue;
            }
            Fragment listFragment = pagerAdapter.getItem(i);
            if (listFragment != null) {
                View view = listFragment.getView();
                if ( view != null ) syncFragmentScroll(showHeader, view, headerHeight);
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (dragging) {
            int toolbarHeight = toolBar.getHeight();
            float currentHeaderTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
            // The start point is recorded only at the beginning of a drag while the header is not
            // fully hidden, so a drag that starts with the header already hidden keeps the earlier
            // zero point.
            if (firstScroll && -toolbarHeight < currentHeaderTranslationY) {
                scrollStartY = scrollY;
            }
            // Translation is the distance scrolled since the drag began, clamped to
            // [-toolbarHeight, 0]. With a 56 px toolbar and a start of 100: scrollY 130 gives -30,
            // scrollY 200 gives -100 clamped to -56, and scrollY 90 gives +10 clamped to 0.
            float headerTranslationY = ScrollUtils.getFloat(-(scrollY - scrollStartY), -toolbarHeight, 0);
            // Cancelling any running animation lets the direct setTranslationY follow the finger
            // without a show or hide animation overriding it.
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
            com.nineoldandroids.view.ViewHelper.setTranslationY(tabsView, headerTranslationY);
        }
    }

    /**
     * When the finger lifts, the drag's zero point is reset and the header is settled to fully
     * shown or fully hidden based on the final scroll direction.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        scrollStartY = 0;

        Fragment fragment = getCurrentFragment();
        if ( fragment == null ) return;

        View view = fragment.getView();
        if ( view == null) return;

        handleScroll(scrollState, view);
    }

    /**
     * Scrolling down always shows the header. Scrolling up hides it only once the list has
     * scrolled at least the header's height; e.g. with a 100 px header, scrollY 60 shows it and
     * 150 hides it. Any other state shows a half-moved header and otherwise re-syncs the other
     * pages.
     */
    private void handleScroll(ScrollState scrollState, View view) {
        int headerHeight = tabsView.getHeight();
        // The list is looked up by id inside the fragment's view; if it is not there, nothing
        // changes.
        Scrollable listView = (Scrollable) view.findViewById(R.id.lv_TopicList);
        if ( listView == null ) {
            return;
        }
        int scrollY = listView.getCurrentScrollY();

        if ( scrollState == ScrollState.DOWN ) {
            showHeader();
        } else if ( scrollState == ScrollState.UP ) {
            if ( headerHeight <= scrollY ) {
                hideHeader();
            } else {
                showHeader();
            }
        } else {
            if ( !isHeaderShown() && !isHeaderHidden() ) {
                showHeader();
            } else {
                adjustOtherFragments(isHeaderShown());
            }
        }
    }

    /**
     * Looks up the fragment's list by id and returns at once when the view has none.
     */
    private void syncFragmentScroll(boolean showHeader, View view, int minHeight) {

        Scrollable listView = (Scrollable) view.findViewById(R.id.lv_TopicList);
        if ( listView == null ) return;

        if ( showHeader ) {
            listView.getCurrentScrollY();
        } else {
            listView.getCurrentScrollY();
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Posts a delete for the id in params[0] and reloads whichever tab is current when the
     * response arrives. Errors are reported through publishProgress so the toast is shown on the
     * UI thread.
     */
    class DeleteMessageTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                String responseString = MainActivity.postData("https://pantip.com/message/private_message/ajax_del_message", "id=" + params[0]);
                // An empty response is treated as a failed connection, but it is still returned;
                // onPostExecute then only hides the progress bar.
                if ( responseString.equals("") ) {
                    publishProgress("Connection failed");
                }
                return responseString;

            } catch (Exception ex) {
                ex.printStackTrace();
                String errorMessage = ex.getMessage();
                if ( errorMessage != null ) {
                    publishProgress(errorMessage);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                // Returning "" makes onPostExecute stop after hiding the progress bar.
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String responseString) {
            progressBar.setVisibility(View.GONE);
            if ( responseString.equals("") ) return;
            try {
                JSONObject result = new JSONObject(responseString);
                // A true success flag gives a toast and an error_message gives an alert. Either
                // way the list below is reloaded, including when neither key is present.
                if ( result.has("success") && result.getBoolean("success") == true ) {
                    MyApplication.showShortToast("ลบสำเร็จ");
                } else if ( result.has("error_message") ) {
                    MainActivity.showAlertDialog("Error", result.getString("error_message"), Message.this);
                }
                // The reload targets the tab shown now, read from the pager, not the list the
                // deleted message came from.
                if ( viewPager.getCurrentItem() == 0 ) {
                    inboxFragment.reloadMessages();
                } else {
                    outboxFragment.reloadMessages();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One mailbox list. mailboxType ("in" or "out") is spliced into the endpoint URL, and paging
     * state (firstId, lastId, maxPage) from each response is sent back with the next page request.
     */
    public static class MessageListFragment extends Fragment {

        ObservableListView listView;
        MessageAdapter adapter;
        /**
         * Starts empty so the adapter can report a count of zero before the first load completes.
         */
        JSONArray messages = new JSONArray();
        String mailboxType;
        SwipeRefreshLayout swipeRefresh;
        FloatingActionButton fab;
        EndlessScrollListener scrollListener;
        /**
         * Empty until a response supplies first_id or last_id; later-page requests send whatever
         * value is held at that moment.
         */
        String firstId = "";
        String lastId = "";
        int maxPage = 1;

        /**
         * The mailbox type travels in the arguments bundle under "inout" and is read back in
         * onActivityCreated.
         */
        public static MessageListFragment newInstance(String _mailboxType) {
            MessageListFragment f = new MessageListFragment();

            Bundle args = new Bundle();
            args.putString("inout", _mailboxType);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onResume() {
            super.onResume();
            // adapter exists only after onCreateView, so a resume with a built view reloads page 1
            // and a resume before that does nothing.
            if ( adapter != null ) reloadMessages();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_message, container, false);

            listView = (ObservableListView) view.findViewById(R.id.lv_TopicList);
            Activity activity = getActivity();
            // When auto_hide_top_bar is on (default true), the list forwards its touch handling to
            // the activity's root view and reports scroll events to the activity, which drives the
            // header movement.
            if ( activity != null
                 && MyApplication.settings.getBoolean("auto_hide_top_bar", true)
            ) {
                listView.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
                if (activity instanceof ObservableScrollViewCallbacks) {
                    listView.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
                }
            }

            // This header row counts toward the list's item total, which is why
            // EndlessScrollListener subtracts one from totalItemCount.
            listView.addHeaderView(inflater.inflate(R.layout.padding, listView, false));

            adapter = new MessageAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new MessageItemClickListener(this));
            listView.setOnCreateContextMenuListener(new MessageContextMenuListener(this));

            scrollListener = new MessagePagingListener(this);
            listView.setOnScrollListener(scrollListener);

            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

            // The refresh spinner ends at twice the tab_height dimension from the top; a 48-unit
            // tab height puts it at 96.
            int progressViewEndOffset = (int)getResources().getDimension(R.dimen.tab_height) * 2;
            swipeRefresh.setProgressViewOffset(false, 0, progressViewEndOffset);
            swipeRefresh.setOnRefreshListener(new MessageRefreshListener(this));

            MyApplication.applyRefreshColors(swipeRefresh);
            swipeRefresh.post(new RefreshStarter(this));

            fab = (FloatingActionButton) view.findViewById(R.id.fab);
            fab.setOnClickListener(new MailboxScrollTopListener(this));

            return view;
        }

        /**
         * Resets the scroll listener's page counters so paging starts again from page 1. Page "1"
         * also clears the list in LoadMessagesTask.onPostExecute.
         */
        public void reloadMessages() {
            scrollListener.currentPage = 0;
            scrollListener.previousTotal = 0;
            new MessageListFragment.LoadMessagesTask().execute("1");
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Must run before any LoadMessagesTask builds its URL, because the URL is built from
            // mailboxType.
            mailboxType = getArguments().getString("inout");
        }

        /**
         * Adapts the fragment's messages array; it reads the field on every call, so replacing the
         * array and calling notifyDataSetChanged is enough to refresh.
         */
        public class MessageAdapter extends BaseAdapter {
            /**
             * Highest position animated so far; rows at or below it are not animated again, so
             * scrolling back up does not replay the effect.
             */
            private int lastAnimatedPosition = -1;
            private final Context context;

            public MessageAdapter(Context _context) {
                context = _context;
            }

            @Override
            public int getCount() {
                return messages.length();
            }

            @Override
            public Object getItem(int position) {
                try {
                    return messages.getJSONObject(position);
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for every call; convertView is not reused.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.message_item, parent, false);
                try {
                    JSONObject message = (JSONObject) messages.getJSONObject(position);
                    TextView title = (TextView) row.findViewById(R.id.message_name);
                    // A non-empty "unread" value colors the subject with the favorite-tag color.
                    if ( message.has("unread") && !message.getString("unread").equals("") ) {
                        title.setTextColor(MainActivity.favoriteTagColor);
                    }
                    title.setText( message.getString("subject"));

                    // Matches the placeholder object LoadMessagesTask inserts when the response
                    // has no "msg" array. That row shows only its subject, so the keys read below
                    // are never needed for it.
                    if ( message.getString("subject").equals("ไม่มี") ) {
                        // no messages
                        row.findViewById(R.id.image_comment).setVisibility(View.GONE);
                        return row;
                    }

                    TextView participate = (TextView) row.findViewById(R.id.participate);
                    TextView date = (TextView) row.findViewById(R.id.date);
                    TextView messageCountView = (TextView)row.findViewById(R.id.message_count);

                    messageCountView.setText(message.getString("cnt_msg"));
                    // The participant line starts with first_sender and appends each name in
                    // "participate". For first_sender "A" with names "B" and "C" it reads "A, B,
                    // C".
                    String participantText = message.getString("first_sender");

                    if ( message.has("participate") ) {
                        JSONArray list = message.getJSONArray("participate");
                        for (int index = 0; index < list.length(); index++) {
                            JSONObject person = list.getJSONObject(index);
                            participantText += ", " + person.getString("name");
                        }
                    }

                    participate.setText(participantText);
                    date.setText(message.getString("display_time"));

                } catch (Exception ex) {
                    // A missing key is reported with error code "066" and the row is still
                    // returned, filled only up to the failing field.
                    MyApplication.showError(ex, "066");
                }
                // Rows animate in from the bottom only when enable_animation4 is on (default true)
                // and the position is beyond any animated before.
                if ( MyApplication.settings.getBoolean("enable_animation4", true) ) {
                    if (position > lastAnimatedPosition) {
                        Animation an = AnimationUtils.loadAnimation(getActivity(), R.anim.up_from_bottom);
                        row.startAnimation(an);
                        lastAnimatedPosition = position;
                    }
                }
                return row;
            }

            @Override
            public boolean isEmpty() {
                // Also covers a null messages field, although the field starts as an empty array.
                if ( messages == null ) return true;
                return messages.length() == 0;
            }
        }

        public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
            // The minimum amount of items to have below your current scroll position
            // before loading more.
            private int visibleThreshold = 5;
            // The current offset index of data you have loaded
            private int currentPage = 0;
            // The total number of items in the dataset after the last load
            private int previousTotal = 0;
            // True if we are still waiting for the last set of data to load.
            private boolean loading = true;

            /**
             * Page that currentPage falls back to when the item count shrinks.
             */
            private int lastPage = 0;

            public EndlessScrollListener() {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            /**
             * Every count here subtracts one for the padding header row added in onCreateView.
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The list has shrunk (for example after a reload), so the page counter rewinds
                // and the baseline follows the new count. An empty list re-arms loading so the
                // next data arrival is treated as a completed load.
                if (totalItemCount - 1 < previousTotal) {
                    currentPage = lastPage;
                    previousTotal = totalItemCount - 1;
                    if (previousTotal == 0) {
                        loading = true;
                    }
                }
                // If it's still loading, we check to see if the dataset count has
                // changed, if so we conclude it has finished loading and update the current page
                // number and total item count.
                if (loading && (totalItemCount - 1) > previousTotal) {
                    // Growth beyond the baseline ends the wait and advances the page. Starting
                    // from previousTotal 0, a first load of 20 messages (totalItemCount 21) sets
                    // previousTotal to 20 and currentPage to 1.
                    loading = false;
                    previousTotal = totalItemCount - 1;
                    currentPage++;
                }

                // If it isn't currently loading, we check to see if we have breached
                // the visibleThreshold and need to reload more data.
                // If we do need to reload some more data, we execute loadMore to fetch the data.
                if (!loading && (totalItemCount - 1 - visibleItemCount) <= (firstVisibleItem + visibleThreshold) ) {
                    // Loads the next page when the last message is within visibleThreshold rows of
                    // the screen. With 20 messages and 10 visible rows, 20 - 10 = 10 <=
                    // firstVisibleItem + 5 fires once firstVisibleItem reaches 5, calling
                    // loadMore(2, 20).
                    loading = true;
                    loadMore(currentPage + 1, totalItemCount - 1);
                }
            }

            // Defines the process for actually loading more data based on page
            public abstract void loadMore(int page, int totalItemsCount);

        }// EndlessScrollListener

        /**
         * Fetches one page of a mailbox; strings[0] is the page number as text.
         */
        class LoadMessagesTask extends AsyncTask<String, Void, String> {

            /**
             * Parsed from the request in doInBackground and checked again in onPostExecute to
             * decide whether to clear the list first.
             */
            int currentPage = 1;

            public LoadMessagesTask() {

            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    // Parsed before any request, so a non-numeric page returns "" without posting.
                    // Any failure is shown as a toast and returns "", and onPostExecute then only
                    // stops the refresh spinner.
                    currentPage = Integer.parseInt(strings[0]);
                    if (strings[0].equals("1")) {
                        // Page "1" sends only p. Later pages also send the previous page and the
                        // ids from the last response, so page 3 posts p=3&1=1&ltpage=2 plus ftid
                        // and ltid carrying firstId and lastId. mailboxType "in" gives ajax_inbox
                        // and "out" gives ajax_outbox.
                        return MainActivity.postData("https://pantip.com/message/private_message/ajax_" + mailboxType + "box",
                                "p=" + strings[0]);
                    } else {
                        // The previous page number is derived from currentPage, so "3" gives
                        // ltpage=2.
                        int previousPage = currentPage - 1;
                        return MainActivity.postData("https://pantip.com/message/private_message/ajax_" + mailboxType + "box",
                                "p=" + strings[0] + "&" + "1=1&ltpage=" + previousPage
                                + "&ftid=" + firstId
                                + "&ltid=" + lastId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MyApplication.showShortToast(ex.getMessage() != null ? ex.getMessage() : MyApplication.connectionErrorText);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String responseString) {
                // The spinner stops whether or not the request succeeded.
                swipeRefresh.setRefreshing(false);
                if (responseString.equals("")) {
                    return;
                }
                try {

                    // Page 1 starts from an empty array; later pages append to what is already
                    // shown.
                    if ( currentPage == 1 ) messages = new JSONArray();

                    JSONObject resultObject = new JSONObject(responseString);
                    JSONObject itemObject = resultObject.getJSONObject("item");
                    if (itemObject.has("msg")) {
                        JSONArray msgArray = itemObject.getJSONArray("msg");
                        for (int index = 0; index < msgArray.length(); index++) {
                            JSONObject informationObject = msgArray.getJSONObject(index);
                            messages.put(informationObject);
                        }
                    } else {
                        messages = new JSONArray();
                        JSONObject messageObject = new JSONObject();
                        messageObject.put("subject", "ไม่มี");
                        messages.put(messageObject);
                    }
                    if ( resultObject.has("first_id") ) {
                        firstId = resultObject.getString("first_id");
                    }
                    if ( resultObject.has("last_id") ) {
                        lastId = resultObject.getString("last_id");
                    }
                    if ( resultObject.has("max_page") ) {
                        // max_page arrives as a string and is parsed; a non-numeric value throws
                        // into the catch, and the rest of this method is skipped.
                        maxPage = Integer.parseInt(resultObject.getString("max_page"));
                    }

                    // Called after paging ids are stored but before the inbox-only counter work,
                    // so a failure there does not stop the list from refreshing.
                    adapter.notifyDataSetChanged();

                    // Only the inbox updates counters: new_message.inbox is stored as both the new
                    // and known unread count. The badge is that count plus new_topic_count; 3
                    // unread messages and 2 new topics give a badge of 5.
                    if (mailboxType.equals("in")) {
                        int messageCount = itemObject.getJSONObject("new_message").getInt("inbox");
                        // The count is pushed to UpdateMessageCountTask only when notifications
                        // are on and notify_freq is 0.
                        if ( MyApplication.settings.getBoolean("turn_on_notification", false)
                             && MyApplication.settings.getLong("notify_freq", 0) == 0
                        ) {
                            new MyApplication.UpdateMessageCountTask(getContext()).executeOnExecutor(MainActivity.threadPool, String.valueOf(messageCount));
                        }
                        MyApplication.settingsEditor.putInt("new_message_count", messageCount);
                        MyApplication.settingsEditor.putInt( "known_unread_message", messageCount );
                        MyApplication.settingsEditor.putInt( "known_notification_count",
                                messageCount + MyApplication.settings.getInt("new_topic_count", 0) );
                        // apply writes the preferences asynchronously, but the in-memory values
                        // that the badge line reads are updated at once.
                        MyApplication.settingsEditor.apply();
                        MyApplication.setBadgeCount((Context) getActivity(), MyApplication.settings.getInt("new_message_count", 0 )
                                                         + MyApplication.settings.getInt("new_topic_count", 0));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Supplies the two mailbox pages to the ViewPager from the activity's fragment fields.
     */
    public class MessagePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);

            // Each fragment is created only while its field is null, so building a second adapter
            // keeps the existing instances.
            if ( inboxFragment == null )
                inboxFragment = MessageListFragment.newInstance("in");
            if ( outboxFragment == null )
                outboxFragment = MessageListFragment.newInstance("out");
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.txt_inbox);
                case 1:
                    return getString(R.string.txt_outbox);
            }
            return null;
        }

        /**
         * Position 0 is the inbox and any other position the outbox; with a count of 2 only
         * positions 0 and 1 are requested.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return inboxFragment;
                default:
                    return outboxFragment;
            }
        }
    }
}
