/*
 * Watches the Facebook login WebView for the redirect to the login_success page and turns its
 * parameters into an outcome. An access token starts FacebookPage's login task, while an error or
 * a missing token shows an alert whose OK button finishes the page.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class FacebookLoginClient extends WebViewClient {
    final FacebookPage page;

    FacebookLoginClient(FacebookPage page) {
        this.page = page;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Reads the token or error parameters from the login redirect URL.
        if (url.matches("^https?://www.facebook.com/connect/login_success.html.*")) {
            // A trailing "#_=_" fragment is cut off, four characters, so it does not end up inside
            // the last parameter's value.
            if (url.matches(".*#_=_$")) {
                url = url.substring(0, url.length() - 4);
            }
            // Only the https prefix plus the following # or ? is stripped; for example
            // "…login_success.html#access_token=abc&expires_in=60" becomes ["access_token=abc",
            // "expires_in=60"].
            String[] array = url.replaceAll("https://www.facebook.com/connect/login_success.html(#|\\?)", "").split("&");
            String token = "";
            String error = "";
            String reason = "";
            String description = "";
            for (String pair : array) {
                // The -1 limit keeps an empty value, so "error=" yields ["error", ""]; keys other
                // than the four below are ignored.
                String[] arg = pair.split("=", -1);
                String key = new String(arg[0]);
                switch (key) {
                    case "access_token":
                        token = arg[1];
                        break;
                    case "error":
                        error = arg[1];
                        break;
                    case "error_reason":
                        reason = arg[1];
                        break;
                    case "error_description":
                        description = arg[1];
                        break;
                }
            }
            // A token takes priority over any error parameters in the same URL.
            if (token != "") {
                page.new FacebookLoginTask().execute(token);
            } else if (error != "") {
                AlertDialog.Builder builder = new AlertDialog.Builder(page);
                builder.setTitle(reason);
                builder.setMessage(description);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        new LoginFailureListener(this));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(page);
                builder.setTitle("error");
                builder.setMessage("token error");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        new TokenErrorListener(this));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
            // Returning true stops the WebView from loading the redirect; any other URL returns
            // false and loads normally.
            return true;
        }
        return false;
    }
}
