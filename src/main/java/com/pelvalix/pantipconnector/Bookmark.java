/*
 * Shows the user's saved bookmarks from the local SQLite table in a searchable list, but only when
 * the stored settings mark the user as logged in. onCreate reads the table from its last row
 * backwards into the bookmarks JSONArray and points filteredBookmarks at that same array.
 * BookmarkAdapter always draws from filteredBookmarks. filterBookmarks replaces filteredBookmarks
 * with the matching subset and notifies the adapter. Back first clears or collapses the search box
 * before leaving the screen.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark extends AppCompatActivity {

    AppCompatActivity activity;
    BaseAdapter adapter;
    /**
     * The full list built in onCreate. filteredBookmarks is what the adapter shows, and it is
     * either this same array or a filtered copy of it.
     */
    JSONArray bookmarks = new JSONArray();
    JSONArray filteredBookmarks = new JSONArray();
    /**
     * Stays null until onCreateOptionsMenu finds the search action view.
     */
    SearchView searchView = null;
    private FirebaseAnalytics analytics;

    @Override
    public void finish() {
        super.finish();

        MainActivity.applyTransitionAnimation(this, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login flag is missing or false, only a non-cancelable dialog is shown and
        // onCreate returns early. The layout, adapter and list are then never set up for this
        // instance.
        if (!MyApplication.settings.getBoolean("is_login", false)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Bookmark.this);
            // Setting Dialog Message
            alertDialogBuilder
                    .setMessage(getString(R.string.txt_please_login))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_ok), new BookmarkDialogDismissListener(this));
            alertDialogBuilder.show();
            return;
        }

        MainActivity.applyTheme(Bookmark.this);
        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);

        MyApplication.createSwipeBack(this, R.layout.activity_bookmark);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        ActionBar.LayoutParams customViewParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);

        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        ImageView imageView = mCustomView.findViewById(R.id.icon);
        mTitleTextView.setText(getString(R.string.title_activity_bookmark));
        imageView.setImageResource(R.drawable.button_bookmark);
        imageView.setColorFilter(MainActivity.themeHighlightColor);

        actionBar.setCustomView(mCustomView, customViewParams);
        // After setCustomView the custom view's parent is the toolbar. Zeroing that toolbar's
        // content insets lets the title row span the full width.
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);


        // Columns come back in the order listed, so indexes 0, 1 and 2 below are topic_id, title
        // and bookmark_location. The title column is stored under the key topic_name, which is the
        // key filtering and the adapter read.
        Cursor bookmarkCursor = MyApplication.database.rawQuery(String.format("SELECT %s, %s, %s FROM %s", "topic_id", "title", "bookmark_location", "bookmark_table"), null);
        try {
            // With no rows, a single placeholder entry with an empty topic_id is added, so the
            // list shows one text row.
            if (bookmarkCursor.getCount() == 0) {
                JSONObject jo = new JSONObject();
                jo.put("topic_id", "");
                jo.put("topic_name", "ไม่มี");
                bookmarks.put(jo);
            } else {
                // Newest bookmarks first, at most 500 of them
                bookmarkCursor.moveToLast();
                int loadedRowCount = 0;
                while (!bookmarkCursor.isBeforeFirst()) {
                    // The counter is raised before the check, so rows 1 to 500 are loaded and the
                    // loop stops when the count reaches 501. A table of 800 rows yields its last
                    // 500.
                    loadedRowCount++;

                    if (loadedRowCount > 500) {
                        break;
                    }

                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("topic_id", bookmarkCursor.getString(0));
                        jo.put("topic_name", bookmarkCursor.getString(1));
                        jo.put("bookmark_location", bookmarkCursor.getString(2));
                        bookmarks.put(jo);
                    } catch (JSONException e) {
                        MyApplication.showError(e, "012");
                        finish();
                    }
                    // Stepping back from the first row leaves the cursor before the first row,
                    // which ends the loop.
                    bookmarkCursor.moveToPrevious();
                }
            }
        } catch (JSONException e) {
            MyApplication.showError(e, "011");
            finish();
        } finally {
            if (bookmarkCursor != null){
                bookmarkCursor.close();
            }
        }

        ListView lvBookmark = findViewById(R.id.lv_bookmark);
        // Both fields now hold the same array, so an empty query in filterBookmarks can restore
        // the full list just by reassigning it.
        filteredBookmarks = bookmarks;
        adapter = new BookmarkAdapter(this);
        lvBookmark.setAdapter(adapter);
        lvBookmark.setOnItemClickListener(new BookmarkItemClickListener(this));

        MyApplication.logAnalytics(analytics, "Bookmark");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bookmark, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(sm
                    .getSearchableInfo(getComponentName()));
            searchView
                    .setOnQueryTextListener(new BookmarkSearchListener(this));
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back is consumed in two cases. An expanded search box with no text is collapsed. A
            // search box with text is cleared, and the empty query is submitted to the listener.
            // Otherwise normal back handling closes the activity.
            if (searchView.getQuery().toString().equals("")) {
                if(!searchView.isIconified()) {
                    searchView.setIconified(true);
                    return true;
                }
            }
            else{
                searchView.setQuery("", true);
                searchView.clearFocus();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // finishAfterTransition exists from API 21, and older devices fall back to finish().
            // The item is still passed on to super afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            }
            else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    void filterBookmarks(String query){

        // An empty query shows every bookmark again by pointing back at the full array rather than
        // copying it.
        if (query.equals("")) {
            filteredBookmarks = bookmarks;
        }
        else {

            // A fresh array is built so the full list stays untouched.
            filteredBookmarks = new JSONArray();

            for (int i = 0; i < bookmarks.length(); i++) {

                // A row without a topic_name, or any other failure, just leaves that row out of
                // the result.
                try {
                    JSONObject item = bookmarks.getJSONObject(i);
                    String name = item.getString("topic_name");

                    // Pattern.quote makes the query literal, so regex characters match themselves.
                    // The query a.b matches a title containing a.b in any letter case, but not
                    // axb.
                    String mTargetPattern = Pattern.quote(query);
                    Pattern pattern = Pattern.compile(mTargetPattern, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(name);
                    if (matcher.find()) {
                        filteredBookmarks.put(item);
                    }
                }
                catch (Exception e) {
                }
            }
        }

        // Notifying is required because the adapter reads filteredBookmarks directly and keeps no
        // copy of its own.
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the activity's filteredBookmarks. Each row shows only the entry's topic_name.
     */
    public class BookmarkAdapter extends BaseAdapter {
        private final Context context;

        public BookmarkAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return filteredBookmarks.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // Returns null when the position is outside filteredBookmarks.
                return filteredBookmarks.getJSONObject(position);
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
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call, and the recycled view passed in is not
            // reused.
            View rowView = inflater.inflate(R.layout.club_item, parent, false);

            try {
                JSONObject jo = filteredBookmarks.getJSONObject(position);
                TextView bookmarkTitleView = rowView.findViewById(R.id.club_name);
                String bookmarkTitle = jo.getString("topic_name");
                bookmarkTitleView.setText(bookmarkTitle);
            }
            catch (Exception e) {
                // If the entry has no topic_name, the inflated row is still returned, with no
                // title set, after the error is shown.
                MyApplication.showError(e, "014");
            }

            return rowView;
        }

        @Override
        public boolean isEmpty() {
            // Emptiness is judged on the full bookmarks list, not filteredBookmarks, so a search
            // that matches nothing still reports non-empty. An empty table still gives length 1
            // because of the placeholder entry.
            if (bookmarks == null || bookmarks.length() == 0) {
                return true;
            } else {
                return false;
            }
        }
    }
}
