package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {
    ProgressBar progressBar;

    JSONObject topicJson;

    static String editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";

    JSONArray commentsArray;

    String commentsHighlight;
    String commentAnchor;
    String bookmarkMode; // like, vote, impress
    String textColor;

    String topicType;

    // loaded comment pages, keyed by page number
    JSONObject pageCache;
    // comment pages after sorting, keyed by page number
    JSONObject pageCommentsJson;
    JSONArray bestAnswers;
    String topicId;
    String cacheKey;

    /**
     * PageLoader caches its reply under this page number.
     */
    Integer currentPage2;

    class CommentsLoader extends AsyncTask<String, String, JSONArray> {
        Context context;
        ArrayList<JSONObject> comments = new ArrayList<>();

        /**
         * The constructor runs on the calling thread and touches progressBar, so this loader must
         * be created on the UI thread.
         */
        CommentsLoader(Context ctx) {
            this.context = ctx;
            progressBar.setVisibility(View.VISIBLE);
            MyApplication.showShortToast(getString(R.string.txt_downloading_all_comments));
        }

        @Override
        protected JSONArray doInBackground(String... paths) {
            try {
                // Pages are numbered from 1, and the bound is re-read from topicJson on every
                // pass.
                for (int pageNo = 1; pageNo <= topicJson.getJSONObject("paging").getJSONObject("ed").getInt("max"); pageNo++) {
                    if (!pageCache.has(String.valueOf(pageNo))) {
                        String jsonText = "";
                        if (isOffline) {
                            jsonText = MainActivity.readFileText(MainActivity.offlineDir + "/" + topicId + "/" + pageNo + ".dat");
                        } else {
                            // Page 1 is requested with an empty param and no page or expand
                            // arguments. Later pages add all three.
                            jsonText = MainActivity.fetchUrl("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=" + ((pageNo > 1) ? "page" + pageNo : "") + "&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.generateUniqueId() + ((pageNo > 1) ? "&page=" + pageNo : "") + ((pageNo > 1) ? "&expand=1" : ""));
                        }

                        if (jsonText.equals("")) {
                            publishProgress("Connection failed");
                        } else {
                            pageCache.put(String.valueOf(pageNo), new JSONObject(jsonText));
                        }
                    }

                    // Inside this loop the local shadows the field pageCommentsJson. If the page
                    // failed to load, it is absent from pageCache and this lookup throws. The
                    // outer catch then ends the pass before sorting or splitting.
                    JSONArray pageCommentsJson = pageCache.getJSONObject(String.valueOf(pageNo)).getJSONArray("comments");

                    for(int i = 0;  i < pageCommentsJson.length(); i ++) {
                        try {
                            comments.add(pageCommentsJson.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (bookmarkMode.equals("vote")) {
                    Collections.sort(comments, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            int valA = 0, valB = 0;
                            try {
                                valA = a.getInt("vote");
                                valB = b.getInt("vote");
                            } catch (JSONException e) {
                            }
                            // Highest vote count comes first. Comparing avoids the overflow a
                            // subtraction could hit. Collections.sort is stable, so equal counts
                            // keep their loaded order.
                            return (valA > valB) ? -1 : ((valA == valB) ? 0 : 1);
                        }
                    });
                } else if (bookmarkMode.equals("like") || bookmarkMode.equals("laugh") || bookmarkMode.equals("love") || bookmarkMode.equals("impress") || bookmarkMode.equals("scary") || bookmarkMode.equals("surprised")) {
                    // This uses the same descending order on the reaction count named by
                    // bookmarkMode. Any other mode leaves comments in loaded order.
                    Collections.sort(comments, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            int valA = 0, valB = 0;
                            try {
                                valA = a.getJSONObject("accounts").getInt(bookmarkMode);
                                valB = b.getJSONObject("accounts").getInt(bookmarkMode);
                            } catch (JSONException e) {
                            }

                            return (valA > valB) ? -1 : ((valA == valB) ? 0 : 1);
                        }
                    });
                }

                // split the sorted comments back into pages of 100
                for (int pageNo = 1; pageNo <= topicJson.getJSONObject("paging").getJSONObject("ed").getInt("max"); pageNo++) {

                    JSONArray sortedPage = new JSONArray();
                    // Page n takes sorted indices (n-1)*100 to n*100-1, so page 3 holds 200..299.
                    // Pages past the end of the list get an empty array.
                    for(int i = (pageNo - 1) * 100; i < (pageNo * 100) && i < comments.size(); i ++) {
                        sortedPage.put(comments.get(i));
                    }
                    // This writes the field pageCommentsJson. The JSONArray local of the same name
                    // belongs to the first loop and is out of scope here.
                    pageCommentsJson.put(String.valueOf(pageNo), sortedPage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
            }
            // The result is always null; onPostExecute reads the shared fields instead.
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("[E001] " + progress[0]);
        }

        /**
         * showSortedComments runs even when the pass stopped part-way, using whatever
         * pageCommentsJson holds.
         */
        @Override
        protected void onPostExecute(JSONArray result) {
            progressBar.setVisibility(View.GONE);
            MyApplication.shortToast.cancel();

            showSortedComments();
        }
    }

    class PageLoader extends AsyncTask<String, String, String> {
        Context context;
        String url;

        /**
         * As with CommentsLoader, the constructor touches progressBar and must run on the UI
         * thread.
         */
        PageLoader(Context ctx) {
            this.context = ctx;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... paths) {
            try {
                String sReply = MainActivity.fetchUrl(paths[0]);

                // url is set only after fetchUrl returns without throwing.
                url = paths[0];
                return sReply;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("E010 " + progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setTranslationY(0F);
            if (result.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Display.this);
                builder.setMessage("Connection failed");
                builder.setCancelable(false);
                builder.setPositiveButton("Retry", new DisplayRetryClickListener(this));
                builder.setNegativeButton("Cancel", new FinishOnClickListener2(this));

                builder.show();

            } else {
                try {
                    // The reply is stored under currentPage2 as read when it arrives, so
                    // currentPage2 must not change while a PageLoader is running.
                    pageCache.put(String.valueOf(currentPage2), new JSONObject(result));
                    renderComments(result);
                } catch (Exception e) {
                    MyApplication.showError(e, "041");
                }
                // This is called even when parsing or rendering threw.
                finishCommentsLoading();
            }
        }
    }

    class HeaderLoader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... paths) {
            try {
                String sReply = "";
                if (isOffline) {
                    sReply = MainActivity.readFileText(MainActivity.offlineDir + "/" + topicId + "/topic.dat");
                } else {
                    sReply = MainActivity.fetchUrl(paths[0]);
                }

                // a reply starting with a topic URL is a redirect
                if (sReply.startsWith("https://pantip.com")) {
                } else {
                    // Only the text before the comment-count marker is kept, or the whole reply
                    // when the marker is absent. A reply that is empty or starts with the marker
                    // yields "", which onPostExecute treats as a failure.
                    cacheKey = sReply.split("<!-- count comment template -->")[0];
                    return cacheKey;
                }

                return sReply;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            MyApplication.showShortToast("E009 " + progress[0]);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // cacheKey is reset before each run; doInBackground then sets it on the worker thread.
            cacheKey = "";
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Display.this);
                builder.setMessage("Connection failed");
                builder.setCancelable(false);
                builder.setPositiveButton("Retry", new DisplayReloadClickListener(this));
                builder.setNegativeButton("Cancel", new DisplayFinishListener(this));

                builder.show();
            } else if (result.startsWith("https://pantip.com")) {
                // A redirect reply is followed by a new HeaderLoader, with pageType appended to
                // the URL.
                new HeaderLoader().execute(result + pageType);
            } else {

                showTopic();

            }
        }
    }

    public class WebAppInterface {
        Context context;

        WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * JavaScript interface methods run on a WebView background thread. That is why the posts
         * happen here directly and showTopic is posted back with runOnUiThread. Votes are
         * submitted only after the permission check answers "true". Exceptions are only logged.
         */
        @JavascriptInterface
        public void poll_result(final String poll_votes) {
            if (!MyApplication.settings.getBoolean("is_login", false)) {
                MyApplication.showLoginRequiredDialog(Display.this);
                return;
            }
            try {
                String t1 = MainActivity.postData("https://pantip.com/forum/topic/check_permission_vote_poll", "id=" + topicId);
                JSONObject jo1 = new JSONObject(t1);
                if (jo1.getString("result").equals("true")) {
                    // poll_votes is sent unchanged as the POST body.
                    String t2 = MainActivity.postData("https://pantip.com/forum/topic/add_polls_result", poll_votes);
                    JSONObject jo2 = new JSONObject(t2);
                    if (jo2.getString("status").equals("success")) {
                        Toast.makeText(getApplication(), "Voted", Toast.LENGTH_SHORT).show();
                        Display.this.forceRefresh = true;
                        commentAnchor = "";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTopic();
                            }
                        });
                    } else {
                        Toast.makeText(getApplication(), jo2.getString("error_message"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplication(), "Permission error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void poll_show_result() {
            // pageType is the suffix HeaderLoader appends when following a redirect.
            pageType = "/result";
            forceRefresh = true;
            commentAnchor = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTopic();
                }
            });
        }

        @JavascriptInterface
        public void poll_edit() {
            pageType = "/edit";
            forceRefresh = true;
            commentAnchor = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTopic();
                }
            });
        }

        @JavascriptInterface
        public void comment_no(String comment_no) {
            String commentUrl = "https://pantip.com/topic/" + topicId + "/" + comment_no;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(commentUrl);
            Toast.makeText(getApplication(), commentUrl + "\n" + getString(R.string.txt_copy_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    String pageType;
    String queryString;
    /**
     * These flags are boxed, so reading one while it is still null throws NullPointerException.
     * isOffline must be set before any loader runs.
     */
    Boolean isOffline;
    Boolean isDownloaded;
    Boolean hasCommentLink;
    Boolean forceRefresh;

}
