package com.pelvalix.pantipconnector;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.melnykov.fab.FloatingActionButton;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {
    static String editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
    View appBarLayout;
    ProgressBar progressBar;
    ViewGroup appBar;
    private int lastScrollY;
    JSONArray bestAnswers;
    JSONArray commentsArray;
    JSONObject topicJson;
    ObservableWebView webView;
    mEditText commentEditText;
    Integer currentPage;
    String bookmarkMode;
    Boolean autoHideBar;
    Boolean isOffline;
    Boolean isAdPage;
    Boolean isDownloaded;
    String topicId, topicName, topicType, bodyHtml, bodyText, bodyPrefix, commentsHtml;
    String cssMode, backgroundColor, textColor, keyboardIcon, commentAnchor, commentClass;
    static Integer commentsPerPage = 25;
    int currentPageIndex;

    List<String> speechQueue;
    TextToSpeech tts;
    int listPosition;

    public void preview_message_click(View view){
        if (commentEditText.getText().length() > 0 )
            new MyApplication.PreviewCommentTask(Display.this, commentEditText.getText().toString()).executeOnExecutor(MainActivity.taskExecutor);
        else
            MyApplication.showShortToast("โปรดใส่ข้อความ");
    }

    void startTtsPlayback() {
        if (tts.isLanguageAvailable(new Locale("th", "TH")) != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("ขั้นตอนการติดตั้ง Text-to-speech Engine");
                builder.setMessage("1. โปรดลง App \"Google Text-to-speech\" จาก Play store ท่านที่เคยติดตั้งแล้วให้ update เป็น version ล่าสุดเพื่อรองรับภาษาไทย" +
                        "\n\n2. ใน Settings > Language & input > Text to speech output" +
                        "\n - เลือก Engine เป็น Google TTS" +
                        "\n - Install voice data ภาษาไทย" +
                        "\n - เลือกภาษาเป็นภาษาไทย");
                builder.setPositiveButton("OK", new DialogDismissListener(this));
                builder.show();
            }
        }
        else {
            final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.mute);
            fab.setOnClickListener(new FabClearListener(Display.this, fab));
            fab.setVisibility(View.VISIBLE);
            HashMap<String, String> speechMap = new HashMap<>();
            speechMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            listPosition = 1;
            String chunks[];
            String displayText = (currentPage==1) ? bodyPrefix + bodyText : bodyText;
            speechQueue.clear();
            chunks = displayText.replaceAll("\\n+", "\n").replaceAll("\\[Spoil\\] คลิกเพื่อดูข้อความที่ซ่อนไว้", "").split("\n");
            for (int count = 0; count < chunks.length; count++)
                if (!chunks[count].equals("")) speechQueue.add(chunks[count]);
            if (speechQueue.isEmpty()) {
                MyApplication.showShortToast("เกิดข้อผิดพลาด ไม่พบข้อความอ่าน");
                return;
            }
            tts.speak(speechQueue.get(0), TextToSpeech.QUEUE_ADD, speechMap);
            tts.setOnUtteranceProgressListener(new SpeechProgressListener(Display.this, fab, speechMap));
        }
    }

    private String buildPreviousCommentsLink(int cV, int totalSub, int cid, String replyString) throws JSONException {
        if (totalSub > 1)
            return "<div class=\"" + commentClass + " replier sub-comment load_more\" src=\"first=" + totalSub + "&cid=" + cid + "&c=" + String.valueOf(cV) + "&ac=p&o=" + topicJson.getJSONObject("paging").getInt("author_mid") + "&ref_reply=" + replyString + "\" id=\"prev-btn-" + cid + "\">Previous (" + totalSub + ") ... </div>";
        else
            return "";
    }

    final static Map<String, String> emoticonMap1 = new ThaiAbbreviationMap();

    public static String formatThaiDate(String matchArg) {
        Pattern p = Pattern.compile("(\\d\\d) (\\S+) 25(\\d\\d) เวลา (.*) น.");
        Matcher m = p.matcher(matchArg);
        return (m.find()) ? m.group(1).replaceFirst("^0","") + " " + emoticonMap1.get(m.group(2)) +  " " + m.group(3) + ", " + m.group(4) + " น." : matchArg;
    }

    @Override
    public void onDownMotionEvent() {
        if (!MyApplication.settings.getBoolean("auto_hide_bar", false))
            return;
        lastScrollY = webView.getCurrentScrollY();
    }


    static String bookmarkButtonHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit.png\" />";

    void parseTopicData(String data) throws JSONException {
        if (data == null || data.equals(""))
            return;
        topicJson = new JSONObject(data);
        if (MyApplication.settings.getBoolean("is_login", false)) {
            String checkPinit = topicJson.getString("check_pinit");
            if (checkPinit.matches("^comment.*")) {
                if (!getBookmarkLocation(topicId).equals(checkPinit)) {
                    saveBookmark(getApplication(), topicId, topicName, checkPinit);
                    webView.loadUrl("javascript:set_bookmark(" + JSONObject.quote(checkPinit) + ");");
                    View bookmarkButton = findViewById(R.id.appbar_bookmark_botton);
                    if (bookmarkButton.getVisibility() == View.GONE)
                        bookmarkButton.setVisibility(View.VISIBLE);
                }
                if (commentAnchor.equals(""))
                    commentAnchor = getBookmarkLocation(topicId);
            }
            else if (!getBookmarkLocation(topicId).equals("") && MyApplication.settings.getBoolean("is_login", false)) {
                new BookmarkSyncTask(getApplication()).execute( new String[]{"mark="+ getBookmarkLocation(topicId) + "&topic_id=" + topicId + "&del=N"});
            }
        }
        if (topicJson.has("comments"))
            commentsHtml = renderComments(topicJson.getJSONArray("comments"), "", false);
    }

    void loadReplies(String reply) {
        String[] parse = reply.split("&ref_reply=");
        String topicId = parse[0];
        String refReply = parse[1];
        new LoadTask(refReply).execute(new String[]{"https://pantip.com/forum/topic/render_replys?" + (topicId)});
    }

    private static String getMemberIconHtml(String memberType) {
        String imageSource = "";
        switch (memberType) {
            case "mobile":
                imageSource = "telephone";
                break;
            case "organization":
                imageSource = "headphone";
                break;
            case "smile":
                imageSource = "id";
                break;
        }
        return (imageSource.equals("")) ? "" : "<img src=\"file:///android_asset/member_" + imageSource + ".png\" class=\"user_icon\"/>";
    }

    AlertDialog dialog;

    public void setDialogVisible(int visibility) {
        if (dialog==null) return;
        if (appBarLayout.getVisibility()==View.VISIBLE)
            setBottomBarVisibility(View.GONE);
        if (visibility == View.VISIBLE)
            dialog.show();
        else
            dialog.dismiss();
    }

    private void loadComments(String url){
        toggleEmotionDialog(View.GONE);
        new EmotionExpressTask().execute(new String[]{url});
    }

    void updateLogMessage(String data) {
        try {
            String dbQuery = "UPDATE log_table SET message = " + DatabaseUtils.sqlEscapeString(data) + " WHERE topic_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(topicId));
            MyApplication.database.execSQL(dbQuery);
        } catch (Exception e) {MyApplication.showError(e, "034"); }
    }

    void renderPage() {
        progressBar.setVisibility(View.GONE);
        if (topicJson == null || webView==null)
            return;
        String data;
        data = "<!DOCTYPE HTML><html><head><base href=\"http://pantip.com\"/>" +
                "<LINK href=\"file:///android_asset/" + cssMode + ".css\" type=\"text/css\" rel=\"stylesheet\">" +
                "<LINK href=\"file:///android_asset/common.css\" type=\"text/css\" rel=\"stylesheet\">" +
                "<script src=\"file:///android_asset/java/jquery-1.11.1.min.js\"></script>" +
                "<script src=\"file:///android_asset/java/jquery-migrate-1.2.1.min.js\"></script>" +
                "<script src=\"file:///android_asset/java/pantipconnector.js\"></script>";
        if (topicType.equals("4"))
            data += "<LINK href=\"file:///android_asset/review.css\" type=\"text/css\" rel=\"stylesheet\">" +
                    "<script src=\"file:///android_asset/java/jquery.rating.js\"></script>" +
                    "<script src=\"file:///android_asset/java/jquery.MetaData.js\"></script>";
        if (topicType.equals("2"))
            data += "<script type=\"text/javascript\" src=\"file:///android_asset/java/html5.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/lightboxMedia.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/lastest_jquery_ui.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.barRenderer.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.categoryAxisRenderer.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jqplot.pointLabels.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/jquery.renderPollResult.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/java/poll2.js\"></script>\n";
        data += "<script type=\"text/javascript\">$(document).ready(function(){";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && MainActivity.leftPanelWidth > 0 && MainActivity.rightPanelWidth > 0) {       // Below API level 21 the body width is set explicitly.
            if (getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                data += "$(\"body\").width(" + MyApplication.pxToDp(MainActivity.getSmallerDimension()) + ");";
            else
                data += "$(\"body\").width(" + MyApplication.pxToDp(MainActivity.getLargerDimension()) + ");";
        }
        if (!commentAnchor.equals("") && commentAnchor.replace("-", "_").matches("[A-Za-z_$][\\w$]*"))
            data += "scroll_animate_to(" + commentAnchor.replace("-", "_") + ");";
        if (MyApplication.settings.getBoolean("show_spoil", false))
            data += "    $('.spoil-btn').each(function(){" +
                "       $(this).html('[Spoil] คลิกเพื่อดูข้อความที่ซ่อนไว้').toggleClass('spoil_hide').next().toggle(); " +
                "\n       $('.spoil_hide').html('[Spoil] คลิกเพื่อซ่อนข้อความ');" +
                "     }    );"
            ;
        data += "});" + "$(window).load(function(){";
        data += "});";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && MainActivity.leftPanelWidth > 0 && MainActivity.rightPanelWidth > 0) {       // Below API level 21 the body width is set explicitly.
            data +=
                    "window.addEventListener(\"orientationchange\", function() {\n" +
                    "   if(window.orientation == 0){" +
                    "       $(\"body\").width(" + MyApplication.pxToDp(MainActivity.getSmallerDimension()) + ");" +
                    "   }else{" +
                    "       $(\"body\").width(" + MyApplication.pxToDp(MainActivity.getLargerDimension()) + ");" +
                    "   }" +
                    "}, false);";
        }
        data += "var topic_bookmark = " + JSONObject.quote(getBookmarkLocation(topicId)) + ";" +
            "var topic_id = '" + topicId + "';</script>" +
            "<style type=\"text/css\">" +
            "@font-face {\n" +
            "  font-family: 'MyCustomRunning';\n" +
            "  src: url('file:///system/fonts/DroidSans.ttf')  format('truetype');\n" +
            "}\n" +
            "body{" +
            "   font-family: \"MyCustomRunning\";" +
            "   padding-top: " + MyApplication.pxToDp(currentPageIndex) + "px;" +
            "   padding-left: 0px;" +
            "   padding-right: 0px;" +
            "   font-size: " + MainActivity.getFontSizeText() + "%;" +
            "   background-color: " + backgroundColor + ";" +
            "   color: " + textColor + ";" +
            "}" +
            "</style>" +
            "</head>" +
            "<body>" + bodyHtml;
        if (currentPage == 1 && bookmarkMode.equals("default")) {
            try {
                if (isAdPage)
                    data += "<div class=\"comment_type_header\"><b>-- " + getString(R.string.txt_show_only_starter_comment) + " --</b> </div><br/>";
                else if (isDownloaded)
                    data += "<div class=\"comment_type_header\"><b>-- " + getString(R.string.txt_show_only_my_comment) + " --</b> </div><br/>";
                else if (autoHideBar)
                    data += "<div class=\"comment_type_header\"><b>-- " + getString(R.string.txt_show_only_image_comment) + " --</b> </div><br/>";
                else {
                    if (bestAnswers.length() > 0)
                        data += "<div class=\"comment_type_header\"><b>-- คำตอบที่ได้รับเลือกจากเจ้าของกระทู้ --</b> </div>" + renderComments(bestAnswers, "", true);
                    if (commentsArray.length() > 0)
                        data += "<div class=\"comment_type_header\"><b>-- สุดยอดความคิดเห็น --</b> </div>" + renderComments(commentsArray, "", true);
                }
            }
            catch (Exception e) {
                MyApplication.showError(e, "036");
            }
        }
        data += "<div id=\"first_reply\"></div>";
        if (commentsHtml.equals(""))
            commentsHtml = "<br/><center>no comment</center>";
        data += commentsHtml;
        String pageNav = "";
        if (topicJson.has("count")) {
            try {
                int count = (int) Math.ceil((double) topicJson.getInt("count") / (double) commentsPerPage);
                if (count > 1) {
                    for (int counter = 1; counter <= count; ++counter) {
                        if (counter > 1)
                            pageNav += "&nbsp;";
                        if (counter == currentPage)
                            pageNav += "<span class=\"page_nav_current page_nav0\"><u>หน้า " + String.valueOf(counter) + "</u></span>";
                        else
                            pageNav += "<a href=\"https://pantip.com/page" + String.valueOf(counter) + "\"><span class=\"page_nav page_nav0\">หน้า " + String.valueOf(counter) + "</span></a>";
                    }
                }
            } catch (Exception e) {
                MyApplication.showError(e, "037");
            }
        }
        data += "<br/><center>" +
                (isOffline ? "Offline Mode" :
                        (
                         "<a class=\"reply_button\" href=\"/reply?\">&nbsp;<img class=\"keyboard\" src=\"file:///android_asset/" + keyboardIcon + "\"/>&nbsp; ตอบกระทู้ &nbsp;</a>"

                        )
                )
                + "</center>" + "<br /><div id=\"page_nav_string\" style=\"text-align: right;\">" + pageNav + "</div></body></html>";
        if (webView==null) return;
        webView.loadDataWithBaseURL("http://pantip.com", data, "text/html", "UTF-8", "");
        if (MyApplication.settings.getBoolean("tts_auto_read_display", false)) onClick_tts(null);
        appBar.hasFocus();
        if (appBar.getVisibility() == View.GONE)
            showBottomBar();
        if (!topicName.equals("") && MyApplication.settings.getBoolean("log_history", true)) {
            try {
                String message =  topicJson.has("count") ? topicJson.getString("count") : "0";
                MyApplication.logTopicHistory(topicId, topicName, message, false);
            }
            catch (Exception e) {MyApplication.showError(e, "038"); }
        }
        if (MainActivity.emoticonGroups.size()==0)
            new MainActivity.EmoticonLoadTask(getApplication()).execute();
    }

}
