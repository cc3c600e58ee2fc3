/*
 * Routes every link tapped in the message web view into the app instead of letting the web view
 * load it. Profile links open the profile screen, image URLs open the gallery, and topic links
 * open the topic display. Forum, tag and club links open the topic list, and a member-club
 * subdomain root goes through a redirect task. Anything else goes to an external viewer. Each
 * branch builds an intent from parts of the URL and starts it relative to the message screen.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MessageWebViewClient extends WebViewClient {
    final MessageDisplay display;

    MessageWebViewClient(MessageDisplay display) {
        super();
        this.display = display;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This check comes first and uses contains, so a profile link that ends in an image
        // extension still opens the profile screen rather than the gallery.
        if (url.contains("https://pantip.com/profile/")) {
            String username;
            String avatar;

            // Group 1 captures the numeric profile id; for example, a profile path ending in 12345
            // followed by a query yields 12345.
            Pattern p = Pattern.compile("https://pantip.com/profile/(\\d+)(\\?facebook_url=(.*))?");
            Matcher m = p.matcher(url);
            // find lets the pattern sit anywhere in the URL. If there is no numeric id, nothing
            // opens but the link is still consumed.
            if (m.find()) {
                Intent intent = new Intent(display.getApplication(), Profile.class);
                intent.putExtra("profile_id", m.group(1));

                // Avatar and username come from query parameters, and each is passed on only when
                // it is present and non-empty.
                Uri uri = Uri.parse(url);
                avatar = uri.getQueryParameter("avatar");
                if (avatar != null && !avatar.equals("")) {
                    intent.putExtra("avatar", avatar);
                }
                username = uri.getQueryParameter("username");
                if (username != null && !username.equals("")) {
                    intent.putExtra("username", username);
                }
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches(".*(jpg|png|gif)$")) {
            // The whole URL must end in lowercase jpg, png or gif. Uppercase extensions fall
            // through to the checks below.
            MyApplication.openImageGallery(display, url);
        } else if (url.matches("https://(m\\.|www\\.)?pantip.com/topic/.*")) {
            Intent intent = new Intent(display.getApplication(), Display.class);
            intent.putExtra("url", url);
            MyApplication.startActivityWithOptions(display, intent, null);
        } else if (url.matches("https://(m\\.|www\\.)?pantip.com/forum/.*")) {
            // Group 2 is everything after the forum segment. For a path ending in forum/food, the
            // extras become url /forum/food and name food, with percent-escapes decoded in the
            // name.
            Pattern p = Pattern.compile("https://(m\\.|www\\.)?pantip.com/forum/(.*)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                Intent intent = new Intent(display.getApplication(), TopicList.class);
                intent.putExtra("url", "/forum/" + m.group(2));
                intent.putExtra("name", URLDecoder.decode(m.group(2)));
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches("https://(m\\.|www\\.)?pantip.com/tag/.*")) {
            Pattern p = Pattern.compile("https://(m\\.|www\\.)?pantip.com/tag/(.*)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                Intent intent = new Intent(display.getApplication(), TopicList.class);
                intent.putExtra("url", "/tag/" + m.group(2));
                intent.putExtra("name", URLDecoder.decode(m.group(2)));
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches("https://(m\\.|www\\.)?pantip.com/club/.*")) {
            Pattern p = Pattern.compile("https://(m\\.|www\\.)?pantip.com/club/(.*)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                Intent intent = new Intent(display.getApplication(), TopicList.class);
                // Unlike forum and tag links, a club link passes only its path, with no name
                // extra.
                intent.putExtra("url", "/club/" + m.group(2));
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches("https://.*?\\.pantipmember\\.com/")) {
            // Only a subdomain root with nothing after the slash reaches here, because matches
            // must cover the whole URL. The redirect task gets the full URL on the shared pool.
            Pattern p = Pattern.compile("https://.*?\\.pantipmember\\.com/");
            Matcher m = p.matcher(url);

            if (m.find()) {
                final MainActivity.ClubRedirectTask redirectTask =
                        new MainActivity.ClubRedirectTask(display);
                redirectTask.executeOnExecutor(MainActivity.threadPool, url);
            }
        } else {
            // Stops the web view's current load before handing the URL to whichever app can view
            // it.
            view.stopLoading();
            final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            display.startActivity(launchBrowser);
        }
        // Returning true for every URL keeps the web view from navigating itself, even when a
        // pattern's find fails and nothing opens.
        return true;
    }
}
