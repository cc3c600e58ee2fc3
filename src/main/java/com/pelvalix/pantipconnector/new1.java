/*
 * Activity where the user picks a topic type before the new2 form opens. When started with a
 * club_url extra, it first fetches that club's new_topic page in the background to read the
 * numeric club id and shows it in the custom toolbar title. Each type button calls openForm with a
 * code; openForm requires login, forwards the name and club id extras and starts new2. The shared
 * MainActivity.newTopicPosted flag is cleared in onCreate, and if it is set again by the time this
 * screen resumes, the screen closes itself.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class new1 extends android.support.v7.app.AppCompatActivity {
    // Loads the club's new-topic page and reads the club id from its hidden form field.
    public class ClubIdFetcher extends AsyncTask<String, String, String> {
        /**
         * The constructor runs on the creating thread, the UI thread in onCreate, so the spinner
         * shows before the fetch is queued.
         */
        public ClubIdFetcher() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... url) {
            // An empty URL returns "" without a toast; onPostExecute then just hides the spinner.
            if (url[0].length() == 0) return "";
            if (!url[0].matches("^http.*")) {
                url[0] = "https://pantip.com" + url[0];
            }
            try {
                String content = MainActivity.fetchUrl(url[0] + "/new_topic");
                // An empty page is reported through a toast but still returned; onPostExecute
                // treats "" as failure.
                if (content.equals(""))
                    publishProgress("Connection failed");
                return content;
            } catch (Exception x) {
                x.printStackTrace();
                String z = x.getMessage();
                // The exception text, or the generic error string when it has none, reaches the UI
                // thread through onProgressUpdate, and "" is returned.
                if (z != null) publishProgress(z);
                else publishProgress(getString(R.string.txt_unknown_error));
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            MyApplication.showShortToast(msg[0]);
        }

        @Override
        protected void onPostExecute(String str) {
            progressView.setVisibility(View.GONE);
            // On failure clubId stays "", so openForm will refuse to continue for a club launch.
            if (str.equals("")) return;
            // The markup must match exactly, attribute order included; only the first match is
            // used, and on no match clubId is left unchanged.
            Matcher clubIdMatch = Pattern.compile("<input type=\"hidden\" name=\"club_id\" id=\"club_id\" value=\"(\\d+)\"/>").matcher(str);
            if (clubIdMatch.find()) {
                clubId = clubIdMatch.group(1);
                titleView.setText("Club " + clubId);
            }
        }
    }

    private FirebaseAnalytics analytics;
    View progressView;
    String clubId = "";
    /**
     * Refers to this activity itself and is set in onCreate; finish uses it for the transition
     * animation.
     */
    private android.support.v7.app.AppCompatActivity newTopicActivity;
    TextView titleView;

    @Override
    public void finish() {
        super.finish();
        MainActivity.applyTransitionAnimation(newTopicActivity, false);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MainActivity.applyTheme(this);
        newTopicActivity = this;
        analytics = FirebaseAnalytics.getInstance(this);
        MyApplication.createSwipeBack(this, R.layout.activity_new1);
        // Cleared here so that a value left from an earlier screen cannot close this one on its
        // first onResume.
        MainActivity.newTopicPosted = false;
        progressView = findViewById(R.id.progress);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        android.support.v7.app.ActionBar.LayoutParams actionBarLP = new android.support.v7.app.ActionBar.LayoutParams(
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT
        );

        View titleRoot = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
        titleView = titleRoot.findViewById(R.id.title);
        ImageView iconView = titleRoot.findViewById(R.id.icon);

        titleView.setText(getString(R.string.txt_new_topic));
        iconView.setImageResource(R.drawable.new_topic);

        actionBar.setCustomView(titleRoot, actionBarLP);
        // The custom view's parent is the toolbar, and zero content insets let the title span its
        // full width.
        Toolbar parent = (Toolbar)titleRoot.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        if (getIntent().hasExtra("club_url")) {
            // The fetch runs on MainActivity's shared thread pool rather than AsyncTask's default
            // serial executor.
            new ClubIdFetcher().executeOnExecutor(MainActivity.threadPool, getIntent().getStringExtra("club_url"));
        }
        MyApplication.logAnalytics(analytics, "New1");
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(menuItem);
        // Home closes the screen, using finishAfterTransition on API 21+ where scene transitions
        // exist and plain finish before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            finish();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        MyApplication.hideStatusBarOnRotate(config, this.getWindow());
    }

    protected void onResume() {
        super.onResume();
        // The flag is consumed before finishing so that it acts only once.
        if (MainActivity.newTopicPosted) {
            MainActivity.newTopicPosted = false;
            finish();
        }
    }

    public void openForm(String type) {
        SharedPreferences settings = MyApplication.settings;
        // A logged-out user gets the login dialog and no navigation.
        if (!settings.getBoolean("is_login", false)) {
            MyApplication.showLoginRequiredDialog(this);
            return;
        }
        Intent intent = new Intent(this, new2.class);
        intent.putExtra("type", type);
        if (getIntent().hasExtra("name")) {
            intent.putExtra("name", getIntent().getStringExtra("name"));
        }
        if (getIntent().hasExtra("club_url")) {
            // A club launch needs the fetched id; if the fetch failed or has not finished, a toast
            // is shown and nothing opens.
            if (clubId.equals("")) {
                MyApplication.showShortToast("Error club id");
                return;
            }
            intent.putExtra("club_id", clubId);
        }
        // new2 opens with a scene transition built from this activity.
        MyApplication.startActivityWithOptions(this, intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    /**
     * These type codes are the keys of TitleStepLabelMap, DetailStepLabelMap and TagStepLabelMap.
     */
    public void onClick_chat(View view) {
        openForm("1");
    }

    public void onClick_poll(View view) {
        openForm("2");
    }

    public void onClick_question(View view) {
        openForm("3");
    }

    public void onClick_review(View view) {
        openForm("4");
    }

    public void onClick_news(View view) {
        openForm("5");
    }

    public void onClick_shopping(View view) {
        openForm("6");
    }
}
