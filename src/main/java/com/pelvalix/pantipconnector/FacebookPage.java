/*
 * Signs in with Facebook inside a web view and turns the access token into a forum login. onCreate
 * clears all web cookies, attaches the login clients and loads the OAuth dialog, which asks for a
 * token response. FacebookLoginTask takes that token as its first argument, reads the profile from
 * the Graph API and posts it to the forum's Facebook login endpoint. It then saves the account
 * details in the shared settings. Problems are reported through toasts or a dialog that cannot be
 * cancelled. A successful login sets MainActivity.needsRefresh and finishes the page.
 */
package com.pelvalix.pantipconnector;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * This is the activity to login using Facebook. It loads the Facebook login dialog
 * into the web view.
 */
@SuppressWarnings("unused")
public class FacebookPage extends android.support.v7.app.AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    /**
     * The deprecation suppression covers CookieSyncManager, removeAllCookie and the one-argument
     * URLEncoder.encode used below.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.applyTheme(this);

        MyApplication.createSwipeBack(this, R.layout.activity_facebook_page);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        // Clear previous cookies
        CookieSyncManager.createInstance(this);
        // CookieManager is shared across the process, so this clears every cookie held by the
        // app's web views, not just Facebook's, and forces a fresh sign-in.
        CookieManager.getInstance().removeAllCookie();

        FacebookLoginClient webViewClient = new FacebookLoginClient(this);

        webView = (WebView) findViewById(R.id.web);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new FacebookChromeClient(this));
        // The SetJavaScriptEnabled lint warning for this call is suppressed on onCreate.
        webView.getSettings().setJavaScriptEnabled(true);
        // Requests response_type=token with the email, user_likes and user_photos scopes and the
        // touch display. The redirect URI is URL-encoded so its colon and slashes stay intact as a
        // single query value.
        webView.loadUrl("https://www.facebook.com/dialog/oauth?client_id="
                + "YOUR_FACEBOOK_APP_ID"
                + "&redirect_uri="
                + URLEncoder.encode("https://www.facebook.com/connect/login_success.html")
                + "&scope=email%2Cuser_likes%2Cuser_photos&display=touch&response_type=token"
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check is a guard. Pausing the web view and its process-wide timers stops page
        // scripts while the login page is hidden.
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
     * Retrieves the user information from the Graph API with the given access token,
     * logs in on Pantip's server with it and stores the result in SharedPreferences.
     */
    class FacebookLoginTask extends AsyncTask<String, String, String> {
        /**
         * Gives code that holds this task a reference to the enclosing page, such as the
         * FacebookResultFinishListener built in onPostExecute.
         */
        final FacebookPage activity = FacebookPage.this;

        @Override
        protected String doInBackground(String... param) {
            try {
                String accessToken = param[0];
                String response = MainActivity.fetchUrl(String.format(
                        "https://graph.facebook.com/me?access_token=%s&method=get",
                        accessToken
                ));
                // An empty Graph API response becomes a fixed failure message and nothing is
                // posted.
                if (response.equals(""))
                    return "Connection failed";

                JSONObject fbInfo = new JSONObject(response);
                // Each key has the form v[field] with the brackets written as %5B and %5D, because
                // %% in the format string gives a literal percent sign. For example,
                // "v%%5Bid%%5D=%s" with id 12345 becomes "v%5Bid%5D=12345". Every value except
                // timezone is URL-encoded, and verified is sent as the text true or false.
                // getString throws if any field is missing from the profile, which sends control
                // to the catch block.
                response = MainActivity.postData(
                        "https://pantip.com/login/fb_oauth",
                        String.format(
                                "v%%5Bid%%5D=%s" +
                                        "&v%%5Bemail%%5D=%s" +
                                        "&v%%5Bfirst_name%%5D=%s" +
                                        "&v%%5Bgender%%5D=%s" +
                                        "&v%%5Blast_name%%5D=%s" +
                                        "&v%%5Blink%%5D=%s" +
                                        "&v%%5Blocale%%5D=%s" +
                                        "&v%%5Bname%%5D=%s" +
                                        "&v%%5Btimezone%%5D=%s" +
                                        "&v%%5Bupdated_time%%5D=%s" +
                                        "&v%%5Bverified%%5D=%s",
                                URLEncoder.encode(fbInfo.getString("id")),
                                URLEncoder.encode(fbInfo.getString("email")),
                                URLEncoder.encode(fbInfo.getString("first_name")),
                                URLEncoder.encode(fbInfo.getString("gender")),
                                URLEncoder.encode(fbInfo.getString("last_name")),
                                URLEncoder.encode(fbInfo.getString("link")),
                                URLEncoder.encode(fbInfo.getString("locale")),
                                URLEncoder.encode(fbInfo.getString("name")),
                                fbInfo.getString("timezone"),
                                URLEncoder.encode(fbInfo.getString("updated_time")),
                                fbInfo.getBoolean("verified") ? "true" : "false"
                        )
                );

                // This response is matched as raw text before any JSON parsing and returns a fixed
                // message.
                if (response.contains("\"" + "display_avatar" + "\":false")) {
                    return "Account \u0e19\u0e35\u0e49\u0e25\u0e47\u0e2d\u0e01\u0e2d\u0e34\u0e19\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49 "
                            + "\u0e04\u0e32\u0e14\u0e27\u0e48\u0e32\u0e40\u0e1b\u0e47\u0e19\u0e1a\u0e31\u0e4a\u0e01\u0e02\u0e2d\u0e07\u0e17\u0e32\u0e07\u0e1e\u0e31\u0e19\u0e17\u0e34\u0e1b \u0e42\u0e1b\u0e23\u0e14\u0e17\u0e14\u0e25\u0e2d\u0e07\u0e01\u0e31\u0e1a\u0e17\u0e32\u0e07\u0e40\u0e27\u0e47\u0e1a\u0e1e\u0e31\u0e19\u0e17\u0e34\u0e1b\u0e42\u0e14\u0e22\u0e15\u0e23\u0e07";
                }

                JSONObject json = new JSONObject(response);

                // Only login_success equal to 1 counts as success. The name and mid fields of
                // display_avatar become the stored username and user_id.
                if (json.has("login_success") && json.getInt("login_success") == 1) {
                    final JSONObject userInfo = json.getJSONObject("display_avatar");
                    MyApplication.settingsEditor.putString("username",
                            userInfo.getString("name"));
                    MyApplication.settingsEditor.putString("user_id",
                            userInfo.getString("mid"));

                    // Takes the largest avatar that is not null, in the order large, medium,
                    // small. If all three are null, an empty profile_image is stored.
                    String url = "";
                    final JSONObject avatar = userInfo.getJSONObject("avatar");
                    if (!avatar.isNull("large")) {
                        url = avatar.getString("large");
                    } else if (!avatar.isNull("medium")) {
                        url = avatar.getString("medium");
                    } else if (!avatar.isNull("small")) {
                        url = avatar.getString("small");
                    }

                    MyApplication.settingsEditor.putString("profile_image", url);
                    MyApplication.settingsEditor.putBoolean("is_login", true);
                    // apply saves in the background. needsRefresh flags MainActivity to reload.
                    MyApplication.settingsEditor.apply();
                    MainActivity.needsRefresh = true;
                    finish();

                    // An empty result tells onPostExecute to skip the dialog.
                    return "";
                } else if (json.has("error_message")) {
                    // The server's error message is shown as given. onPostExecute still passes it
                    // through Html.fromHtml.
                    return json.getString("error_message");
                } else if (json.has("email_matching") && json.getInt("email_matching") == 1) {
                    return String.format(
                            "Email: %s\n" +
                                    "\u0e19\u0e32\u0e21\u0e41\u0e1d\u0e07: %s\n\n" +
                                    "\u0e04\u0e38\u0e13\u0e21\u0e35\u0e1a\u0e31\u0e0d\u0e0a\u0e35\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e43\u0e19 pantip.com \u0e41\u0e25\u0e49\u0e27 "
                                    + "\u0e42\u0e1b\u0e23\u0e14\u0e15\u0e31\u0e49\u0e07\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19\u0e01\u0e31\u0e1a Pantip "
                                    + "\u0e01\u0e25\u0e31\u0e1a\u0e40\u0e02\u0e49\u0e32 Pantip connector \u0e40\u0e1e\u0e37\u0e48\u0e2d login \u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07",
                            fbInfo.getString("email"),
                            json.getString("nickname")
                    );
                } else {
                    return getResources().getString(R.string.txt_login_failed);
                }
            } catch (Exception e) {
                // Any exception, such as bad JSON or a missing field, shows as a toast with its
                // message. If the message is null, a generic unknown-error string is used. The
                // task then returns an empty string, so no dialog follows.
                final String e_message = e.getMessage();
                if (e_message != null) {
                    publishProgress(e_message);
                } else {
                    publishProgress(getString(R.string.txt_unknown_error));
                }
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread and uses the application context rather than this activity.
            Toast.makeText(getApplication(), values[0], Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            // A failure to show the progress bar is ignored so the request still goes ahead.
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(String data) {
            progressBar.setVisibility(View.GONE);

            // Nothing is shown for an empty result or while the page is finishing, which avoids
            // showing a dialog over a closing activity.
            if (data.equals("") || isFinishing())
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(FacebookPage.this);
            // Html.fromHtml followed by toString strips any markup, so the message appears as
            // plain text.
            builder.setMessage(Html.fromHtml(data).toString());
            // The dialog can be closed only through its OK button. That button's listener is given
            // this task.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.txt_ok),
                    new FacebookResultFinishListener(this));
            builder.show();
        }
    }
}
