/*
 * An Android screen that shows one forum member's profile as four swipeable pages: an info page,
 * then bookmarked topics, the member's own topics and their comments. The info page fetches the
 * profile HTML and pulls out fields with regular expressions; each topic page loads paged JSON in
 * a background task and shows it in a RecyclerView. Scroll events from every page come back to the
 * activity, which slides the tab header up or down to follow the finger. The options menu adds or
 * blocks the member in the local SQLite friend_table, opens a new message or copies the profile
 * address. The fragments share state by reading fields of the activity, the application settings
 * and the database.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.pkmmte.view.CircularImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity receives the scroll callbacks that each page's scrollable view reports once
 * auto_hide_top_bar is on. It moves the header by changing tabsView's translationY between 0 and
 * minus the toolbar height.
 */
public class Profile extends android.support.v7.app.AppCompatActivity implements ObservableScrollViewCallbacks {
    int scrolledPagePosition, scrolledPageOffsetPixels;
    ProfilePagerAdapter pagerAdapter;
    ViewPager viewPager;
    CircularImageView avatarView;
    TextView titleView;
    /**
     * These start as empty strings rather than null, so the equals("") checks below work before
     * anything is loaded. profileId comes from the intent. avatarUrl comes from the intent or from
     * the fetched page. The two Facebook fields come from the intent or from friend_table.
     */
    String profileId = "", avatarUrl = "", facebookUrl = "", facebookName = "";
    /**
     * The scrollY at which the current drag started moving the header. onScrollChanged measures
     * the header offset from it, and onUpOrCancelMotionEvent resets it to 0.
     */
    private int scrollOffset;

    /**
     * Assigned by the ProfilePagerAdapter constructor, not here; getItem(0) hands it out.
     */
    ProfileInfoFragment profileInfoFragment;
    /**
     * Holds this activity so that finish() can pass it to the transition helper.
     */
    private android.support.v7.app.AppCompatActivity hostActivity;
    /**
     * tabsView is the view that is translated to move the header. toolBarView's height is the
     * distance it moves, so a translation of minus that height counts as hidden.
     */
    private View tabsView, toolBarView;
    private FirebaseAnalytics analytics;

    /**
     * Asks the adapter for the fragment at the pager's current index. Returns null when onCreate
     * stopped before creating the adapter and pager, for example when the network check failed or
     * the profile id was missing.
     */
    final Fragment currentFragment() {
        if (pagerAdapter != null && viewPager != null) {
            return pagerAdapter.getItem(viewPager.getCurrentItem());
        } else {
            return null;
        }
    }

    /**
     * Slides the header up by the toolbar height in 200 ms, then updates the other pages and hides
     * the current topics page's floating button. A button left on screen would float over the list
     * with the header gone.
     */
    private void hideHeader() {
        float ty = com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
        float headerTranslationY = -toolBarView.getHeight();
        // Skipped when already at the target, so repeated scroll-up events do not restart the
        // animation. The running animation is cancelled first so two animators never fight over
        // the translation.
        if (ty != headerTranslationY) {
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY(headerTranslationY).setDuration(200L).start();
        }
        updateOtherFragments(false);

        Fragment currentFragment = currentFragment();
        if (currentFragment != null && currentFragment instanceof ProfileTopicsFragment) {
            ProfileTopicsFragment fragment = (ProfileTopicsFragment) currentFragment;
            if (fragment.fab != null && fragment.fab.isShown())
                fragment.fab.hide();
        }
    }

    /**
     * Mirror of hideHeader with a target translation of 0. After the header is shown, the current
     * topics page may get its floating button back.
     */
    final void showHeader() {
        if (com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) != 0) {
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY(0.0F).setDuration(200L).start();
        }
        updateOtherFragments(true);

