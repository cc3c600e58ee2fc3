/*
 * Sets up, once per process, the state that screens and background components share: one
 * preferences object with a shared editor, a writable database, a cookie store saved in those
 * preferences, a reusable toast, the ad objects and the notification schedule. onCreate must
 * finish before any static member is used, and it fills them in dependency order, because the
 * cookie store loads from settings and saves through settingsEditor. The other static methods are
 * helpers over that state, and several names only forward to one implementation.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.pelvalix.pantipconnector.library.activities.ImageGalleryActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: shared settings, database, cookies and toasts, set up before any screen, since
 * the process may also start from a receiver, a service or a topic link. The rest are helpers the
 * screens share.
 */
public class MyApplication extends Application {

    /** One preferences object under three names, with one editor that every screen shares. */
    public static SharedPreferences settings, prefs, preferences;
    /**
     * Shared by all callers, so an apply() or commit() from any one of them also writes whatever
     * the others have put and not yet saved; SavedCookieStore.save relies on this editor too.
     */
    public static SharedPreferences.Editor settingsEditor;
    public static SQLiteDatabase database;
    /** The default CookieHandler; its cookies are kept in settings, like the login state. */
    public static CookieManager cookieManager;
    /**
     * Reused for every showShortToast call, so each new text goes into this same toast instead of
     * a new one.
     */
    public static Toast shortToast;
    public static String connectionErrorText, defaultErrorMessage;
    /** List positions that get an ad row; emptied for paid users. */
    public static List<Integer> notificationIds;
    public static Dialog cacheDialog;
    /** Collapsed and expanded heights of the post bars (Display, MessageDisplay), in pixels. */
    public static int appBarCollapsedHeight, appBarExpandedHeight, inputPanelDefaultHeight, inputPanelExpandedHeight, messageBarCollapsedHeight, messageBarExpandedHeight;
    /** Google Play services are installed, which real-time push needs. */
    public static boolean playServicesInstalled;
    public static InterstitialAd interstitialAd;
    public static AdRequest.Builder interstitialRequestBuilder;
    /** The home screen, which holds the banner. */
    public static MainActivity currentActivity;
    public static boolean loginScreenShown, loginJustSucceeded, adsEnabled;
    /** Armed when the user asks for SMS verification; IncomingSms acts only then. */
    public static boolean smsVerificationArmed;
    public static String firebaseToken;

