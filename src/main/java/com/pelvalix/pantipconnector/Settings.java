/*
 * Runs the settings screen: a ViewPager with three fragment pages (general, tab selection, layout)
 * under a sliding tab strip. Each page reads its stored values from MyApplication.settings to set
 * its widgets, then attaches a listener object per widget. When "auto_hide_top_bar" is on, each
 * page's scroll view reports drags back to this activity. The activity slides the tab strip up by
 * as much as the toolbar height while the finger moves, then snaps it fully shown or fully hidden
 * on release. Clearing the cache is a confirm dialog followed by background delete tasks. On
 * destroy, settings may be saved in the background.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.io.File;

/**
 * Implements the observable-scroll callbacks so each fragment can register the hosting activity as
 * its scroll listener; the fragments check for this interface with instanceof before casting.
 */
public class Settings extends android.support.v7.app.AppCompatActivity implements com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks {
    /**
     * Built in onCreate; getCurrentFragment and updateOtherFragments read it, so scroll callbacks
     * depend on onCreate having run.
     */
    SettingsPagerAdapter pagerAdapter;
    ViewPager viewPager;

    int lastScrolledPage, lastScrollOffsetPx;
    /**
     * The scrollY at which the current drag began, so the strip moves relative to the drag start
     * rather than to the top of the page; onUpOrCancelMotionEvent resets it to 0 on each release.
     */
    private int scrollBaseY;

    @Override
    public void finish() {
        super.finish();
        MainActivity.applyTransition(activity,false);
    }

