package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvalix.pantipconnector.library.activities.FullScreenImageGalleryActivity;
import com.pelvalix.pantipconnector.library.activities.ImageGalleryActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Topic viewer activity. The tasks below do network and file work off the UI thread but read and
 * write this activity's fields, such as pageCache, topicJson and emotionParams, so those fields
 * must be set before a task starts.
 */
public class Display extends AppCompatActivity implements ObservableScrollViewCallbacks {

    ObservableWebView webView;
    ProgressBar progressBar;

    static String editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
    private ChromeClient chromeClient = null;
    String cacheRoot;

    private FirebaseAnalytics analytics;

    JSONObject pageCache;
    String emotionParams;
    Boolean isDownloaded;
    String cacheKey;
    JSONObject topicJson;
    String topicType;
    Boolean forceRefresh;
    Boolean isOffline;
    String topicId;
    String topicName;
    Integer currentPage2;

    /**
     * Posts one emotion for the target held in emotionParams. The result is either a javascript:
     * URL that updates the page or a message to toast.
     */
    private class EmotionExpressTask extends AsyncTask<String, Void, String> {
        EmotionExpressTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // strings[0] is the emo value appended to emotionParams. A reply that is not JSON
                // throws here and its message is shown instead.
                String rawData = MainActivity.postRequest("https://pantip.com/forum/topic/express_emotion", emotionParams + "&emo=" + strings[0]);
                JSONObject data = new JSONObject(rawData);
                if (data.has("error")) {
                    return Html.fromHtml(data.getString("error_message")).toString();
                } else if (data.has("message")) {
                    // A "notlogin" reply clears the stored is_login flag so the app stops treating
                    // the user as signed in.
                    if (data.getString("message").equals("notlogin")) {
                        MyApplication.settingsEditor.putBoolean("is_login", false);
                        MyApplication.settingsEditor.apply();
                    }
                    return data.getString("message");
                } else if (data.getString("status").equals("ok")) {
                    JSONObject result = data.getJSONObject("emotion");
                    String emo_params = "";
                    String cid = "";
                    // Comment emotions carry an id object with comment_id, seq and no, while topic
                    // emotions carry a plain id. cid must match the page element "emo"+cid, e.g.
                    // comment_id 123 with no 4 gives "1234".
                    if (rawData.contains("comment_id")) {
                        JSONObject comment = result.getJSONObject("id");
                        String no = comment.getString("no");
                        String seq = comment.getString("seq");
                        String comment_id = comment.getString("comment_id");
                        cid = comment_id + no;
                        // %% yields a literal percent, so the brackets reach the request already
                        // encoded as id%5Bcomment_id%5D and so on.
                        emo_params = String.format("emo_type=%s&check=%s&id%%5Bcomment_id%%5D=%s&id%%5Bseq%%5D=%s&id%%5Bno%%5D=%s&type=%s"
                                , result.getString("emo_type"), result.getBoolean("check") ? "true" : "false", comment_id, seq, no, result.getString("type"));
                    } else {
                        emo_params = String.format("emo_type=%s&check=%s&id=%s&type=%s", result.getString("emo_type"), result.getBoolean("check") ? "true" : "false", result.getString("id"), result.getString("type"));
                        cid = result.getString("id");
                        if (result.getString("type").equals("topic")) {
                            forceRefresh = true;
                        }
                    }
                    // Drops the cached copy of the current comment page so it is fetched again,
                    // but not when forceRefresh is set.
                    if (!forceRefresh) {
                        pageCache.remove(String.valueOf(currentPage2));
                    }
                    rawData = MainActivity.postRequest("https://pantip.com/forum/topic/get_emotion_data", emo_params);
                    result = new JSONObject(rawData).getJSONObject("emotion");

                    // Only the latest entries are rendered and the remainder is passed as a count:
                    // sum 14 gives "4", while a sum of 10 or less gives "".
                    strings[0] = buildEmotionHtml(result.getJSONArray("latest"), result.getInt("sum") > 10 ? String.valueOf(result.getInt("sum") - 10) : "");
                    // Cleared after a successful post, so a later post sends only the emo value
                    // until emotionParams is set again.
                    emotionParams = "";
                    // Single quotes are escaped because the HTML sits inside a single-quoted
                    // JavaScript string.
                    return "javascript:inject_emo('emo" + cid + "','" + strings[0].replace("'", "\\'") + "');";
                }
                return MyApplication.connectionErrorText;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                return msg != null ? msg : MyApplication.connectionErrorText;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            if (s == null) return;
            // Only javascript: results are loaded into the page, after which a fixed confirmation
            // text is toasted. Any other string is a server or error message and is toasted as is.
            if (s.matches("^javascript.*") && webView != null) {
                webView.loadUrl(s);
                s = "แสดงความรู้สึกแล้ว";
            }
            Toast.makeText(getApplication(), s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads topic images into the local image store, skipping files that already exist with
     * content.
     */
    class ImageDownloadTask extends AsyncTask<String, String, String> {
        Context context;
        ArrayList<String> urls;
        int maxImages = 50;
        boolean downloadAll;

        ImageDownloadTask(ArrayList<String> urls, boolean downloadAll, Context context) {
            this.context = context;
            this.urls = urls;
            this.downloadAll = downloadAll;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            InputStream is = null;
            // Unless downloadAll is set, at most maxImages are fetched: 80 urls give 50, and 30
            // give 30.
            int maxImage = urls.size() > maxImages && !downloadAll ? maxImages : urls.size();
            for (int i = 0; i < maxImage; i++) {
                publishProgress(String.format("Download image %s/%s", i + 1, maxImage));
                // urls hold paths relative to the image host.
                String address = "https://f.ptcdn.info/" + urls.get(i);
                if (MainActivity.billingReady) {
                    publishProgress("SDCARD FULL, Can't save image");
                    return null;
                }
                try {
                    File outputFile = MainActivity.getImageFile(address);
                    // A zero-length file counts as missing, so an interrupted download is fetched
                    // again.
                    if (!outputFile.exists() || outputFile.length() < 1) {
                        URL url = new URL(address);
                        is = url.openStream();
                        // A failed save stops the whole batch. A failed fetch only reports through
                        // the catch below and moves on to the next image.
                        if (!MainActivity.saveStream(is, outputFile)) {
                            publishProgress("Can't save file, check SDCARD");
                            return null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (msg != null) {
                        publishProgress("E003" + msg);
                    } else {
                        publishProgress("E003" + MyApplication.connectionErrorText);
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            publishProgress(context.getString(R.string.txt_save_offline_finished));
            return null;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            MyApplication.showShortToast(strings[0]);
        }

        @Override
        protected void onPostExecute(String p) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Collects image URLs from the topic content and from every comment page, then opens a
     * gallery. A null result means stop without opening anything.
     */
    class ImageSearchTask extends AsyncTask<String, String, ArrayList<String>> {
        String selectedImage = ""; // image to open first, empty opens the gallery
        ImageSearchTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            ArrayList<String> images = new ArrayList<>();
            if (strings.length > 0) {
                selectedImage = strings[0];
            }
            try {
                if (topicName.equals(""))
                    return null;
                // get image in content.
                if (!cacheKey.equals("")) {
                    Matcher m;
                    if (isOffline) {
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(MainActivity.decodeContent(cacheKey));
                    } else {
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(cacheKey);
                    }
                    while (m.find()) {
                        // group(0) runs from the class attribute up to the extension, so removing
                        // the prefix leaves the URL ending in png, gif or jpg.
                        images.add(m.group(0).replace("class=\"img-in-post\" src=\"", ""));
                    }
                }
                // get images in comments.
                for (int i = 1; i <= topicJson.getJSONObject("paging").getJSONObject("ed").getInt("max"); i++) {
                    String data = "";
                    if (!pageCache.has(String.valueOf(i))) {
                        if (isOffline) {
                            data = MainActivity.readFile(MainActivity.offlineDir + "/" + topicId + "/" + String.valueOf(i) + ".dat");
                        } else {
                            // Page 1 is requested with an empty param and no page or expand. Later
                            // pages add pageN, page=N and expand=1.
                            data = MainActivity.getRequest("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=" + (i > 1 ? "page" + String.valueOf(i) : "") + "&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.currentTimestamp()
                                    + (i > 1 ? "&page=" + String.valueOf(i) : "") + (i > 1 ? "&expand=1" : ""));
                        }
                        // An empty response is reported but the loop continues, so that page
                        // contributes no images.
                        if (data.equals("")) {
                            publishProgress("Connection failed");
                        } else {
                            pageCache.put(String.valueOf(i), new JSONObject(data));
                        }
                    } else {
                        data = pageCache.getString(String.valueOf(i));
                    }
                    Matcher m;
                    if (isOffline) {
                        // Backslashes are stripped first because the JSON-escaped HTML has \" and
                        // \/ that would keep the pattern from matching.
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(MainActivity.decodeContent(data.replace("\\", "")));
                    } else {
                        m = Pattern.compile("class=\"img-in-post\" src=\"(.*?)(png|gif|jpg)").matcher(data.replace("\\", ""));
                    }
                    while (m.find()) {
                        images.add(m.group(0).replace("class=\"img-in-post\" src=\"", ""));
                    }
                }
                return images;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            MyApplication.showShortToast(strings[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<String> r) {
            // Cancels any progress toast still showing before the result is handled.
            MyApplication.shortToast.cancel();
            progressBar.setVisibility(View.GONE);
            if (r == null) return;
            if (r.size() == 0) {
                MainActivity.showMessageDialog("", getString(R.string.txt_image_not_found), Display.this);
            } else if (!selectedImage.equals("")) {
                Intent feedDetailIntent = new Intent(Display.this, FullScreenImageGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("KEY_IMAGES", r);
                bundle.putInt("KEY_POSITION", r.indexOf(selectedImage));
                // "multiple" is only set when there is more than one image.
                if (r.size() > 1) {
                    bundle.putBoolean("multiple", true);
                }
                feedDetailIntent.putExtras(bundle);
                startActivity(feedDetailIntent);
            } else {
                Intent feedDetailIntent = new Intent(Display.this, ImageGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("KEY_IMAGES", r);
                if (r.size() > 1) {
                    bundle.putBoolean("multiple", true);
                }
                feedDetailIntent.putExtras(bundle);
                startActivity(feedDetailIntent);
            }
        }
    }

    // Async task for save page to offline
    class OfflineSaveTask extends AsyncTask<String, String, ArrayList<String>> {
        /**
         * Above this many images the user is asked whether to download all of them.
         */
        int imageLimit = 50;
        OfflineSaveTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            ArrayList<String> images = new ArrayList<>();
            try {
                if (topicName.equals(""))
                    return null;
                publishProgress(getString(R.string.txt_save_offline_started_in_background));
                // save content page for offline
                String data = MainActivity.getRequest("https://pantip.com/topic/" + topicId);
                // The content page has plain URLs. Each stored path is the part after the host,
                // e.g. "a/b.jpg".
                Matcher m = Pattern.compile("https://f\\.ptcdn\\.info/(.*?)(png|gif|jpg)").matcher(data);
                while (m.find()) {
                    String path = m.group(1) + m.group(2);
                    images.add(path);
                }
                // Any failed write aborts the save, and files already written stay on disk.
                if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,"topic.dat", data)) {
                    publishProgress("Can't save file, please check SDCARD");
                    return null;
                }
                // write title
                if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,"topic_name.dat", topicName)) {
                    publishProgress("Can't save file, please check SDCARD");
                    return null;
                }
                // save comment pages for offline
                int max;
                publishProgress("Save Offline page 1");
                data = MainActivity.getRequest("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.currentTimestamp());
                // Comment responses are JSON with escaped slashes, so the pattern matches \/.
                // Removing the backslashes gives the same path form as content images, which lets
                // contains() skip duplicates.
                m = Pattern.compile("https?:\\\\/\\\\/f\\.ptcdn\\.info\\\\/(.*?)(png|gif|jpg)").matcher(data);
                while (m.find()) {
                    String path = (m.group(1) + m.group(2)).replaceAll("\\\\", "");
                    // dont add content images again.
                    if (!images.contains(path)) images.add(path);
                }
                if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,"1.dat", data)) {
                    publishProgress("Can't save file, please check SDCARD");
                    return null;
                }
                JSONObject json = new JSONObject(data);
                // Pages hold 100 comments: count 250 gives 3 and count 100 gives 1. A missing
                // count yields NaN, which casts to 0, so only page 1 is saved.
                max = (int) Math.ceil(json.optDouble("count") / 100);

                // Page 1 was already saved above, so the loop starts at 2.
                for (int i = 2; i <= max; i++) {
                    publishProgress(String.format("Save Offline %s/%s", i, max));
                    data = MainActivity.getRequest("https://pantip.com/forum/topic/render_comments?tid=" + topicId + "&param=page" + String.valueOf(i) + "&type=" + topicType + "&time=0.11323687876574695&_=" + MainActivity.currentTimestamp()
                            + (i > 1 ? "&page=" + String.valueOf(i) : "") + (i > 1 ? "&expand=1" : ""));
                    m = Pattern.compile("https?:\\\\/\\\\/f\\.ptcdn\\.info\\\\/(.*?)(png|gif|jpg)").matcher(data);
                    while (m.find()) {
                        String path = (m.group(1) + m.group(2)).replaceAll("\\\\", "");
                        if (!images.contains(path)) images.add(path);
                    }
                    if (!MainActivity.writeFile(MainActivity.offlineDir + "/" + topicId,String.valueOf(i) + ".dat", data)) {
                        publishProgress("Can't save file, please check SDCARD");
                        return null;
                    }
                }
                return images;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            MyApplication.shortToast.setText(strings[0]);
            MyApplication.shortToast.show();
        }

        @Override
        protected void onPostExecute(ArrayList<String> r) {
            progressBar.setVisibility(View.GONE);
            if (r == null) return;
            // Over imageLimit, a dialog whose buttons offer either all images or only imageLimit
            // of them.
            if (r.size() > imageLimit) {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Display.this);
                    builder.setTitle(getString(R.string.txt_please_choose));
                    builder.setMessage(getString(R.string.txt_image_more_than) + " " + String.valueOf(imageLimit) + " " + getString(R.string.txt_image));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.txt_download_all) + " " + String.valueOf(r.size()) + " " + getString(R.string.txt_image),
                            new DisplayRetryDialogListener(this, r));
                    builder.setNegativeButton(getString(R.string.txt_download) + " " + String.valueOf(imageLimit) + " " + getString(R.string.txt_image),
                            new DisplayNoRetryDialogListener(this, r));
                    builder.show();
                } else {
                    new ImageDownloadTask(r, true, Display.this).executeOnExecutor(MainActivity.threadPool);
                }
            } else {
                new ImageDownloadTask(r, true, Display.this).executeOnExecutor(MainActivity.threadPool);
            }
        }
    }

    /**
     * Fetches one comment page URL and passes the body to loadCommentPage along with target.
     */
    private class LoadTask extends AsyncTask<String, String, String> {
        String target;
        LoadTask(String target) {
            progressBar.setVisibility(View.VISIBLE);
            this.target = target;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String s = MainActivity.getRequest(strings[0]);
                // An empty string marks failure, and onPostExecute then returns without loading
                // anything.
                if (s.equals("")) {
                    publishProgress("Connection failed");
                }
                return s;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress("Connection failed");
                }
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            // The E002 prefix tags errors from this task in the toast.
            MyApplication.showShortToast("E002" + strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            if (s.equals("")) return;
            try {
                loadCommentPage(s, target);
            } catch (Exception e) {
                MyApplication.showError(e, "042");
            }
        }
    }

}
