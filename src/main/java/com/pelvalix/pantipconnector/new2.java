/*
 * Implements one screen that either composes a new forum topic or edits an existing one, and posts
 * the result to pantip.com through MainActivity.postData. onCreate binds the form's views into
 * static fields so that the static AsyncTask classes and helpers can reach them. It then picks a
 * mode from the launching intent: "type" starts a new topic, and "topic_id" loads the existing
 * topic with LoadTopicTask. It also loads room tags (LoadRoomsTask) and fills the room spinner
 * from the local database. Saving goes through onClick_save and submitTopic to either
 * SubmitTopicTask (new) or EditTopicTask (edit).
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Screen for creating a new topic ("type" extra) or editing an existing one ("topic_id" extra).
public class new2 extends android.support.v7.app.AppCompatActivity {
    private android.support.v7.app.AppCompatActivity activity;
    private FirebaseAnalytics analytics;
    /**
     * Room state shared between onCreate, the room spinner and loadRoomTags. roomName is matched
     * against the server's room list to resolve roomId whenever roomId is still 0.
     */
    static String roomName = "";
    static int roomId;
    /**
     * Topic type code used as the key into the label maps. "2" selects the poll fields and "4" the
     * review fields. In edit mode it is replaced by the server's topic_type.
     */
    static String topicType="";
    static String topicId="";
    /**
     * True in edit mode. It hides the product and poll sections and routes saving to
     * EditTopicTask.
     */
    static boolean editing;
    /**
     * These views are static so that the static nested tasks and helpers can use them without an
     * activity reference. Each onCreate reassigns them, so they always point at the most recently
     * created screen.
     */
    static ProgressBar progressBar;
    static SearchView tagSearchView;
    static TextView titleStepHeader,detailStepHeader,tagStepHeader;
    static LinearLayout tagsContainer;
    static LinearLayout selectedTagsContainer;
    static EditText topicEdit, productNameEdit, messageEdit;
    View imageContainer;
    SwipeBack swipeBack;
    TextView titleView;
    /**
     * Full response of get_rooms_tags. It holds a "rooms" array (room_name, room_id) and a "tags"
     * array (tag_name, room_id) and is read by loadRoomTags.
     */
    static JSONObject roomsAndTags;
    static View productNameContainer, productReviewType, productStarHeader, productLocation, pollContainer, pollClose, pollMember;
    static CheckBox crCheckBox, srCheckBox;
    /**
     * Server "item" of the topic being edited. It is set by LoadTopicTask and cleared to null for
     * a new topic, so addTagCheckBox and EditTopicTask only see its "over" flag in edit mode.
     */
    static JSONObject topicInfo;

    /**
     * Each map is keyed by topicType. updateHeaders reads the three step-label maps, and onCreate
     * uses typeLabels for the toolbar title.
     */
    static HashMap<String, String> typeLabels = new TopicTypeNameMap();
    static HashMap<String, String> titleStepLabels = new TitleStepLabelMap();
    static HashMap<String, String> detailStepLabels = new DetailStepLabelMap();
    static HashMap<String, String> tagStepLabels = new TagStepLabelMap();

    /**
     * Fetches the topic being edited by id and fills the title, message and selected tags. It also
     * locks the form when the topic is flagged "over" and re-enables the root view that onCreate
     * disabled.
     */
    public static class LoadTopicTask extends AsyncTask<String, String, String> {
        Activity activity;
        public LoadTopicTask(Activity a) {
            activity = a;
            // Runs on the thread that constructs the task, so the progress bar is visible before
            // the background request starts.
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                String url = "https://pantip.com/forum/topic/get_topic_info";
                // The topic id comes from the first execute argument, and onCreate passes topicId.
                // The path is also sent URL-encoded as a "url" form field.
                String urlParams = "url=%2Fforum%2Ftopic%2Fget_topic_info&topic_id=" + strings[0];

                result = MainActivity.postData(url, urlParams);

                // An empty response is treated as a failure. The toast is raised through
                // publishProgress because doInBackground cannot touch the UI.
                if (result.equals("")) {
                    publishProgress("Connection failed");
                }
            } catch (Exception e) {
                e.printStackTrace();

                String msg = e.getMessage();
                if (null != msg) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                result = "";
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // An empty result means failure was already reported, so nothing is parsed or filled
            // in.
            if (result.equals("")) {
                return;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                topicInfo = jObject.getJSONObject("item");

                // The server's type overrides whatever onCreate had, and updateHeaders relabels
                // the steps for it. Because editing is true here, the product and poll sections
                // stay hidden.
                topicType = topicInfo.getString("topic_type");
                updateHeaders();
                // For an "over" topic, the title can no longer be typed and tag searching is
                // hidden. addTagCheckBox also makes each tag box unclickable because it reads the
                // same flag from topicInfo.
                boolean over = topicInfo.getBoolean("over");
                if (over) {
                    topicEdit.setInputType(InputType.TYPE_NULL);
                    tagSearchView.setVisibility(View.GONE);
                    activity.findViewById(R.id.tv_over).setVisibility(View.VISIBLE);
                }

                messageEdit.setText(topicInfo.getString("raw_msg"));
                topicEdit.setText(topicInfo.getString("raw_topic"));

                // Existing tags are added as checked boxes, so they land in selectedTagsContainer.
                JSONArray tags = topicInfo.getJSONArray("tags");
                for (int i = 0; i < tags.length(); i++) {
                    addTagCheckBox(tags.getString(i), activity, true);
                }
            } catch (Exception e) {
                MyApplication.showError(e, "070");
            }
            // Also reached after a parse error, because the catch block does not return, so the
            // form becomes usable again either way.
            MainActivity.setChildrenEnabled((ViewGroup)activity.findViewById(R.id.root_view), true);
        }
    }

    /**
     * Shows or hides the three poll-option views together.
     */
    static private void setPollVisibility(int visibility) {
        pollContainer.setVisibility(visibility);
        pollClose.setVisibility(visibility);
        pollMember.setVisibility(visibility);
    }
    /**
     * Shows or hides the four review-only views together.
     */
    static private void setProductVisibility(int visibility) {
        productNameContainer.setVisibility(visibility);
        productReviewType.setVisibility(visibility);
        productStarHeader.setVisibility(visibility);
        productLocation.setVisibility(visibility);
    }
    /**
     * Sets the three step headers for the current topicType; a type missing from a map yields a
     * null label. The review ("4") and poll ("2") sections are shown only when composing a new
     * topic, never while editing.
     */
    static void updateHeaders() {
        titleStepHeader.setText(titleStepLabels.get(topicType));
        detailStepHeader.setText(detailStepLabels.get(topicType));
        tagStepHeader.setText(tagStepLabels.get(topicType));

        if(topicType.equals("4") && !editing) {//review
            setProductVisibility(View.VISIBLE);
        } else {
            setProductVisibility(View.GONE);
        }

        if(topicType.equals("2") && !editing) {//poll
            setPollVisibility(View.VISIBLE);
        } else {
            setPollVisibility(View.GONE);
        }
    }
    /**
     * Downloads every room and tag in one request, stores it in roomsAndTags, and then lists the
     * current room's tags.
     */
    public static class LoadRoomsTask extends AsyncTask<String, String, String> {
        Context context;
        public LoadRoomsTask(Context ctx) {
            context = ctx;
        }
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                String url = "https://pantip.com/forum/new_topic/get_rooms_tags";
                String urlParams = "";

                result = MainActivity.postData(url, urlParams);

                if (result.equals("")) {
                    publishProgress("Connection failed");
                }
            } catch (Exception e) {
                e.printStackTrace();

                String msg = e.getMessage();
                if (null != msg) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                result = "";
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            // An empty result leaves roomsAndTags unchanged, so the tag list is not rebuilt.
            if (result.equals("")) {
                return;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                // The result is kept so that a later room change can call loadRoomTags again
                // without another request.
                roomsAndTags = jObject;
                loadRoomTags(context);
            } catch (Exception e) {
                MyApplication.showError(e, "069");
            }
        }
    }

    /**
     * Rebuilds tagsContainer with unchecked boxes for every tag whose room_id equals roomId. It
     * requires roomsAndTags to be loaded; otherwise the JSON access throws and the error is shown
     * with code "072".
     */
    static void loadRoomTags(Context context) {
        try {
            // roomId 0 means only the name is known. The first room whose room_name matches
            // exactly supplies the id; with no match, roomId stays 0 and only tags with room_id 0
            // are listed.
            if (0 == roomId) {
                JSONArray rooms = roomsAndTags.getJSONArray("rooms");
                for (int i = 0; i < rooms.length(); i++) {
                    JSONObject room = rooms.getJSONObject(i);
                    if (room.getString("room_name").equals(roomName)) {
                        roomId = room.getInt("room_id");
                        break;
                    }
                }
            }

            // Only the unselected list is cleared, so tags already chosen in selectedTagsContainer
            // survive a room change.
            tagsContainer.removeAllViews();

            JSONArray tags = roomsAndTags.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                if (tag.getInt("room_id") == roomId) {
                    addTagCheckBox(tag.getString("tag_name"), context, false);
                }
            }
        } catch (Exception e) {
            MyApplication.showError(e, "072");
        }
    }

    /**
     * Asks the suggestion service for tags matching the search text and replaces the unselected
     * tag list with the results.
     */
    public static class SuggestTagsTask extends AsyncTask<String, String, String> {
        String query;
        Context context;
        public SuggestTagsTask(Context ctx) {
            context = ctx;
            // The query is read in the constructor, on the creating thread, because doInBackground
            // must not read the SearchView.
            query = tagSearchView.getQuery().toString();
        }
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                String url = "https://pantip.com/suggest_word/get_suggest_tag";
                // The term is UTF-8 URL-encoded. Unlike the other tasks, a failure with no
                // exception message shows the literal "Connection failed" text.
                String urlParams = "term=" + URLEncoder.encode(query, "UTF-8");

                result = MainActivity.postData(url, urlParams);

                if (result.equals("")) {
                    publishProgress("Connection failed");
                }
            } catch (Exception e) {
                e.printStackTrace();

                String msg = e.getMessage();
                if (null != msg) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
                result = "";
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (result.equals("")) {
                return;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                JSONArray tagResult = jObject.getJSONArray("result");

                // Suggestions replace the room's tags in the unselected list; selected tags are
                // untouched.
                tagsContainer.removeAllViews();
                for(int i = 0; i < tagResult.length(); i++) {
                    JSONObject tag = tagResult.getJSONObject(i);
                    addTagCheckBox(tag.getString("name"), context, false);
                }
            } catch (Exception e) {
                MyApplication.showError(e, "068");
            }
        }
    }

    /**
     * Builds and posts a new topic. The constructor copies every form value on the creating
     * thread. For polls it also runs one preview request per visible question there.
     * doInBackground previews the title, detail and optional product, then posts everything to
     * new_topic/save.
     */
    public static class SubmitTopicTask extends AsyncTask<String, String, String> {
        String tagParams = "";
        String topicText, detailText, productText, rating, crValue, srValue;
        String daysVote, showResult, allVote, idCardVote;
        /**
         * Form fragments joined with "&" and appended to the save body. It stays empty for
         * non-poll topics, and the save body then adds nothing for polls.
         */
        ArrayList<String> pollParams = new ArrayList<String>();
        Activity activity;
        public SubmitTopicTask(Activity a) {
            activity = a;
            topicText = topicEdit.getText().toString();
            detailText = messageEdit.getText().toString();
            productText = productNameEdit.getText().toString();
            // The rating is sent as the float's string form, for example 3.5f becomes "3.5".
            rating = String.valueOf(((RatingBar)a.findViewById(R.id.ratingBar)).getRating());
            crValue = crCheckBox.isChecked() ? "1" : "0";
            srValue = srCheckBox.isChecked() ? "1" : "0";

            daysVote = ((EditText)a.findViewById(R.id.days_vote)).getText().toString();
            showResult = ((CheckBox)a.findViewById(R.id.show_result)).isChecked() ? "1" : "0";
            allVote = ((RadioButton)a.findViewById(R.id.all_vote)).isChecked() ? "1" : "0";
            idCardVote = ((RadioButton)a.findViewById(R.id.id_card_vote)).isChecked() ? "1" : "0";

            // Every child of selectedTagsContainer is cast to CheckBox. In a format string "%%"
            // gives a literal "%", so each tag becomes "value%5Btags%5D%5B%5D=<encoded>&", that is
            // value[tags][]=…, with a trailing "&" because tagParams opens the save body.
            for (int i=0; i < selectedTagsContainer.getChildCount(); ++i) {
                CheckBox checkBox = (CheckBox) selectedTagsContainer.getChildAt(i);

                try {
                    tagParams += String.format("value%%5Btags%%5D%%5B%%5D=%s&", URLEncoder.encode(checkBox.getText().toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Poll preparation runs in the constructor. Its postData calls therefore execute on
            // whichever thread creates the task, before executeOnExecutor is reached.
            try {
                if (topicType.equals("2")) {//poll
                    MyApplication.showShortToast("กำลังตั้งกระทู้โพล ... app จะไม่ตอบสนองระยะหนึ่ง ขึ้นอยู่กับความเร็วเน็ต");
                    ArrayList<String> pollItems = new ArrayList<String>();

                    // Each child of poll_container1 is one question block. Blocks hidden by
                    // onClick_remove_question are skipped below, so only visible questions are
                    // sent.
                    LinearLayout questionList = (LinearLayout) activity.findViewById(R.id.poll_container1);
                    int count = 0;
                    for (int i = 0; i < questionList.getChildCount(); ++i) {
                        LinearLayout questionLayout = (LinearLayout) questionList.getChildAt(i);
                        // Blocks with exactly two children are skipped along with hidden ones.
                        if (2 == questionLayout.getChildCount() || questionLayout.getVisibility()!=View.VISIBLE) {
                            continue;
                        }

                        ArrayList<String> choiceParams = new ArrayList<String>();
                        // choiceNo stays -1 until the first EditText, which is taken as the
                        // question title. Every later EditText is a choice numbered from 0. For
                        // example, a title followed by three choice fields yields choices 0, 1 and
                        // 2, and choice_len=3.
                        int choiceNo = -1;
                        boolean choiceOther = false;

                        for (int j = 0; j < questionLayout.getChildCount(); ++j) {
                            View questionChild = questionLayout.getChildAt(j);
                            // The order of these checks matters. The title test must come before
                            // the generic EditText branch, or the title would be sent as choice 0.
                            if (questionChild instanceof EditText && choiceNo==-1) {
                                //question
                                choiceParams.add("update%5Braw_poll_title%5D=" + URLEncoder.encode(((EditText) questionChild).getText().toString(), "UTF-8"));
                                choiceNo=0;
                            } else if (questionChild instanceof CheckBox) {
                                CheckBox chkbox = (CheckBox) questionChild;
                                // An enabled CheckBox carries the "choice required" setting. A
                                // disabled one is the "other" marker, which counts only while
                                // onClick_add_other has made it visible.
                                if (chkbox.isEnabled()) {
                                    //choice_required
                                    if (chkbox.isChecked()) {
                                        choiceParams.add("update%5Bchoice_required%5D=true");
                                    } else {
                                        choiceParams.add("update%5Bchoice_required%5D=false");
                                    }
                                } else {
                                    if (chkbox.getVisibility()==View.VISIBLE) {
                                        choiceOther = true;
                                    }
                                }
                            } else if (questionChild instanceof RadioGroup) {
                                //poll_type
                                RadioGroup group = (RadioGroup) questionChild;
                                // The poll_type is 1 when the group's first RadioButton is checked
                                // and 2 otherwise.
                                if (((RadioButton) (group.getChildAt(0))).isChecked()) {
                                    choiceParams.add("update%5Bpoll_type%5D=1");
                                } else {
                                    choiceParams.add("update%5Bpoll_type%5D=2");
                                }
                            } else if (questionChild instanceof EditText) {
                                // The choice number fills positional slot %1$s twice and the
                                // encoded text fills %2$s, giving update[choice][n][raw_name] and
                                // a media_url of "undefined".
                                String choice = String.format("update%%5Bchoice%%5D%%5B%1$s%%5D%%5Braw_name%%5D=%2$s&update%%5Bchoice%%5D%%5B%1$s%%5D%%5Bmedia_url%%5D=undefined",
                                        choiceNo, URLEncoder.encode(((EditText) questionChild).getText().toString()));
                                choiceParams.add(choice);
                                choiceNo++;
                            }
                        }

                        //POST ครั้งที่1
                        choiceParams.add("update%5Bchoice_len%5D=" + String.valueOf(choiceNo));
                        // choice_len is the final choiceNo, the number of choice fields seen.
                        // poll_other reports whether the "other" box was visible.
                        choiceParams.add(String.format("update%%5Bpoll_other%%5D=%s", choiceOther?"true":"false"));
                        choiceParams.add("preview_type=polls");

                        // The preview response is trusted for the final values. Each question's
                        // choices, title, type, "other" flag, length, required flag and display
                        // title are re-read from it rather than from the form.
                        String pollPreviewBody = MainActivity.joinStrings("&", choiceParams);
                        String pollPreviewUrl = "https://pantip.com/forum/new_topic/preview";
                        JSONObject pollPreview = new JSONObject(MainActivity.postData(pollPreviewUrl, pollPreviewBody));

                        // Choices from the preview are renumbered 0..k and nested under
                        // value[polls][count][choice][k], with raw_name, media_url, disp_name and
                        // media_url_rs each URL-encoded.
                        JSONArray previewChoices = pollPreview.getJSONArray("choice");
                        int choiceCount = 0;
                        for (int k = 0; k < previewChoices.length(); ++k) {
                            // A preview choice lacking any of those four keys makes getString
                            // throw, which aborts the whole poll block through the catch below.
                            JSONObject choiceJSON = previewChoices.getJSONObject(k);
                            //poll2
                            String choiceField = String.format("value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bchoice%%5D%%5B%2$s%%5D%%5Braw_name%%5D=%3$s&value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bchoice%%5D%%5B%2$s%%5D%%5Bmedia_url%%5D=%4$s&value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bchoice%%5D%%5B%2$s%%5D%%5Bdisp_name%%5D=%5$s&value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bchoice%%5D%%5B%2$s%%5D%%5Bmedia_url_rs%%5D=%6$s",
                                    count, choiceCount, URLEncoder.encode(choiceJSON.getString("raw_name"), "UTF-8"),
                                    URLEncoder.encode(choiceJSON.getString("media_url"), "UTF-8"),
                                    URLEncoder.encode(choiceJSON.getString("disp_name"), "UTF-8"),
                                    URLEncoder.encode(choiceJSON.getString("media_url_rs"), "UTF-8"));
                            pollItems.add(choiceField);
                            choiceCount++;
                        }
                        //poll3
                        String questionField = String.format("value%%5Bpolls%%5D%%5B%1$s%%5D%%5Braw_poll_title%%5D=%2$s", count, URLEncoder.encode(pollPreview.getString("raw_poll_title")));
                        // count is the index of this question among the questions actually sent,
                        // so skipped blocks leave no gaps.
                        pollItems.add(questionField);
                        questionField = String.format("value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bpoll_type%%5D=%2$s", count, URLEncoder.encode(pollPreview.getString("poll_type")));
                        pollItems.add(questionField);
                        questionField = String.format("value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bpoll_other%%5D=%2$s", count, URLEncoder.encode(pollPreview.getString("poll_other")));
                        pollItems.add(questionField);
                        questionField = String.format("value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bchoice_len%%5D=%2$s", count, URLEncoder.encode(pollPreview.getString("choice_len")));
                        pollItems.add(questionField);
                        questionField = String.format("value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bchoice_required%%5D=%2$s", count, URLEncoder.encode(pollPreview.getString("choice_required")));
                        pollItems.add(questionField);
                        questionField = String.format("value%%5Bpolls%%5D%%5B%1$s%%5D%%5Bdisp_poll_title%%5D=%2$s", count, URLEncoder.encode(pollPreview.getString("disp_poll_title")));
                        pollItems.add(questionField);
                        // count advances only after a question's fields are added. After the loop
                        // it equals the number of questions posted and is sent as question_len.
                        ++count;
                    }
                    // All per-question fields are joined into a single entry, followed by the
                    // poll-wide options taken from the form in the constructor.
                    pollParams.add(MainActivity.joinStrings("&", pollItems));
                    pollParams.add(String.format("value%%5Bpolls%%5D%%5Bquestion_len%%5D=%1$s", count));
                    pollParams.add(String.format("value%%5Bpolls_option%%5D%%5Bdays_vote%%5D=%1$s", daysVote));
                    pollParams.add(String.format("value%%5Bpolls_option%%5D%%5Bshow_result%%5D=%1$s", showResult));
                    pollParams.add(String.format("value%%5Bpolls_option%%5D%%5Bvoter%%5D%%5Ball_vote%%5D=%1$s", allVote));
                    pollParams.add(String.format("value%%5Bpolls_option%%5D%%5Bvoter%%5D%%5Bid_card_vote%%5D=%1$s", idCardVote));
                }
            } catch (Exception e) {
                // Any failure in the poll block is reported as a toast, and the task is cancelled
                // so that the topic is not saved without its polls.
                e.printStackTrace();

                String msg = e.getMessage();
                if (null != msg) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                cancel(false);
            }
        }
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                String previewUrl = "https://pantip.com/forum/new_topic/preview";
                // This call uses the single-argument URLEncoder.encode, which uses the platform
                // default charset, unlike the explicit UTF-8 used in the save body.
                String topicParams = String.format("update%%5Braw%%5D=%s&preview_type=topic", URLEncoder.encode(topicText));
                String topicResult = MainActivity.postData(previewUrl, topicParams);
                String topicDisp = new JSONObject(topicResult).getString("disp");

                String detailParams = String.format("update%%5Braw%%5D=%s&preview_type=detail", URLEncoder.encode(detailText));
                String detailResult = MainActivity.postData(previewUrl, detailParams);
                String detailDisp = new JSONObject(detailResult).getString("disp");

                String productBody = "";
                // Product fields are added only for reviews ("4"). They include the product's raw
                // and preview text, the CR and SR flags ("1" or "0"), and the star rating.
                if (topicType.equals("4")) {//review
                    String productParams = String.format("update%%5Braw%%5D=%s&preview_type=product", URLEncoder.encode(productText));
                    String productResult = MainActivity.postData(previewUrl, productParams);
                    JSONObject productPreview = new JSONObject(productResult);

                    String ratingBody = "&value%5Brating%5D%5Bstar_rating%5D=" + rating;
                    // %5$s receives ratingBody, which already starts with "&", so the product
                    // block can be appended directly after topic_type.
                    productBody = String.format("&value%%5Bproduct%%5D%%5Braw%%5D=%1$s&value%%5Bproduct%%5D%%5Bdisp%%5D=%2$s&value%%5BcrReview%%5D%%5BhasCR%%5D=%3$s&value%%5BsrReview%%5D%%5BhasSR%%5D=%4$s%5$s",
                            URLEncoder.encode(productText, "UTF-8"), URLEncoder.encode(productPreview.getString("disp"), "UTF-8"), crValue, srValue, ratingBody);
                }

                // %1$s is tagParams, whose trailing "&" joins the next field, so no "&" is written
                // before value[cancel_tag_btn]. %8$s and %9$s append the optional product and poll
                // blocks, each of which starts with "&".
                String urlBody = "%1$svalue%%5Bcancel_tag_btn%%5D=false&value%%5Btopic%%5D%%5Braw%%5D=%2$s&value%%5Btopic%%5D%%5Bdisp%%5D=%3$s&value%%5Bdetail%%5D%%5Braw%%5D=%4$s&value%%5Bdetail%%5D%%5Bdisp%%5D=%5$s&value%%5Broom_id%%5D=%6$s&topic_type=%7$s%8$s%9$s";
                // The detail's raw text has the saved signature appended after a blank line, while
                // its "disp" comes from previewing the text without the signature. roomId is sent
                // as resolved by loadRoomTags or the spinner.
                String params = String.format(urlBody, tagParams,
                        URLEncoder.encode(topicText, "UTF-8"), URLEncoder.encode(topicDisp, "UTF-8"),
                        URLEncoder.encode(detailText + "\n\n" + MyApplication.settings.getString("signature", ""), "UTF-8"),
                        URLEncoder.encode(detailDisp, "UTF-8"), roomId, topicType, productBody,
                        (pollParams.size() > 0 ? "&" + MainActivity.joinStrings("&", pollParams) : ""));

                // Club posts add the club id and a hidden flag. onClick_save also skips the no-tag
                // confirmation for them.
                if(activity.getIntent().hasExtra("club_id")){
                    params+="&value%5Bclub%5D%5Bid%5D="+activity.getIntent().getStringExtra("club_id")+"&value%5Bclub%5D%5Bhidden%5D=1";
                }

                String url = "https://pantip.com/forum/new_topic/save";
                result = MainActivity.postData(url, params);

                if (result.equals("")) {
                    publishProgress("Connection failed");
                }
            } catch (Exception e) {
                e.printStackTrace();

                String msg = e.getMessage();
                if (null != msg) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                result = "";
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (result.equals("")) {
                return;
            }

            try {
                // The greedy ".*" with DOTALL runs to the last "</div>", so any HTML before a JSON
                // tail is dropped. For example, "<div>x</div>{\"status\":\"success\"}" leaves only
                // the JSON. Without a match, the whole response is parsed.
                Pattern r = Pattern.compile("<div.*</div>(.*)", Pattern.DOTALL);
                Matcher m = r.matcher(result);
                if (m.find()) {
                    result = m.group(1);
                }

                JSONObject jObject = new JSONObject(result);

                // On success, the new topic opens in Display. The flag set next makes this screen
                // finish in onResume when the user comes back to it.
                if (jObject.has("status") && jObject.getString("status").equals("success")) {
                    Intent intent = new Intent(activity, Display.class);
                    intent.putExtra("topic_id", jObject.getString("id"));
                    activity.startActivity(intent);

                    // newTopicPosted is a MainActivity static that onResume checks.
                    MainActivity.newTopicPosted = true;
                } else if (jObject.has("error") && jObject.has("error_message")) {
                    // The server's error_message is converted from HTML to plain text before being
                    // shown.
                    Toast.makeText(activity, Html.fromHtml(jObject.getString("error_message")).toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "Unknown error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                MyApplication.showError(e, "067");
            }
        }
    }
    /**
     * Saves changes to an existing topic. It sends the new title, detail and tags through the same
     * preview step, then posts them to topic/topic_update. It depends on topicInfo from
     * LoadTopicTask for the "over" flag.
     */
    public static class EditTopicTask extends AsyncTask<String, String, String> {
        String tagParams = "";
        String topicText, detailText;
        Activity activity;
        public EditTopicTask(Activity a) {
            activity = a;
            progressBar.setVisibility(View.VISIBLE);
            topicText = topicEdit.getText().toString();
            detailText = messageEdit.getText().toString();
            // Here each tag is prefixed with "&" instead of suffixed, because tagParams ends the
            // request body.
            for (int i=0; i < selectedTagsContainer.getChildCount(); ++i) {
                CheckBox checkBox = (CheckBox) selectedTagsContainer.getChildAt(i);

                try {
                    tagParams += "&value%5Btags%5D%5B%5D=" + URLEncoder.encode(checkBox.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                //00
                String previewUrl = "https://pantip.com/forum/new_topic/preview";
                // An empty or non-JSON preview reply throws, and the catch reports it and returns
                // an empty result.
                String preview_bodyParams = "update%5Braw%5D=" + URLEncoder.encode(topicText, "UTF-8") + "&preview_type=topic";
                JSONObject preview_topic_JSON = new JSONObject(MainActivity.postData(previewUrl, preview_bodyParams));
                //01
                preview_bodyParams ="update%5Braw%5D=" + URLEncoder.encode(detailText, "UTF-8") + "&preview_type=detail";
                JSONObject preview_detail_JSON = new JSONObject(MainActivity.postData(previewUrl, preview_bodyParams));


                //02
                preview_bodyParams =
                        "value%5Burl%5D=%2Fforum%2Ftopic%2Ftopic_update&value%5Bvalidation%5D%5BtopicMin%5D=5&value%5Bmethod%5D=update" +
                                "&value%5Btype%5D=" + topicType + "&value%5Btopic_status%5D=1" +
                                "&value%5Btopic_id%5D=" + topicId +
                                "&value%5Bover_hr%5D=" + (topicInfo.getBoolean("over")?"true":"false") +
                                "&value%5Bdetail%5D%5Braw%5D=" + URLEncoder.encode(detailText, "UTF-8") + "&value%5Bdetail%5D%5Bdisp%5D=" + URLEncoder.encode(preview_detail_JSON.getString("disp"), "UTF-8") +
                                "&value%5Btopic%5D%5Braw%5D=" + URLEncoder.encode(topicText, "UTF-8") + "&value%5Btopic%5D%5Bdisp%5D=" + URLEncoder.encode(preview_topic_JSON.getString("disp"), "UTF-8")
                                + tagParams
                ;
                // over_hr copies the loaded topic's "over" flag; a null topicInfo here would throw
                // inside the try.
                String topicUpdateUrl = "https://pantip.com/forum/topic/topic_update";
                result = MainActivity.postData(topicUpdateUrl, preview_bodyParams);

                if (result.equals("")) {
                    publishProgress("Connection failed");
                }
            } catch (Exception e) {
                e.printStackTrace();

                String msg = e.getMessage();
                if (null != msg) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                result = "";
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            // The progress bar shown by the constructor is hidden before the early return, so it
            // never stays visible.
            progressBar.setVisibility(View.GONE);
            if (result.equals("")) {
                return;
            }
            try {
                JSONObject jObject = new JSONObject(result);
                MainActivity.setChildrenEnabled((ViewGroup)activity.findViewById(R.id.root_view), true);
                // Only an explicit edit_success of true closes the screen; any other reply keeps
                // the edits on screen.
                if(jObject.has("edit_success") && jObject.getBoolean("edit_success")) {
                    Toast.makeText(activity, "Saved", Toast.LENGTH_SHORT).show();
                    activity.finish();
                }else if(jObject.has("error_message")){
                    Toast.makeText(activity, jObject.getString("error_message"), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(activity, "unknown error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                MyApplication.showError(e, "071");
            }
        }
    }



    /**
     * Creates one tag CheckBox styled like the tag step header. checked=true puts it in
     * selectedTagsContainer, and false puts it in tagsContainer, so callers choose the list
     * through this flag.
     */
    private static void addTagCheckBox(String name, Context context, boolean checked) {
        CheckBox tagBox = new CheckBox(context);
        // getTextSize returns pixels, so COMPLEX_UNIT_PX copies the header size exactly without
        // scaling it a second time.
        tagBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagStepHeader.getTextSize());
        tagBox.setTextColor(MainActivity.themeTextColor);
        tagBox.setText(name);
        tagBox.setChecked(checked);
        try {
            // topicInfo is null for a new topic, so only tags on a loaded "over" topic become
            // unclickable. A missing "over" key is caught and only printed.
            if (null != topicInfo) {
                if (topicInfo.getBoolean("over")) {
                    tagBox.setClickable(false);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        tagBox.setOnCheckedChangeListener(new TagCheckedChangeListener(context, tagBox));

        if (checked) {
            selectedTagsContainer.addView(tagBox);
        } else {
            tagsContainer.addView(tagBox);
        }
    }

    /**
     * Adds the app's exit animation after every finish, including the one triggered from onResume.
     */
    @Override
    public void finish() {
        super.finish();

        MainActivity.applyTransitionAnimation(activity, false);
    }
    /**
     * Inserts a new choice field just above the row holding the pressed button. It copies the
     * layout of the view two above that row so the new field matches the existing choices.
     */
    public void onClick_add_option(View view) {
        LinearLayout buttonRow = (LinearLayout)view.getParent();
        LinearLayout parent = (LinearLayout)buttonRow.getParent();
        // For example, if the button row is at index 6, the new EditText goes in at 5, takes the
        // layout params of child 4, and pushes the old child 5 and the button row down by one.
        int targetIndex = parent.indexOfChild(buttonRow);
        targetIndex-=1;

        EditText editText = new EditText(this);
        editText.setSingleLine(true);
        editText.setBackgroundColor(Color.WHITE);
        editText.setTextColor(Color.BLACK);
        editText.setLayoutParams(parent.getChildAt(targetIndex-1).getLayoutParams());

        parent.addView(editText, targetIndex);
    }
    /**
     * Toggles the question's "other" choice box. The button's own label serves as the state, so
     * the comparison string must match the label text exactly.
     */
    public void onClick_add_other(View view){
        LinearLayout buttonRow = (LinearLayout)view.getParent();
        Button otherToggleButton = (Button)view;

        // The CheckBox must sit two positions before the button in the same row; a different
        // layout would break this cast.
        CheckBox otherChoiceBox = (CheckBox)buttonRow.getChildAt(buttonRow.indexOfChild(view)-2);


        if(otherToggleButton.getText().toString().equals("เพิ่มตัวเลือกอื่นๆ")) {
            otherChoiceBox.setVisibility(View.VISIBLE);
            otherToggleButton.setText("ลบตัวเลือกอื่นๆ");
        }else{
            otherChoiceBox.setVisibility(View.GONE);
            otherToggleButton.setText("เพิ่มตัวเลือกอื่นๆ");
        }
    }

    /**
     * Question blocks 2 to 5 are revealed in order. Once all are visible, a toast reports the
     * five-question limit.
     */
    public void onClick_add_question(View view) {
        if (findViewById(R.id.poll_container2).getVisibility() == View.GONE) {
            findViewById(R.id.poll_container2).setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.poll_container3).getVisibility() == View.GONE) {
            findViewById(R.id.poll_container3).setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.poll_container4).getVisibility() == View.GONE) {
            findViewById(R.id.poll_container4).setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.poll_container5).getVisibility() == View.GONE) {
            findViewById(R.id.poll_container5).setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, "รองรับได้ 5 คำถาม", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Removes the view two above the button row, but only when the view before it is an EditText.
     * For example, with the row at index 7, child 5 is removed only if child 4 is an EditText.
     */
    public void onClick_remove_option(View view) {
        LinearLayout buttonRow = (LinearLayout)view.getParent();
        LinearLayout parent = (LinearLayout)buttonRow.getParent();
        int targetIndex = parent.indexOfChild(buttonRow);
        targetIndex-=2;

        View child = parent.getChildAt(targetIndex-1);
        if (child instanceof EditText) {
            parent.removeViewAt(targetIndex);
        }
    }
    /**
     * Hides the highest visible question block from 5 down to 2. Block 1 is never hidden, and
     * hidden blocks are skipped when submitting.
     */
    public void onClick_remove_question(View view) {
        if (findViewById(R.id.poll_container5).getVisibility() == View.VISIBLE) {
            findViewById(R.id.poll_container5).setVisibility(View.GONE);
        } else if(findViewById(R.id.poll_container4).getVisibility() == View.VISIBLE) {
            findViewById(R.id.poll_container4).setVisibility(View.GONE);
        } else if(findViewById(R.id.poll_container3).getVisibility() == View.VISIBLE) {
            findViewById(R.id.poll_container3).setVisibility(View.GONE);
        } else if(findViewById(R.id.poll_container2).getVisibility() == View.VISIBLE) {
            findViewById(R.id.poll_container2).setVisibility(View.GONE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }
    @Override
    protected void onResume() {
        super.onResume();
        // An edit screen stays open when the flag is set. A new-topic screen closes instead,
        // because a successful submit set newTopicPosted.
        if (getIntent().hasExtra("topic_id") && MainActivity.newTopicPosted) {
            return;
        }
        if (MainActivity.newTopicPosted) {
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.prepareActivity(this);

        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);

        // Relaxing the thread policy lets network calls made on the UI thread run without
        // StrictMode rejecting them, for example the poll previews in SubmitTopicTask's
        // constructor.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_new2);
        if(swipeBack!=null) {
            swipeBack.setOnInterceptMoveEventListener(new SwipeGuardListener(this));
        }
        swipeBack.setTouchEnabled(false);

        // Without a connection, onCreate stops here and the static view fields are not bound for
        // this screen.
        if (false == MainActivity.checkNetworkConnectionWithActivity((Activity) this)) {
            return;
        }

        progressBar = (ProgressBar) findViewById(R.id.progress);
        tagSearchView = (SearchView) findViewById(R.id.sv_tag);
        // The search field is expanded but left unfocused, so the keyboard opens on the title
        // field instead.
        tagSearchView.setIconified(false);
        tagSearchView.clearFocus();
        tagSearchView.setFocusable(false);
        tagSearchView.setOnQueryTextListener(new TagSearchQueryListener(this));


        titleStepHeader = (TextView) findViewById(R.id.tb_header1);
        detailStepHeader = (TextView) findViewById(R.id.tb_header2);
        tagStepHeader = (TextView) findViewById(R.id.tb_header3);

        productNameContainer = (View) findViewById(R.id.product_name_container);
        productReviewType = (View) findViewById(R.id.product_review_type);
        productStarHeader = (View) findViewById(R.id.product_star_header);
        productLocation = (View) findViewById(R.id.product_location);
        pollContainer = (View) findViewById(R.id.poll_container);
        pollClose = (View) findViewById(R.id.poll_close);
        pollMember = (View) findViewById(R.id.poll_member);

        tagsContainer = (LinearLayout) findViewById(R.id.tags_container);
        selectedTagsContainer = (LinearLayout) findViewById(R.id.selected_tags_container);
        topicEdit = (EditText) findViewById(R.id.tb_topic_name);
        productNameEdit = (EditText) findViewById(R.id.tb_product_name);
        messageEdit = (EditText) findViewById(R.id.tb_messages);
        messageEdit.setOnClickListener(new HideEmoticonPanelListener(this));
        imageContainer = findViewById(R.id.image_container);
        crCheckBox = (CheckBox) findViewById(R.id.cb_cr);
        srCheckBox = (CheckBox) findViewById(R.id.cb_sr);


        Toolbar toolbar = ((Toolbar) findViewById(R.id.tool_bar));
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutInflater inflater = LayoutInflater.from(this);
        View titleBarView = inflater.inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);

        titleView = (TextView) titleBarView.findViewById(R.id.title);
        ImageView iconView = (ImageView) titleBarView.findViewById(R.id.icon);

        actionBar.setCustomView(titleBarView, params);
        Toolbar parent = (Toolbar) titleBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        //end of toolbar

        if (getIntent().hasExtra("type")) {
            // New-topic mode clears topicInfo left over from an earlier edit screen, since these
            // fields are static. Club topics show the club id as the title and hide the tag
            // section.
            editing=false;
            topicInfo = null;
            topicType = getIntent().getStringExtra("type");
            if ((getIntent().hasExtra("club_id"))) {
                titleView.setText("Club "+getIntent().getStringExtra("club_id"));
                findViewById(R.id.tags_ll).setVisibility(View.GONE);
            }else{
                titleView.setText(String.format("ตั้งกระทู้%s", typeLabels.get(topicType)));
            }
            iconView.setImageResource(R.drawable.new_topic);
            updateHeaders();
        } else if (getIntent().hasExtra("topic_id")) {
            // Edit mode disables the whole form until LoadTopicTask re-enables it after the topic
            // has loaded.
            editing=true;
            titleView.setText(getString(R.string.txt_edit_topic));

            topicId = getIntent().getStringExtra("topic_id");
            if ((getIntent().hasExtra("is_club"))) {
                findViewById(R.id.tags_ll).setVisibility(View.GONE);
            }
            iconView.setImageResource(R.drawable.edit);
            MainActivity.setChildrenEnabled((ViewGroup)findViewById(R.id.root_view), false);
            new LoadTopicTask(this).executeOnExecutor(MainActivity.threadPool, topicId);
        } else {
            Toast.makeText(this, "Unknown type", Toast.LENGTH_LONG).show();
            finish();
        }


        // roomId is reset so that loadRoomTags resolves it again from roomName. The default room
        // name applies when no "name" extra was given.
        roomId = 0;
        if (getIntent().hasExtra("name")) {
            roomName = getIntent().getStringExtra("name");
        } else {
            roomName = "พันทิป";
        }

        ArrayList<String> rooms = new ArrayList<String>();
        // Every value here is a constant: rooms of room_type '0', with favourites first and then
        // room_order.
        Cursor cursor = MyApplication.database.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s' ORDER BY %s DESC, %s", "room_id", "room_table", "room_type", "0", "is_fav", "room_order"), null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each stored value may carry extra data after ":=:", and only the part before
                    // the first separator is shown.
                    rooms.add(cursor.getString(0).split(":=:")[0]);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        Spinner roomsSpinner = (Spinner) findViewById(R.id.spinner_room);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rooms);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roomsSpinner.setAdapter(adapter);
        // The saved room is preselected without animation. The selection listener receives the
        // same list to map a position back to a room name.
        roomsSpinner.setSelection(rooms.indexOf(roomName), false);
        roomsSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, rooms));

        EditText messageEditor = (EditText)findViewById(R.id.tb_messages);
        findViewById(R.id.toy).setOnClickListener(new ToggleEmoticonPanelClickListener(this));
        ImageButton erase = (ImageButton)findViewById(R.id.erase);
        erase.setOnClickListener(new DeleteConfirmClickListener(this, messageEditor));
        View expand = (View)findViewById(R.id.expand);
        // The detail toggle switches between 300dp and 600dp, converted to pixels here.
        int smallDetailHeight = MyApplication.dpToPx(300);
        int largeDetailHeight = MyApplication.dpToPx(600);
        expand.setOnClickListener(new DetailToggleClickListener(this, smallDetailHeight, largeDetailHeight));

        topicEdit.requestFocus();

        // The application context is passed so the task does not hold on to this activity.
        new LoadRoomsTask(getApplication()).executeOnExecutor(MainActivity.threadPool);
        // Emoticon groups are shared in MainActivity and are fetched only when none are cached
        // yet.
        if (0 == MainActivity.emoticonGroups.size()) {
            new MainActivity.EmoticonLoadTask(getApplication()).execute();
        }

        MyApplication.logAnalytics(analytics, "New2");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new2, menu);
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View imageWrapper = (View) findViewById(R.id.image_container);
            if (imageWrapper.getVisibility() == View.VISIBLE) {
                imageWrapper.setVisibility(View.GONE);
                return false;
            }

            if (messageEdit.getText().length() > 0
                    || topicEdit.getText().length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.txt_you_have_unsave_message));
                builder.setNegativeButton(getString(R.string.txt_cancel), new NoOpDialogListener(this));
                builder.setPositiveButton(getString(R.string.txt_quit), new DiscardTopicListener(this));
                builder.show();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Validates in a fixed order and starts the matching task. The title needs at least 5
     * characters, the detail must not be empty, and a new review needs CR or SR. The first failing
     * check shows its toast and stops.
     */
    final void submitTopic(){

        if (topicEdit.getText().length() < 5) {
            Toast.makeText(activity, "กรุณาใส่หัวข้ออย่างน้อย 5 ตัวอักษร", Toast.LENGTH_SHORT).show();
        } else if (messageEdit.getText().length() == 0) {
            Toast.makeText(activity,  "กรุณาใส่รายละเอียด", Toast.LENGTH_SHORT).show();
        } else if ("4".equals(topicType) && false == crCheckBox.isChecked() && false == srCheckBox.isChecked() && !editing) {
            Toast.makeText(activity,  "กรุณาเลือก CR หรือ SR", Toast.LENGTH_SHORT).show();
        } else if (editing) {
            new EditTopicTask(activity).executeOnExecutor(MainActivity.threadPool);
        }else {
            if(topicType.equals("2")){//poll
                MyApplication.showShortToast("กำลังตั้งกระทู้โพล ... app จะไม่ตอบสนองระยะหนึ่ง ขึ้นอยู่กับความเร็วเน็ต");
            }
            new SubmitTopicTask(this).executeOnExecutor(MainActivity.threadPool);
        }
    }

    /**
     * When no tag is selected outside club mode, a confirmation dialog comes first; its OK
     * listener is expected to continue the submission.
     */
    public void onClick_save(View view) {
        if (!getIntent().hasExtra("club_id") && !getIntent().hasExtra("is_club") && selectedTagsContainer.getChildCount() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("โปรดยืนยัน")
                    .setMessage("คุณยังไม่ได้เลือกแท็ก กระทู้นี้จะไปอยู่ในห้องไร้สังกัด\n\nกด OK เพื่อไปต่อ")
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_ok), new SubmitWithoutTagsListener(this))
                    .setNegativeButton(getResources().getString(R.string.txt_cancel), new CancelTagListener(this))
                    .show();
        } else {
            submitTopic();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu group id is the key into MainActivity.imageUrlById, so image context menus must
        // be built with the image's id as group id.
        String imageGroupKey = String.valueOf(item.getGroupId());
        String imageUrl = MainActivity.imageUrlById.get(imageGroupKey);

        if (item.getTitle().toString().equals(getString(R.string.txt_remove))) {
            MyApplication.confirmDeletePicture(this, imageGroupKey, imageUrl);
        } else if (item.getTitle().toString().equals(getString(R.string.txt_open))) {
            MyApplication.openImageGallery(this, imageUrl);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.save_new_topic) {
            onClick_save(null);
            return true;
        } else if (id == android.R.id.home) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Previews only the message body through the shared preview task, and asks for text when it is
     * empty.
     */
    public void preview_message_click(View view) {
        if (messageEdit.getText().length() > 0) {
            MyApplication.PreviewCommentTask previewCommentTask = new MyApplication.PreviewCommentTask(this, messageEdit.getText().toString());
            previewCommentTask.executeOnExecutor(MainActivity.threadPool);
        } else {
            MyApplication.showShortToast("โปรดใส่ข้อความ");
        }
    }
}