    /**
     * The public void name(View) signature is the form that android:onClick layout attributes
     * require. The isFinishing guard keeps a dialog from being shown on a window that is being
     * torn down.
     */
    public void onClick_clear_cache(View view) {
        if(!isFinishing()){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.txt_please_confirm));
            alertDialogBuilder.setMessage(getString(R.string.txt_delete_cache));
            alertDialogBuilder.setCancelable(true);
            // The confirm listener gets this activity; the cancel button gets its own listener,
            // and the dialog can also be dismissed with back because it is cancelable.
            alertDialogBuilder.setPositiveButton(R.string.txt_delete,new ClearCacheConfirmListener(this));
            alertDialogBuilder.setNegativeButton(R.string.txt_cancel,new SettingsCancelListener(this));
            alertDialogBuilder.show();
        }
    }

    /**
     * Tries the market: scheme first; if no installed app handles it, ActivityNotFoundException is
     * thrown and the same listing is opened as an https web page instead.
     */
    public void onClick_google_tts_link(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
        }
    }

    /**
     * Uses the raw action string for the system text-to-speech settings screen;
     * FLAG_ACTIVITY_NEW_TASK starts that screen in its own task.
     */
    public void onClick_tts_setting(View view) {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onClick_open_cache_folder(View view) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig,getWindow());
    }

    /**
     * Holds this activity for use in finish(); it is null until onCreate assigns it.
     */
    private android.support.v7.app.AppCompatActivity activity;

    /**
     * The theme is applied before any view work. No setContentView appears here: the layout
     * resource is handed to MyApplication.setupSwipeBack, and every findViewById below comes after
     * that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.applyTheme(this);
        activity = this;
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);

        SwipeBack swipebackview = MyApplication.setupSwipeBack(this, R.layout.activity_settings);
        // setupSwipeBack can return null, and the move-intercept listener is only installed when
        // it does not.
        if(swipebackview != null) {
            swipebackview.setOnInterceptMoveEventListener(new SwipeBack.OnInterceptMoveEventListener() {
                @Override
                public boolean isViewDraggable(View v,int dx,int x, int y) {
                    return v == viewPager && viewPager.getCurrentItem() != 0;
                }
            });
        }


        final Toolbar toolbar_top = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar_top);
        // tabStripView is the view that gets translated when scrolling; toolbarView's height sets
        // how far it moves. toolbarView and toolbar_top are found by the same id.
        tabStripView = findViewById(R.id.tabs);
        toolbarView = findViewById(R.id.tool_bar);

        // getSupportActionBar is non-null here because setSupportActionBar ran just before. The
        // flags hide the default title, logo and home icon, keep the up arrow, and enable the
        // custom view that replaces the title.
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);

        android.support.v7.app.ActionBar.LayoutParams params_ac = new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflated against the toolbar only so its layout params resolve; attachToRoot is false
        // because setCustomView attaches it below with MATCH_PARENT params.
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
        TextView tvTitle_actionbar = (TextView) customNav.findViewById(R.id.title);
        ImageView ivTitle_actionbar = (ImageView) customNav.findViewById(R.id.icon);
        tvTitle_actionbar.setText(getString(R.string.title_activity_settings));
        ivTitle_actionbar.setImageResource(R.drawable.settings);
        ivTitle_actionbar.setColorFilter(MainActivity.themeHighlightColor);
        ab.setCustomView(customNav, params_ac);
        ((Toolbar) customNav.getParent()).setContentInsetsAbsolute(0, 0);

        // The adapter constructor also creates the three page fragments and stores them in the
        // fields below.
        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        // The indicator is transparent, so only the tab titles show.
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.TRANSPARENT;
            }
        });
        tabs.setOnPageChangeListener(new SettingsPageListener(this));
        // Called last so the tabs are built from the adapter's getPageTitle with the colorizer and
        // page listener already in place.
        tabs.setViewPager(viewPager);
    }

    /**
     * These are assigned by SettingsPagerAdapter's constructor and returned by its getItem, so
     * they are the instances the scroll code inspects.
     */
    Fragment generalPageFragment;
    Fragment tabFragment;
    Fragment layoutFragment;

    /**
     * The general page holds signature, cache, font size, swipe-to-exit, home-screen,
     * notification, follow and theme options. Every checked state is set before its listener is
     * attached, so loading stored values does not fire the listeners.
     */
    public static class GeneralSettingsFragment extends Fragment{
        ObservableScrollView scrollView;
        View rootView;
        EditText signature_edit;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
            // attachToRoot is false because the ViewPager adds the page view itself.
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            signature_edit = (EditText) rootView.findViewById(R.id.signature);
            scrollView = (ObservableScrollView) rootView.findViewById(R.id.lv_TopicList);

            Activity activity = this.getActivity();
            // Scroll reporting is wired only when the host implements the callbacks and
            // "auto_hide_top_bar" is on (default true); otherwise the tab strip never moves for
            // this page. The activity's root view is passed as the touch interception group.
            if (activity instanceof com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
                scrollView.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
                scrollView.setScrollViewCallbacks((com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) activity);
            }

            // Defaults to an empty string; onPause writes whatever the field holds back to the
            // same key.
            signature_edit.setText(MyApplication.settings.getString("signature", ""));

            final CheckBox enable_use_image_cache = (CheckBox) rootView.findViewById(R.id.use_image_cache);
            enable_use_image_cache.setChecked(MyApplication.settings.getBoolean("is_use_cache", true));
            enable_use_image_cache.setOnCheckedChangeListener(new UseCacheCheckListener(this));

            CheckBox autoSaveSettings = (CheckBox) rootView.findViewById(R.id.auto_save_settings);
            autoSaveSettings.setChecked(MyApplication.settings.getBoolean("auto_save_settings", false));
            autoSaveSettings.setOnCheckedChangeListener(new AutoSaveSettingsCheckListener(this));

            CheckBox enable_font_tablet=(CheckBox) rootView.findViewById(R.id.is_font_size_for_tablet);
            enable_font_tablet.setChecked(MyApplication.settings.getBoolean("is-font-size-tab", false));
            enable_font_tablet.setOnCheckedChangeListener(new FontSizeTabCheckListener(this));

            RadioGroup mRadioFont=(RadioGroup) rootView.findViewById(R.id.radio_group_font_size);
            RadioButton font_size0=(RadioButton)rootView.findViewById(R.id.font_size0);
            RadioButton font_size1=(RadioButton)rootView.findViewById(R.id.font_size1);
            RadioButton font_size2=(RadioButton)rootView.findViewById(R.id.font_size2);
            RadioButton font_size3=(RadioButton)rootView.findViewById(R.id.font_size3);
            // Stored values 0 to 3 check the matching button; any other value, for example 5,
            // leaves no button in the group checked.
            if(MyApplication.settings.getInt("font-size", 0)==0){font_size0.setChecked(true);}
            else if(MyApplication.settings.getInt("font-size", 0)==1){font_size1.setChecked(true);}
            else if(MyApplication.settings.getInt("font-size", 0)==2){font_size2.setChecked(true);}
            else if(MyApplication.settings.getInt("font-size", 0)==3){font_size3.setChecked(true);}

            mRadioFont.setOnCheckedChangeListener(new FontSizeRadioListener(this));

            final CheckBox checkBoxSwipe = (CheckBox) rootView.findViewById(R.id.enable_swipe_to_back);
            checkBoxSwipe.setChecked(MyApplication.settings.getBoolean("swipe_to_exit", false));
            checkBoxSwipe.setOnCheckedChangeListener(new SwipeToExitCheckListener(this));

            CheckBox checkBoxHomeScreenOff=(CheckBox) rootView.findViewById(R.id.prevent_home_screen_show);
            checkBoxHomeScreenOff.setChecked(MyApplication.settings.getBoolean("prevent_home_screen_show", false));
            checkBoxHomeScreenOff.setOnCheckedChangeListener(new PreventHomeScreenCheckListener(this));

            CheckBox checkBoxNoti=(CheckBox) rootView.findViewById(R.id.enable_notification);
            checkBoxNoti.setChecked(MyApplication.settings.getBoolean("turn_on_notification_pantip", false));
            checkBoxNoti.setOnCheckedChangeListener(new TurnOnNotificationListener(this));

            CheckBox checkBoxSound=(CheckBox) rootView.findViewById(R.id.enable_sound);
            checkBoxSound.setChecked(MyApplication.settings.getBoolean("notification_sound", false));
            checkBoxSound.setOnCheckedChangeListener(new NotificationSoundListener(this));

            CheckBox checkBoxVibrate=(CheckBox) rootView.findViewById(R.id.enable_vibrate);
            checkBoxVibrate.setChecked(MyApplication.settings.getBoolean("notification_vibrate", false));
            checkBoxVibrate.setOnCheckedChangeListener(new NotificationVibrateListener(this));

            RadioGroup mRadioFollow=(RadioGroup) rootView.findViewById(R.id.radio_group_follow);
            RadioButton follow3=(RadioButton)rootView.findViewById(R.id.follow3);
            RadioButton follow1=(RadioButton)rootView.findViewById(R.id.follow1);
            RadioButton follow4=(RadioButton)rootView.findViewById(R.id.follow4);
            RadioButton follow0=(RadioButton)rootView.findViewById(R.id.follow0);
            // The checks run in the order 3, 1, 4, 0, and stored 2 or any other unlisted value
            // leaves the group with nothing checked. The default of 0 selects follow0.
            if(MyApplication.settings.getInt("auto_follow_topic2", 0)==3){follow3.setChecked(true);}
            else if(MyApplication.settings.getInt("auto_follow_topic2", 0)==1){follow1.setChecked(true);}
            else if(MyApplication.settings.getInt("auto_follow_topic2", 0)==4){follow4.setChecked(true);}
            else if(MyApplication.settings.getInt("auto_follow_topic2", 0)==0){follow0.setChecked(true);}

            mRadioFollow.setOnCheckedChangeListener(new FollowTopicCheckedListener(this));

            RadioGroup mRadioTheme=(RadioGroup) rootView.findViewById(R.id.radio_group_themes);
            RadioButton theme0=(RadioButton)rootView.findViewById(R.id.theme0);
            RadioButton theme1=(RadioButton)rootView.findViewById(R.id.theme1);
            RadioButton theme2=(RadioButton)rootView.findViewById(R.id.theme2);
            RadioButton theme3=(RadioButton)rootView.findViewById(R.id.theme3);
            RadioButton theme4=(RadioButton)rootView.findViewById(R.id.theme4);
            // Valid stored values are 0 to 4.
            if(MyApplication.settings.getInt("themes", 0)==0){theme0.setChecked(true);}
            else if(MyApplication.settings.getInt("themes", 0)==1){theme1.setChecked(true);}
            else if(MyApplication.settings.getInt("themes", 0)==2){theme2.setChecked(true);}
            else if(MyApplication.settings.getInt("themes", 0)==3){theme3.setChecked(true);}
            else if(MyApplication.settings.getInt("themes", 0)==4){theme4.setChecked(true);}

            mRadioTheme.setOnCheckedChangeListener(new ThemeRadioListener(this));

            Button show_dir_obj = (Button) rootView.findViewById(R.id.open_cache_folder);
            // Shows the cache path as the button text; concatenating the File uses its toString,
            // giving the external storage path with "/.pantip_connector_cache" appended.
            show_dir_obj.setText(Environment.getExternalStorageDirectory()+"/.pantip_connector_cache");
            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        /**
         * Saves the signature each time the page pauses, before super.onPause. apply() writes
         * asynchronously, so the caller does not wait on disk. signature_edit is set in
         * onCreateView, which runs before any pause of a visible page.
         */
        @Override
        public void onPause() {
            MyApplication.settingsEditor.putString("signature", signature_edit.getText().toString());
            MyApplication.settingsEditor.apply();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    /**
     * The tab page toggles which main tabs and which emoticon sets are enabled, each stored as a
     * boolean that defaults to true.
     */
    public static class TabSettingsFragment extends Fragment{
        View rootView;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_settings_tab, container, false);

            ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.lv_TopicList);

            Activity activity = this.getActivity();
            if (activity instanceof com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
                scrollView.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
                scrollView.setScrollViewCallbacks((com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) activity);
            }

            final CheckBox tag_tab_obj = (CheckBox) rootView.findViewById(R.id.tab_tag);
            final CheckBox member_tab_obj = (CheckBox) rootView.findViewById(R.id.tab_member);
            final CheckBox other_tab_obj = (CheckBox) rootView.findViewById(R.id.tab_other);
            final CheckBox trend_tab_obj = (CheckBox) rootView.findViewById(R.id.tab_trend);
            final CheckBox tag2_tab_obj = (CheckBox) rootView.findViewById(R.id.tab_tag2);
            final CheckBox club_tab_obj = (CheckBox) rootView.findViewById(R.id.tab_club);
            // Only a true value is applied; a stored false leaves the box in whatever state the
            // layout inflated it with.
            if(MyApplication.settings.getBoolean("tab_tag", true)) {tag_tab_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("tab_member", true)) {member_tab_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("tab_other", true)) {other_tab_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("tab_trend", true)) {trend_tab_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("tab_tag2", true)) {tag2_tab_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("tab_club", true)) {club_tab_obj.setChecked(true);}

            // Each listener is attached after its box's initial state is set, so the loop of
            // setChecked calls above writes nothing back.
            tag_tab_obj.setOnCheckedChangeListener(new TabTagCheckListener(this));
            member_tab_obj.setOnCheckedChangeListener(new TabMemberCheckListener(this));
            other_tab_obj.setOnCheckedChangeListener(new TabOtherCheckListener(this));
            trend_tab_obj.setOnCheckedChangeListener(new TabTrendCheckListener(this));

            tag2_tab_obj.setOnCheckedChangeListener(new TabTag2CheckListener(this));

            club_tab_obj.setOnCheckedChangeListener(new TabClubCheckedListener(this));

            // The emoticon-set boxes follow the same pattern, reading the "emo_" keys and
            // defaulting to true.
            final CheckBox emo_vdo_obj = (CheckBox) rootView.findViewById(R.id.tab_vdo);
            final CheckBox emo_inventory_obj = (CheckBox) rootView.findViewById(R.id.tab_inventory);
            final CheckBox emo_general_obj = (CheckBox) rootView.findViewById(R.id.tab_general);
            final CheckBox emo_smiley_obj = (CheckBox) rootView.findViewById(R.id.tab_smiley);
            final CheckBox emo_mao_obj = (CheckBox) rootView.findViewById(R.id.tab_mao_investor);
            final CheckBox emo_papan_obj = (CheckBox) rootView.findViewById(R.id.tab_papan);
            final CheckBox emo_pien_obj = (CheckBox) rootView.findViewById(R.id.tab_pien);
            final CheckBox emo_nana_obj = (CheckBox) rootView.findViewById(R.id.tab_nana);
            final CheckBox emo_catcity_obj = (CheckBox) rootView.findViewById(R.id.tab_catcity);
            if(MyApplication.settings.getBoolean("emo_vdo", true)){emo_vdo_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_inventory", true)){emo_inventory_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_general", true)){emo_general_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_smiley", true)){emo_smiley_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_mao_investor", true)){emo_mao_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_papan", true)){emo_papan_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_pien", true)){emo_pien_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_nana", true)){emo_nana_obj.setChecked(true);}
            if(MyApplication.settings.getBoolean("emo_catcity", true)){emo_catcity_obj.setChecked(true);}
            emo_vdo_obj.setOnCheckedChangeListener(new EmoVideoCheckedListener(this));
            emo_inventory_obj.setOnCheckedChangeListener(new EmoInventoryToggleListener(this));
            emo_general_obj.setOnCheckedChangeListener(new EmoGeneralToggleListener(this));
            emo_smiley_obj.setOnCheckedChangeListener(new EmoSmileyCheckedListener(this));
            emo_mao_obj.setOnCheckedChangeListener(new InvestorToggleListener(this));
            emo_papan_obj.setOnCheckedChangeListener(new PapanToggleListener(this));
            emo_pien_obj.setOnCheckedChangeListener(new EmoPienToggleListener(this));
            emo_nana_obj.setOnCheckedChangeListener(new EmoNanaCheckListener(this));
            emo_catcity_obj.setOnCheckedChangeListener(new EmoCatCityListener(this));

            return rootView;
        }

    }
    /**
     * The layout page has six switches for card elements and spacing, a border-style radio group,
     * and a preset radio group that can reveal the custom-layout container.
     */
    public static class LayoutSettingsFragment extends Fragment {
        View rootView;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_settings_layout, container, false);

            ObservableScrollView scrollView = (ObservableScrollView) rootView.findViewById(R.id.lv_TopicList);
            Activity activity = this.getActivity();
            if (activity instanceof com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
                scrollView.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.root));
                scrollView.setScrollViewCallbacks((com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks) activity);
            }

            // Each switch defaults to on and gets its listener only after its stored state is
            // loaded.
            final SwitchCompat show_bookmark_button_obj=(SwitchCompat) rootView.findViewById(R.id.show_bookmark);
            show_bookmark_button_obj.setChecked(MyApplication.settings.getBoolean("layout_show_bookmark", true));
            show_bookmark_button_obj.setOnCheckedChangeListener(new BookmarkCheckListener(this));

            final SwitchCompat show_use_emo_button_obj=(SwitchCompat) rootView.findViewById(R.id.show_emotion);
            show_use_emo_button_obj.setChecked(MyApplication.settings.getBoolean("layout_show_emotion", true));
            show_use_emo_button_obj.setOnCheckedChangeListener(new EmotionCheckListener(this));

            final SwitchCompat show_button_obj=(SwitchCompat) rootView.findViewById(R.id.show_button);
            show_button_obj.setChecked(MyApplication.settings.getBoolean("layout_show_button", true));
            show_button_obj.setOnCheckedChangeListener(new LayoutShowButtonListener(this));

            final SwitchCompat corner_radius_obj=(SwitchCompat) rootView.findViewById(R.id.corner_radius);
            corner_radius_obj.setChecked(MyApplication.settings.getBoolean("layout_corner_radius", true));
            corner_radius_obj.setOnCheckedChangeListener(new CornerRadiusToggleListener(this));

            final SwitchCompat space_topbot_button_obj=(SwitchCompat) rootView.findViewById(R.id.space_top_bottom);
            space_topbot_button_obj.setChecked(MyApplication.settings.getBoolean("layout_space_topbottom", true));
            space_topbot_button_obj.setOnCheckedChangeListener(new LayoutSpaceTopBottomListener(this));
            final SwitchCompat space_leftright_button_obj=(SwitchCompat) rootView.findViewById(R.id.space_leftright);
            space_leftright_button_obj.setChecked(MyApplication.settings.getBoolean("layout_space_leftright", true));
            space_leftright_button_obj.setOnCheckedChangeListener(new LayoutSpaceLeftRightListener(this));

            android.widget.RadioGroup mRadioBorder = (android.widget.RadioGroup) rootView.findViewById(R.id.radio_group_border);
            final RadioButton layout_border_drop=(RadioButton) rootView.findViewById(R.id.border_drop_shadow);
            final RadioButton layout_border_none=(RadioButton) rootView.findViewById(R.id.border_no_border);
            // The border style is stored as a String, not an int: "0" (the default) selects no
            // border and "1" selects drop shadow. Any other string leaves both buttons as
            // inflated.
            if(MyApplication.settings.getString("layout_border", "0").equals("0")){
                layout_border_none.setChecked(true);
            }else if(MyApplication.settings.getString("layout_border", "0").equals("1")){
                layout_border_drop.setChecked(true);
            }
            mRadioBorder.setOnCheckedChangeListener(new BorderStyleListener(this));

            android.widget.RadioGroup mRadio = (android.widget.RadioGroup) rootView.findViewById(R.id.radio_group_layout);
            final RadioButton layout_simple=(RadioButton) rootView.findViewById(R.id.radio_simple);
            final RadioButton layout_card=(RadioButton) rootView.findViewById(R.id.radio_card);
            final RadioButton layout_custom=(RadioButton) rootView.findViewById(R.id.radio_custom);
            final LinearLayout custom_container=(LinearLayout) rootView.findViewById(R.id.custom_layout_container);

            // The preset is also a String: "0" is simple, "1" (the default) is card, and "9" is
            // custom. Only "9" makes the custom container visible here; for other values it keeps
            // its inflated visibility.
            if(MyApplication.settings.getString("layout_predefine", "1").equals("0")){
                layout_simple.setChecked(true);
            }else if(MyApplication.settings.getString("layout_predefine", "1").equals("1")){
                layout_card.setChecked(true);
            }else if(MyApplication.settings.getString("layout_predefine", "1").equals("9")){
                layout_custom.setChecked(true);
                custom_container.setVisibility(View.VISIBLE);
            }

            // The preset listener receives the fragment, all six switches, both border buttons and
            // the custom container.
            mRadio.setOnCheckedChangeListener(new LayoutPresetListener(this, show_bookmark_button_obj, show_use_emo_button_obj, show_button_obj, corner_radius_obj, space_topbot_button_obj, space_leftright_button_obj, layout_border_none, custom_container, layout_border_drop));

            return rootView;
        }
    }
    /**
     * Looks up the page through the adapter's getItem, so it returns the activity-held fragment
     * for the current index. That fragment's view may still be null, which the caller checks.
     */
    private Fragment getCurrentFragment() {
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * A non-static inner class, so its constructor can assign the activity's fragment fields and
     * getPageTitle can call the activity's getString.
     */
    public class SettingsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public SettingsPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            generalPageFragment = new GeneralSettingsFragment();
            tabFragment = new TabSettingsFragment();
            layoutFragment = new LayoutSettingsFragment();
        }
        @Override
        public int getCount() {
            // The count of 3 matches the cases 0 to 2 handled by getItem and getPageTitle.
            return 3;
        }
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return generalPageFragment;
                case 1:
                    return tabFragment;
                case 2:
                    return layoutFragment;
            }
            // Any position outside 0 to 2 falls back to the general page, while getPageTitle
            // returns null for the same positions.
            return generalPageFragment;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.txt_settings);
                case 1:
                    return getString(R.string.txt_tab_select);
                case 2:
                    return getString(R.string.txt_layout);
            }
            return null;
        }
    }

    /**
     * Deletes the image cache and general cache directories off the UI thread and reports the
     * outcome as a toast through publishProgress. It disables the clear button while running;
     * afterwards, if the offline directory holds files, it asks whether to delete those too.
     */
    class ClearImageCacheTask extends AsyncTask<String, String, String> {
        final Settings outer = Settings.this;
        @Override
        protected String doInBackground(String... params) {
            try {
                MainActivity.deleteRecursively(new File(MainActivity.imageCacheDir));
                MainActivity.deleteRecursively(new File(MainActivity.cacheDirectory));
                // The "deleted" message is published only when both deletions return without
                // throwing. If the first throws, the second directory is not touched.
                publishProgress(getString(R.string.txt_deleted));
            } catch (Exception e) {
                e.printStackTrace();
                // An exception without a message falls back to MyApplication.connectionErrorText,
                // so the toast never gets a null string.
                if(e.getMessage()!=null){
                    publishProgress(e.getMessage());
                }else{
                    publishProgress(MyApplication.connectionErrorText);
                }
            }
            return "";
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread and shows only the first value; each publishProgress call
            // above passes exactly one string.
            MyApplication.showShortToast(progress[0]);
        }
        Button btn_clear_cache;
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. It finds the button through the
            // activity's view hierarchy, and disables it to block a second start while files are
            // being deleted.
            btn_clear_cache = (Button) findViewById(R.id.btn_clear_cache);
            btn_clear_cache.setText("Deleting...");
            btn_clear_cache.setClickable(false);
            btn_clear_cache.setEnabled(false);
        }
        @Override
        protected void onPostExecute(String result) {
            btn_clear_cache.setText("Clear cache in SDCARD");
            btn_clear_cache.setClickable(true);
            btn_clear_cache.setEnabled(true);
            final File folder = new File(MainActivity.offlineDir);
            // listFiles returns null when the path is not a readable directory, so the null check
            // comes before the length test. For example, an offline folder holding two files shows
            // the dialog, while an empty or missing folder shows nothing.
            if(!isFinishing() &&folder.exists() && folder.listFiles()!=null&&folder.listFiles().length>0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Settings.this);
                alertDialogBuilder.setTitle(getString(R.string.txt_please_confirm));
                alertDialogBuilder.setMessage(getString(R.string.txt_delete_offline));
                alertDialogBuilder.setCancelable(true);
                // Here "this" is the ClearImageCacheTask instance, not the activity, so both
                // dialog listeners receive the task.
                alertDialogBuilder.setPositiveButton(R.string.txt_delete,new ConfirmClearOfflineTopicsListener(this));
                alertDialogBuilder.setNegativeButton(R.string.txt_cancel,new CancelDialogListener(this));
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Deletes the offline directory after the user confirms the dialog raised by
     * ClearImageCacheTask.
     */
    class ClearOfflineTopicsTask extends AsyncTask<String, String, String> {
        /**
         * Uses the same success and error reporting as ClearImageCacheTask, for the offline
         * directory alone.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                MainActivity.deleteRecursively(new File(MainActivity.offlineDir));
                publishProgress(getString(R.string.txt_deleted));
            } catch (Exception e) {
                e.printStackTrace();
                if(e.getMessage()!=null){
                    publishProgress(e.getMessage());
                }else{
                    publishProgress(MyApplication.connectionErrorText);
                }
            }
            return "";
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast(progress[0]);
        }
        Button btn_clear_cache;
        @Override
        protected void onPreExecute() {
            btn_clear_cache = (Button) findViewById(R.id.btn_clear_cache);
            btn_clear_cache.setText("Deleting...");
            btn_clear_cache.setClickable(false);
            btn_clear_cache.setEnabled(false);
        }
        @Override
        protected void onPostExecute(String result) {
            // Only re-enables the button; unlike the image cache task, no follow-up dialog is
            // raised.
            btn_clear_cache.setText("Clear cache in SDCARD");
            btn_clear_cache.setClickable(true);
            btn_clear_cache.setEnabled(true);
        }
    }
    /**
     * Both views are assigned in onCreate; the scroll methods below dereference them, so they
     * assume onCreate has finished.
     */
    private View tabStripView,toolbarView;
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(MyApplication.settings.getBoolean("auto_save_settings",false)) {
            new MyApplication.SaveAppSettingsTask().executeOnExecutor(MainActivity.threadPool);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On API 21 and later, finishAfterTransition lets shared-element transitions run in
        // reverse before closing; older versions call finish directly. The item is still passed to
        // super and its result returned.
        int i = item.getItemId();
        if (i == android.R.id.home) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the Display activity with a fixed topic id passed as a String extra under "topic_id".
     */
    public void open_preview_topic(View v){
        Intent intent=new Intent(this, Display.class);
        intent.putExtra("topic_id","30008637");
        startActivity(intent);
    }

    /**
     * Set in onCreate from FirebaseAnalytics.getInstance.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Visits every page except the visible one and, for each page whose view exists, passes the
     * current tab strip height and the show or hide direction to adjustFragmentScroll. Pages that
     * are not created yet are skipped through the null checks.
     */
    private void updateOtherFragments(boolean stripShown) {
        int tabStripHeight = tabStripView.getHeight();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (i != viewPager.getCurrentItem()) {
                Fragment f = pagerAdapter.getItem(i);
                if (f!= null) {
                    View v = f.getView();
                    if (v != null) {
                        adjustFragmentScroll(stripShown, v, tabStripHeight);
                    }
                }
            }
        }
    }

    /**
     * The hidden position is minus the toolbar height, not the tab strip height. For example, a 56
     * px toolbar moves the strip to -56. The running animation is cancelled first so two
     * animations do not fight, and no new one starts if the strip is already there.
     */
    private void hideTabBar() {
        float scrollTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabStripView);
        float scrollTranslationTitle = -toolbarView.getHeight();
        if (scrollTranslationY !=  scrollTranslationTitle) {
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabStripView).cancel();
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabStripView).translationY(scrollTranslationTitle).setDuration(200L).start();
        }
        updateOtherFragments(false);
    }

    /**
     * Animates the strip back to translation 0 over 200 ms, skipping the animation when it is
     * already at 0, then tells the other pages the strip is shown.
     */
    final void showTabBar() {
        if (com.nineoldandroids.view.ViewHelper.getTranslationY(tabStripView) != 0.0F) {
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabStripView).cancel();
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabStripView).translationY(0.0F).setDuration(200L).start();
        }
        updateOtherFragments(true);
    }

    /**
     * Required by the callbacks interface; nothing needs to happen on touch-down.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (dragging) {
            int toolbarHeight = toolbarView.getHeight();
            float currentHeaderTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabStripView);
            if (firstScroll && (-toolbarHeight < currentHeaderTranslationY)) {
                scrollBaseY=scrollY;
            }
            float headerTranslationY = com.github.ksoichiro.android.observablescrollview.ScrollUtils.getFloat(-(scrollY -scrollBaseY), -toolbarHeight, 0.0F);
            // Cancels any snap animation so it does not overwrite the position set by the finger.
            com.nineoldandroids.view.ViewPropertyAnimator.animate(tabStripView).cancel();
            com.nineoldandroids.view.ViewHelper.setTranslationY(tabStripView, headerTranslationY);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(com.github.ksoichiro.android.observablescrollview.ScrollState destinationState) {
        // Resetting the base makes the next drag start fresh; onScrollChanged sets it again on
        // that drag's first event unless the strip is fully hidden.
        scrollBaseY=0;
        Fragment visiblePageFragment=getCurrentFragment();
        if(visiblePageFragment==null){return;}
        View visiblePageView=visiblePageFragment.getView();
        if(visiblePageView==null){return;}
        int tabStripHeight = tabStripView.getHeight();

        // Each page layout uses the id lv_TopicList for its scroll view; if the visible page has
        // none, the method returns without snapping the strip.
        com.github.ksoichiro.android.observablescrollview.Scrollable visiblePageScroll=(com.github.ksoichiro.android.observablescrollview.Scrollable) visiblePageView.findViewById(R.id.lv_TopicList);
        if(visiblePageScroll == null)return;

        final int visibleScrollY=visiblePageScroll.getCurrentScrollY();

        if(destinationState==com.github.ksoichiro.android.observablescrollview.ScrollState.DOWN){
            // Down and show menu bar
            showTabBar();
        }else if(destinationState==com.github.ksoichiro.android.observablescrollview.ScrollState.UP){
            // Scrolling up hides the strip only once the content has scrolled at least one
            // tab-strip height. With a 48 px strip, a scrollY of 30 shows it and 100 hides it.
            if(tabStripHeight <= visibleScrollY){
                // Hide menu bar
                hideTabBar();
            }else{
                // Show Menu bar
                showTabBar();
            }
        }else{
            // For any other end state, a strip left part-way (neither at 0 nor fully hidden) is
            // snapped to shown; otherwise only the other pages are updated to match its current
            // state.
            if ( !isTabBarShown() && !isTabBarHidden() ) {
                // Show if tab is in transition state.
                showTabBar();
            } else {
                updateOtherFragments( isTabBarShown() );
            }
        }
    }

    // The offset is computed but not applied to the other pages.
    private void adjustFragmentScroll(boolean performShow,View tempView, int tabStripHeight) {
        // Adds the strip height when showing and subtracts it when hiding. For example, a page at
        // scrollY 200 with a 48 px strip gives 248 when showing and 152 when hiding.
        com.github.ksoichiro.android.observablescrollview.Scrollable pageScroll=(com.github.ksoichiro.android.observablescrollview.Scrollable) tempView.findViewById(R.id.lv_TopicList);
        if (pageScroll != null) {
            int logTarget;
            if(performShow) {
                logTarget = pageScroll.getCurrentScrollY() + tabStripHeight;
            }else{
                logTarget = pageScroll.getCurrentScrollY() - tabStripHeight;
            }
        }
    }

    /**
     * Exact float equality works because hideTabBar animates to, and onScrollChanged clamps to,
     * exactly minus the toolbar height.
     */
    private boolean isTabBarHidden() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(tabStripView) == -toolbarView.getHeight();
    }

    /**
     * True only at exactly 0; any partial translation makes both this and isTabBarHidden false,
     * which onUpOrCancelMotionEvent treats as a transition state.
     */
    private boolean isTabBarShown() {
        return com.nineoldandroids.view.ViewHelper.getTranslationY(tabStripView) == 0;
    }
}
