package com.pelvalix.pantipconnector;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {

static String editButtonHtml = " <" + "img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
static String bookmarkButtonHtml = " <" + "img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
static String imgSmileTag = " <" + "img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";
static Integer commentsPerPage = 25;
static Integer pageSize = 4;

String bookmarkClass;
String bookmarkLink;
String textColor;
String bodyText;
Boolean autoHideBar;
Boolean useCachedImages;
Boolean isAdPage;
Boolean isDownloaded;
String commentAnchor;
String topicId;

Integer currentPage;
Integer currentPage2;
String commentClass;
Boolean darkTheme;

String renderComments(JSONArray t, String link, boolean is_reply) throws JSONException {
    StringBuilder result = new StringBuilder();
    // link used for the reply buttons; keeps its last value across comments
    String replyLink = "";
    int i2 = -1;
    int total = t.length();

    for (int i = 0; i < total; i++) {
        i2++;
        JSONObject reply = t.getJSONObject(i);
        JSONObject commentImg = null;

        if (reply.has("user")) {
            commentImg = reply.getJSONObject("user");
        }

        // skip comments by flagged members
        if (commentImg != null && MainActivity.isFlagSet(commentImg.getString("mid"))) {
            continue;
        }

        String comment_id = reply.getString("comment_no") + (reply.has("reply_no") ? "-" + reply.getString("reply_no") : "");

        if (link.equals("")) {
            if (i2 < (currentPage - 1 - (currentPage2 - 1) * pageSize) * commentsPerPage || i2 >= (currentPage - (currentPage2 - 1) * pageSize) * commentsPerPage) {
                continue;
            }
            if (reply.has("ref_reply")) {
                replyLink = "ref_reply=" + reply.getString("ref_reply") + "&ref_id=" + reply.getString("ref_reply_id") + "&ref_comment=comment" + reply.getInt("comment_no") + "&time=" + reply.getString("created_time");
            }
        } else {
            replyLink = link;
        }
        // optional filters; a skipped comment still renders its replies
        if (isAdPage) { //hide regular comments
            if (!reply.has("owner_topic")) {
                result.append(renderReplies(reply, replyLink));
                continue;
            }
        } else if (isDownloaded) { // show only the signed-in user's comments
            if (commentImg != null && commentImg.has("mid")) {
                if (!commentImg.getString("mid").equals(MyApplication.settings.getString("user_id", ""))) {
                    result.append(renderReplies(reply, replyLink));
                    continue;
                }
            }
        } else if (autoHideBar) { // show only comments with images
            Pattern pattern = Pattern.compile(".*https://f.ptcdn.info.*");
            Matcher matcher = pattern.matcher(reply.getString("message"));
            if (!matcher.find()) {
                result.append(renderReplies(reply, replyLink));
                continue;
            }
        }

        String comment_class = reply.has("owner_topic") ? "owner" : "replier";

        String additional_header_class = "";
        String additional_header_icon = "";

        if (reply.has("active_best_answer")) {
            additional_header_class = "best_answer";
            additional_header_icon = "<img class=\"top-best-icon\" src=\"file:///android_asset/choosen_answer.png\" />";
        } else if (reply.getJSONObject("good_bad_vote").getString("class_score").equals("top-score")) {
            additional_header_class = "top_answer";
            additional_header_icon = "<img class=\"top-best-icon\" src=\"file:///android_asset/top_answer.png\" />";
        }

        String comment_word = "ความเห็นที่";
        Boolean is_sub_comment = reply.has("reply_no");
        if (is_sub_comment || additional_header_class.equals("top_answer") || additional_header_class.equals("best_answer")) {
            comment_word = "คห.";
        }

        result.append("<div class=\"").append(commentClass).append(" ").append(comment_class).append(" ");
        if (is_reply) {
            result.append(additional_header_class);
        }
        if (is_sub_comment) {
            result.append(" sub-comment");
        }
        result.append("\" id=\"comment").append(reply.getString("comment_no")).append(is_sub_comment ? "_" + reply.getString("reply_no") : "").append("\">");
        result.append("<div class=\"comment_no\">").append(additional_header_icon).append(comment_word).append(" ").append(comment_id);

        if (reply.has("owner_topic")) {
            result.append("<span class=\"owner_text\">จขกท</span>");
        }
        result.append("</div>");

        if (!is_reply) {
            if (!is_sub_comment) {
                bodyText += "\nความเห็นที่" + comment_id;
            } else if (MyApplication.settings.getBoolean("tts_read_sub_comment", false)) {
                bodyText += "\nความเห็นย่อยที่" + comment_id.replace("-", "ขีด");
            }
        }

        String comment_reply_id;
        if (reply.has("_id")) {
            comment_reply_id = reply.getString("_id");
        } else {
            comment_reply_id = reply.getString("comment_id");
        }
        String comment_rply_id = reply.has("reply_id") && reply.has("comment_id") ? reply.getString("reply_id") : "0";

        result.append("<span class=\"button_container_").append(comment_class).append("\">");
        if (reply.has("owner_edit_reply") || reply.has("owner_edit_comment")) {
            result.append("<a href=\"https://pantip.com/edit?cid=").append(comment_reply_id).append("&scroll=").append(comment_id).append("&rp_id=").append(comment_rply_id).append("&rp_no=").append(reply.has("reply_no") ? reply.getInt("reply_no") : "0").append("&comment_no=").append(reply.getString("comment_no")).append("\">");
            result.append(bookmarkButtonHtml);
            result.append("</a>");
        }

        if ((getBookmarkLocation(topicId).equals("comment" + comment_id))) {
            result.append("<img id=\"bookmark").append(comment_id).append("\" onclick=\"bookmark(this, 'comment").append(comment_id).append("', '").append(bookmarkLink).append("');\" class=\"img-bookmark opacity1\" src=\"file:///android_asset/Bookmark-Red").append(darkTheme ? "-black" : "").append(".png\" />");
        } else {
            result.append("<img id='bookmark").append(comment_id).append("' onclick=\"bookmark(this, 'comment").append(comment_id).append("', '").append(bookmarkLink).append("');\" class=\"img-bookmark ").append(bookmarkClass).append("\" src=\"file:///android_asset/Bookmark-Add").append(darkTheme ? "-black" : "").append(".png\" />");
        }
        result.append("</span>");

        String content = linkifyComments(reply.getString("message"));
        if (useCachedImages) {
            content = MainActivity.replaceImageUrls(content);
        }

        //Emotions
        String id = comment_reply_id + (reply.has("reply_no") ? reply.getString("reply_no") : "");
        String emoList = "";
        if (MyApplication.settings.getBoolean("layout_show_emotion", true)) {
            JSONObject emotion = reply.getJSONObject("emotion");
            Integer emoCount = emotion.optInt("sum");
            if (emoCount > 0) {
                if (emoCount > 5) {
                    String emoCountStr = "";
                    int singleEmo;
                    if (emotion.has("like")) {
                        singleEmo = emotion.getJSONObject("like").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ถูกใจ] ";
                    }
                    if (emotion.has("laugh")) {
                        singleEmo = emotion.getJSONObject("laugh").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ขำกลิ้ง] ";
                    }
                    if (emotion.has("love")) {
                        singleEmo = emotion.getJSONObject("love").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " หลงรัก] ";
                    }
                    if (emotion.has("impress")) {
                        singleEmo = emotion.getJSONObject("impress").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ซึ้ง] ";
                    }
                    if (emotion.has("scary")) {
                        singleEmo = emotion.getJSONObject("scary").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " สยอง] ";
                    }
                    if (emotion.has("surprised")) {
                        singleEmo = emotion.getJSONObject("surprised").optInt("count");
                        if (singleEmo > 0) emoCountStr += "[" + singleEmo + " ทึ่ง] ";
                    }
                    if (!emoCountStr.equals("")) emoCountStr += " ";
                    emoList = emoCountStr + buildEmotionHtml(reply.getJSONObject("emotion").getJSONArray("latest"), emoCount > 10 ? String.valueOf(emoCount - 10) : "");
                } else {
                    emoList = buildEmotionHtml(reply.getJSONObject("emotion").getJSONArray("latest"), "");
                }
            }
        }
        result.append("<div class=\"display-post-story\">");
        if (reply.has("status") && reply.getInt("status") == 2) {
            result.append("<div class=\"admin_del2\">ความเห็นนี้ถูกลบเนื่องจาก<br/>** ").append(reply.getString(reply.has("admin_comment_del") ? "admin_comment_del" : "admin_reply_del")).append(" **</div>");
        } else {
            result.append(" ").append(content).append(" ").append(reply.has("last_modified") ? "<div class=\"modified\">แก้ไขข้อความเมื่อ " + reply.getString("last_modified_abbrtitle") + "</div>" : "");
        }
        result.append("</div>");

        if (!is_reply) {
            if (!is_sub_comment) {
                bodyText += "\n" + Html.fromHtml(content);
            } else if (MyApplication.settings.getBoolean("tts_read_sub_comment", false)) {
                bodyText += "\n" + Html.fromHtml(content);
            }
        }

        result.append("<div class=\"emotion ");
        if (emoList.equals("")) {
            result.append("hidden");
        }
        result.append(" emo").append(id).append("\">").append(emoList).append("</div>");

        JSONObject userMeta = null;
        if (commentImg != null && commentImg.has("user_meta")) {
            userMeta = commentImg.getJSONObject("user_meta");
        }

        String bloggang = "";
        if (userMeta != null && userMeta.has("bloggang")) {
            JSONObject blog = userMeta.getJSONObject("bloggang");
            bloggang = "<img src=\"file:///android_asset/member_bloggang.png\" class=\"user_icon\"/>";
            if (blog.has("reward")) {
                bloggang = "<img src=\"file:///android_asset/member_bloggang.png\" class=\"user_icon\"/> <img style=\"border: none\" src=\"https://ptcdn.info/bloggang/" + blog.getString("reward") + "\" class=\"user_icon\" /> ";
            }
        }

        String point;
        if ((reply.getInt("point") != 0) && reply.has("good_bad_vote")) {
            point = "<font color=\"#FF6600\">" + reply.getString("point") + "</font>";
        } else {
            point = "<font color=\"" + textColor + "\">0</font>";
        }

        JSONObject avatar = new JSONObject();
        try {
            avatar = commentImg.getJSONObject("avatar");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String photo_url = "";
        if (avatar.has("large")) {
            photo_url = avatar.getString("large");
        } else if (avatar.has("medium")) {
            photo_url = avatar.getString("medium");
        } else if (avatar.has("small")) {
            photo_url = avatar.getString("small");
        }
        photo_url = photo_url.replace("http://","https://");

        if (photo_url.equals("")) {
            photo_url = "https://pantip.com/images/unknown-avatar-128x128.png";
        } else if (!photo_url.contains("https://") && !photo_url.contains("http://")) {
            photo_url = "https://pantip.com" + photo_url;
        }

        String facebookString = "";
        String facebookUrl = "";
        if (userMeta != null && userMeta.has("facebook")) {
            facebookString = userMeta.getJSONObject("facebook").has("name") ? userMeta.getJSONObject("facebook").getString("name") : "";
            facebookUrl = userMeta.getJSONObject("facebook").has("link") ? userMeta.getJSONObject("facebook").getString("link") : "";
        }

        result.append("<div class=\"table_author\"><img class=\"avatar\" src=\"").append(TextUtils.htmlEncode(MainActivity.getCachedUrl(photo_url, useCachedImages))).append("\" original-url=\"").append(TextUtils.htmlEncode(photo_url)).append("\"/>");
        result.append("<span class=\"profile\" id=\"").append(TextUtils.htmlEncode(commentImg.getString("mid"))).append("\" facebook_url=\"")
                .append(TextUtils.htmlEncode(facebookUrl)).append("\" facebook_name=\"").append(TextUtils.htmlEncode(facebookString)).append("\">");

        result.append("<span id=\"username\">").append(TextUtils.htmlEncode(commentImg.getString("name"))).append("</span> ").append("<img class=\"arrow_indicator\" src=\"file:///android_asset/arrow_down").append(darkTheme ? "_black" : "").append(".png\">");

        if (userMeta != null && userMeta.has("icon")) {
            result.append(getMemberIconHtml(userMeta.getJSONObject("icon").getString("type")));
        }
        result.append(" ");

        if (userMeta != null && userMeta.has("facebook")) {
            result.append("<img src=\"file:///android_asset/facebook.png\" class=\"user_icon\"/>");
        }
        result.append(" ").append(bloggang).append("<br/><span class=\"dateprofile\">").append(formatThaiDate(reply.getString("data_addrtitle"))).append("</span> <span class=\"ipax\">").append(reply.has("data_ip_email") ? "IP:" + reply.getString("data_ip_email") : "").append("</span></span></div>");

        if (!is_reply) {
            if (!is_sub_comment) {
                if (reply.has("owner_topic")) {
                    bodyText += "\nตอบโดย\nเจ้าของกระทู้";
                } else {
                    bodyText += "\nตอบโดยคุณ\n" + commentImg.getString("name");
                }
            } else if (MyApplication.settings.getBoolean("tts_read_sub_comment", false)) {
                if (reply.has("owner_topic")) {
                    bodyText += "\nตอบโดย\nเจ้าของกระทู้";
                } else {
                    bodyText += "\nตอบโดยคุณ\n" + commentImg.getString("name");
                }
            }
        }

        result.append("<div class=\"button_container0\" style=\"display:none;\">");
        result.append("<div class=\"button_container0\">");

        String buttonWidth = "width33";

        result.append("<a class=\"button-item author ").append(buttonWidth).append("\" id=\"").append(TextUtils.htmlEncode(commentImg.getString("mid"))).append("\" facebook_url=\"").append(TextUtils.htmlEncode(facebookUrl)).append("\" facebook_name=\"").append(TextUtils.htmlEncode(facebookString)).append("\"><img class=\"img-button\" src=\"file:///android_asset/profile").append(darkTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_profile)).append("</a>");
        result.append("<div class=\"vertical-line\"></div>");
        result.append("<a class=\"button-item message_link ").append(buttonWidth).append("\" href=\"/message?mid=").append(TextUtils.htmlEncode(commentImg.getString("mid"))).append("&name=").append(TextUtils.htmlEncode(commentImg.getString("name"))).append("\"><img class=\"img-button\" src=\"file:///android_asset/mail").append(darkTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_message)).append("</a>");
        if (reply.has("status") && reply.getInt("status") != 2) {
            result.append("<div class=\"vertical-line\"></div>");
            result.append("<a class=\"button-item ").append(buttonWidth).append("\" href=\"http://pantip.com/report?topocid=").append(topicId).append("&cmt=").append(URLEncoder.encode(reply.getString("ref_cmt_report"))).append("&cmtno=").append(URLEncoder.encode(reply.getString("ref_cmt_no_report"))).append("\">");
            if (darkTheme) {
                result.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage-black.png\" />");
            } else {
                result.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage.png\" />");
            }
            result.append("&nbsp;").append(getString(R.string.txt_report_topic)).append("</a>");
        }
        if (MyApplication.settings.getBoolean("layout_show_button", false)) {
            result.append("<div class=\"button_space\"></div></div></div>");
        } else {
            result.append("</div><div class=\"button_space\"></div>");
        }
        result.append("<div class=\"button_container0\">");
        result.append("<a class=\"button-item ").append(buttonWidth).append("\" id=\"votea").append(comment_reply_id).append(reply.has("reply_no") ? reply.getString("reply_no") : "").append("\" href=\"/vote?ref_comment=comment").append(reply.getString("comment_no")).append("&id=").append(comment_reply_id).append("&rid=").append(reply.has("_id") ? "0" : comment_rply_id).append("&no=").append(reply.has("reply_no") ? reply.getString("reply_no") : 0).append("&vote_type=").append(reply.has("_id") ? "2" : "3").append("&vote_status=").append(reply.has("good_bad_vote") ? (reply.getJSONObject("good_bad_vote").getString("good_voted").equals("") ? "1" : "-1") : "").append("&comment_no=").append(reply.getString("comment_no")).append("\">");

        String s;
        s = reply.has("good_bad_vote") ? reply.getJSONObject("good_bad_vote").getString("good_voted").equals("") ? "plus-" + (darkTheme ? "black" : "gray") + ".png" : "plus-orange.png" : "";

        result.append("<img id=\"voteimg").append(comment_reply_id).append(reply.has("reply_no") ? reply.getString("reply_no") : "").append("\" class=\"img-button\" src=\"file:///android_asset/")
                .append(s).append("\" />").append("<span class=\"vote\" id=\"vote").append(id).append("\">&nbsp;").append(point).append("</span>").append("</a>");

        result.append("<div class=\"vertical-line\"></div>");
        result.append("<a class=\"button-item ").append(buttonWidth).append("\" href=\"/emo?ref_comment=comment").append(reply.getString("comment_no")).append("&type=").append(reply.has("_id") ? "comment" : "reply").append("&id=").append(comment_reply_id).append("&rid=").append(reply.has("_id") ? "0" : comment_rply_id).append("&no=").append(reply.has("reply_no") ? reply.getString("reply_no") : "0").append("&comment_no=").append(reply.getString("comment_no"))
                .append("\">").append(imgSmileTag).append("&nbsp;").append(getString(R.string.txt_emotion)).append("</a>");
        if (!replyLink.equals("")) {
            result.append("<div class=\"vertical-line\"></div>");
            result.append("<a class=\"button-item ").append(buttonWidth).append("\" href=\"/reply?").append(replyLink).append("&type=").append(reply.has("_id") ? "comment" : "reply").append("&id=").append(comment_reply_id).append("&rid=").append(reply.has("_id") ? "0" : comment_rply_id).append("&no=").append(reply.has("reply_no") ? reply.getString("reply_no") : "0").append("\">").append(editButtonHtml).append(" &nbsp").append(getString(R.string.txt_reply)).append("</a>");
        }
        result.append("</div>");
        if (!MyApplication.settings.getBoolean("layout_show_button", false)) {
            result.append("</div>");
        }
        result.append("</div>");
        result.append(renderReplies(reply, replyLink));
    }
    if (commentAnchor.equals("")) {
        commentAnchor = "";
    }
    return result.toString();
}
}
