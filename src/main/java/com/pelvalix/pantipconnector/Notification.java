/*
 * Shows followed-topic notifications and their settings in a two-page ViewPager: page 0 is the
 * single NotificationListFragment held in listFragment, and page 1 is a settings fragment. The
 * list fragment reads notification_table into the static notifications array. Its adapter renders
 * rows from that array, and onContextItemSelected uses it to find which topic to unfollow before
 * asking listFragment to reload. Each reload also writes the unread totals to the shared settings
 * and the launcher badge. The options button toggles between the pages, while Up and Back return
 * from settings to the list before they leave the activity.
 */
package com.pelvalix.pantipconnector;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends android.support.v7.app.AppCompatActivity {
    int pageScrollOffset;
    MenuItem optionsItem; //the button on the action bar to open the options
    ViewPager viewPager;
    NotificationPagerAdapter pagerAdapter;
    /**
     * Static, so it is shared by every instance and outlives the activity. loadNotifications
     * replaces it with a new array on each call, and both the adapter and onContextItemSelected
     * index into it directly.
     */
    static JSONArray notifications = new JSONArray();
    /**
     * Set to this in onCreate; finish passes it to the exit transition.
     */
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * Created once by the pager adapter and returned for page 0, so it is the same fragment the
     * pager shows and the one onContextItemSelected reloads.
     */
    NotificationListFragment listFragment;
    private FirebaseAnalytics analytics;
    int selectedTab;
    public static class NotificationSettingsFragment extends Fragment{
        public static NotificationSettingsFragment newInstance(){
            return new NotificationSettingsFragment();
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_notification_settings, container, false);

            // Each switch is set from its stored flag before its listener is attached, so
            // restoring the state does not fire the listener. The two turn-on switches default to
            // off; the others default to on.
            SwitchCompat switch_on = (SwitchCompat) rootView.findViewById(R.id.switch_turn_on);
            switch_on.setChecked(MyApplication.settings.getBoolean("turn_on_notification", false));
            switch_on.setOnCheckedChangeListener(new NotificationToggleListener(this));

            SwitchCompat switch_on_pantip = (SwitchCompat) rootView.findViewById(R.id.switch_turn_on_pantip);
            switch_on_pantip.setChecked(MyApplication.settings.getBoolean("turn_on_notification_pantip", false));
            switch_on_pantip.setOnCheckedChangeListener(new PantipNotificationToggleListener(this));

            SwitchCompat switch_sound = (SwitchCompat) rootView.findViewById(R.id.switch_sound);
            switch_sound.setChecked(MyApplication.settings.getBoolean("notification_sound", true));
            switch_sound.setOnCheckedChangeListener(new NotificationSoundToggleListener(this));

            SwitchCompat switch_vibrate = (SwitchCompat) rootView.findViewById(R.id.switch_vibrate);
            switch_vibrate.setChecked(MyApplication.settings.getBoolean("notification_vibrate", true));
            switch_vibrate.setOnCheckedChangeListener(new VibrateToggleListener(this));

            RadioButton realTimeButton = (RadioButton)rootView.findViewById(R.id.push);
            RadioButton fifteenMinutesButton = (RadioButton)rootView.findViewById(R.id.fifthteenminutes);
            // notify_freq is stored in milliseconds and defaults to 900000 (15 minutes). Each
            // known value checks its button, e.g. 1800000 is 30 minutes and 14400000 is 4 hours;
            // any other value leaves no button checked.
            int storedNotifyFreq = (int) MyApplication.settings.getLong("notify_freq", 900000);
            switch(storedNotifyFreq){
                case 0: realTimeButton.setChecked(true); break;
                case 300000: ((RadioButton)rootView.findViewById(R.id.fiveminutes)).setChecked(true); break;
                case 900000: (fifteenMinutesButton).setChecked(true); break;
                case 1800000: ((RadioButton)rootView.findViewById(R.id.half_hour)).setChecked(true); break;
                case 3600000: ((RadioButton)rootView.findViewById(R.id.hour)).setChecked(true); break;
                case 7200000: ((RadioButton)rootView.findViewById(R.id.twohour)).setChecked(true); break;
                case 14400000: ((RadioButton)rootView.findViewById(R.id.fourhour)).setChecked(true); break;
            }

            // Without playServicesInstalled, real-time push is unavailable: the button is disabled and the
            // hint is shown. A saved 0 is moved to 15 minutes and written back at once.
            if(!MyApplication.playServicesInstalled){
                realTimeButton.setEnabled(false);
                realTimeButton.setClickable(false);
                ((TextView)rootView.findViewById(R.id.gps_need)).setVisibility(View.VISIBLE);
                if(storedNotifyFreq == 0){
                    fifteenMinutesButton.setChecked(true);
                    MyApplication.settingsEditor.putLong("notify_freq", 900000);
                    MyApplication.settingsEditor.apply();
                }
            }

            RadioGroup freq = (RadioGroup)rootView.findViewById(R.id.radio_group_freq);
            // The listener is attached only after the buttons are set, including the fallback to
            // 15 minutes, so restoring the saved choice does not fire it.
            freq.setOnCheckedChangeListener(new NotifyFrequencyListener(this));
            return rootView;
        }
    }
    public static class NotificationListFragment extends Fragment{
        public NotificationAdapter adapter;
        public static NotificationListFragment newInstance(){
            NotificationListFragment listFragment = new NotificationListFragment();
            return listFragment;
        }
        @Override
        public void onPause() {
            super.onPause();
        }
        @Override
        public void onResume() {
            super.onResume();
            //clear android's notification in the notification bar
            NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted to the status bar, then the list is
            // rebuilt from the table.
            notificationManager.cancelAll();

            // Runs on every resume, so the rows and counters are recomputed each time the page
            // returns to the foreground.
            loadNotifications();
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
            adapter = new NotificationAdapter(getActivity());
            ListView list = (ListView)rootView.findViewById(R.id.lv_notification);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new NotificationItemClickListener(this));
            //Menu for clear notification in the list
            list.setOnCreateContextMenuListener(new NotificationContextMenuListener(this));

            // The first load has to come after the adapter is created, because loadNotifications
            // ends with adapter.notifyDataSetChanged; onResume then loads again.
            loadNotifications();
            return rootView;
        }
        public class NotificationAdapter extends BaseAdapter{
            private final Context context;
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public boolean hasStableIds(){
                return true;
            }
            NotificationAdapter(Context context){
                this.context = context;
            }

            @Override
            public int getCount() {
                return notifications.length();
            }

            @Override
            public Object getItem(int position) {
                try {
                    // Out-of-range positions raise JSONException, which turns into a null item
                    // instead of an exception.
                    return notifications.getJSONObject(position);
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notify_item, parent, false);
                try {
                    JSONObject topic = notifications.getJSONObject(position);
                    TextView topic_name = (TextView) rowView.findViewById(R.id.topic_name);
                    TextView count = (TextView) rowView.findViewById(R.id.count);

                    String name = topic.getString("topic_name");

                    // Only rows with new comments carry "count"; without it, the count view keeps
                    // the visibility set by its layout.
                    if(topic.has("count")){
                        count.setVisibility(View.VISIBLE);
                        count.setText(String.valueOf(topic.getInt("count")));
                    }

                    //set text
                    topic_name.setText(name);
                } catch (Exception e) {
                    // A malformed row is logged and still returned as a row, with whatever text
                    // was set before the failure.
                    e.printStackTrace();
                }

                return rowView;
            }
            @Override
            public boolean isEmpty(){
                if(notifications == null || notifications.length() == 0)
                    return true;
                return false;
            }
        }
        public void loadNotifications(){
            // A fresh array on every call, so rows never pile up across reloads.
            notifications = new JSONArray();
            // Reads at most 500 rows, with columns in the order topic_id, title, count1, count2;
            // the cursor indices 0 to 3 below depend on this order.
            String sql = String.format("SELECT %s, %s, %s, %s FROM %s LIMIT 500", "topic_id"
                    , "title", "count1", "count2", "notification_table");
            Cursor cursor = MyApplication.database.rawQuery(sql, null);
            try {
                if(cursor.getCount() == 0){
                    //for the case when the notification list is empty, make it display "no message here"
                    JSONObject placeholderRow = new JSONObject();
                    placeholderRow.put("topic_id", "");
                    placeholderRow.put("topic_name", "ไม่มี");
                    notifications.put(placeholderRow);
                    MyApplication.settingsEditor.putInt("new_topic_count", 0);
                    MyApplication.settingsEditor.putInt("known_notification_count", 0 + MyApplication.settings.getInt("new_message_count", 0));
                    MyApplication.settingsEditor.apply();
                }
                else{
                    cursor.moveToFirst();
                    int total = 0;
                    while (!cursor.isAfterLast()) {
                        JSONObject row = new JSONObject();
                        row.put("topic_id", cursor.getString(0));
                        row.put("topic_name", cursor.getString(1));
                        // diff is count2 minus count1. E.g. count1 10 and count2 13 give a count
                        // of 3 and scroll "comment11"; when diff is 0, no count is shown and
                        // scroll is "comment10".
                        int diff = cursor.getInt(3) - cursor.getInt(2);
                        // total adds every diff, including negative ones, while only positive
                        // diffs are shown as counts.
                        total += diff;
                        if(diff > 0){
                            row.put("count", diff);
                        }
                        row.put("scroll", String.format("comment%s", (cursor.getInt(2) + (diff > 0 ? 1 : 0))));
                        notifications.put(row);
                        cursor.moveToNext();
                    }
                    MyApplication.settingsEditor.putInt("new_topic_count", total);
                    // E.g. a total of 3 with 2 stored new messages gives a
                    // known_notification_count of 5.
                    MyApplication.settingsEditor.putInt("known_notification_count", total + MyApplication.settings.getInt("new_message_count", 0));
                    MyApplication.settingsEditor.apply();
                    //badge icon
                    MyApplication.setBadgeCount(getActivity(), MyApplication.settings.getInt("new_message_count", 0) + MyApplication.settings.getInt("new_topic_count", 0));
                }
            }
            catch(Exception ex){
                // An exception stops the loop; rows read so far stay in the array, but the
                // counters and badge are not written.
                ex.printStackTrace();
            }
            finally {
                if(cursor != null)
                    cursor.close();
            }
            // Runs even after a failure, so the list shows whatever rows were built.
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void finish(){
        super.finish();
        MainActivity.applyTransitionAnimation(activity, false);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get the info on which item was selected
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Group 0 is the delete entry. info.position indexes notifications directly, and that
            // row's topic_id is passed to unfollowTopic before listFragment rebuilds the list.
            if (item.getGroupId() == 0) { // 0 is for Delete
                //delete the topic with match topic_id
                JSONObject topic_obj = notifications.getJSONObject(info.position);
                MyApplication.unfollowTopic(topic_obj.getString("topic_id"), getApplicationContext());
                listFragment.loadNotifications();
            }
        } catch (Exception ex) {
            // Any failure, such as menu info of another type or a missing row, returns false and
            // leaves the selection unhandled.
            return false;
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.notification_options){
            // The options button flips between the list (0) and the settings page (1).
            if(viewPager.getCurrentItem() == 0){
                viewPager.setCurrentItem(1);
            }
            else{
                viewPager.setCurrentItem(0);
            }
            return true;
        }
        else if(itemId == android.R.id.home){
            // Up on the list closes the activity, using finishAfterTransition from Lollipop on; on
            // settings it only returns to the list. Either way the item then goes to super instead
            // of being consumed here.
            if(viewPager.getCurrentItem() == 0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                }
                else {
                    finish();
                }
            }
            else{
                viewPager.setCurrentItem(0);
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        optionsItem = menu.findItem(R.id.notification_options);
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        //handle the back key
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            // Back on the settings page returns to the list and is consumed; on the list it falls
            // through to the default handling.
            if(viewPager.getCurrentItem() == 1){
                viewPager.setCurrentItem(0);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.applyTheme(this);
        activity = this;

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        //prepare for swipe back functionality
        SwipeBack swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_notification);
        // When createSwipeBack returns null, no move-event filter is installed.
        if(swipeBack != null){
            swipeBack.setOnInterceptMoveEventListener(new NotificationSwipeFilter(this));
        }

        android.support.v7.widget.Toolbar notificationToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.tool_bar);
        this.setSupportActionBar(notificationToolbar);
        android.support.v7.app.ActionBar notificationActionBar = getSupportActionBar();
        // The toolbar shows no title or logo of its own; the custom view inflated below carries
        // the title text and the bell icon, tinted with the theme highlight color.
        notificationActionBar.setDisplayShowTitleEnabled(false);
        notificationActionBar.setDisplayUseLogoEnabled(false);
        notificationActionBar.setDisplayHomeAsUpEnabled(true);
        notificationActionBar.setDisplayShowCustomEnabled(true);
        notificationActionBar.setDisplayShowHomeEnabled(false);

        android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT);
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
        TextView txt_title = (TextView) customNav.findViewById(R.id.title);
        ImageView img_icon = (ImageView) customNav.findViewById(R.id.icon);
        txt_title.setText(getString(R.string.title_activity_notification));
        img_icon.setImageResource(R.drawable.button_bell);
        img_icon.setColorFilter(MainActivity.themeHighlightColor);
        // setCustomView has to come first, because the next line reaches the toolbar through
        // customNav.getParent(); zero insets let the custom view start at the toolbar's edge.
        notificationActionBar.setCustomView(customNav, lp);
        ((android.support.v7.widget.Toolbar) customNav.getParent()).setContentInsetsAbsolute(0,0);

        pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new NotificationPageListener(this, txt_title));
    }
    public class NotificationPagerAdapter extends android.support.v4.app.FragmentPagerAdapter{
        public NotificationPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            // The list fragment is created only while it is still null, so page 0 always gets this
            // one instance.
            if(listFragment == null){
                listFragment = NotificationListFragment.newInstance();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position){
                case 0:
                    return getString(R.string.txt_list);
                case 1:
                    return getString(R.string.txt_settings);
            }
            // Positions other than 0 and 1 get no title.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            switch(i){
                case 0: {
                    return listFragment;
                }
                case 1: {
                    // A new settings fragment on each call; FragmentPagerAdapter calls getItem
                    // only when it has no fragment stored for that position.
                    return NotificationSettingsFragment.newInstance();
                }
            }
            // Any other index also yields a settings page, but getCount limits the pager to
            // indices 0 and 1.
            return NotificationSettingsFragment.newInstance();
        }
    }
}