        Fragment currentFragment = currentFragment();
        // The button comes back only when the show_top_button setting is on (default true), the
        // current page is a topics page, and findFirstVisibleItemPosition() exceeds 20.
        if (MyApplication.settings.getBoolean("show_top_button", true) && (currentFragment instanceof ProfileTopicsFragment)) {
            if (currentFragment != null) {
                if (((ProfileTopicsFragment) currentFragment).topicsLayoutManager != null) {
                    ProfileTopicsFragment fragment = (ProfileTopicsFragment) currentFragment;
                    if (fragment.topicsLayoutManager.findFirstVisibleItemPosition() > 20) {
                        if (fragment.fab != null) {
                            // setVisibility covers a button that is not VISIBLE at all, while
                            // show() brings it back after an earlier hide(). Each step runs only
                            // when it is needed.
                            if (fragment.fab.getVisibility() != View.VISIBLE) {
                                fragment.fab.setVisibility(View.VISIBLE);
                            }
                            if (!fragment.fab.isVisible()) {
                                fragment.fab.show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exact comparisons against the two resting positions. While a drag has left the header part
     * way, both this method and isHeaderShown return false, and updateHeaderForFragment uses that
     * to snap it open.
     */
    private boolean isHeaderHidden() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) == -toolBarView.getHeight();
    }

    private boolean isHeaderShown() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) == 0;
    }

    /**
     * The exit transition is applied after super.finish(), through the hostActivity reference.
     */
    public void finish() {
        super.finish();
        MainActivity.applyTransitionAnimation(hostActivity, false);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    /**
     * The order matters. Activity setup and the swipe-back wrapper come first. Then the network
     * check; then the profile id, which the pager adapter reads when it is built. Views are looked
     * up only after that, and the pager last.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setupActivity(this);
        hostActivity = this;
        analytics = FirebaseAnalytics.getInstance(this);
        // The profile layout id is passed to createSwipeBack. The view lookups below expect that
        // layout's tabs, tool_bar and pager views.
        SwipeBack sb = MyApplication.createSwipeBack(this, R.layout.activity_profile);
        if (sb != null) {
            sb.setOnInterceptMoveEventListener(new ProfileSwipeListener(this));
        }
        // On a failed check the method returns before any view or adapter is set up. tabsView,
        // pagerAdapter and viewPager stay null, and currentFragment() returns null.
        if (!MainActivity.checkNetworkConnectionWithActivity(this)) {
            return;
        }
        // A missing or empty profile_id skips the whole setup and shows the error dialog in the
        // else branch. Its OK button is handled by ProfileFinishListener.
        if (getIntent().hasExtra("profile_id") && !getIntent().getStringExtra("profile_id").equals("")) {
            profileId = getIntent().getStringExtra("profile_id");
            if (getIntent().hasExtra("facebook_url")) {
                facebookUrl = getIntent().getStringExtra("facebook_url");
            }
            if (getIntent().hasExtra("facebook_name")) {
                facebookName = getIntent().getStringExtra("facebook_name");
            } else {
                // When no Facebook name was passed, the link label falls back to the word
                // Facebook.
                facebookName = "Facebook";
            }
            // If isFriendMember throws, the check counts as false and error "082" is shown.
            boolean isAddedFriend;
            try {
                isAddedFriend = MainActivity.isFriendMember(profileId);
            } catch (Exception e) {
                isAddedFriend = false;
                MyApplication.showError(e, "082");
            }
            // A Facebook link from the intent is written to storage only when isFriendMember
            // returned true. Without a link, that same case reads it back from friend_table
            // instead.
            if (!facebookUrl.equals("")) {
                if (isAddedFriend) MainActivity.updateFriendFacebook(profileId, facebookUrl, facebookName);
            } else if (isAddedFriend) {
                String query = String.format("SELECT %s FROM %s WHERE %s = ?",
                        "facebook", "friend_table", "member_id");
                Cursor cursor = MyApplication.database.rawQuery(query, new String[]{profileId});
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // The stored value holds the URL and the label joined by "===". For
                        // example, "abc===My Page" gives the URL "abc" and the label "My Page". A
                        // value without "===" sets facebookUrl to the whole string before index 1
                        // throws. The catch then only logs it, and facebookName keeps its earlier
                        // value.
                        String[] savedFacebookParts = cursor.getString(0).split("===");
                        facebookUrl = savedFacebookParts[0];
                        facebookName = savedFacebookParts[1];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed in finally, so a parse failure above does not leak it.
                    if (cursor != null) cursor.close();
                }
            }
            tabsView = findViewById(R.id.tabs);
            toolBarView = findViewById(R.id.tool_bar);
            // Both lookups return the same tool_bar view. It is kept as a plain View for its
            // height and cast to Toolbar for the action bar.
            Toolbar toolBar = findViewById(R.id.tool_bar);
            setSupportActionBar(toolBar);
            ActionBar actionBar = getSupportActionBar();
            // The bar shows only the custom title view and the up arrow; the default title, logo
            // and home icon are turned off.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            // The view is inflated against the toolbar for its layout params but not attached.
            // setCustomView attaches it, and after that its parent is the Toolbar whose content
            // insets are zeroed so it spans the full width.
            View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_profile2, (ViewGroup) findViewById(R.id.tool_bar), false);
            titleView = customView.findViewById(R.id.title);
            avatarView = customView.findViewById(R.id.icon);
            avatarView.setOnClickListener(new ProfileClickListener(this));
            actionBar.setCustomView(customView, layoutParams);
            ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
            // When the caller passed no username, the title stays empty until ProfileLoadTask
            // pulls the name from the fetched page.
            if (getIntent().hasExtra("username")) {
                titleView.setText(getIntent().getStringExtra("username"));
                titleView.setSelected(true);
            }
            if (getIntent().hasExtra("avatar")) {
                // The avatar image is loaded on the shared thread pool into both the round avatar
                // and the profile background view.
                MainActivity.BackgroundImageTask task = new MainActivity.BackgroundImageTask(avatarView, (ImageView) findViewById(R.id.profile_background), this, 100);
                task.executeOnExecutor(MainActivity.threadPool, getIntent().getStringExtra("avatar"));
                // Kept so that saveFriend can store the avatar address with the friend row.
                avatarUrl = getIntent().getStringExtra("avatar");
            }
            // The adapter constructs its fragments from profileId, so it must be created after
            // profileId is set above.
            pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
            viewPager = findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            SlidingTabLayout slidingTabLayout = findViewById(R.id.tabs);
            slidingTabLayout.setDistributeEvenly(true);
            slidingTabLayout.setCustomTabColorizer(new ProfileTabColorizer(this));
            slidingTabLayout.setOnPageChangeListener(new ProfilePageChangeListener(this));
            slidingTabLayout.setViewPager(viewPager);
            // The extras pick the start page in the adapter's order: gofav opens bookmarks (1),
            // goown opens own topics (2), gorep opens comments (3). The first extra present wins.
            // Without any of them the pager stays on the info page (0).
            if (getIntent().hasExtra("gofav")) {
                viewPager.setCurrentItem(1);
            } else if (getIntent().hasExtra("goown")) {
                viewPager.setCurrentItem(2);
            } else if (getIntent().hasExtra("gorep")) {
                viewPager.setCurrentItem(3);
            }
            MyApplication.logAnalytics(analytics, "Profile");
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage("Profile id missing.");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK", new ProfileFinishListener(this));
            alertDialogBuilder.show();
        }
    }

    /**
     * Hides the add and block items when the member is already a friend or blocked. If either
     * check throws, the error is only printed and the items stay visible. Own profile or
     * logged-out use then also hides messaging.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        try {
            if (MainActivity.isFriendMember(profileId)) {
                menu.findItem(R.id.add_friend_container).setVisible(false);
                menu.findItem(R.id.block_friend_container).setVisible(false);
            } else if (MainActivity.isBlockedMember(profileId)) {
                menu.findItem(R.id.add_friend_container).setVisible(false);
                menu.findItem(R.id.block_friend_container).setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String myId = MyApplication.settings.getString("user_id", "");
        // Either viewing your own user_id or not being logged in hides add, block and send
        // message. Adding or messaging yourself is not offered, and the other actions need a
        // login.
        if (profileId.equals(myId) || !MyApplication.settings.getBoolean("is_login", false)) {
            menu.findItem(R.id.add_friend_container).setVisible(false);
            menu.findItem(R.id.block_friend_container).setVisible(false);
            menu.findItem(R.id.send_message).setVisible(false);
        }
        SubMenu subMenu = menu.findItem(R.id.over_flow).getSubMenu();
        for (int i = 0; i < subMenu.size(); i++) {
            Drawable icon = subMenu.getItem(i).getIcon();
            if (icon != null) {
                // Each overflow icon is tinted by multiplying with MainActivity.themeTextColor
                // used as a colour.
                icon.setColorFilter(MainActivity.themeTextColor, PorterDuff.Mode.MULTIPLY);
            }
        }
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Add and block both go through saveFriend, with type "0" for the add item and "1" for the
     * block item. The current title text and avatar address are stored with the row. Copy and home
     * fall through to the superclass return value.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_friend_container) {
            saveFriend("0", profileId, titleView.getText().toString(), avatarUrl, facebookName, facebookUrl);
            return true;
        } else if (id == R.id.block_friend_container) {
            saveFriend("1", profileId, titleView.getText().toString(), avatarUrl, facebookName, facebookUrl);
            return true;
        } else if (id == R.id.send_message) {
            // NewMessage receives the member id under "mid" and the displayed name under "name".
            Intent send = new Intent(this, NewMessage.class);
            send.putExtra("mid", profileId);
            send.putExtra("name", titleView.getText().toString());
            MyApplication.startActivityWithOptions(this, send, null);
            return true;
        } else if (id == R.id.copy_member_url) {
            String memberUrl = "https://pantip.com/profile/" + profileId;
            // This is the legacy text ClipboardManager, which only takes plain text through
            // setText.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(memberUrl);
            }
            Toast.makeText(this, "\"" + memberUrl + "\" คัดลอกใส่ clipboard แล้ว", Toast.LENGTH_SHORT).show();
        } else if (id == android.R.id.home) {
            // From Lollipop on, finishAfterTransition lets a shared-element transition run in
            // reverse; older versions just finish.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the current topics page's floating button when the screen pauses, the same step
     * hideHeader performs.
     */
    public void onPause() {
        super.onPause();
        Fragment currentFragment = currentFragment();
        if (currentFragment != null && currentFragment instanceof ProfileTopicsFragment) {
            ProfileTopicsFragment fragment = (ProfileTopicsFragment) currentFragment;
            if (fragment.fab != null && fragment.fab.isShown())
                fragment.fab.hide();
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Runs over every page except the visible one, skipping fragments with no view yet. Each page
     * gets the tab strip height as the offset.
     */
    private void updateOtherFragments(boolean animated) {
        int adjustOffset = tabsView.getHeight();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (i == viewPager.getCurrentItem()) {
                continue;
            }
            Fragment f = pagerAdapter.getItem(i);
            if (f == null)
                continue;
            View view = f.getView();
            if (view != null)
                adjustOtherFragmentScroll(animated, view, adjustOffset);
        }
    }

    /**
     * While the finger is down, the header follows the scroll distance measured from scrollOffset,
     * clamped between minus the toolbar height and 0. With a 56 px toolbar and a drag starting at
     * scrollY 300 on a visible header, scrollY 330 gives -30 and scrollY 400 gives -56. Scrolling
     * back to 280 gives 0.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (dragging) {
            int toolbarHeight = toolBarView.getHeight();
            float currentHeaderTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
            if (firstScroll) {
                // The start point is recorded only if the header is not already fully hidden.
                // Otherwise scrollOffset stays 0 from the last touch-up, and large scrollY values
                // keep the header clamped at hidden.
                if (-toolbarHeight < currentHeaderTranslationY) {
                    scrollOffset = scrollY;
                }
            }
            float headerTranslationY = ScrollUtils.getFloat(-(scrollY - scrollOffset), -toolbarHeight, 0);
            // Any show or hide animation still running is cancelled, so it cannot overwrite the
            // translation set by hand.
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
            com.nineoldandroids.view.ViewHelper.setTranslationY(tabsView, headerTranslationY);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Clears the drag start point, so the next drag measures afresh. The header is then
        // settled for the current page's final scroll direction.
        scrollOffset = 0;
        Fragment currentFragment = currentFragment();
        if (currentFragment == null) {
            return;
        }
        View view = currentFragment.getView();
        if (view == null) {
            return;
        }
        updateHeaderForFragment(scrollState, view);
    }

    /**
     * Both page layouts give their scrollable view the id lv_TopicList: the RecyclerView on topic
     * pages and the ObservableScrollView on the info page. One lookup serves both.
     */
    private void updateHeaderForFragment(ScrollState scrollState, View view) {
        int adjustOffset = tabsView.getHeight();
        Scrollable lv = (Scrollable) view.findViewById(R.id.lv_TopicList);
        if (lv == null) {
            return;
        }
        int scrollY = lv.getCurrentScrollY();
        if (scrollState == ScrollState.DOWN) {
            showHeader();
        } else if (scrollState == ScrollState.UP) {
            // Scrolling up hides the header only once the list is at least one tab strip height
            // from the top. With a 48 px strip, scrollY 30 shows the header, so short lists never
            // lose it.
            if (adjustOffset <= scrollY) {
                hideHeader();
            } else {
                showHeader();
            }
        } else {
            // With no direction, a header left part way by a drag is snapped open. A header at
            // rest is kept, and only the other pages are updated.
            if (!isHeaderShown() && !isHeaderHidden()) {
                showHeader();
            } else {
                updateOtherFragments(isHeaderShown());
            }
        }
    }

    private void adjustOtherFragmentScroll(boolean animated, View view, int adjustOffset) {
        Scrollable lv = (Scrollable) view.findViewById(R.id.lv_TopicList);
        if (lv == null) {
            return;
        }
        if (animated) {
            lv.getCurrentScrollY();
        } else {
            lv.getCurrentScrollY();
        }
    }

    /**
     * Static so it can be called without a Profile instance. The id, name and avatar are quoted
     * and escaped by sqlEscapeString, and type is placed inside quotes by the format string. The
     * Facebook fields are not part of this insert. They are written afterwards by
     * updateFriendFacebook, which runs even when the insert failed.
     */
    public static void saveFriend(String type, String memberId, String memberName, String avatar, String facebookName, String facebookUrl) {
        String query = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES (%s, %s, '%s', %s) ",
                "friend_table", "member_id", "member_name", "member_type", "member_avatar",
                DatabaseUtils.sqlEscapeString(memberId), DatabaseUtils.sqlEscapeString(memberName), type,
                DatabaseUtils.sqlEscapeString(avatar));
        try {
            MyApplication.database.execSQL(query);
            // The toast text depends only on whether the row is a block (type "1") or anything
            // else.
            if (type.equals("1")) {
                MyApplication.showShortToast("\u0e1a\u0e25\u0e47\u0e2d\u0e01\u0e41\u0e25\u0e49\u0e27, \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e21\u0e48\u0e40\u0e2b\u0e47\u0e19\u0e01\u0e23\u0e30\u0e17\u0e39\u0e49\u0e41\u0e25\u0e30\u0e04\u0e27\u0e32\u0e21\u0e40\u0e2b\u0e47\u0e19\u0e08\u0e32\u0e01\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e48\u0e32\u0e19\u0e19\u0e35\u0e49\u0e2d\u0e35\u0e01");
            } else {
                MyApplication.showShortToast("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e19\u0e41\u0e25\u0e49\u0e27");
            }
            // With auto_save_settings on, a settings save runs on the shared thread pool after
            // each successful write.
            if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
                new MyApplication.SaveSettingsTask().executeOnExecutor(MainActivity.threadPool);
            }
        } catch (Exception e) {
            MyApplication.showError(e, "090");
        }
        MainActivity.updateFriendFacebook(memberId, facebookUrl, facebookName);
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * One paged topic list. Its data fields live on the fragment instance, which the pager adapter
     * keeps, so a re-created view shows the rows already loaded. A new load starts only while
     * topicsJson is empty.
     */
    public static class ProfileTopicsFragment extends Fragment {
        public LinearLayoutManager topicsLayoutManager;
        /**
         * page is the next page to request; it starts at 1 and rises after each parsed response.
         * The first and last topic ids from the latest response are sent back with the next
         * request.
         */
        int page = 1, firstTopicId = 0, lastTopicId = 0;
        /**
         * Rows for the adapter. Index 0 may hold a null entry that stands for the padding header
         * row, which is why topic rows start at index 1.
         */
        JSONArray topicsJson = new JSONArray();
        /**
         * Becomes false after the last page or an empty result. From then on doInBackground
         * returns "" without fetching.
         */
        boolean hasMore = true;
        String topicsUrl, memberId;
        RecyclerView.Adapter topicsAdapterRef;
        ObservableRecyclerView topicsRecyclerView;
        View topicsView, paddingView;
        SwipeRefreshLayout refreshLayout;
        /**
         * Its loading field is cleared here when a load returns no data.
         */
        EndlessRecyclerScrollListener scrollListener;
        com.melnykov.fab.FloatingActionButton fab;

        /**
         * @param url URL for fragment to load content from.
         * @return new instance of ProfileTopicsFragment
         */
        public static ProfileTopicsFragment newInstance(String url, String mid) {
            // The url and member id travel in the arguments bundle and are read back in
            // onActivityCreated.
            ProfileTopicsFragment f = new ProfileTopicsFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("mid", mid);
            f.setArguments(args);
            return f;
        }

        /**
         * Clears refreshLayout so that a load finishing later sees null and skips it.
         */
        public void onDestroyView() {
            super.onDestroyView();
            refreshLayout = null;
        }

        /**
         * onCreateView has already run by now, so on the first creation paddingView exists. A null
         * entry goes in at index 0 before page 1 is requested, and getItemViewType(0) then yields
         * the header holder for it.
         */
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            topicsUrl = getArguments().getString("url");
            memberId = getArguments().getString("mid");
            if (topicsJson.length() == 0) {
                if (page == 1 && paddingView != null) {
                    topicsJson.put(null);
                }
                TopicsLoadTask task = new TopicsLoadTask(page);
                // execute() runs tasks on AsyncTask's default serial executor.
                task.execute(topicsUrl);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The refresh spinner is offset to twice the tab height so it appears below the
            // header. It spins from the start only on the first creation, before any adapter or
            // data exists.
            super.onCreateView(inflater, container, savedInstanceState);
            topicsView = inflater.inflate(R.layout.fragment_my_topic, container, false);
            refreshLayout = topicsView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setProgressViewOffset(false, 0, (int) getResources().getDimension(R.dimen.tab_height) * 2);
            refreshLayout.setOnRefreshListener(new ProfileRefreshListener(this));
            MyApplication.applyRefreshColors(refreshLayout);
            if (topicsAdapterRef == null && topicsJson.length() == 0) {
                refreshLayout.setRefreshing(true);
            }
            fab = (com.melnykov.fab.FloatingActionButton) topicsView.findViewById(R.id.fab);
            topicsRecyclerView = topicsView.findViewById(R.id.lv_TopicList);
            topicsRecyclerView.setHasFixedSize(false);
            // Each new view gets a new padding row and a new adapter over the same topicsJson.
            paddingView = LayoutInflater.from(getActivity()).inflate(R.layout.padding, null);
            topicsAdapterRef = new TopicsAdapter(paddingView);
            topicsRecyclerView.setAdapter(topicsAdapterRef);
            topicsLayoutManager = new LinearLayoutManager(getActivity());
            topicsRecyclerView.setLayoutManager(topicsLayoutManager);
            Activity parentActivity = getActivity();
            // Scrolls reach Profile only when the host implements the callbacks and
            // auto_hide_top_bar (default true) is on. Otherwise the header stays where it is.
            if (parentActivity instanceof ObservableScrollViewCallbacks && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
                topicsRecyclerView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.container));
                topicsRecyclerView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
            }
            fab.setOnClickListener(new ProfileFabClickListener(this));
            scrollListener = new ProfileScrollListener(this, topicsLayoutManager);
            topicsRecyclerView.setOnScrollListener(scrollListener);
            return topicsView;
        }

        /**
         * Binds topicsJson entries to cards. When a header view is given, position 0 is the
         * padding row and every other position is a topic card.
         */
        public class TopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            /**
             * Highest position already animated. Only rows past it animate, so scrolling back up
             * does not replay the entrance.
             */
            private int lastAnimatedPosition = -1;
            private View headerView;

            TopicsAdapter(View headerRowView) {
                headerView = headerRowView;
            }

            public int getItemCount() {
                return topicsJson.length();
            }

            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int topicViewType) {
                // View type 0 maps to the padding row only when a header view exists. Every other
                // type inflates a topic card.
                if (topicViewType == 0 && headerView != null) {
                    return new LoadingViewHolder(headerView);
                } else {
                    CardView cardView = (CardView) LayoutInflater
                            .from(viewGroup.getContext())
                            .inflate(R.layout.topics_item, viewGroup,
                                    false);
                    return new TopicViewHolder(cardView);
                }
            }

            /**
             * Fills one card from its JSON row. The padding row returns early, and any JSON error
             * is shown as "088".
             */
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                try {
                    if (viewHolder instanceof LoadingViewHolder) {
                        return;
                    }
                    JSONObject json = topicsJson.getJSONObject(position);
                    TextView title = ((TextView) ((TopicViewHolder) viewHolder).cardView
                            .findViewById(R.id.topic_name));
                    TextView topicAuthorView = ((TextView) ((TopicViewHolder) viewHolder).cardView
                            .findViewById(R.id.topic_author));
                    TextView responseDate = ((TextView) ((TopicViewHolder) viewHolder).cardView
                            .findViewById(R.id.topic_date));
                    TextView vote = ((TopicViewHolder) viewHolder).cardView
                            .findViewById(R.id.vote);
                    TextView comment = ((TopicViewHolder) viewHolder).cardView
                            .findViewById(R.id.comment);
                    ImageView icon = ((ImageView) ((TopicViewHolder) viewHolder).cardView
                            .findViewById(R.id.topic_icon));
                    TextView commentDiff = ((TextView) ((TopicViewHolder) viewHolder).cardView
                            .findViewById(R.id.comment_diff));
                    // The new-comment badge is hidden on each bind because holders are reused. It
                    // reappears only when the log shows new comments.
                    commentDiff.setVisibility(View.GONE);
                    if (json.has("topic_id") & MyApplication.settings.getBoolean("change_topic_color", true)) {
                        // log_table keeps a comment count recorded for visited topics. Stored 10
                        // and now 13 shows a badge of 3; stored 10 and now 10 greys the title as
                        // read. A topic with no row is left as is.
                        String sql = "SELECT count1 FROM log_table WHERE topic_id = ?";
                        Cursor cursor = MyApplication.database.rawQuery(sql, new String[]{json.getString("topic_id")});
                        try {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                int oldComment = cursor.getInt(0);
                                int currentComment = json.getInt("comments");
                                int newCommentCount = currentComment - oldComment;
                                if (newCommentCount > 0) {
                                    commentDiff.setText(String.valueOf(newCommentCount));
                                    commentDiff.setVisibility(View.VISIBLE);
                                } else {
                                    title.setTextColor(MainActivity.disabledTagColor);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    // fromHtml turns entities in the title and author into plain characters;
                    // toString drops any styling.
                    title.setText(Html.fromHtml(json.getString("disp_topic")).toString());
                    topicAuthorView.setText(Html.fromHtml(json.getString("author")).toString());
                    String topicDateText = json.getString("abbr_title");
                    topicDateText = Display.formatThaiDate(topicDateText);
                    responseDate.setText(topicDateText);
                    // Only real topic rows carry votes. The placeholder row from an empty result
                    // has none, so its vote and comment icons and its author line are hidden.
                    if (json.has("votes")) {
                        vote.setText(json.getString("votes"));
                        comment.setText(json.getString("comments"));
                    } else {
                        ((TopicViewHolder) viewHolder).cardView
                                .findViewById(R.id.image_vote)
                                .setVisibility(View.GONE);
                        ((TopicViewHolder) viewHolder).cardView
                                .findViewById(R.id.image_comment)
                                .setVisibility(View.GONE);
                        topicAuthorView.setVisibility(View.GONE);
                    }
                    // The icon class string is first mapped to a number, then to a drawable. An
                    // unknown class, including the placeholder's empty string, leaves the number
                    // at -1 and the image unchanged.
                    String iconClass = json.getString("icon_topic");
                    int iconClassInt = -1;
                    switch (iconClass) {
                        case "icon-mini-posttype icon-mini-posttype-chat":
                            iconClassInt = 0;
                            break;
                        case "icon-mini-posttype icon-mini-posttype-poll":
                            iconClassInt = 1;
                            break;
                        case "icon-mini-posttype icon-mini-posttype-que":
                            iconClassInt = 2;
                            break;
                        case "icon-mini-posttype icon-mini-posttype-review":
                            iconClassInt = 3;
                            break;
                        case "icon-mini-posttype icon-mini-posttype-news":
                            iconClassInt = 4;
                            break;
                        case "icon-mini-posttype icon-mini-posttype-shop":
                            iconClassInt = 5;
                            break;
                    }
                    switch (iconClassInt) {
                        case 0:
                            icon.setImageResource(R.drawable.topic_type_chat);
                            break;
                        case 1:
                            icon.setImageResource(R.drawable.topic_type_poll);
                            break;
                        case 2:
                            icon.setImageResource(R.drawable.topic_type_question);
                            break;
                        case 3:
                            icon.setImageResource(R.drawable.topic_type_star);
                            break;
                        case 4:
                            icon.setImageResource(R.drawable.topic_type_news);
                            break;
                        case 5:
                            icon.setImageResource(R.drawable.topic_type_shopping);
                            break;
                    }
                } catch (Exception e) {
                    MyApplication.showError(e, "088");
                }
                // Entrance animation, default off. The padding row returned from inside the try,
                // so only topic cards get here.
                if (MyApplication.settings.getBoolean("enable_recycler_animation", false)) {
                    if (position > lastAnimatedPosition) {
                        Animation animation = AnimationUtils
                                .loadAnimation(ProfileTopicsFragment.this.getActivity(),
                                        R.anim.up_from_bottom);
                        ((TopicViewHolder) viewHolder).cardView
                                .startAnimation(animation);
                        lastAnimatedPosition = position;
                    }
                }
            }

            /**
             * Without a header view every row is a topic card (type 1); with one, only position 0
             * is the header (type 0).
             */
            public int getItemViewType(int position) {
                if (headerView == null) {
                    return 1;
                } else {
                    return position == 0 ? 0 : 1;
                }
            }

            /**
             * Each card's click handler marks the row as read on screen and opens the topic in
             * Display.
             */
            public class TopicViewHolder extends RecyclerView.ViewHolder implements
                    View.OnClickListener {
                public CardView cardView;

                public TopicViewHolder(CardView card) {
                    super(card);
                    cardView = card;
                    cardView.setOnClickListener(this);
                }

                public void onClick(View v) {
                    // The layout position indexes topicsJson directly, because the padding row
                    // occupies index 0 in both.
                    int position = topicsRecyclerView.getChildLayoutPosition(v);
                    TextView title = v.findViewById(R.id.topic_name);
                    title.setTextColor(MainActivity.disabledTagColor);
                    if (v.findViewById(R.id.comment_diff).getVisibility() == View.VISIBLE) {
                        v.findViewById(R.id.comment_diff).setVisibility(View.GONE);
                    }
                    try {
                        JSONObject json = topicsJson.getJSONObject(position);
                        // The placeholder row has no topic_id, so clicking it only greys the
                        // title.
                        if (!json.has("topic_id")) {
                            return;
                        }
                        Intent intent = new Intent(ProfileTopicsFragment.this.getActivity(), Display.class);
                        intent.putExtra("topic_id", json.getString("topic_id"));
                        intent.putExtra("title", json.getString("disp_topic"));
                        if (json.has("comment_no")) {
                            // Builds the comment anchor Display should scroll to. comment_no "5"
                            // with reply_no "2" gives "comment5-2"; a missing or empty reply_no
                            // gives "comment5".
                            String scroll = String.format("comment%s%s",
                                    json.getString("comment_no"),
                                    (!json.has("reply_no") || json.getString("reply_no")
                                            .equals("")) ? ""
                                            : "-" + json.getString("reply_no")
                            );
                            intent.putExtra("scroll", scroll);
                        }
                        // The card and title are paired with the shared-element names
                        // "transition_background" and "transition_title" for the transition into
                        // Display.
                        android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(ProfileTopicsFragment.this.getActivity(),
                                Pair.create(cardView, "transition_background"),
                                Pair.create(v.findViewById(R.id.topic_name),
                                        "transition_title"));
                        MyApplication.startActivityRespectingAnimation(ProfileTopicsFragment.this.getActivity(), intent, options.toBundle());
                    } catch (Exception e) {
                        MyApplication.showError(e, "087");
                    }
                }
            }

            class LoadingViewHolder extends RecyclerView.ViewHolder {
                LoadingViewHolder(View view) {
                    super(view);
                }
            }
        }

        /**
         * Fetches one page off the main thread. Failures become toasts through publishProgress,
         * and the rows are appended on the main thread in onPostExecute.
         */
        class TopicsLoadTask extends AsyncTask<String, String, String> {
            int requestedPage;

            /**
             * The page number is fixed when the task is created, so the request always uses the
             * value page had at that time.
             */
            TopicsLoadTask(int page) {
                requestedPage = page;
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    if (hasMore) {
                        // Example: page 2 with first id 100 and last id 200 appends
                        // "&p=2&ftid=100&ltid=200". Ids of 0 are left out.
                        String data = MainActivity.fetchUrl(strings[0] + String.format("&p=%s%s%s", requestedPage,
                                firstTopicId == 0 ? "" : ("&ftid=" + String.valueOf(firstTopicId)),
                                lastTopicId == 0 ? "" : ("&ltid=" + String.valueOf(lastTopicId))));
                        // An empty response is reported with a toast but still returned, and
                        // onPostExecute treats "" as no data.
                        if (data.equals("")) {
                            this.publishProgress("Connection failed");
                        }
                        return data;
                    } else {
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception message is shown when there is one; otherwise the shared
                    // connection error text.
                    String error = e.getMessage();
                    if (error != null) {
                        this.publishProgress(error);
                    } else {
                        this.publishProgress(MyApplication.connectionErrorText);
                    }
                    return "";
                }
            }

            @Override
            protected void onProgressUpdate(String... msg) {
                MyApplication.showShortToast(msg[0]);
                return;
            }

            @Override
            protected void onPostExecute(String data) {
                // Checked for null because onDestroyView may have cleared it before the load finished.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // With no data the refresh spinner stops, the loading flag clears and page is left
                // unchanged, so the next attempt asks for the same page.
                if (data.equals("")) {
                    if (scrollListener != null) {
                        scrollListener.loading = false;
                    }
                    return;
                }
                try {
                    JSONObject json = new JSONObject(data);
                    // A null first_id means the member has nothing here. A single placeholder row
                    // is appended and paging stops.
                    if (json.isNull("first_id")) {
                        JSONObject placeholderTopic = new JSONObject();
                        placeholderTopic.put("disp_topic", "ไม่มี");
                        placeholderTopic.put("author", "");
                        placeholderTopic.put("abbr_title", "");
                        placeholderTopic.put("icon_topic", "");
                        topicsJson.put(placeholderTopic);
                        topicsAdapterRef.notifyDataSetChanged();
                        hasMore = false;
                    } else {
                        // When page equals max_page the list is complete. For example, max_page 3
                        // and page 3 set hasMore to false, and later tasks fetch nothing.
                        if (json.getInt("max_page") == json.getInt("page")) {
                            hasMore = false;
                        }
                        firstTopicId = json.getInt("first_id");
                        lastTopicId = json.getInt("last_id");
                        JSONArray topics = json.getJSONArray("result");
                        // On your own profile, each loaded topic is logged to history with its
                        // comment count. Later lists can then compare that count against new ones.
                        boolean isOwnProfile = memberId.equals(MyApplication.settings.getString("user_id", ""));
                        for (int i = 0; i < topics.length(); i++) {
                            JSONObject item = topics.getJSONObject(i);
                            if (isOwnProfile) {
                                MyApplication.logTopicHistory(item.getString("topic_id"),
                                        item.getString("disp_topic"),
                                        item.getString("comments"), true);
                            }
                            topicsJson.put(item);
                            // Each row is announced as it is appended, at the index length minus
                            // one.
                            topicsAdapterRef.notifyItemInserted(topicsJson.length() - 1);
                        }

                    }
                    // page advances only when parsing finished without an exception, including the
                    // empty-result case. A failed parse jumps to the catch, so the same page is
                    // asked for again.
                    page++;
                } catch (Exception e) {
                    MyApplication.showError(e, "089");
                }
            }
        }
    }

    /**
     * Holds the fields pulled from the profile HTML. It fills its views through populateProfile
     * and carries the fields across re-creation in a nested bundle.
     */
    public static class ProfileInfoFragment extends Fragment {
        /**
         * sex stays null until a load completes and serves as the loaded flag: onActivityCreated fetches
         * only while it is null, and populateProfile draws nothing while it is null.
         */
        String oldName = "", sex, birthDate, point = "", bloggangUrl = "", bloggangDisplay = "", desc = "", memberIdArg = "";
        /**
         * progressBar is shown when a ProfileLoadTask is created and hidden at the start of every
         * populateProfile call. profileActivity is set in onActivityCreated. savedState is filled
         * by onCreate or onSaveInstanceState and applied in onResume.
         */
        ProgressBar progressBar;
        JSONArray stickers = new JSONArray();
        boolean stickersLoaded = false;
        Profile profileActivity;
        private View infoView;
        private Bundle savedState = null;

        public static ProfileInfoFragment newInstance(String mid) {
            ProfileInfoFragment f = new ProfileInfoFragment();
            Bundle args = new Bundle();
            args.putString("mid", mid);
            f.setArguments(args);
            return f;
        }

        /**
         * Releases the sticker bitmaps before calling super.
         */
        public void onDestroy() {
            // Each child of the sticker grid is a LinearLayout built in populateProfile. Its image
            // children have their bitmaps cleared so they stop holding them once the fragment is
            // gone.
            if (infoView != null) {
                GridLayout parent = infoView.findViewById(R.id.sticker_parent);
                for (int i = 0; i < parent.getChildCount(); i++) {
                    LinearLayout sticker = (LinearLayout) parent.getChildAt(i);
                    for (int j = 0; j < sticker.getChildCount(); j++) {
                        if (sticker.getChildAt(j) instanceof ImageView) {
                            ((ImageView) sticker.getChildAt(j)).setImageBitmap(null);
                        }
                    }
                }
            }
            super.onDestroy();
        }

        /**
         * Restores the fields from savedState, when present, and redraws.
         */
        public void onResume() {
            super.onResume();
            // savedState is set by onCreate after re-creation and also by onSaveInstanceState.
            // Either way, the next resume reapplies the fields and redraws. A sticker string that
            // fails to parse shows "084" and leaves stickers unchanged.
            if (savedState != null) {
                oldName = savedState.getString("old_name");
                sex = savedState.getString("sex");
                birthDate = savedState.getString("birth_date");
                point = savedState.getString("point");
                bloggangUrl = savedState.getString("bloggang_url");
                bloggangDisplay = savedState.getString("bloggang_display");
                desc = savedState.getString("desc");
                try {
                    stickers = new JSONArray(savedState.getString("sticker"));
                } catch (Exception e) {
                    MyApplication.showError(e, "084");
                }
                populateProfile();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            infoView = inflater.inflate(R.layout.profile_detail, container, false);
            progressBar = infoView.findViewById(R.id.progress);
            // The scroll view shares the lv_TopicList id with the topic pages, so the activity's
            // header logic finds it on this page too.
            ObservableScrollView scrollView = infoView.findViewById(R.id.lv_TopicList);
            Activity activity = getActivity();
            if (activity instanceof ObservableScrollViewCallbacks && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
                scrollView.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
                scrollView.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
            }
            return infoView;
        }

        /**
         * Hides the progress bar first, even when it then returns early. Nothing is drawn while
         * sex is null, while the view is gone or while the fragment is detached. Optional rows are
         * revealed only when their field is non-empty.
         */
        public void populateProfile() {
            progressBar.setVisibility(View.GONE);
            if (sex == null || infoView == null || getActivity() == null) {
                return;
            }
            try {
                TextView memberIdView = infoView.findViewById(R.id.member_id);
                memberIdView.setText(getArguments().getString("mid"));
                memberIdView.setOnClickListener(new CopyMidClickListener(this));
                if (!oldName.equals("")) {
                    infoView.findViewById(R.id.old_name_container).setVisibility(View.VISIBLE);
                    ((TextView) infoView.findViewById(R.id.old_name)).setText(oldName);
                }
                ((TextView) infoView.findViewById(R.id.sex)).setText(sex);
                ((TextView) infoView.findViewById(R.id.birth_date)).setText(birthDate);
                // The Facebook link is not scraped. It is read from the activity, which took it
                // from the intent or friend_table.
                String facebookUrl = profileActivity.facebookUrl, facebookName = profileActivity.facebookName;
                if (!facebookUrl.equals("")) {
                    infoView.findViewById(R.id.facebook_container).setVisibility(View.VISIBLE);
                    TextView facebook = infoView.findViewById(R.id.facebook);
                    facebook.setPaintFlags(facebook.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    facebook.setText(facebookName);
                    facebook.setOnClickListener(new OpenUrlClickListener(this, (!facebookUrl.contains("https://") & !facebookUrl.contains("http://")) ? "https://m.facebook.com" + facebookUrl : facebookUrl));
                }
                if (!bloggangUrl.equals("")) {
                    infoView.findViewById(R.id.bloggang_container).setVisibility(View.VISIBLE);
                    TextView bloggang = infoView.findViewById(R.id.bloggang);
                    bloggang.setPaintFlags(bloggang.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    bloggang.setText(bloggangDisplay);
                    String url = bloggangUrl;
                    bloggang.setOnClickListener(new ProfileLinkClickListener(this, url));
                }
                if (!point.equals("")) {
                    infoView.findViewById(R.id.point_container).setVisibility(View.VISIBLE);
                    ((TextView) infoView.findViewById(R.id.point)).setText(point);
                }
                GridLayout stickerContainer = infoView.findViewById(R.id.sticker_parent);
                // Stickers are built only into an empty grid, so repeated populateProfile calls
                // from resume or reload do not add them twice.
                if (stickers.length() > 0 && stickerContainer.getChildCount() == 0) {
                    infoView.findViewById(R.id.sticker_container).setVisibility(View.VISIBLE);
                    for (int i = 0; i < stickers.length(); i++) {
                        try {
                            JSONObject sticker = stickers.getJSONObject(i);
                            LinearLayout stickerLayout = new LinearLayout(getActivity());
                            ImageView stickerImage = new ImageView(getActivity());
                            MainActivity.AnimatedImageTask animatedImageTask = new MainActivity.AnimatedImageTask(stickerImage, getActivity().getApplicationContext(), 100);
                            animatedImageTask.executeOnExecutor(MainActivity.threadPool, sticker.getString("url"));
                            stickerLayout.addView(stickerImage);
                            // addView has already given the image default layout params, which is
                            // why they can be read and widened here. The width is 15% of the
                            // screen, so a 1080 px screen gives 162 px, and adjustViewBounds
                            // scales the height to match.
                            ViewGroup.LayoutParams layoutParams = stickerImage.getLayoutParams();
                            layoutParams.width = (int) (MainActivity.screenWidth * 0.15);
                            stickerImage.setAdjustViewBounds(true);
                            String alt = sticker.getString("alt2");
                            String title = sticker.getString("title");
                            String url = sticker.getString("url");
                            stickerLayout.setOnClickListener(new ProfileActionClickListener(this, url, alt, title));
                            stickerLayout.setOrientation(LinearLayout.VERTICAL);
                            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                            params.setMargins(0, 0, 10, 0);
                            stickerLayout.setLayoutParams(params);
                            stickerLayout.setGravity(Gravity.CENTER);
                            stickerContainer.addView(stickerLayout);
                        } catch (Exception e) {
                            MyApplication.showError(e, "085");
                            break;
                        }
                    }
                }
                if (!desc.equals("")) {
                    infoView.findViewById(R.id.desc_container).setVisibility(View.VISIBLE);
                    ((TextView) infoView.findViewById(R.id.desc)).setText(desc);
                }
                // The scroll view is made visible at the end of a fill that did not throw; an
                // exception skips this step.
                infoView.findViewById(R.id.lv_TopicList).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                MyApplication.showError(e, "086");
            }
        }

        /**
         * The fields go into a nested bundle under "Statekey", the same key that onCreate reads back.
         */
        public void onSaveInstanceState(Bundle outState) {
            // Stickers are stored as JSON text. sex may be stored as null, which keeps its "not
            // loaded yet" meaning after restore. Setting savedState here also makes the next
            // onResume reapply these values.
            super.onSaveInstanceState(outState);
            savedState = new Bundle();
            savedState.putString("old_name", oldName);
            savedState.putString("sex", sex);
            savedState.putString("birth_date", birthDate);
            savedState.putString("point", point);
            savedState.putString("bloggang_url", bloggangUrl);
            savedState.putString("bloggang_display", bloggangDisplay);
            savedState.putString("desc", desc);
            savedState.putString("sticker", stickers.toString());
            outState.putBundle("Statekey", savedState);
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null)
                return;
            // The nested state was stored with putBundle, and a Bundle is Parcelable, so
            // getParcelable reads it back.
            savedState = savedInstanceState.getParcelable("Statekey");
        }

        /**
         * Starts a fetch while nothing is loaded, or redraws from fields already held.
         * profileActivity is assigned after execute, but onPostExecute runs later on the main
         * thread, so it is set by the time the task uses it.
         */
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            memberIdArg = getArguments().getString("mid");
            if (sex == null) {
                ProfileLoadTask task = new ProfileLoadTask();
                task.execute("https://pantip.com/profile/" + memberIdArg);
            } else {
                populateProfile();
            }
            profileActivity = (Profile) getActivity();
        }

        /**
         * Created on the main thread, so the constructor can show the progress bar directly.
         */
        private class ProfileLoadTask extends AsyncTask<String, String, String> {
            ProfileLoadTask() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    String data = MainActivity.fetchUrl(strings[0]);
                    if (data.equals("")) {
                        this.publishProgress("Connection failed");
                    }
                    return data;
                } catch (Exception e) {
                    e.printStackTrace();
                    String error = e.getMessage();
                    if (error != null) {
                        this.publishProgress(error);
                    } else {
                        this.publishProgress(MyApplication.connectionErrorText);
                    }
                    return "";
                }
            }

            @Override
            protected void onProgressUpdate(String... msg) {
                MyApplication.showShortToast(msg[0]);
                return;
            }

            @Override
            protected void onPostExecute(String data) {
                // With no data, populateProfile is not called. The progress bar stays visible and
                // sex stays null, so a later onActivityCreated fetches again.
                if (data.equals("")) {
                    return;
                }
                // The name is taken from the page only when the caller passed none. The lazy
                // DOTALL group captures the text between the h3 tag and the avatar div.
                if (!profileActivity.getIntent().hasExtra("username")) {
                    Pattern mNamePattern = Pattern.compile("<h3>\n?\t*(.*?)\t*<div class=\"display-post-avatar\">", Pattern.DOTALL);
                    Matcher mNameMatcher = mNamePattern.matcher(data);
                    if (mNameMatcher.find()) {
                        // The text is unescaped twice, so doubly escaped markup comes out plain:
                        // "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;" and then "<b>".
                        String name = Html.fromHtml(Html.fromHtml(mNameMatcher.group(1)).toString()).toString();
                        name = name.replace("\t", "");
                        profileActivity.titleView.setText(name);
                        profileActivity.titleView.setSelected(true);
                    }
                }
                // Likewise, the avatar is taken from the page only when none was passed. The image
                // loads into the same avatar and background views as in onCreate, and the address
                // is kept for saveFriend.
                if (!profileActivity.getIntent().hasExtra("avatar")) {
                    Pattern avatarPattern = Pattern.compile("<img class=\"big-avatar\" src=\"(.*?)\"", Pattern.DOTALL);
                    Matcher avatarMatcher = avatarPattern.matcher(data);
                    if (avatarMatcher.find()) {
                        MainActivity.BackgroundImageTask task = new MainActivity.BackgroundImageTask(profileActivity.avatarView, (ImageView) profileActivity.findViewById(R.id.profile_background), profileActivity, 100);
                        task.executeOnExecutor(MainActivity.threadPool, avatarMatcher.group(1));
                        profileActivity.avatarUrl = avatarMatcher.group(1);
                    }
                }
                // The former name sits in a title attribute with a fixed label; its entities are
                // unescaped.
                Pattern oldNamePattern = Pattern.compile("title=\"นามแฝงเก่า: (.*?)\"", Pattern.DOTALL);
                Matcher oldNameMatcher = oldNamePattern.matcher(data);
                if (oldNameMatcher.find()) {
                    oldName = Html.fromHtml(oldNameMatcher.group(1)).toString();
                }
                Pattern miscPattern = Pattern.compile("<div class=\"profile-bio small-txt-fixed\">\\r?\\n\\t*<span>เพศ: (\\S+)</span>&nbsp;&nbsp;&nbsp;&nbsp;\\r?\\n?\\t*<span>เกิดเมื่อ:  (.+?)</span>", Pattern.DOTALL);
                Matcher miscMatcher = miscPattern.matcher(data);
                // When the bio block is not found, both fields get the fixed fallback text. Either
                // way sex becomes non-null, so populateProfile will draw.
                if (miscMatcher.find()) {
                    sex = miscMatcher.group(1);
                    birthDate = miscMatcher.group(2);
                } else {
                    sex = "ไม่ระบุ";
                    birthDate = "ไม่ระบุ";
                }
                Pattern pointPattern = Pattern.compile("<span class=\"stat-number\">(.*?)</span>", Pattern.DOTALL);
                Matcher pointMatcher = pointPattern.matcher(data);
                // Only the first stat-number span on the page is taken as the point value.
                if (pointMatcher.find()) {
                    point = pointMatcher.group(1);
                }
                Pattern bloggangPattern = Pattern.compile("<a class=\"small-txt dohoverline\" href=\"(.*?)\" target=\"_blank\"><span class=\"icon-memberbadge-mini icon-memberbadge-bloggang\"></span>(.*?)</a>", Pattern.DOTALL);
                Matcher bloggangMatcher = bloggangPattern.matcher(data);
                if (bloggangMatcher.find()) {
                    // The blog link is kept unless its text equals the fixed string compared here;
                    // a link with that text is skipped.
                    if (!bloggangMatcher.group(2).equals("สมัคร Bloggang")) {
                        bloggangDisplay = bloggangMatcher.group(2);
                        bloggangUrl = bloggangMatcher.group(1);
                    }
                }
                Pattern descPattern = Pattern.compile("<p class=\"profile-desc\">\\r?\\n?\\s*(.+?)</p>", Pattern.DOTALL);
                Matcher descMatcher = descPattern.matcher(data);
                if (descMatcher.find()) {
                    desc = Html.fromHtml(descMatcher.group(1)).toString();
                }

                // Old stickers are dropped before parsing, so a reload replaces the list instead
                // of adding to it.
                if (stickers.length() > 0) {
                    stickers = new JSONArray();
                }

                Pattern stickerPattern = Pattern.compile("<img src=\"(\\S+)\" class=\"sticker\" alt=\"(.*?)\" title=\"(.*?)\"/>", Pattern.DOTALL);
                String alt, title;
                try {
                    Matcher stickerMatcher = stickerPattern.matcher(data);
                    while (stickerMatcher.find()) {
                        // The title attribute is split on " - ". For "A B C D - X - Y", alt2 is "A
                        // B C D", alt is "A B C" (its first three words) and title is "X - Y". A
                        // title with no " - " makes index 1 throw; the catch ends the loop,
                        // keeping the stickers found so far.
                        String[] titleArray = stickerMatcher.group(3).split(" - ");
                        title = titleArray[1];
                        if (titleArray.length > 2) {
                            title = "";
                            for (int i = 1; i < titleArray.length; i++) {
                                if (i > 1) {
                                    title += " - ";
                                }
                                title += titleArray[i];
                            }
                        }
                        alt = titleArray[0];
                        // Shorten the alt text to its first three words
                        String[] altWords = titleArray[0].split(" ");
                        if (altWords.length > 3) {
                            alt = String.format("%s %s %s", altWords[0], altWords[1], altWords[2]);
                        }
                        JSONObject sticker = new JSONObject();
                        sticker.put("url", stickerMatcher.group(1));
                        sticker.put("alt", alt);
                        sticker.put("alt2", titleArray[0]);
                        sticker.put("title", title);
                        stickers.put(sticker);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Drawn only after every field, including sex, has been set above.
                populateProfile();
            }
        }
    }

    /**
     * An inner class because the fragment addresses are built from the activity's profileId. Its
     * field initializers run when the adapter is constructed, after profileId is set. Both the t
     * and _ parameters get a value from generateUniqueId.
     */
    public class ProfilePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        ProfileTopicsFragment myBookmarksFragment = ProfileTopicsFragment
                .newInstance("https://pantip.com/profile/me/ajax_my_bookmarks?type=bookmarks&mid=" + profileId + "&t=" + MainActivity.generateUniqueId() + "&_=" + MainActivity.generateUniqueId()
                        , profileId);
        ProfileTopicsFragment myTopicsFragment = ProfileTopicsFragment
                .newInstance("https://pantip.com/profile/me/ajax_my_topic?type=topic&mid=" + profileId + "&t=" + MainActivity.generateUniqueId() + "&_=" + MainActivity.generateUniqueId()
                        , profileId);
        ProfileTopicsFragment myCommentsFragment = ProfileTopicsFragment
                .newInstance("https://pantip.com/profile/me/ajax_my_comment?type=comment&mid=" + profileId + "&t=" + MainActivity.generateUniqueId() + "&_=" + MainActivity.generateUniqueId()
                        , profileId);

        public ProfilePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            // Assigns the outer profileInfoFragment field, so each adapter instance creates its
            // own; getItem(0) returns it.
            profileInfoFragment = ProfileInfoFragment.newInstance(profileId);
        }

        /**
         * Returns the fragment instances this adapter holds, and currentFragment() uses the same
         * instances. Any index outside 0 to 3 falls back to the info page.
         */
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return profileInfoFragment;
                case 1:
                    return myBookmarksFragment;
                case 2:
                    return myTopicsFragment;
                case 3:
                    return myCommentsFragment;
                default:
                    return profileInfoFragment;
            }
        }

        /**
         * Must match the cases handled by getItem and getPageTitle; updateOtherFragments also loops up to this
         * count.
         */
        public int getCount() {
            return 4;
        }

        /**
         * The tab titles come from string resources in getItem's order; positions outside 0 to 3
         * get null.
         */
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.txt_info);
                case 1:
                    return getString(R.string.txt_tab_fav);
                case 2:
                    return getString(R.string.txt_tab_own);
                case 3:
                    return getString(R.string.txt_tab_rep);
                default:
                    return null;
            }
        }
    }
}