    /**
     * Set first in onCreate, so showToast works without an activity.
     */
    private static Context appContext;
    private static FirebaseAnalytics tracker;
    /**
     * Counter behind nextRequestCode: the first call returns 1001, the next 1002, and it starts
     * again from 1001 when the process restarts.
     */
    private static int lastRequestCode = 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Must come before the cookie store below, whose constructor reads the saved cookies from
        // settings and whose save() writes through settingsEditor.
        settings = prefs = preferences = PreferenceManager.getDefaultSharedPreferences(this);
        settingsEditor = settings.edit();
        database = new DatabaseHelper(this).getWritableDatabase();
        // ACCEPT_ALL keeps every cookie a response sets; as the default handler it serves any code
        // that uses the default CookieHandler, such as HttpURLConnection.
        cookieManager = new CookieManager(new SavedCookieStore(), CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        connectionErrorText = getString(R.string.txt_connection_error);
        defaultErrorMessage = getString(R.string.txt_unknown_error);
        // Wrapped in an ArrayList because the list from Arrays.asList alone is fixed-size and
        // could not be cleared for paid users.
        notificationIds = new ArrayList<>(Arrays.asList(3, 13, 23));
        cacheDialog = new Dialog(this);
        // Each value goes through dpToPx, so at a density of 2.0, 150 dp gives 300 px and 300 dp
        // gives 600 px.
        appBarCollapsedHeight = inputPanelDefaultHeight = messageBarCollapsedHeight = dpToPx(150);
        appBarExpandedHeight = inputPanelExpandedHeight = messageBarExpandedHeight = dpToPx(300);
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line proves it is installed.
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            playServicesInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            playServicesInstalled = false;
        }
        tracker = FirebaseAnalytics.getInstance(this);
        interstitialAd = new InterstitialAd(this);
        interstitialRequestBuilder = new AdRequest.Builder();
        interstitialAd.setAdListener(new InterstitialReloadListener());
        // Both flags default to false, so a fresh install preloads an interstitial; it is skipped
        // when either flag is true.
        if (!settings.getBoolean("is_paid", false) && !settings.getBoolean("is_license", false))
            interstitialAd.loadAd(interstitialRequestBuilder.build());
        // Runs on every process start, so the alarm and the real-time service match the current
        // settings even when a receiver or service started the process.
        scheduleNotificationAlarm(this);
    }

    /**
     * Keeps the cookies in memory and writes them to settings on every change, so a login
     * survives a restart of the process.
     */
    private static class SavedCookieStore implements CookieStore {
        /**
         * The in-memory store of a separate CookieManager does the storing and lookup; this class
         * adds the saving around it.
         */
        final CookieStore memory = new CookieManager().getCookieStore();

        SavedCookieStore() {
            try {
                // A missing cookies key reads as an empty array, so a first start loads nothing.
                JSONArray saved = new JSONArray(settings.getString("cookies", "[]"));
                for (int i = 0; i < saved.length(); i++) {
                    JSONObject item = saved.getJSONObject(i);
                    HttpCookie cookie = new HttpCookie(item.getString("name"), item.getString("value"));
                    cookie.setDomain(item.optString("domain", null));
                    cookie.setPath(item.optString("path", null));
                    cookie.setSecure(item.optBoolean("secure"));
                    cookie.setVersion(item.optInt("version"));
                    // Added to memory directly rather than through add(), so loading does not
                    // write the same JSON back to settings once per cookie; a stored null uri
                    // stays null.
                    memory.add(item.isNull("uri") ? null : new URI(item.getString("uri")), cookie);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Serialises every cookie under every URI into one JSON array and replaces the whole
         * cookies key on each change.
         */
        void save() {
            JSONArray saved = new JSONArray();
            try {
                for (URI uri : memory.getURIs()) for (HttpCookie cookie : memory.get(uri)) {
                    saved.put(new JSONObject().put("uri", uri).put("name", cookie.getName()).put("value", cookie.getValue())
                            .put("domain", cookie.getDomain()).put("path", cookie.getPath())
                            .put("secure", cookie.getSecure()).put("version", cookie.getVersion()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Written even when the loop failed part way, so only the cookies serialised before
            // the error are kept.
            settingsEditor.putString("cookies", saved.toString());
            // apply() writes to disk in the background, and it also saves any other change pending
            // on the shared editor.
            settingsEditor.apply();
        }

        @Override
        public void add(URI uri, HttpCookie cookie) {
            memory.add(uri, cookie);
            // Every add is saved at once, so a login cookie set by a response survives even if the
            // process ends right after.
            save();
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return memory.get(uri);
        }

        @Override
        public List<HttpCookie> getCookies() {
            return memory.getCookies();
        }

        @Override
        public List<URI> getURIs() {
            return memory.getURIs();
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            // remove and removeAll save whether or not anything matched, which keeps settings
            // equal to memory after every call.
            boolean removed = memory.remove(uri, cookie);
            save();
            return removed;
        }

        @Override
        public boolean removeAll() {
            boolean removed = memory.removeAll();
            save();
            return removed;
        }
    }

    // ---- Toasts and dialogs ----

    /** Shows text in the shared short toast; a background thread hands it to the main thread. */
    public static void showShortToast(final String text) {
        // The shared toast belongs to the main thread; any other thread reposts the same call to
        // the main looper, where this check passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showShortToast(text);
                }
            });
            return;
        }
        shortToast.setText(text);
        shortToast.show();
    }

    /**
     * Makes a new long toast on each call and does not switch threads, so it must be called from a
     * thread with a Looper, normally the main thread.
     */
    public static void showToast(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(String text) {
        showToast(text);
    }

    /** Reports a caught exception with the caller's code; it never throws. */
    public static void showError(Exception e, String code) {
        e.printStackTrace();
        // The exception's toString gives its class and message, so an IOException with message
        // timeout and code P002 shows as Error P002: java.io.IOException: timeout.
        showShortToast("Error " + code + ": " + e);
    }

    /**
     * logError and reportError only call showError.
     */
    public static void logError(Exception e, String code) {
        showError(e, code);
    }

    public static void reportError(Exception e, String code) {
        showError(e, code);
    }

    public static void showLoginRequiredDialog(Activity activity) {
        // The null negative listener still closes the dialog; only the positive button reaches
        // LoginDialogListener.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.txt_please_login)
                .setPositiveButton(R.string.title_activity_login, new LoginDialogListener(activity))
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    /** Yes logs out and opens Login. */
    public static void showSwitchAccountDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.txt_ok, new LoginRedirectDialogListener(activity))
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    /**
     * Only calls showSwitchAccountDialog, so its OK button also goes through
     * LoginRedirectDialogListener.
     */
    public static void showConfirmDialog(Activity activity, String message) {
        showSwitchAccountDialog(activity, message);
    }

    /** Offered when a post is refused because the account is not verified yet. */
    public static void showRegisterDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.txt_sms_register_question)
                .setPositiveButton(R.string.txt_confirm, new SmsPermissionClickListener(activity))
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    /** Asks before deleting a picture of the member's image inventory. */
    public static void confirmDeletePicture(Activity activity, String id, String url) {
        // id and url reach DeletePictureClickListener unchanged; nothing happens until the delete
        // button is tapped.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.txt_please_confirm)
                .setMessage(R.string.txt_delete_picture_confirmation)
                .setPositiveButton(R.string.txt_delete, new DeletePictureClickListener(activity, id, url))
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    /**
     * Only calls confirmDeletePicture, so it asks first and never deletes by itself.
     */
    public static void removeItem(Activity activity, String id, String url) {
        confirmDeletePicture(activity, id, url);
    }

    // ---- Starting screens ----

    /** The options (scene transitions) are used only while enable_animation4 is on. */
    public static void startActivityWithOptions(Activity activity, Intent intent, Bundle options) {
        // enable_animation4 defaults to true, so a fresh install uses the options; when it is off
        // the options are dropped.
        if (settings.getBoolean("enable_animation4", true))
            ActivityCompat.startActivity(activity, intent, options);
        else
            activity.startActivity(intent);
    }

    /**
     * This method and the three below only call startActivityWithOptions.
     */
    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        startActivityWithOptions(activity, intent, options);
    }

    public static void startActivityRespectingAnimation(Activity activity, Intent intent, Bundle options) {
        startActivityWithOptions(activity, intent, options);
    }

    public static void startActivityWithAnimation(Activity activity, Intent intent, Bundle options) {
        startActivityWithOptions(activity, intent, options);
    }

    public static void launchActivity(Activity activity, Intent intent, Bundle options) {
        startActivityWithOptions(activity, intent, options);
    }

    /** Opens one picture in the gallery, straight at that picture. */
    public static void openImageGallery(Activity activity, String url) {
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        // The list holds just url and the target is the same url, so the gallery gets a single
        // picture.
        intent.putStringArrayListExtra("KEY_IMAGES", new ArrayList<>(Arrays.asList(url)));
        intent.putExtra("target", url);
        activity.startActivity(intent);
    }

    /**
     * Opens url in the picture gallery through openImageGallery, not in a browser.
     */
    public static void openUrl(Activity activity, String url) {
        openImageGallery(activity, url);
    }

    public static void openInGoogleCache(Activity activity, String topicId) {
        // Opens the search engine's cached copy of the topic page in whatever app handles
        // ACTION_VIEW; topicId is appended as given, so it should hold only characters valid in a
        // URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://webcache.googleusercontent.com/search?q=cache:pantip.com/topic/" + topicId)));
    }

    // ---- Swipe-back ----

    /**
     * Sets the activity's content view. With swipe_to_exit on, the content goes into a SwipeBack
     * that finishes the activity when swiped away; otherwise there is no SwipeBack (null).
     */
    public static SwipeBack createSwipeBack(Activity activity, int layout) {
        // swipe_to_exit defaults to true; because this branch returns null, callers must check the
        // result before using the SwipeBack.
        if (!settings.getBoolean("swipe_to_exit", true)) {
            activity.setContentView(layout);
            return null;
        }
        return SwipeBack.attach(activity).setContentView(layout).setSwipeBackListener(new SwipeBackFinishListener());
    }

    /**
     * This method and the three below only call createSwipeBack; setActivityLayout drops the
     * returned SwipeBack.
     */
    public static SwipeBack setupSwipeBack(Activity activity, int layout) {
        return createSwipeBack(activity, layout);
    }

    public static SwipeBack setupSwipeBackHorizontal(Activity activity, int layout) {
        return createSwipeBack(activity, layout);
    }

    public static SwipeBack setupGallerySwipeBack(Activity activity, int layout) {
        return createSwipeBack(activity, layout);
    }

    public static void setActivityLayout(Activity activity, int layout) {
        createSwipeBack(activity, layout);
    }

    // ---- Window and views ----

    /** The status bar is hidden in landscape and shown in portrait. */
    public static void hideStatusBarOnRotate(Configuration newConfig, Window window) {
        // Any orientation other than landscape, including undefined, clears the fullscreen flag.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Both this method and the one below only call hideStatusBarOnRotate.
     */
    public static void applyConfiguration(Configuration newConfig, Window window) {
        hideStatusBarOnRotate(newConfig, window);
    }

    public static void applyWindowConfiguration(Configuration newConfig, Window window) {
        hideStatusBarOnRotate(newConfig, window);
    }

    /** A short fade-in of the tapped view. */
    public static void animateClick(View view) {
        // Over 200 ms the alpha rises from 0.3 to 1.0, so the view flashes faint and returns to
        // full.
        AlphaAnimation blink = new AlphaAnimation(0.3F, 1.0F);
        blink.setDuration(200L);
        view.startAnimation(blink);
    }

    public static void animateClickedView(View view) {
        animateClick(view);
    }

    /** Dims the pictures of a topic already read. */
    public static void dimImages(ImageView... images) {
        // resetImagesAlpha sets 1.0 again, so a reused row that showed a read topic must be reset
        // before it shows an unread one.
        for (ImageView image : images)
            image.setAlpha(0.4F);
    }

    public static void resetImagesAlpha(ImageView... images) {
        for (ImageView image : images)
            image.setAlpha(1.0F);
    }

    public static void applyRefreshColors(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeResources(R.color.PhoneChromeBrush);
    }

    public static int dpToPx(float dp) {
        // Uses the system display metrics rather than an activity's, so it works before any screen
        // exists; at density 2.625, 150 dp is 393.75 and rounds to 394 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(float px) {
        // The inverse, also rounded: at density 2.0, 301 px is 150.5 dp and rounds to 151.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /** A new id for each call. */
    public static int nextRequestCode() {
        return ++lastRequestCode;
    }

    /** The themes with a light background: 1, 3 and 4. */
    public static boolean isLightTheme() {
        // themes defaults to 0, which is not light; any value other than 1, 3 or 4 counts as dark.
        int theme = settings.getInt("themes", 0);
        return theme == 1 || theme == 3 || theme == 4;
    }

    /** A screen over the home screen pauses the banner while it shows. */
    public static void activityResumed() {
        // pauseAdView does nothing unless the home screen and its banner both exist.
        pauseAdView();
    }

    public static void activityPaused() {
        // Resumes the home screen's banner once the screen above it pauses.
        resumeAdView();
    }

    /**
     * Called from onDestroy of Display, MessageDisplay and the full-screen gallery. The application
     * keeps nothing per screen, so nothing is let go here.
     */
    public static void releaseActivity(Activity activity) {
    }

    /**
     * This method and unsubscribeAllTopics only call releaseActivity.
     */
    public static void placeholderActivity(Activity activity) {
        releaseActivity(activity);
    }

    public static void unsubscribeAllTopics(Activity activity) {
        releaseActivity(activity);
    }

    // ---- History and backup ----

    /**
     * Writes the topic to log_table with the time, comment count and title; a draft in its message
     * column is kept. keepExisting leaves a topic already logged untouched.
     */
    public static void logTopicHistory(String topicId, String title, String count, boolean keepExisting) {
        ContentValues values = new ContentValues();
        // Seconds, by integer division: 5,999 ms becomes 5.
        values.put("unixtime", System.currentTimeMillis() / 1000);
        values.put("count1", count);
        values.put("title", title);
        // With keepExisting false an existing row is updated in place and the method stops; with
        // no row to update, or with keepExisting true, it goes on to the insert.
        if (!keepExisting && database.update("log_table", values, "topic_id = ?", new String[]{topicId}) > 0)
            return;
        // topic_id is added only for the insert, since the update matches on it.
        values.put("topic_id", topicId);
        // CONFLICT_IGNORE turns a conflicting insert into a no-op instead of an error.
        database.insertWithOnConflict("log_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Sends the settings backup: uid, date_time, the preferences (booleans as 0/1), the favourite
     * rooms and the friends, in the form SettingsImportListener reads. Callers start it only when
     * auto_save_settings is on.
     */
    public static class SaveSettingsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject backup = new JSONObject();
                backup.put("uid", settings.getString("user_id", ""));
                // Device time with Locale.US, so the digits stay ASCII whatever the device
                // language.
                backup.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                    String key = entry.getKey();
                    // All booleans are kept except the three excluded; other values are kept only
                    // for the listed keys, so a string pref such as user_id stays out of this
                    // loop.
                    if (entry.getValue() instanceof Boolean) {
                        // Login and purchase states are not part of a backup.
                        if (!key.equals("is_login") && !key.equals("is_paid") && !key.equals("is_license"))
                            backup.put(key, (Boolean) entry.getValue() ? 1 : 0);
                    } else if (Arrays.asList("themes", "font-size", "topic_per_page", "signature", "hot_filter", "layout_border", "layout_predefine").contains(key)) {
                        backup.put(key, entry.getValue());
                    }
                }

                // Rooms are "id;;order;;disabled" joined by ";;;"; the ":=:" inside an id is written ";".
                StringBuilder rooms = new StringBuilder();
                Cursor cursor = database.rawQuery("SELECT room_id, room_order, room_type FROM room_table WHERE is_fav = ? ORDER BY room_order", new String[]{"1"});
                try {
                    while (cursor.moveToNext())
                        rooms.append(cursor.getString(0).replace(":=:", ";")).append(";;").append(cursor.getString(1)).append(";;").append(cursor.getString(2)).append(";;;");
                } finally {
                    // Closed in finally, so a failing append still frees the cursor before the
                    // exception reaches the outer catch.
                    cursor.close();
                }
                backup.put("room", rooms.toString());

                // Friends are "id;name;type;avatar" joined by ";;".
                StringBuilder friends = new StringBuilder();
                cursor = database.rawQuery("SELECT member_id, member_name, member_type, member_avatar FROM friend_table", null);
                try {
                    while (cursor.moveToNext())
                        friends.append(cursor.getString(0)).append(";").append(cursor.getString(1)).append(";").append(cursor.getString(2)).append(";").append(cursor.getString(3)).append(";;");
                } finally {
                    cursor.close();
                }
                backup.put("friend", friends.toString());

                // The backup service takes each entry as a form field.
                StringBuilder form = new StringBuilder();
                // JSONObject gives no fixed key order, so the field order can vary, and the body
                // ends with an extra &.
                for (Iterator<String> keys = backup.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns the stored numbers into text, so a boolean's 1 is sent as 1;
                    // URLEncoder turns a space into +, so a signature a b goes as a+b.
                    form.append(key).append('=').append(URLEncoder.encode(backup.getString(key), "UTF-8")).append('&');
                }
                return MainActivity.postData("https://app.example/backup.php", form.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * These six subclasses add nothing, so each one sends the same full backup.
     */
    public static class SaveAppSettingsTask extends SaveSettingsTask {
    }

    public static class SaveFriendsTask extends SaveSettingsTask {
    }

    public static class SaveHotFilterTask extends SaveSettingsTask {
    }

    public static class SaveRoomsTask extends SaveSettingsTask {
    }

    public static class SaveSpoilSettingsTask extends SaveSettingsTask {
    }

    public static class SettingsSaveTask extends SaveSettingsTask {
    }

    // ---- Notifications and SMS ----

    /**
     * Polling by AlarmReceiver for a logged-in member with turn_on_notification and a notify_freq
     * above 0, else the alarm is cancelled; notify_freq 0 (real time) with
     * turn_on_notification_pantip starts WebsocketService.
     */
    public static void scheduleNotificationAlarm(Context context) {
        boolean login = settings.getBoolean("is_login", false);
        // notify_freq defaults to 900000 when unset, which is above 0 and so counts as polling.
        long frequency = settings.getLong("notify_freq", 900000);
        AlarmReceiver alarm = new AlarmReceiver();
        // Logged in, a frequency above 0 and turn_on_notification on schedule polling; being
        // logged out, a frequency of 0 or the switch off cancels it.
        if (login && frequency > 0 && settings.getBoolean("turn_on_notification", false))
            alarm.scheduleAlarm(context);
        else
            alarm.cancelAlarm(context);
        // Separate from the branch above: with frequency 0 the alarm was just cancelled, and the
        // service starts if its switch is on. Nothing here stops a service that is already
        // running.
        if (login && frequency == 0 && settings.getBoolean("turn_on_notification_pantip", false)) {
            try {
                // Starting a running service makes no second instance; the running one gets
                // another start command.
                context.startService(new Intent(context, WebsocketService.class));
            } catch (IllegalStateException e) {
                // A process started in the background may not start a service (API 26+).
                e.printStackTrace();
            }
        }
    }

    /** The unread count on the launcher icon, for the launchers that take this broadcast. */
    public static void setBadgeCount(Context context, int count) {
        // No receiver is named, so the broadcast is implicit and any app listening for this action
        // may read it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }

    /** Stops following the topic. */
    public static void unfollowTopic(String topicId, Context context) {
        // Only the row in notification_table is deleted; context is not used, and a topicId with
        // no row deletes nothing.
        database.delete("notification_table", "topic_id = ?", new String[]{topicId});
    }

    /**
     * In real-time mode nothing polls, so this stores the inbox count it is given with a fresh
     * count of new comments on followed topics, and updates the badge.
     */
    public static class UpdateMessageCountTask extends AsyncTask<String, String, Integer> {
        Context context;

        public UpdateMessageCountTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int topicCount = 0;
            // count2 minus count1 per followed topic; a zero or negative difference adds nothing,
            // so rows of 5, 0 and -2 give 5.
            Cursor cursor = database.rawQuery("SELECT count2 - count1 FROM notification_table", null);
            try {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(0) > 0)
                        topicCount += cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
            // params[0] must be a decimal integer, or parseInt throws NumberFormatException; with
            // 3 here and 5 above, 8 is stored as known_notification_count and returned.
            int messageCount = Integer.parseInt(params[0]);
            settingsEditor.putInt("new_message_count", messageCount);
            settingsEditor.putInt("new_topic_count", topicCount);
            settingsEditor.putInt("known_notification_count", messageCount + topicCount);
            // commit() writes synchronously, which is fine off the main thread and puts the counts
            // on disk before onPostExecute updates the badge.
            settingsEditor.commit();
            return messageCount + topicCount;
        }

        @Override
        protected void onPostExecute(Integer total) {
            setBadgeCount(context, total);
            if (currentActivity != null)
                currentActivity.updateNotificationBadge();
        }
    }

    /** Sends the registration SMS; the receivers toast whether it went and arrived. */
    public static void sendSms(String message, Activity activity) {
        // setPackage makes both broadcasts explicit to this app, so receivers registered as not
        // exported still get them.
        Intent sent = new Intent("SMS_SENT").setPackage(activity.getPackageName());
        Intent delivered = new Intent("SMS_DELIVERED").setPackage(activity.getPackageName());
        // The overload with a flag exists from API 33; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(new SmsSentReceiver(activity), new IntentFilter("SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(new SmsDeliveryReceiver(activity), new IntentFilter("SMS_DELIVERED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(new SmsSentReceiver(activity), new IntentFilter("SMS_SENT"));
            activity.registerReceiver(new SmsDeliveryReceiver(activity), new IntentFilter("SMS_DELIVERED"));
        }
        // A null service-centre address uses the default one; both PendingIntents use request code
        // 0, so a later send with equal intents reuses them.
        SmsManager.getDefault().sendTextMessage("4788454", null, message,
                PendingIntent.getBroadcast(activity, 0, sent, PendingIntent.FLAG_IMMUTABLE),
                PendingIntent.getBroadcast(activity, 0, delivered, PendingIntent.FLAG_IMMUTABLE));
    }

    /** Asks whether to send the registration SMS; its answer arrives through IncomingSms. */
    public static class SmsRegisterTask extends AsyncTask<String, String, String> {
        Activity activity;

        public SmsRegisterTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... params) {
            // The message is fixed; nothing is fetched.
            return "register";
        }

        @Override
        protected void onPostExecute(String message) {
            // A dialog cannot be shown on an activity that is finishing, so the result is dropped
            // once the user has left.
            if (activity.isFinishing())
                return;
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.txt_sms_register_send, message, "4788454"))
                    .setPositiveButton(R.string.txt_send, new SendSmsClickListener(this, message, activity))
                    .setNegativeButton(R.string.txt_cancel, new SmsRegisterCancelListener(this))
                    .show();
        }
    }

    // ---- Ads ----

    /** An ad row for the lists (the ad stand-in shows nothing). */
    public static View inflateAdItem(ViewGroup parent) {
        // A new AdView each call, built from the shared request builder, so every keyword added so
        // far goes with its request.
        AdView adView = new AdView(parent.getContext());
        adView.loadAd(interstitialRequestBuilder.build());
        return adView;
    }

    public static View createAdView(ViewGroup parent) {
        return inflateAdItem(parent);
    }

    /** The home screen's banner. */
    public static void pauseAdView() {
        // Both checks are needed: the home screen may not exist yet, or may have no banner.
        if (currentActivity != null && currentActivity.adView != null)
            currentActivity.adView.pause();
    }

    public static void resumeAdView() {
        if (currentActivity != null && currentActivity.adView != null)
            currentActivity.adView.resume();
    }

    /** The room or tag shown goes to the ad requests as a keyword. */
    public static void addTestDevices(boolean testDevice, String keyword) {
        // The emulator test device is added only on request, but the keyword is added every time;
        // the builder is never rebuilt, so keywords from earlier rooms and tags stay on later
        // requests.
        if (testDevice)
            interstitialRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        interstitialRequestBuilder.addKeyword(keyword);
    }

    public static class AdFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // getActivity() is the context, so this runs only while the fragment is attached; each
            // new view loads a new ad from the shared builder.
            AdView adView = new AdView(getActivity());
            adView.setAdListener(new AdStateListener(this));
            adView.loadAd(interstitialRequestBuilder.build());
            return adView;
        }
    }

    // ---- Analytics ----

    public static void logAnalytics(FirebaseAnalytics analytics, String screenName) {
        Bundle params = new Bundle();
        // Logs screen_view with one screen_name parameter on the instance the caller passes, not
        // on tracker.
        params.putString("screen_name", screenName);
        analytics.logEvent("screen_view", params);
    }

    public static void logScreen(FirebaseAnalytics analytics, String screenName) {
        logAnalytics(analytics, screenName);
    }

    public static void sendScreenEvent(FirebaseAnalytics analytics, String screenName) {
        logAnalytics(analytics, screenName);
    }

    public static void sendAnalyticsEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        // category becomes the event name, with action, label and value as its parameters, on the
        // tracker set in onCreate.
        tracker.logEvent(category, params);
    }

    // ---- Composer ----

    /** Lets the forum render the text and shows the result. */
    public static class PreviewCommentTask extends AsyncTask<String, String, String> {
        Activity activity;
        String message;

        public PreviewCommentTask(Activity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The text goes as the form field msg[raw], with the brackets percent-encoded in
                // the name and the text URL-encoded.
                String result = MainActivity.postData("https://pantip.com/forum/topic/preview_comment", "msg%5Braw%5D=" + URLEncoder.encode(message, "UTF-8"));
                // An empty reply counts as a connection failure; publishProgress puts the toast on
                // the main thread, and onPostExecute then stops on the empty result.
                if (result.equals(""))
                    publishProgress(connectionErrorText);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to the connection error text when the exception has no message.
                publishProgress(e.getMessage() != null ? e.getMessage() : connectionErrorText);
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Checked before any view is built, since a finishing activity cannot show the dialog.
            if (result.equals("") || activity.isFinishing())
                return;
            // "[]" is the forum's answer to a text it cannot render.
            if (result.equals("[]")) {
                showShortToast(defaultErrorMessage);
                return;
            }
            try {
                WebView preview = new WebView(activity);
                // Only the disp field is shown; a reply that is not JSON or lacks it throws and
                // ends in the P002 toast. The base URL resolves relative links and images in the
                // HTML against the forum.
                preview.loadDataWithBaseURL("https://pantip.com", new JSONObject(result).getString("disp"), "text/html", "UTF-8", null);
                new AlertDialog.Builder(activity)
                        .setView(preview)
                        .setPositiveButton(R.string.txt_ok, new DismissAlertListener(this))
                        .show();
            } catch (Exception e) {
                showError(e, "P002");
            }
        }
    }
}
