/*
 * Composes and sends a private message to the member whose id arrives as the "mid" intent extra.
 * onCreate wires the toolbar, fields and image panel listeners, or stops early when the extra is
 * missing or the network check fails. The send action checks both fields and runs SendMessageTask.
 * That task copies the text on the UI thread, posts it as form data and closes the activity when
 * the JSON reply has a true "result". While the image panel is open, the back key closes the panel
 * rather than the screen.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.net.URLEncoder;

import org.json.JSONObject;

public class NewMessage extends android.support.v7.app.AppCompatActivity {

    EditText subjectField, messageField;
    SwipeBack swipeBack;
    private FirebaseAnalytics analytics;
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * Static, so every instance shares it; SendMessageTask shows and hides whichever bar onCreate
     * assigned last.
     */
    static ProgressBar progressBar;

    /**
     * Every finish of this screen passes through here, so MainActivity's transition handling runs
     * with false after super.finish.
     */
    @Override
    public void finish() {
        super.finish();
        MainActivity.applyTransitionAnimation(activity, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    /**
     * The item's group id, as a string, is the key into MainActivity.imageUrlById. The action is
     * picked by comparing the item title with the remove and open strings, and any other title is
     * still reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String groupId = String.valueOf(item.getGroupId());
        String url = MainActivity.imageUrlById.get(groupId);
        if (item.getTitle().toString().equals(getString(R.string.txt_remove))) {
            MyApplication.confirmDeletePicture(this, groupId, url);
        } else if (item.getTitle().toString().equals(getString(R.string.txt_open))) {
            MyApplication.openImageGallery(this, url);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.prepareActivity(this);

        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);

        // When no SwipeBack is returned, the image panel gets no swipe interception.
        swipeBack = MyApplication.createSwipeBack(this, R.layout.activity_new_message);

        final View imageView = findViewById(R.id.image_container);
        if(swipeBack != null) {
            swipeBack.setOnInterceptMoveEventListener(new NewMessageSwipeListener(this, imageView));
        }

        // Without "mid" there is no recipient. A non-cancelable dialog whose OK goes to
        // NewMessageCancelListener is shown, and setup stops with the fields still null.
        if (!getIntent().hasExtra("mid")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("no parameter");
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.txt_ok), new NewMessageCancelListener(this));
            builder.show();
            return;
        }

        // A failed network check also stops setup before the fields and toolbar are wired.
        if (!MainActivity.checkNetworkConnectionWithActivity((Activity)this)) {
            return;
        }

        progressBar = (ProgressBar) findViewById(R.id.progress);
        subjectField = (EditText) findViewById(R.id.subject);
        messageField = (EditText) findViewById(R.id.tb_messages);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The standard title and home icon are hidden and the up arrow is kept; a custom view
        // inflated from actionbar_left supplies the title and mail icon.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT
        );

        View customNav = LayoutInflater.from(this)
                .inflate(
                        R.layout.actionbar_left,
                        (ViewGroup) findViewById(R.id.tool_bar),
                        false
                );

        final TextView titleView = (TextView) customNav.findViewById(R.id.title);
        ImageView iconView = (ImageView)customNav.findViewById(R.id.icon);

        titleView.setText(getString(R.string.title_activity_new_message));
        iconView.setImageResource(R.drawable.button_mail);
        iconView.setColorFilter(MainActivity.themeHighlightColor);

        actionBar.setCustomView(customNav, lp);
        // The custom view's parent is the toolbar, and zeroing its content insets lets the custom
        // view start at the edge.
        Toolbar parent=(Toolbar) customNav.getParent();
        parent.setContentInsetsAbsolute(0,0);

        // The same view as messageField, looked up again for the erase listener.
        final EditText messageText = (EditText) findViewById(R.id.tb_messages);
        View panelToggleButton = findViewById(R.id.toy);

        panelToggleButton.setOnClickListener(new PanelToggleListener(this, imageView));

        ImageButton deleteConfirmButton = (ImageButton) findViewById(R.id.erase);
        deleteConfirmButton.setOnClickListener(new NewMessageEraseClickListener(this, messageText));

        EditText toField = ((EditText) findViewById(R.id.to));
        toField.setText(getIntent().getStringExtra("name"));

        // Emoticons are loaded only when MainActivity holds no groups yet, so repeat visits start
        // no task.
        if (MainActivity.emoticonGroups.size() == 0) {
            new MainActivity.EmoticonLoadTask(getApplication()).execute();
        }

        MyApplication.logAnalytics(analytics, "NewMessage");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_message, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the image panel is visible, back only hides it and re-enables swipe-to-exit if
        // that setting is on (default true). It returns without calling super, so the activity
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final View imageView = findViewById(R.id.image_container);
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setVisibility(View.GONE);
                if (MyApplication.settings.getBoolean("swipe_to_exit",true)) {
                    swipeBack.setTouchEnabled(true);
                }
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.send_message) {

            // Both subject and message need at least one character; otherwise a prompt is shown
            // and nothing is sent.
            if (messageField.getText().length() < 1 || subjectField.getText().length() < 1) {
                MainActivity.showAlertDialog("", "โปรดใส่ข้อความ", this);
                return false;
            }

            // Runs on MainActivity's shared thread pool instead of the default AsyncTask executor.
            new SendMessageTask().executeOnExecutor(MainActivity.threadPool);

            return true;
        } else if (id == android.R.id.home) {
            // finishAfterTransition exists from API 21 and plays the exit transition; older
            // versions finish directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }
        // Reached for home and unhandled ids; the send action returns earlier.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the body is checked here; the preview does not use the subject.
     */
    public void preview_message_click(View view) {
        if (messageField.getText().length() > 0) {
            new MyApplication.PreviewCommentTask(this, messageField.getText().toString()).executeOnExecutor(MainActivity.threadPool);
        } else {
            MyApplication.showShortToast("โปรดใส่ข้อความ");
        }
    }

    /**
     * The text is copied in onPreExecute on the UI thread and the POST runs in doInBackground.
     * Failures reach the user as toasts through publishProgress.
     */
    private class SendMessageTask extends AsyncTask<String, String, String> {

        String subject = "";
        String body = "";

        @Override
        protected String doInBackground(String... params) {

            try {
                // Form keys are sent with their brackets already percent-encoded. Subject and body
                // are URL-encoded as UTF-8, so a subject of "a b" becomes "a+b", and mid is
                // appended as given.
                String postData =
                        "msg%5Bsubject_raw%5D=" + URLEncoder.encode(subject, "UTF-8") +
                                "&msg%5Bdetail_raw%5D=" + URLEncoder.encode(body, "UTF-8") +
                                "&reciever%5Bmid%5D%5B%5D=" + getIntent().getStringExtra("mid");

                String result = MainActivity.postData("https://pantip.com/message/private_message/create_message", postData);
                // An empty reply counts as a failed connection. The toast is shown, but the empty
                // string is still returned, so onPostExecute only resets the form.
                if (result.equals("")) {
                    publishProgress("Connection failed");
                }
                return result;
            } catch (Exception e){
                e.printStackTrace();
                // An exception with no message falls back to MyApplication.connectionErrorText.
                String msg = e.getMessage();
                if(msg != null) {
                    publishProgress(msg);
                } else {
                    publishProgress(MyApplication.connectionErrorText);
                }
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Toast.makeText(NewMessage.this, values[0], Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // The views are read here on the UI thread. The fields stay disabled until
            // onPostExecute, so the text cannot change during the send.
            subject = subjectField.getText().toString();
            body = messageField.getText().toString();
            subjectField.setEnabled(false);
            messageField.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String result) {
            // The controls are re-enabled before any result check, so every outcome, including an
            // empty one, leaves the form editable.
            progressBar.setVisibility(View.GONE);
            subjectField.setEnabled(true);
            messageField.setEnabled(true);

            if(result.equals("")) {
                return;
            }

            try {
                JSONObject j = new JSONObject(result);
                // Only an explicit true "result" counts as sent. Otherwise a dialog shows
                // error_message with its HTML markup removed by Html.fromHtml, or "Failed", and
                // the activity stays open.
                if (j.has("result") && j.getBoolean("result")) {
                    MyApplication.showShortToast("ส่งแล้ว");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        NewMessage.this.finishAfterTransition();
                    } else {
                        NewMessage.this.finish();
                    }
                } else {
                    String message;
                    if (j.has("error_message")) {
                        message = Html.fromHtml(j.getString("error_message")).toString() ;
                    } else {
                        message = "Failed";
                    }
                    MainActivity.showAlertDialog("Error", message, NewMessage.this);
                }
            } catch (Exception e) {
                // A response that is not valid JSON is logged and shown as a failure.
                e.printStackTrace();
                MainActivity.showAlertDialog("Error", "Failed", NewMessage.this);
            }
        }
    }
}
