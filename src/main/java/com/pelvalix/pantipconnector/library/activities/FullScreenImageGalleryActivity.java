/*
 * Full-screen pager over image URLs taken from the launching intent. onCreate reads KEY_IMAGES and
 * KEY_POSITION, then setupViewPager builds the adapter, registers the page listener, opens the
 * start page and sets an "n/total" title. The menu can switch to the thumbnail grid, save the
 * current image, or upload it. Saving runs FetchOriginalImageTask on the "-o" form of the URL, and
 * if that remote file is not found, SaveImageTask downloads the "-l" form. Both tasks hold the
 * activity weakly and do nothing when it is gone or finishing.
 */
package com.pelvalix.pantipconnector.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.pelvalix.pantipconnector.MainActivity;
import com.pelvalix.pantipconnector.MyApplication;
import com.pelvalix.pantipconnector.R;
import com.pelvalix.pantipconnector.adapter.FullscreenImagePagerAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FullScreenImageGalleryActivity extends AppCompatActivity {

    /**
     * A single listener instance is kept so that the same object added in setupViewPager can be
     * removed in onDestroy.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener(this);

    FullscreenImagePagerAdapter imageAdapter;
    private FirebaseAnalytics analytics;
    private Toolbar toolbar;
    SwipeBack swipeBack;
    private List<String> imageUrls;
    private AppCompatActivity hostActivity;
    ViewPager viewPager;
    private int startPosition;

    /**
     * Title is shown only with more than one URL and uses the adapter count as the total, e.g.
     * position 0 of 5 gives "1/5". Needs imageUrls set first.
     */
    final void updateTitle(int position) {
        if (viewPager != null && imageUrls.size() > 1) {
            int size = viewPager.getAdapter().getCount();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(String.format("%d/%d", (position + 1), size));
            }
        }
    }

    /**
     * Called from onDestroy to undo the registration made in setupViewPager.
     */
    private void unregisterPageListener() {
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    private void setupViewPager() {
        // The adapter gets its own copy, so later changes to imageUrls do not reach it.
        ArrayList<String> imageUrl = new ArrayList<>();
        imageUrl.addAll(imageUrls);
        imageAdapter = new FullscreenImagePagerAdapter(imageUrl, toolbar);
        viewPager.setAdapter(imageAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The title for the start page is set directly here, after the adapter and current item
        // are in place.
        viewPager.setCurrentItem(startPosition);
        updateTitle(startPosition);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the shrink animation is the exit transition, pairing with
        // grow_from_middle in onCreate.
        overridePendingTransition(0, R.anim.shrink_to_middle);
    }

    public void saveImage() {
        // Starts from the URL of the page currently shown; FetchOriginalImageTask derives the "-o"
        // form from it.
        new FullScreenImageGalleryActivity.FetchOriginalImageTask(this).execute(imageUrls.get(viewPager.getCurrentItem()));
    }

    public void uploadImage() {
        // Upload needs the "is_login" setting to be true; otherwise a login dialog is shown and
        // nothing is started.
        boolean isLoggedIn = MyApplication.settings.getBoolean("is_login", false);
        if (!isLoggedIn) {
            MyApplication.showLoginRequiredDialog(this);
            return;
        }

        new MainActivity.StreamUploadTask(this, null, null).execute(imageUrls.get(viewPager.getCurrentItem()));
    }

    /**
     * Downloads one URL into the public Pictures directory and returns a message for a toast: a
     * success text with the file path, the exception message, or "No activity".
     */
    public static class SaveImageTask extends AsyncTask<String, String, String> {

        File file;
        String directory = "";
        WeakReference<Activity> activityRef;

        SaveImageTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
            // The target directory is resolved when the task is built, before any background work.
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        }

        @Override
        protected String doInBackground(String... params) {
            Activity activity = activityRef.get();
            // When the activity is gone or finishing no download happens and "No activity" is
            // returned, which onPostExecute does not show because it makes the same check.
            if (activity != null && !activity.isFinishing()) {
                String url = params[0];
                File file_path;

                file_path = new File(directory);
                if (!file_path.exists()) {
                    file_path.mkdirs();
                }

                // Saved under the last path segment, e.g. ".../abc-l.jpg" becomes "abc-l.jpg"; a
                // URL with no '/' gives the whole string. A file with that name is overwritten.
                String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                file = new File(file_path, fileName);

                InputStream is = null;
                FileOutputStream os = null;

                try {
                    is = new URL(MainActivity.toServerUrl(url)).openStream();
                    os = new FileOutputStream(file);
                    // The inner finally closes the output after the copy whether or not it
                    // succeeds; the copy error is printed and rethrown so the outer catch turns it
                    // into the returned message.
                    try {
                        try {
                            byte[] b = new byte[4096];
                            int nRead;
                            while ((nRead = is.read(b)) != -1) {
                                os.write(b, 0, nRead);
                            }
                            os.flush();
                        } finally {
                            os.close();
                        }
                    } catch (Exception copyEx) {
                        copyEx.printStackTrace();
                        throw copyEx;
                    }
                    // Make the saved picture visible to the media store
                    MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, null);
                    return activity.getString(R.string.txt_picture_saved) + " " + file.toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An exception without a message is reported with the generic unknown-error
                    // text.
                    String err = ex.getMessage();
                    if (err == null) {
                        err = activity.getString(R.string.txt_unknown_error);
                    }

                    return err;
                } finally {
                    // Errors while closing are reported separately through publishProgress, so
                    // they appear as their own toast besides the returned result.
                    try {
                        if (is != null) {
                            is.close();
                        }

                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String err = ex.getMessage();
                        if (err != null) {
                            publishProgress(err);
                        } else {
                            publishProgress(activity.getString(R.string.txt_unknown_error));
                        }
                    }
                }
            }

            return "No activity";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread and shows only the first value passed to publishProgress.
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The activity is fetched again because it may have finished while the download ran.
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (result == null) {
                    MyApplication.showShortToast(activity.getString(R.string.txt_cannot_save_picture) + " " + directory);
                } else {
                    MyApplication.showShortToast(result);
                }
            }
        }
    }

    /**
     * Same download as SaveImageTask, but it first tries the URL with "-s" replaced by "-o". If
     * that is not found, onPostExecute starts a SaveImageTask for the "-l" form.
     */
    public static class FetchOriginalImageTask extends AsyncTask<String, String, String> {
        File file;
        String originalUrl;
        String directory = "";
        boolean fallbackToLarge = false;
        WeakReference<Activity> activityRef;

        FetchOriginalImageTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        }

        @Override
        protected String doInBackground(String... params) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // String.replace changes every "-s" in the URL, e.g. ".../img-s.jpg" becomes
                // ".../img-o.jpg".
                originalUrl = params[0].replace("-s", "-o");
                File file_path;

                file_path = new File(directory);
                if (!file_path.exists()) {
                    file_path.mkdirs();
                }

                // The saved name comes from the "-o" URL, so the file is stored as e.g.
                // "img-o.jpg".
                String fileName = originalUrl.substring(originalUrl.lastIndexOf('/') + 1, originalUrl.length());
                file = new File(file_path, fileName);

                InputStream is = null;
                FileOutputStream os = null;

                try {
                    is = new URL(MainActivity.toServerUrl(originalUrl)).openStream();
                    os = new FileOutputStream(file);
                    try {
                        try {
                            byte[] b = new byte[4096];
                            int nRead;
                            while ((nRead = is.read(b)) != -1) {
                                os.write(b, 0, nRead);
                            }
                            os.flush();
                        } finally {
                            os.close();
                        }
                    } catch (Exception copyEx) {
                        copyEx.printStackTrace();
                        throw copyEx;
                    }
                    // Make the saved picture visible to the media store
                    MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, null);
                    // A successful "-o" download leaves fallbackToLarge false, so onPostExecute
                    // just shows this message.
                    return activity.getString(R.string.txt_picture_saved) + " " + file.toString();
                } catch (FileNotFoundException fe) {
                    // fallback to -l size when the original is missing; with is already open it was
                    // the local file that could not be written
                    fallbackToLarge = is == null;
                    return null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String err = ex.getMessage();
                    if (err == null) {
                        err = activity.getString(R.string.txt_unknown_error);
                    }

                    return err;
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }

                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String err = ex.getMessage();
                        if (err != null) {
                            publishProgress(err);
                        } else {
                            publishProgress(activity.getString(R.string.txt_unknown_error));
                        }
                    }
                }
            }

            // Same as in SaveImageTask: no work, and onPostExecute skips the toast for a missing
            // or finishing activity.
            return "No activity";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Example: ".../img-s.jpg" was tried as img-o.jpg, the server reported it missing,
                // and SaveImageTask now fetches img-l.jpg.
                if (fallbackToLarge) {
                    // The retry swaps "-o" for "-l" in the "-o" URL built earlier. SaveImageTask
                    // does not fall back again.
                    new FullScreenImageGalleryActivity.SaveImageTask(activity).execute(originalUrl.replace("-o", "-l"));
                } else if (result == null) {
                    // Reached when FileNotFoundException came after the remote stream opened, so
                    // no fallback is tried and the directory is shown.
                    MyApplication.showShortToast(activity.getString(R.string.txt_cannot_save_picture) + " " + directory);
                } else {
                    MyApplication.showShortToast(result);
                }
            }
        }
    }

    /**
     * The theme is applied before the swipe-back setup, which is given the layout, and the enter
     * animation is set right after super.onCreate. The intent must carry extras, since getExtras
     * is used without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.applyThemeAndWindow(this, false, false);
        hostActivity = this;
        overridePendingTransition(R.anim.grow_from_middle, 0);
        analytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // "multiple" is put by ImageGalleryActivity.onThumbClick; it selects horizontal swipe-back
        // instead of the default.
        if (bundle.containsKey("multiple")) {
            swipeBack = MyApplication.setupSwipeBackHorizontal(this, R.layout.activity_full_screen_image_gallery);
        } else {
            swipeBack = MyApplication.setupSwipeBack(this, R.layout.activity_full_screen_image_gallery);
        }

        if (swipeBack != null) {
            swipeBack.setOnInterceptMoveEventListener(new SwipeInterceptListener(this));
        }

        // Views are looked up after the swipe-back setup that received the layout resource.
        viewPager = (ViewPager) findViewById(R.id.vp);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both values must be set before setupViewPager, which reads them; a missing KEY_POSITION
        // yields 0.
        imageUrls = bundle.getStringArrayList("KEY_IMAGES");
        startPosition = bundle.getInt("KEY_POSITION");

        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_viewer, menu);
        // The grid action is hidden for fewer than two images; a null list leaves it visible.
        if (imageUrls != null && imageUrls.size() < 2) {
            menu.findItem(R.id.action_gallery).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.unsubscribeAllTopics(this);
        unregisterPageListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_gallery) {
            Intent intent = new Intent(this, ImageGalleryActivity.class);
            Bundle bundle = new Bundle();
            // The cast holds because imageUrls came from getStringArrayList. Finishing here, like
            // onThumbClick in the grid, makes the two screens replace each other instead of
            // stacking.
            bundle.putStringArrayList("KEY_IMAGES", (ArrayList<String>) imageUrls);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.save) {
            saveImage();
            return true;
        }

        if (id == R.id.upload) {
            uploadImage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen name on every resume, not only on first creation.
        MyApplication.logAnalytics(analytics, "FullScreenImageGallery");
    }
}
