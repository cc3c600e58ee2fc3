package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import org.json.JSONArray;
import org.json.JSONObject;

public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {

    static final Map<String, String> emoticonMap5 = new IconMap();

    static Integer commentsPerPage = 25;

    static private final Pattern pattern2 = Pattern.compile("<input type=\"hidden\" name=\"topic-type\" id=\"topic-type\" value=\"(\\d+)\">");
    static private final Pattern pattern3 = Pattern.compile("<title>(.*?) - Pantip</title>", Pattern.DOTALL);
    static private final Pattern pattern5 = Pattern.compile("<a class=\"display-post-name owner\" id=\"\\d+\" target=\"_blank\" href=\".*://pantip.com/profile/(\\d+)\">(.*?)</a>", Pattern.DOTALL);
    static private final Pattern pattern6 = Pattern.compile("<div class=\"display-post-avatar\">\\n?\\t*\\s*<a href=\".*://pantip.com/profile/\\d+\" target=\"_blank\">\\n?\\t*\\s*<img src=\"(.*?)\">\\n?\\t*\\s*</a>", Pattern.DOTALL);
    static private final Pattern pattern7 = Pattern.compile("<abbr title=\"(.*?)\" data-utime=\".*?\" class=\"timeago\"></abbr>", Pattern.DOTALL);
    static private final Pattern pattern8 = Pattern.compile("<span class=\"like-score \\S\\S\\S-score\">(\\d+)</span>");
    static private final Pattern patternx = Pattern.compile("<div class=\"callback-status alone\">\\t*\\n?\\t*(.*?)(\\n?\\t*)?</div>", Pattern.DOTALL);
    static private final Pattern pattern10 = Pattern.compile("<div class=\"display-post-story-wrapper( xxxxxxxxx)?\">\\n?\\t*\\s*<div class=\"display-post-story\">\\n?\\t*\\s*(.*?)(<div class=\"edit-history\">(.*?)</div>)?\\n?\\t*\\s*</div>\\n?\\t*\\s*(<!-- End Polls -->\\n?\\t*\\s*<!-- Start svn -->\\n?\\t*\\s*)?</div>\\n?\\t*\\s*<!-- Start footer -->", Pattern.DOTALL);
    static private final Pattern pattern11 = Pattern.compile("title=\"(.*?)\"");
    static private final Pattern pattern12 = Pattern.compile("<div id=\"(topcomment|bestanswer)-(\\d+)\" class=\"display-post-wrapper .*?top-comment best-answer \">\\s*<div class=\"display-post-wrapper-inner\">.*?<div class=\"display-post-status-leftside\"> <span class=\"display-post-number\" id=\".*?\">ความคิดเห็นที่ (.*?)</span>\\n\\s*<div class=\"display-post-edit\">\\n\\s*<div class=\"display-post-edit-wrapper\"> <a title=\"แจ้งข้อความไม่เหมาะสม\" data-cmtno=\"(.*?)\" data-cmt=\"(.*?)\" class=\"icon icon-reportbin\" href=\"javascript:void\\(0\\);\"></a> </div>\\n\\s*</div>\\n\\s*<div class=\"display-post-story-wrapper comment-wrapper\">\\n\\s*<div class=\"display-post-story\"> (.*?) </div>\\n\\s*</div>\\n\\s*<div class=\"display-post-story-footer \">\\n\\s*<div class=\"display-post-story-footer-shadow\"></div>\\n\\s*<div class=\"display-post-action02\">\\n\\s*<div class=\"display-post-reply small-txt\"></div>\\n\\s*</div>\\n\\s*<div class=\"display-post-action comment-action\">\\n\\s*<div class=\"display-post-vote\"> <span class=\"like-score .*?\">(\\d+)</span> <a title=\"กดปุ่มนี้เพื่อบอกว่าเนื้อหานี้ดี \\(กดอีกทีเพื่อยกเลิก\\)\" class=\"icon-heart-like (.*?)\" href=\"javascript:void\\(0\\);\"><span></span></a>\\n\\s*</div>\\n\\s*<div class=\"display-post-emotion\"> <a class=\"emotion-vote\" href=\"javascript:void\\(0\\);\"> <span class=\"icon icon-emotion\"></span> <span class=\"emotion-score .*?\">(\\d+)</span> </a> </div>\\n\\s*<div class=\"display-post-avatar\">\\n\\s*<a href=\"/profile/\\d+\" class=\"avatarlink\" target=\"_blank\"> <img src=\"(.*?)\" /> </a>\\n\\s*<div class=\"display-post-avatar-inner\"> <a href=\"/profile/(\\d+)\" class=\"display-post-name\" target=\"_blank\">(.*?)</a>(.*?)\\n\\s*<br/>.*?title=\"(.*?)\"(.*?)<div class=\"emotion-vote-user small-txt-fixed.*?\".*?>(.*?)\\s*</div>\\n\\s*</div>\\n\\s*</div>\\n\\s*</div>", Pattern.DOTALL);

    // scores of the six emotion choices
    static private final Pattern pattern13 = Pattern.compile("<a title=\"ถูกใจ\" class=\"emotion-choice-icon w-label emo-01 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-heartlike.gif\"/><span class=\"label\">ถูกใจ</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"ขำกลิ้ง\" class=\"emotion-choice-icon w-label emo-02 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-laugh.gif\"/><span class=\"label\">ขำกลิ้ง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"หลงรัก\" class=\"emotion-choice-icon w-label emo-03 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-love.gif\"/><span class=\"label\">หลงรัก</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"ซึ้ง\" class=\"emotion-choice-icon w-label emo-04 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-sad.gif\"/><span class=\"label\">ซึ้ง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"สยอง\" class=\"emotion-choice-icon w-label emo-05 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-horror.gif\"/><span class=\"label\">สยอง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span> <a title=\"ทึ่ง\" class=\"emotion-choice-icon w-label emo-06 \" href=\"javascript:void\\(0\\);\"> <img class=\"\" src=\"/images/emotions/icon-emotion-wow.gif\"/><span class=\"label\">ทึ่ง</span></a> <span class=\"emotion-choice-score\">(\\d+)</span>");

    static String editButtonHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";
    static String editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";

    Integer currentPage;
    String topicId, pageType, ownerClass;
    Boolean forceRefresh, darkTheme;
    Boolean shouldReplaceImages, hasCommentLink;

    String cacheKey, bodyHtml, commentAnchor, textColor, topicName, topicType, bodyPrefix, emotionParams;
    Integer followStatus;
    JSONObject topicJson;
    JSONArray commentsArray, bestAnswers;
    boolean hasClub, isFavorite, bookmarked, hasVoted, isSpoilShown;

    void renderPage2() {
        StringBuilder display = new StringBuilder();
        display.append("<div class=\"").append(ownerClass).append(" owner\">");
        if (cacheKey.equals("")) {
            return;
        }

        String[] Cache = cacheKey.split("<div class=\"display-post-wrapper pageno-title pageno-title-counter\"");

        String firstPart = Cache[0];
        Matcher m2;
        Matcher m3;
        Matcher m5;
        Matcher m6;
        Matcher m7;
        Matcher m8;
        Matcher mc;

        // A status message is shown instead of the topic
        mc = patternx.matcher(firstPart);
        if (mc.find()) {
            showCacheDialog(true, mc.group(1).replaceAll("<br/>", "\n\n").replaceAll("<center>", "").replaceAll("</center>", ""));
            return;

        } else {

            // Get topic ID when not passed
            if (topicId.equals("")) {
                Matcher m1 = Pattern.compile("<div class=\"display-post-wrapper main-post type\" id=\"topic-(\\d+)\">").matcher(firstPart);
                if (m1.find()) {
                    topicId = m1.group(1);
                } else {
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Error");
                        builder.setMessage("ไม่พบหมายเลขกระทู้");
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.txt_close), new CloseButtonListener(this));
                        builder.show();
                    }
                    return;
                }
            }

            // show the bookmark button when the topic is bookmarked
            if (!getBookmarkLocation(topicId).equals("")) {
                findViewById(R.id.appbar_bookmark_botton).setVisibility(View.VISIBLE);
            }

            if (firstPart.contains("เอาออกจากกระทู้โปรด")) { //check bookmark status
                bookmarked = true;
            } else {
                bookmarked = false;
            }

            // Check topic-type:
            m2 = pattern2.matcher(firstPart);
            if (m2.find()) topicType = m2.group(1);

            // follow status
            m8 = Pattern.compile("<input id='follow_.*?' type=\"radio\" name='follow_topic'\\s*value=\"(\\d+)\" checked='checked'\\s*/>").matcher(firstPart);
            if (m8.find())
                followStatus = Integer.parseInt(m8.group(1));
            else
                followStatus = 0;

            // get topic name
            m3 = pattern3.matcher(firstPart);

            if (m3.find()) {
                topicName = Html.fromHtml(m3.group(1)).toString();
                if (!getIntent().hasExtra("title")) {
                    showTitle(m3.group(1));
                } else if (!getIntent().getStringExtra("title").equals(m3.group(1))) {
                    showTitle(m3.group(1));
                }
            } else {
                display.append("<h2 class=\"title\">not found</h2>");
                topicName = "unknown topic name";
            }
            bodyPrefix += topicName;

            //save to topic log
            if (topicJson != null && MyApplication.settings.getBoolean("log_history", true)) {
                try {
                    String commentCount = topicJson.has("count") ? topicJson.getString("count") : "0";
                    MyApplication.logTopicHistory(topicId, topicName, commentCount, false);
                } catch (Exception e) {
                    MyApplication.showError(e, "035");
                }
            }

            m8 = Pattern.compile("<em id=\"deindex_notice\" class=\"display-post-title-remark focus02-txt small-txt\">\\n?\\t*(.*?)<br>\\n?\\t*\\s*</em>", Pattern.DOTALL).matcher(firstPart);
            if (m8.find()) {
                display.append("<div class=\"deindex_notice\">").append(m8.group(1)).append("</div>");
            }

            String suggestEmotion = "";
            if (MyApplication.settings.getBoolean("layout_show_emotion", true)) {
                m8 = pattern13.matcher(firstPart);
                int like1 = 0, like2 = 0, like3 = 0, like4 = 0, like5 = 0, like6 = 0;
                if (m8.find()) {
                    like1 = Integer.parseInt(m8.group(1));
                    like2 = Integer.parseInt(m8.group(2));
                    like3 = Integer.parseInt(m8.group(3));
                    like4 = Integer.parseInt(m8.group(4));
                    like5 = Integer.parseInt(m8.group(5));
                    like6 = Integer.parseInt(m8.group(6));

                    if ((like1 + like2 + like3 + like4 + like5 + like6) > 5) {
                        if (like1 > 0) suggestEmotion += "[" + like1 + " ถูกใจ] ";
                        if (like2 > 0) suggestEmotion += "[" + like2 + " ขำกลิ้ง] ";
                        if (like3 > 0) suggestEmotion += "[" + like3 + " หลงรัก] ";
                        if (like4 > 0) suggestEmotion += "[" + like4 + " ซึ้ง] ";
                        if (like5 > 0) suggestEmotion += "[" + like5 + " สยอง] ";
                        if (like6 > 0) suggestEmotion += "[" + like6 + " ทึ่ง] ";
                    }
                }
                m8 = Pattern.compile("<div class=\"emotion-vote-user small-txt-fixed\"  >\\n\\t*\\s*(.*?)รวมถึงอีก (\\d+) คน ร่วมแสดงความรู้สึก\\t*\\s*</div>", Pattern.DOTALL).matcher(firstPart);
                if (m8.find()) {
                    int t = Integer.valueOf(m8.group(2));
                    suggestEmotion += buildEmotionHtml(parseEmotionList(m8.group(1)), String.valueOf(t > 10 ? t + 10 : ""));
                } else {
                    m8 = Pattern.compile("<div class=\"emotion-vote-user small-txt-fixed\"\\s*>\\n\\t*\\s*(.*?)\\t*\\s*</div>\\n").matcher(firstPart);
                    if (m8.find()) {
                        suggestEmotion += buildEmotionHtml(parseEmotionList(m8.group(1)), "");
                    }
                }
            }

            // Get topic author and date
            String topic_owner = "";
            String topic_owner_id = "";
            String topic_date = "";
            String topic_ip = "";
            String topic_bloggang = "";
            String topic_pic = "";
            String vote_score;

            // User Info - tag DIV
            m5 = pattern5.matcher(firstPart);
            if (m5.find()) {
                topic_owner_id = m5.group(1);
                topic_owner = m5.group(2);
            }

            // User Info - avatar image
            m6 = pattern6.matcher(firstPart);
            if (m6.find()) {
                topic_pic = m6.group(1);
            }

            // Parse date time
            m7 = pattern7.matcher(firstPart);
            if (m7.find()) {
                topic_date = m7.group(1);
            }

            // Parse vote score
            m8 = pattern8.matcher(firstPart);
            if (m8.find()) {
                vote_score = "<font color=\"#FF6600\">" + m8.group(1) + "</font>";
            } else {
                vote_score = "<font color=\"" + textColor + "\">0</font>";
            }

            // Parse vote status
            if (firstPart.contains("<a title=\"กดปุ่มนี้เพื่อบอกว่าเนื้อหานี้ดี (กดอีกทีเพื่อยกเลิก)\" class=\"icon-heart-like i-vote\""))
                hasVoted = true;
            else hasVoted = false;

            display.append("<div class=\"button_container_top\">");
            if (topic_owner_id.equals(MyApplication.settings.getString("user_id", ""))) {
                display.append("<a href=\"https://pantip.com/edit_topic\">");
                if (MyApplication.settings.getInt("themes", 0) == 1 || MyApplication.settings.getInt("themes", 0) == 3 || MyApplication.settings.getInt("themes", 0) == 4)
                    display.append(editIconHtml);
                else
                    display.append(editButtonHtml);
                display.append("</a>");
            }

            display.append("</div>");

            display.append("<img class=\"img-topic-type\" src=\"file:///android_asset/topic_icon/").append(emoticonMap5.get(topicType)).append("\" />");

            display.append("<span class=\"display-post-tag-wrapper\">");
            Pattern patternTag = Pattern.compile("<div class=\"display-post-tag-wrapper\">(.*?)</div>", Pattern.DOTALL);
            Matcher matcherTag = patternTag.matcher(firstPart);
            if (matcherTag.find()) {
                Pattern patternClub = Pattern.compile("<span class=\"remark-four-txt\">คลับ : (.*?)</span>");
                Matcher matcherClub = patternClub.matcher(matcherTag.group(0));
                if (matcherClub.find()) {
                    display.append("<span class=\"club_label\"><b>คลับ: </b>").append(matcherClub.group(1)).append("</span>");
                    hasClub = true;
                } else {
                    display.append(matcherTag.group(0));
                }
            }
            display.append("</span>");

            // Parse content
            m8 = pattern10.matcher(firstPart);
            if (m8.find()) {
                // edit date time
                String edit_date = "";
                Matcher m9;
                if (m8.group(3) != null && !m8.group(3).equals("")) {
                    m9 = pattern11.matcher(m8.group(3));
                    if (m9.find()) edit_date = "<div class=\"modified\">แก้ไขข้อความเมื่อ " + m9.group(1) + "</div>";
                }

                String inpt = m8.group(2);
                bodyPrefix += "\n" + Html.fromHtml(inpt);
                if (shouldReplaceImages) {
                    inpt = MainActivity.replaceImageUrls(inpt);
                }
                String replaced = linkifyComments(inpt);
                if (!replaced.equals(inpt)) {
                    inpt = replaced;
                    if (!hasCommentLink) hasCommentLink = true;
                } else {
                    if (hasCommentLink) hasCommentLink = false; // Reset if no comment link.
                }

                display
                        .append("<div class=\"display-post-story\">")
                        .append(inpt)
                        .append(" ").append(edit_date)
                        .append("</div>")
                        .append("<div class=\"emotion ").append(suggestEmotion.equals("") ? "hidden" : "").append(" emo").append(topicId).append("\">").append(suggestEmotion).append(" ").append("").append("</div>");

                String avatar = topic_pic;
                if (!avatar.contains("https://") && !avatar.contains("http://")) {
                    avatar = "https://pantip.com/images/unknown-avatar-128x128.png";
                } else {
                    avatar = avatar.replace("m.jpg", "l.jpg");
                }

                if (!pageType.equals("/result")) {
                    String badge;
                    Pattern member_icon = Pattern.compile("<a title=\"สมาชิกอย่างเป็นทางการ\" class=\"icon-memberbadge-mini icon-memberbadge-smile\" href=\"/profile/\\d+\" target=\"_blank\"></a>\\n?\\s*\\t*(<br>|<a title=\"BlogGang\")", Pattern.DOTALL);
                    if (member_icon.matcher(firstPart).find())
                        badge = "<img src=\"file:///android_asset/member_id.png\" class=\"user_icon\"/>";
                    else {
                        member_icon = Pattern.compile("<a title=\"สมาชิกแบบองค์กร\" class=\"icon-memberbadge-mini icon-memberbadge-organization\" href=\"/profile/\\d+\" target=\"_blank\"></a>\\n?\\s*\\t*<br>", Pattern.DOTALL);
                        if (member_icon.matcher(firstPart).find())
                            badge = "<img src=\"file:///android_asset/member_headphone.png\" class=\"user_icon\"/>";
                        else {
                            member_icon = Pattern.compile("<a title=\"สมาชิกแบบมือถือ\" class=\"icon-memberbadge-mini icon-memberbadge-mobile\" href=\"/profile/\\d+", Pattern.DOTALL);
                            if (member_icon.matcher(firstPart).find())
                                badge = "<img src=\"file:///android_asset/member_telephone.png\" class=\"user_icon\"/>";
                            else badge = "";
                        }
                    }

                    Matcher bloggang = Pattern.compile("<a class=\"icon-3rdparty-mini bg-awards\" target=\"_blank\" href=\".*://\\S+.bloggang.com\">(.+?)</a>").matcher(firstPart);
                    if (bloggang.find()) topic_bloggang = bloggang.group(1);
                    m6 = Pattern.compile("<span class=\"display-post-ip unfocus-txt\">&nbsp;\\[(IP: \\d.*?)\\]</span>").matcher(firstPart);
                    if (m6.find()) topic_ip = m6.group(1);
                    display
                            .append("<div class=\"table_author\"><img class=\"avatar\" src=\"")
                            .append(MainActivity.getCachedUrl(avatar, shouldReplaceImages))
                            .append("\" original-url=\"")
                            .append(avatar)
                            .append("\"/>")
                            .append("<span class=\"profile\" id=\"")
                            .append(topic_owner_id)
                            .append("\" facebook_url=\"\" facebook_name=\"\"><span id=\"username\">")
                            .append(topic_owner)
                            .append("</span> ")
                            .append("<img class=\"arrow_indicator\" src=\"file:///android_asset/arrow_down");
                    if (darkTheme) display.append("_black");
                    display
                            .append(".png\">")
                            .append(badge)
                            .append(" ")
                            .append(firstPart.contains("icon-3rdparty-mini icon-3rdparty-fb") ? "<img src=\"file:///android_asset/facebook.png\" class=\"user_icon\"/>" : "")
                            .append(" ")
                            .append(firstPart.contains("<a title=\"BlogGang\" class=\"icon-memberbadge-mini icon-memberbadge-bloggang\" href=\"https://\\S+.bloggang.com\" target=\"_blank\"></a>") ? "<img src=\"file:///android_asset/member_bloggang.png\" class=\"user_icon\"/>" : "")
                            .append(" ").append(topic_bloggang).append("<br /><span class=\"dateprofile\">").append(formatThaiDate(topic_date)).append("</span> <span class=\"ipax\">").append(topic_ip.replace(" ", "")).append("</span></span></div>");
                } else {
                    display.append("</div>");
                }

                bodyPrefix += "\nตั้งกระทู้โดย\n" + topic_owner;
                emotionParams = "id=" + topicId + "&type=topic";

                display.append("<div class=\"button_container0\" style=\"display:none;\">");

                display.append("<div class=\"button_container0\">");

                //profile buttom
                display.append("<a class=\"button-item author ").append("width33").append("\" id=\"").append(topic_owner_id).append("\" facebook_url=\"\" facebook_name=\"\"><img class=\"img-button\" src=\"file:///android_asset/profile").append(darkTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_profile)).append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                //msg buttom
                display.append("<a class=\"button-item message_link ").append("width33").append("\" href=\"/message?mid=").append(topic_owner_id).append("&name=").append(topic_owner).append("\"><img class=\"img-button\" src=\"file:///android_asset/mail").append(darkTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_message)).append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                //report button
                display.append("<a class=\"button-item ").append("width33").append("\" href=\"https://pantip.com/report?topocid=").append(topicId).append("\">");
                if (darkTheme)
                    display.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage-black.png\" />");
                else display.append("<img class=\"img-button\" src=\"file:///android_asset/Garbage.png\" />");
                display.append("&nbsp;").append(getString(R.string.txt_report_topic)).append("</a>");
                if (MyApplication.settings.getBoolean("layout_show_button", false)) {
                    display.append("<div class=\"button_space\"></div></div></div>");
                } else {
                    display.append("</div><div class=\"button_space\"></div>");
                }

                display.append("<div class=\"button_container0\" >");
                //vote button
                display.append("<a class=\"button-item ").append("width33").append("\" id=\"votea").append(topicId).append("\" href=\"/vote?\"><img id=\"voteimg").append(topicId).append("\" class=\"img-button\" src=\"file:///android_asset/plus-").append(hasVoted ? "orange" : darkTheme ? "black" : "gray").append(".png\" />").append("<span class=\"vote\" id=\"vote").append(topicId).append("\">&nbsp;").append(vote_score).append("</span>").append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                //emotion button
                display.append("<a class=\"button-item ").append("width33").append("\" href=\"/emo?\"><img class=\"img-button\" src=\"file:///android_asset/smile").append(darkTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_emotion)).append("</a>");

                display.append("<div class=\"vertical-line\"></div>");

                // reply
                display.append("<a class=\"button-item ").append("width33").append("\" href=\"/reply?\"><img class=\"img-button\" src=\"file:///android_asset/Message-Edit").append(darkTheme ? "-black" : "").append(".png\" />").append("&nbsp;").append(getString(R.string.txt_reply)).append("</a>").append("</div>");

                if (!MyApplication.settings.getBoolean("layout_show_button", false)) {
                    display.append("</div>");
                }

                display.append("</div>");
                bodyHtml = display.toString();

                // Page that holds the comment named in the anchor
                m8 = Pattern.compile("comment(\\d+)(-\\d+)").matcher(commentAnchor);
                if (m8.find()) {
                    currentPage = (int) Math.ceil(Double.parseDouble(m8.group(1)) / commentsPerPage);
                } else {
                    m8 = Pattern.compile("comment(\\d+)$").matcher(commentAnchor);
                    if (m8.find()) {
                        currentPage = (int) Math.ceil((double) Integer.parseInt(m8.group(1)) / commentsPerPage);
                    }
                }

                try {
                    if (commentsArray == null || bestAnswers == null) {
                        commentsArray = new JSONArray();
                        bestAnswers = new JSONArray();
                        for (int i = 1; i < Cache.length; i++) {
                            Matcher m = pattern12.matcher(Cache[i]);
                            while (m.find()) {
                                JSONObject aitem = new JSONObject();
                                Matcher bg = Pattern.compile("<a title=\"BlogGang\" class=\"icon-memberbadge-mini icon-memberbadge-bloggang\" href=\".*://(.*?).bloggang.com\" target=\"_blank\"></a>").matcher(m.group(13));
                                if (bg.find()) {
                                    JSONObject bloggang = new JSONObject();
                                    bloggang.put("id", bg.group(1));
                                    bloggang.put("link", "https://" + bg.group(1) + ".bloggang.com");
                                    aitem.put("bloggang", bloggang);
                                }
                                if (m.group(13).contains("memberbadge-smile")) {
                                    aitem.put("icon", new JSONObject().put("type", "smile"));
                                    aitem.put("user_type", "id_card");
                                    aitem.put("verified", true);
                                } else if (m.group(13).contains("memberbadge-organization")) {
                                    aitem.put("icon", new JSONObject().put("type", "organization"));
                                } else if (m.group(13).contains("memberbadge-mobile")) {
                                    aitem.put("icon", new JSONObject().put("type", "mobile"));
                                    aitem.put("user_type", "sms");
                                    aitem.put("verified", true);
                                }

                                JSONObject citem = new JSONObject();

                                citem.put("_id", m.group(2)); //topcomment-nnnn
                                citem.put("comment_no", m.group(3)); //ความคิดเห็นที่ nnn

                                citem.put("ref_cmt_no_report", m.group(4));
                                citem.put("ref_cmt_report", m.group(5)); //data-cmt
                                citem.put("message", m.group(6)); //content
                                citem.put("point", m.group(7)); //score

                                JSONObject better = new JSONObject();
                                better.put("bad_voted", "");
                                better.put("class_score", "top-score");
                                better.put("good_voted", m.group(8)); //class of the heart-like icon
                                better.put("point", m.group(7)); //score
                                citem.put("good_bad_vote", better);

                                JSONObject emotion = new JSONObject();
                                emotion.put("sum", m.group(9));  //score
                                String emotionlist = m.group(16).replaceAll("รวมถึงอีก (\\d+) คน ร่วมแสดงความรู้สึก", "");
                                emotion.put("latest", parseEmotionList(emotionlist)); //emotion-vote-user
                                String mlist = m.group(15);
                                Matcher subMatch = pattern13.matcher(mlist);
                                if (subMatch.find()) {
                                    int like1 = Integer.parseInt(subMatch.group(1));
                                    int like2 = Integer.parseInt(subMatch.group(2));
                                    int like3 = Integer.parseInt(subMatch.group(3));
                                    int like4 = Integer.parseInt(subMatch.group(4));
                                    int like5 = Integer.parseInt(subMatch.group(5));
                                    int like6 = Integer.parseInt(subMatch.group(6));
                                    if (like1 > 0) emotion.put("like", new JSONObject().put("count", like1));
                                    if (like2 > 0) emotion.put("laugh", new JSONObject().put("count", like2));
                                    if (like3 > 0) emotion.put("love", new JSONObject().put("count", like3));
                                    if (like4 > 0)
                                        emotion.put("impress", new JSONObject().put("count", like4));
                                    if (like5 > 0) emotion.put("scary", new JSONObject().put("count", like5));
                                    if (like6 > 0)
                                        emotion.put("surprised", new JSONObject().put("count", like6));
                                }

                                citem.put("emotion", emotion);

                                JSONObject user = new JSONObject();
                                JSONObject avatar_image = new JSONObject();

                                //user - avatar
                                avatar_image.put("medium", m.group(10));
                                String m_avatar_image = m.group(10);
                                avatar_image.put("large", m_avatar_image.replace("_m.", "_l."));
                                user.put("avatar", avatar_image);

                                user.put("mid", m.group(11)); //pantipid
                                user.put("name", m.group(12));  //pantipname
                                user.put("link", "/profile/" + m.group(11)); //link
                                user.put("user_meta", aitem);
                                citem.put("user", user);
                                citem.put("data_addrtitle", m.group(14));

                                if (m.group(1).equals("bestanswer")) {
                                    citem.put("active_best_answer", true);
                                    bestAnswers.put(citem);
                                } else {
                                    //Normal comment
                                    commentsArray.put(citem);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isFavorite) {
                    renderPage();
                    isFavorite = false;
                } else {
                    loadCurrentPage();
                }
                forceRefresh = false;
                return;
            }
            MyApplication.showToast(getString(R.string.txt_error_topic_not_found));
        }
    }
}
