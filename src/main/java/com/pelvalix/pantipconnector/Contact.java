/*
 * Activity for contacting the developer. It shows the app and OS versions, opens a privacy policy
 * page, prepares a support email filled in with device details, and loads an optional message into
 * a web view. onCreate starts the background message fetch on the shared thread pool, then applies
 * the theme, builds the swipe-back layout and toolbar, and fills in the version labels. osVersion
 * is set there, so onClick_send_email depends on onCreate having run. The web view pauses and
 * resumes with the activity, and finish adds the app's transition animation.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Contact extends android.support.v7.app.AppCompatActivity {

    android.support.v7.app.AppCompatActivity activity;
    WebView webView;
    String osVersion = "";
    private FirebaseAnalytics analytics;

    /**
     * Uppercases the first letter at the start of the string and the first letter after each
     * whitespace run, and keeps every other character as it is. For example, "samsung galaxy"
     * becomes "Samsung Galaxy", "lg-x" becomes "Lg-x", and "1abc" becomes "1Abc", because a
     * leading non-letter does not use up the capital. Null or empty input is returned unchanged.
     */
    private static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /**
     * Builds a display name from the manufacturer and model. If the model already begins with the
     * manufacturer (a case-sensitive check), only the capitalized model is used, so the name is
     * not repeated. HTC is kept in capitals. Otherwise, for example, "samsung" and "SM-G950F" give
     * "Samsung SM-G950F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        }

        if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC" + " " + model;
        }

        return capitalizeWords(manufacturer) + " " + model;
    }

    @Override
    public void finish() {
        super.finish();
        // activity is assigned in onCreate, so the animation call relies on onCreate having run
        // first.
        MainActivity.applyTransitionAnimation(activity, false);
    }

    public void onClick_privacy_policy(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/privacy_policy.html")
        );
        startActivity(intent);
    }

    public void onClick_send_email(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "contact@app.example", null)
        );
        intent.putExtra(Intent.EXTRA_SUBJECT, "Pantip connector");
        // The leading blank lines leave room for the user's text above the footer. The footer
        // lists the app version, the osVersion string from onCreate, the device name and the
        // stored is_paid flag, which reads false if it was never set.
        intent.putExtra(Intent.EXTRA_TEXT,
                "\n\n\n\n------- Don't remove -------\n"
                        + "App version: 1.7.1.0"
                        + "\n"
                        + "OS: "
                        + osVersion
                        + "\n"
                        + "Model: "
                        + getDeviceName()
                        + "\n"
                        + "Paid: "
                        + MyApplication.settings.getBoolean("is_paid", false)
        );
        // The chooser lets the user pick among the apps that handle mailto addresses.
        this.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The task's result comes back on the main thread, which is busy running this onCreate, so
        // onPostExecute cannot reach the views before the layout below is set.
        new MessageLoadTask().executeOnExecutor(MainActivity.threadPool);

        MainActivity.applyTheme(this);

        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);

        MyApplication.createSwipeBack(this, R.layout.activity_contact);
        setTitle(R.string.txt_contact_dev);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.dev_message);

        // Gives text such as "Android 8.0.0 (API 26)". %s on the integer SDK level prints its
        // decimal value.
        osVersion = String.format(
                "Android %s (API %s)",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT
        );

        // A failure to set either label is printed and does not stop the activity from starting.
        try {
            ((TextView) findViewById(R.id.app_version))
                    .setText("1.7.1.0");
            ((TextView) findViewById(R.id.os_version))
                    .setText(osVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MyApplication.logAnalytics(analytics, "About");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // On Lollipop and later, finishAfterTransition lets any shared-element transition run
            // in reverse. Older releases use plain finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // pauseTimers pauses JavaScript timers for every web view in the process, not only this
        // one, so onResume has to resume them.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    /**
     * Downloads the developer message off the main thread. Any exception becomes an empty string,
     * which onPostExecute treats as no message and returns early, so the container's visibility is
     * left unchanged.
     */
    private class MessageLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... param) {
            try {
                return MainActivity.fetchUrl("https://app.example/message.html");
            } catch (Exception ignored) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String data) {
            if (data.equals("")) {
                return;
            }

            findViewById(R.id.dev_message_container).setVisibility(View.VISIBLE);
            WebView webView = findViewById(R.id.dev_message);
            // A null base URL renders the downloaded HTML directly, decoded as UTF-8.
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }
    }
}
