/*
 * Routes every link tapped in a topic's WebView through a chain of URL tests in
 * shouldOverrideUrlLoading, and the first test that matches wins. Depending on the link, it opens
 * another screen with intent extras, changes fields on the owning Display and reloads the topic,
 * shows a confirm dialog with its own listeners, or passes the URL to an outside app. Because the
 * image test matches any URL ending in jpg, png or gif, it comes before the topic, forum and tag
 * tests and takes such URLs first. The method returns true on every path, so the WebView never
 * loads a tapped URL itself.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DisplayWebViewClient extends WebViewClient {
    final Display display;

    DisplayWebViewClient(Display display) {
        this.display = display;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A profile link opens Profile with the numeric id. Avatar, username, facebook_name and
        // facebook_url are each added only when present, non-empty and not the literal text
        // "undefined". facebook_name is decoded again with URLDecoder after getQueryParameter has
        // already decoded it.
        if (url.contains("https://pantip.com/profile/")) {
            final Pattern p = Pattern.compile("https://pantip.com/profile/(\\d+)(\\?facebook_url=(.*))?");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                final Intent intent = new Intent(display.getApplication(), Profile.class);
                intent.putExtra("profile_id", m.group(1));
                Uri uri = Uri.parse(url);
                String fbUrl = uri.getQueryParameter("facebook_url");
                String fbName = uri.getQueryParameter("facebook_name");
                String avatar = uri.getQueryParameter("avatar");
                if (avatar != null && !avatar.equals("") && !avatar.equals("undefined"))
                    intent.putExtra("avatar", avatar);
                String uname = uri.getQueryParameter("username");
                if (uname != null && !uname.equals("") && !uname.equals("undefined"))
                    intent.putExtra("username", uname);
                if (fbName != null && !fbName.equals("") && !fbName.equals("undefined"))
                    intent.putExtra("facebook_name", URLDecoder.decode(fbName));
                if (fbUrl != null && !fbUrl.equals("") && !fbUrl.equals("undefined"))
                    intent.putExtra("facebook_url", fbUrl);
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches("https://pantip.com/page\\d+")) {
            final Pattern p = Pattern.compile("https://pantip.com/page(\\d+)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                if (display.tts != null) {
                    if (display.tts.isSpeaking())
                        display.tts.stop();
                    display.tts.setOnUtteranceProgressListener(new TtsUtteranceListener(this));
                    display.speechQueue.clear();
                    display.findViewById(R.id.mute).setVisibility(View.INVISIBLE);
                }
                // A page number too large for an int makes Integer.valueOf throw
                // NumberFormatException, which nothing here catches.
                display.currentPage = Integer.valueOf(m.group(1));
                display.commentAnchor = "first_reply";
                display.loadTopic();
            }
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/emo\\?.*")) {
            if (!MyApplication.settings.getBoolean("is_login", false)) {
                MyApplication.showLoginRequiredDialog(display);
                return true;
            }
            final Pattern p = Pattern.compile("ref_comment=(\\S+)&type=(\\S+)&id=(\\d+)&rid=(\\d+)&no=(\\d+)&comment_no=(\\d+)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                display.commentAnchor = m.group(5).equals("0") ? m.group(1) : m.group(1) + "-" + m.group(5);
                display.emotionParams = String.format("type=%s&id=%s%s&topic_id=%s&comment_no=%s", m.group(2), !m.group(4).equals("0") ? m.group(4) : m.group(3), !m.group(4).equals("0") ? String.format("&rid=%s&no=%s", m.group(3), m.group(5)) : "", display.topicId, m.group(6));
            } else {
                display.forceRefresh = true;
                display.commentAnchor = "";
                display.emotionParams = "type=topic&id=" + display.topicId + "&topic_id=" + display.topicId;
            }
            display.toggleEmotionDialog(View.VISIBLE);
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/message\\?.*")) {
            final Pattern p = Pattern.compile("mid=(\\S+)&name=(\\S+)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                try {
                    Intent intent = new Intent(display, NewMessage.class);
                    intent.putExtra("mid", m.group(1));
                    intent.putExtra("name", URLDecoder.decode(m.group(2), "UTF-8"));
                    MyApplication.startActivityWithOptions(display, intent, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/block\\?.*")) {
            // The links are decoded, then a confirmation is shown; BlockConfirmListener receives
            // them only when the user confirms.
            final Pattern p = Pattern.compile("mid=(\\S+)&name=(\\S+)&avatar=(\\S+)&facebook_name=(.*?)&facebook_url=(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                try {
                    // mid stays encoded while the other four groups are decoded. The facebook_name
                    // group is lazy, so it stops at the first "&facebook_url=".
                    final String mid = m.group(1);
                    final String uname = URLDecoder.decode(m.group(2), "UTF-8");
                    final String avatar = URLDecoder.decode(m.group(3), "UTF-8");
                    final String fbName = URLDecoder.decode(m.group(4), "UTF-8");
                    final String fbUrl = URLDecoder.decode(m.group(5), "UTF-8");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(display);
                    builder.setTitle(display.getString(R.string.txt_please_confirm));
                    builder.setMessage(display.getString(R.string.txt_block) + " \"" + uname + "\"");
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.txt_confirm, new BlockConfirmListener(this, mid, uname, avatar, fbName, fbUrl));
                    builder.setNegativeButton(R.string.txt_cancel, new BlockCancelListener(this));
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (url.matches(".*(jpg|png|gif)$")) {
            // Images on ptcdn have "-s." swapped for "-o." (a-s.jpg becomes a-o.jpg) and are
            // shown among the topic's images. Other images open in the gallery.
            if (url.contains("f.ptcdn.info") || url.contains("f/ptcdn/info"))
                display.new ImageSearchTask().executeOnExecutor(MainActivity.threadPool, url.replace("-s.", "-o."));
            else MyApplication.openImageGallery(display, url);
        } else if (url.contains("https://pantip.com/forum/topic/render_replys")) {
            final Pattern p = Pattern.compile("https://pantip.com/forum/topic/render_replys\\?(.*)");
            final Matcher m = p.matcher(url);
            if (m.find())
                display.loadReplies(m.group(1));
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/topic/.*")) {
            final Pattern p = Pattern.compile(".*://(www\\.|m\\.)?pantip\\.com/topic/(\\d+)(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                String anchor = "";
                if (m.group(3) != null) {
                    final Pattern p2 = Pattern.compile("/comment(.*)");
                    final Matcher m2 = p2.matcher(m.group(3));
                    if (m2.find())
                        anchor = "comment" + m2.group(1);
                }
                if (m.group(2).equals(display.topicId)) {
                    MyApplication.showShortToast("Link คือกระทู้นี้");
                    if (anchor.equals(""))
                        anchor = "first_reply";
                    display.setCommentAnchor(anchor);
                    display.loadTopic();
                } else {
                    Intent intent = new Intent(display.getApplication(), Display.class);
                    intent.putExtra("url", "https://pantip.com/topic/" + m.group(2));
                    if (!anchor.equals(""))
                        intent.putExtra("scroll", anchor);
                    MyApplication.startActivityWithAnimation(display, intent, null);
                }
            }
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/vote\\?.*")) {
            if (!MyApplication.settings.getBoolean("is_login", false)) {
                MyApplication.showLoginRequiredDialog(display);
                return true;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(display);
            builder.setMessage(R.string.txt_please_confirm);
            builder.setPositiveButton(R.string.txt_vote, new VoteConfirmListener(this, url));
            builder.setNegativeButton(display.getResources().getString(R.string.txt_cancel), new VoteCancelListener(this));
            builder.show();
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/reply\\?.*")) {
            if (!MyApplication.settings.getBoolean("is_login", false)) {
                MyApplication.showLoginRequiredDialog(display);
                return true;
            }
            ((TextView) display.findViewById(R.id.appbar2_post_text)).setText(display.getString(R.string.txt_send));
            final Pattern p = Pattern.compile(".*\\?ref_reply=(\\S+)&ref_id=(\\S+)&ref_comment=(\\S+)&time=(\\S+)&type=(\\S+)&id=(\\d+)&rid=(\\d+)&no=(\\d+)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                display.replyToComment = true;
                // Builds form fields msg[ref], msg[ref_id], msg[ref_comment] and msg[time]. %5B
                // and %5D are the encoded brackets, and %% escapes the percent sign for
                // String.format. Only ref_reply is URL-encoded.
                final String replyRef = String.format("msg%%5Bref%%5D=%s&msg%%5Bref_id%%5D=%s&msg%%5Bref_comment%%5D=%s&msg%%5Btime%%5D=%s&", URLEncoder.encode(m.group(1)), m.group(2), m.group(3), m.group(4));
                // Tapping the same reply link again toggles the bottom bar instead of retargeting;
                // replyRef keeps the last prefix for this check.
                if (replyRef.equals(display.replyRef)) {
                    if (display.postCanvas.getVisibility() == View.VISIBLE)
                        display.setBottomBarVisibility(View.GONE);
                    else
                        display.setBottomBarVisibility(View.VISIBLE);
                    return true;
                }
                display.replyRef = replyRef;
                display.setBottomBarVisibility(View.VISIBLE);
                // Uses the same anchor rule as emotions: ref_comment alone when no is 0, otherwise
                // ref_comment-no, such as "c5-2".
                display.commentAnchor = m.group(8).equals("0") ? m.group(3) : m.group(3) + "-" + m.group(8);
                display.editLabel.setText("ตอบ " + display.commentAnchor);
            } else {
                display.replyToComment = false;
                display.commentAnchor = "";
                display.editLabel.setText("ตอบกระทู้");
                if (display.postCanvas.getVisibility() == View.VISIBLE)
                    display.setBottomBarVisibility(View.GONE);
                else
                    display.setBottomBarVisibility(View.VISIBLE);
            }
        } else if (url.contains("https://pantip.com/bookmark_remove?")) {
            final Pattern p = Pattern.compile("https://pantip.com/bookmark_remove\\?(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                display.deleteBookmark(display.getApplication(), display.topicId, m.group(1));
                display.setBookmarkButtonVisibility(View.GONE);
            }
        } else if (url.contains("https://pantip.com/bookmark?")) {
            final Pattern p = Pattern.compile("https://pantip.com/bookmark\\?(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                display.saveBookmark(display.getApplication(), display.topicId, display.topicName, m.group(1));
                display.setBookmarkButtonVisibility(View.VISIBLE);
            }
        } else if (url.contains("https://pantip.com/edit?")) {
            final Pattern p = Pattern.compile("https://pantip.com/edit\\?cid=(\\d+)&scroll=(\\S+)&rp_id=(\\d+)&rp_no=(\\d+)&comment_no=(\\d+)");
            final Matcher m = p.matcher(url);
            // The groups are stored as follows: cid to editCommentId, rp_id to editReplyId, rp_no to
            // editReplyNo, scroll to commentNo, comment_no to editCommentNo.
            if (m.find()) {
                display.editCommentId = m.group(1);
                display.editReplyId = m.group(3);
                display.editReplyNo = m.group(4);
                display.commentNo = m.group(2);
                display.editCommentNo = m.group(5);
                // This task runs with execute(), not on MainActivity.threadPool like the other
                // tasks here.
                display.new LoadCommentInfoTask(display).execute();
            }
        } else if (url.contains("https://pantip.com/edit_topic")) {
            final Intent intent = new Intent(display.getApplication(), new2.class);
            intent.putExtra("topic_id", display.topicId);
            if (display.hasClub)
                intent.putExtra("is_club", true);
            MyApplication.startActivityWithOptions(display, intent, null);
            display.topicEdited = true;
            display.bodyHtml = "";
            display.forceRefresh = true;
            display.commentAnchor = "";
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/forum/.*")) {
            final Pattern p = Pattern.compile("https://(m\\.|www\\.)?pantip.com/forum/(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                final Intent intent = new Intent(display.getApplication(), TopicList.class);
                intent.putExtra("url", "/forum/" + m.group(2));
                intent.putExtra("name", URLDecoder.decode(m.group(2)));
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/tag/.*")) {
            final Pattern p = Pattern.compile(".*://(m\\.|www\\.)?pantip.com/tag/(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                final Intent intent = new Intent(display.getApplication(), TopicList.class);
                intent.putExtra("url", "/tag/" + m.group(2));
                intent.putExtra("name", URLDecoder.decode(m.group(2)));
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/goto\\?.*")) {
            final Pattern p = Pattern.compile(".*://(m\\.|www\\.)?pantip.com/goto\\?(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                display.setCommentAnchor(m.group(2));
                display.loadTopic();
            }
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/club/.*")) {
            final Pattern p = Pattern.compile(".*://(m\\.|www\\.)?pantip.com/club/(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                final Intent intent = new Intent(display.getApplication(), TopicList.class);
                intent.putExtra("url", "/club/" + m.group(2));
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches(".*://.*?\\.pantipmember\\.com/")) {
            final Pattern p = Pattern.compile(".*://.*?\\.pantipmember\\.com/");
            final Matcher m = p.matcher(url);
            if (m.find())
                new MainActivity.ClubRedirectTask(display).executeOnExecutor(MainActivity.threadPool, url);
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/report\\?.*")) {
            final Pattern p = Pattern.compile(".*://(m\\.|www\\.)?pantip.com/report\\?(.*)");
            final Matcher m = p.matcher(url);
            if (m.find()) {
                final Intent intent = new Intent(display.getApplication(), report.class);
                intent.putExtra("param", m.group(2));
                MyApplication.startActivityWithOptions(display, intent, null);
            }
        } else if (url.matches(".*://(m\\.|www\\.)?pantip.com/settings/profile")) {
            MyApplication.startActivityWithOptions(display, new Intent(display.getApplication(), ProfileSettings.class), null);
        } else {
            view.stopLoading();
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                display.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MyApplication.showError(e, "083");
            }
        }
        return true;
    }
}
