/*
 * Reads the SMS text from the message extra and sorts it three ways. An already-activated notice
 * shows an alert with the original text. A message carrying an activation code posts that code to
 * Pantip. Anything else shows an alert telling the user to follow the SMS. ActivationTask does the
 * post on MainActivity.threadPool, then parses the JSON reply in onPostExecute to pick one of
 * three final alerts. Every final alert's OK button cancels the alert and finishes the activity.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class sms_received extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_received);

        Intent intent = getIntent();
        // The message extra is required, because a null b would throw on contains.
        String b = intent.getStringExtra("message");

        // The already-activated check runs first, so such a message is never searched for a code.
        if(b.contains("Your telephone number have already been activated.")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("สมัครไม่ได้เนื่องจากหมายเลขโทรศัพท์เคยใช้สมัครไปแล้ว\n\n" + b);
            builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.show();
        }
        else {
            String content = b;
            // find searches anywhere in the text, and group(1) is the digit run right after the
            // fixed prefix. For example, "…your Pantip account: 482913" yields 482913.
            Pattern regex = Pattern.compile("Please use this code to activate your Pantip account: (\\d+)");
            Matcher matcher = regex.matcher(content);
            if(matcher.find()){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("ได้รับรหัส \""+matcher.group(1)+"\" แล้ว กำลังยืนยันกับพันทิป...");
                // show returns the dialog it displays. It is kept so ActivationTask can cancel it,
                // and with no buttons it stays up until the task ends.
                AlertDialog progressDialog = builder.show();
                // The code is the task's single argument, read back as args[0].
                new ActivationTask(this, progressDialog).executeOnExecutor(MainActivity.threadPool, matcher.group(1));
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("ตรวจพบข้อความจากพันทิป แต่ App ไม่เข้าใจ code โปรดทำตามข้อความใน SMS");
                builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

                builder.show();
            }
        }

    }

    /**
     * The activity and progress dialog are passed in explicitly, because a static nested class
     * holds no reference to the enclosing activity.
     */
    static public class ActivationTask extends AsyncTask<String, String, String> {
        Activity activity;
        AlertDialog dialog;

        public ActivationTask(Activity activity, AlertDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        protected String doInBackground(String... args) {
            // An empty string is the failure marker. onPostExecute shows the error dialog for it.
            String result = "";

            try {
                // With no argument nothing is posted, and the empty result stands.
                if (args.length > 0) {
                    String url = "https://pantip.com/settings/profile/ajax_active_trust";
                    // The code is URL-encoded as a UTF-8 form field named code.
                    String data = "code=" + URLEncoder.encode(args[0], "UTF-8");
                    // postData's return value becomes the result. Any exception leaves result
                    // empty, and the stack trace is printed.
                    result = MainActivity.postData(url, data);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String args) {
            dialog.cancel();
            // The progress dialog is always cancelled first. A failed post reads as a reply with
            // neither key, so the error dialog follows.
            if (args.equals("")) args = "{}";

            try {
                JSONObject json = new JSONObject(args);

                // Both keys must be present, and the server's error_message is then shown
                // verbatim.
                if (json.has("error") && json.has("error_message")) {
                    String message = json.getString("error_message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(message);
                    builder.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            activity.finish();
                        }
                    });
                    builder.show();
                }
                else if (json.has("success") && json.getBoolean("success")) {
                    // Reached only when no error pair matched and success is present and true.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("สมัครเรียบร้อยแล้ว");
                    builder.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            activity.finish();
                        }
                    });
                    builder.show();
                }
                else {
                    // Covers an empty reply, a reply of {}, success false, or any other shape.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("เกิดข้อผิดพลาด ไม่สามารถสมัครได้");
                    builder.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            activity.finish();
                        }
                    });
                    builder.show();
                }
            }
            catch(JSONException e) {
                // Malformed JSON is shown as the same error dialog.
                e.printStackTrace();
                // This path is also taken when success is not a boolean. The retry parses {},
                // which has no keys and cannot throw, so the recursion ends with the generic
                // failure alert. dialog.cancel runs again first, on a dialog already cancelled.
                onPostExecute("{}");
            }

        }
    }


}
