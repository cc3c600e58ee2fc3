/*
 * Lists clubs scraped from the pantip.com club page and lets the user search them, open one, or
 * add one to favorites. When online, onCreate starts FetchClubsTask, which downloads the page off
 * the main thread. It then pulls each club's name, description and numeric id out of the HTML with
 * regular expressions, fills filteredClubs, and makes clubs the same array. ClubAdapter binds
 * filteredClubs into cards, and filterClubs rebuilds filteredClubs from clubs. A tap opens
 * TopicList for /club/<no>, and context item group 0 sends a favorites string to the room
 * fragment.
 */
package com.pelvalix.pantipconnector;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Club extends AppCompatActivity {

    AppCompatActivity activity;
    /**
     * What the list shows. After loading it is the same array as clubs, until the first search
     * replaces it with a new one.
     */
    JSONArray filteredClubs = new JSONArray();
    /**
     * The full scraped list, which searches filter from.
     */
    JSONArray clubs = new JSONArray();
    ClubAdapter adapter;
    ObservableRecyclerView recyclerView;
    ProgressBar progressBar;
    // The row last long-pressed, set by ClubContextMenuListener.
    int contextPosition;
    private FirebaseAnalytics analytics;

    @Override
    public void finish() {
        super.finish();

        MainActivity.applyTransitionAnimation(activity, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            int position = contextPosition;

            int groupId = item.getGroupId();

            if (item.getGroupId() == 0) {

                if (groupId == 0) {
                    String description = filteredClubs.getJSONObject(position).getString("desc");
                    // Descriptions are cut to their first 60 characters, so a 75-character
                    // description keeps 60 and shorter ones pass unchanged.
                    if (description.length() > 60) {
                        description = description.substring(0, 60);
                    }
                    // Fields joined as name:=:description:=:url
                    String dataString = filteredClubs.getJSONObject(position).getString("name") + ":=:" + description + ":=:" + "/club/" + filteredClubs.getJSONObject(position).getString("no");

                    MainActivity.roomFragment.addClubToFavorites(dataString);
                }
            }

            return true;
        }
        catch (Exception e) {
            // Any failure, such as a stale position beyond filteredClubs, returns false, so the
            // selection is reported as unhandled.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.applyTheme(Club.this);
        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);

        // Without a network connection onCreate stops here, before the content view, toolbar and
        // list exist.
        boolean offlineMode = !MainActivity.checkNetworkConnectionWithActivity(Club.this);
        if (offlineMode) {
            return;
        }

        MyApplication.createSwipeBack(this, R.layout.activity_club);

        progressBar = (ProgressBar)findViewById(R.id.progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        ActionBar.LayoutParams p = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);

        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title);
        ImageView imageView = (ImageView) mCustomView.findViewById(R.id.icon);
        mTitleTextView.setText(getString(R.string.title_activity_club));
        imageView.setImageResource(R.drawable.room_club);
        imageView.setColorFilter(MainActivity.themeHighlightColor);

        actionBar.setCustomView(mCustomView, p);
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        // The task starts before the adapter is created. This works because onPostExecute runs on
        // the main thread only after onCreate has returned. The "1" argument is not read by
        // doInBackground.
        new FetchClubsTask().execute("1");

        adapter = new ClubAdapter();
        recyclerView = (ObservableRecyclerView) findViewById(R.id.lv_club);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager clubLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(clubLayoutManager);

        MyApplication.logAnalytics(analytics, "Club");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_club, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(sm.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new ClubSearchListener(this));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            }
            else {
                finish();
            }
        }


        return super.onOptionsItemSelected(item);
    }

    void filterClubs(String query){

        // A new array is built each time, so clubs keeps the full list. An empty query quotes to a
        // pattern that matches anywhere, so every club with a name and desc is kept.
        filteredClubs = new JSONArray();

        for (int i = 0; i < clubs.length(); i++) {

            try {
                JSONObject item = clubs.getJSONObject(i);
                String name = item.getString("name");
                String desc = item.getString("desc");

                // Quoting makes the query literal, and a match in either the name or the
                // description, in any case, keeps the club. For example, the query FOOT keeps a
                // club named Football.
                String mTargetPattern = Pattern.quote(query);
                Pattern pattern = Pattern.compile(mTargetPattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(name);
                Matcher matcher2 = pattern.matcher(desc);
                if (matcher.find() || matcher2.find()) {
                    filteredClubs.put(item);
                }
            }
            catch (Exception e) {
                // An entry missing name or desc is logged and left out.
                e.printStackTrace();
            }
        }

        adapter.notifyDataSetChanged();
    }

    public class ClubAdapter extends RecyclerView.Adapter<ClubAdapter.ClubViewHolder> {

        /**
         * Highest position animated so far. Starting at -1 lets position 0 animate, and only
         * positions beyond it animate, so scrolling back up does not replay the entrance
         * animation.
         */
        private int lastAnimatedPosition = -1;

        public ClubAdapter() {

        }

        @Override
        public int getItemCount() {
            return filteredClubs.length();
        }

        @Override
        public ClubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.club_item2, parent, false);

            // The club_item2 layout's root must be a CardView, or this cast throws.
            return new ClubViewHolder((CardView)itemLayout);
        }

        @Override
        public void onBindViewHolder(ClubViewHolder holder, int position) {

            try {
                JSONObject clubJson = filteredClubs.getJSONObject(position);
                TextView clubNameView = (TextView) holder.card.findViewById(R.id.club_name);
                TextView clubDescView = (TextView) holder.card.findViewById(R.id.club_desc);
                String tagName = clubJson.getString("name");
                String tagDesc = clubJson.getString("desc");
                clubNameView.setText(tagName);
                clubDescView.setText(tagDesc);
            }
            catch (Exception e) {
                // showError is wrapped again so a failure while reporting does not escape
                // onBindViewHolder. Such a failure is itself reported under a second code.
                try {
                    MyApplication.showError(e, "016");
                }
                catch (Exception ee) {
                    MyApplication.showError(ee, "061");
                }
            }

            // Off unless the enable_recycler_animation setting is true.
            if (MyApplication.settings.getBoolean("enable_recycler_animation", false)) {
                if (position > lastAnimatedPosition) {
                    Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.up_from_bottom);
                    holder.card.startAnimation(animation);
                    lastAnimatedPosition = position;
                }
            }
        }

        public class ClubViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public CardView card;

            public ClubViewHolder(CardView v) {
                super(v);
                card = v;
                card.setOnClickListener(this);
                card.setOnCreateContextMenuListener(new ClubContextMenuListener(Club.this));
            }

            @Override
            public void onClick(View v) {
                // The layout position indexes filteredClubs, so a tap during a search opens the
                // club at that place in the filtered list.
                int position= recyclerView.getChildLayoutPosition(v);

                try {
                    JSONObject clubJson = filteredClubs.getJSONObject(position);
                    Intent intent = new Intent(getApplication(), TopicList.class);
                    String clubId =  clubJson.getString("no");
                    // TopicList receives the same /club/<no> path form that the favorites string
                    // uses.
                    intent.putExtra("url", "/club/" + clubId);
                    intent.putExtra("name", clubJson.getString("name"));
                    ActivityOptionsCompat option = ActivityOptionsCompat.makeSceneTransitionAnimation(Club.this);
                    MyApplication.startActivityWithOptions(Club.this, intent, option.toBundle());
                }
                catch (Exception e) {
                    MyApplication.showError(e, "060");
                }

            }
        }
    }

    /**
     * Downloads the club page in the background and parses it on the main thread in onPostExecute.
     */
    private class FetchClubsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                // Any download failure leaves result empty, which onPostExecute treats as a
                // connection problem.
                result = MainActivity.fetchUrl("https://pantip.com/club");
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden before the empty-result check, so it also disappears on
            // failure.
            progressBar.setVisibility(View.GONE);

            if (result.equals("")) {

                // Shows a short toast and leaves the list empty.
                Toast.makeText(getApplication(), "การเชื่อมต่อมีปัญหา", Toast.LENGTH_SHORT).show();
                return;
            }


            String clubListPattern = "<div class=\"post-list-wrapper index-wrapper\">(.*)<div class=\"footer\">";

            // With DOTALL the greedy group spans line breaks and runs from the list wrapper to the
            // last footer div, so the club blocks fall inside group 1.
            Pattern p = Pattern.compile(clubListPattern, Pattern.DOTALL );

            Matcher m = p.matcher(result);
            if(m.find()) {
                Matcher descMatcher = null;
                Matcher nameMatcher = null;
                Matcher idMatcher = null;

                // Without DOTALL the description group cannot cross a line break, so only one line
                // after the marker is taken. For a marker followed by a newline, a tab, the text,
                // two tabs and </div>, the group is the tab plus the text, and removing tabs
                // leaves just the text.
                String descPattern = "club-item-desc\">\\r?\\n?(.*?)\\t*</div>";
                String namePattern = "<span>(.*?)</span>";
                String idPattern = "https://pantip.com/club/(\\d+)";
                p = Pattern.compile(descPattern);

                String data = m.group(1);

                // Splitting on each card's opening div gives one chunk per card, and any chunk
                // without a club link is skipped by the id check.
                String[] items = data.split("<div class=\"post-item club-item box-shadow45-black\">");
                for (String item : items) {

                    // A chunk is kept only if an id, a description and a name are all found. The
                    // id is the digits of the first club link, and the name is the text of the
                    // first span.
                    idMatcher = Pattern.compile(idPattern).matcher(item);
                    if (idMatcher.find()) {

                        String id = idMatcher.group(1);

                        descMatcher = p.matcher(item);
                        if (descMatcher.find()) {
                            String description = descMatcher.group(1).replace("\t", "");

                            nameMatcher = Pattern.compile(namePattern).matcher(item);
                            if (nameMatcher.find()) {
                                String name = nameMatcher.group(1);

                                try {
                                    JSONObject clubObject = new JSONObject();
                                    clubObject.put("name", name);
                                    // Html.fromHtml turns entities and tags in the description
                                    // into plain text, while the name is stored as found.
                                    clubObject.put("desc", Html.fromHtml(description).toString());
                                    clubObject.put("no", id);
                                    // Clubs are appended to filteredClubs, not clubs.
                                    filteredClubs.put(clubObject);
                                }
                                catch (Exception e) {

                                }
                            }
                        }
                    }
                }
            }

            // clubs now points at the same array, and filterClubs later replaces filteredClubs
            // with a new one, leaving this full list intact. If the wrapper was not found, both
            // stay empty.
            clubs = filteredClubs;

            adapter.notifyDataSetChanged();
        }

    }
}
