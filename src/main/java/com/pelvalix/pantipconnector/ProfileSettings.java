/*
 * Shows and edits the signed-in user's profile on pantip.com by fetching the settings page,
 * scraping its HTML into form widgets and posting the edited form back. onCreate binds the widgets
 * to static fields and starts ProfileLoadTask, whose result goes through parseProfile;
 * parseProfile sets profileLoaded only after a full parse, and the save menu item runs
 * SaveProfileTask only when it is set. Avatar changes run as a pick, re-encode, multipart upload
 * and crop sequence, and each avatar task stores the new image URL in the app settings before
 * reloading the avatar view. The email, password and nickname tasks take a shown dialog and its
 * progress bar, lock the dialog's positive button while they run, and start a fresh profile load
 * when the server accepts the change.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The widgets and parsed values live in static fields so that the static nested tasks and
 * parseProfile can reach them without an activity reference. They are only valid after onCreate
 * has bound them, and they outlive any one activity instance until the next onCreate rebinds them.
 */
public class ProfileSettings extends AppCompatActivity {
    /**
     * Kept so finish() can pass this activity to the exit transition helper.
     */
    private AppCompatActivity profileScreen;
    static EditText websiteText;
    static EditText historyText;
    static CheckBox pmTrustCheckBox;
    static CheckBox showSexCheckBox;
    static RadioButton sexUnknownRadio;
    static RadioButton sexFemaleRadio;
    static RadioButton sexMaleRadio;
    static RadioButton birthdayCondition1;
    static RadioButton birthdayCondition2;
    static RadioButton birthdayCondition3;
    static Button birthdayButton;
    static Button emailButton;
    static Button cancelEmailButton;
    static Button changeNameButton;
    static Button cancelChangeNameButton;
    static ImageView avatarImage;
    static LinearLayout container;
    static View progressView;
    /**
     * Last address scraped from the profile page by parseProfile; it stays "" until a page with
     * the email block has been parsed.
     */
    static String email = "";
    /**
     * Inner HTML of the nickname read-list block, captured by parseProfile only when the
     * change-name link is present.
     */
    static String nicknameReadList = "";
    /**
     * Birthday parts as the server sends them: day 1 to 31, month 1 to 12 and a Buddhist-era year;
     * 0 in any part means no birthday is set.
     */
    static int birthDay;
    static int birthMonth;
    static int birthYear;
    /**
     * Set true only at the end of a complete parseProfile run and reset in onCreate, so saving is
     * blocked until every section of the form has been filled from the server.
     */
    static boolean profileLoaded;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void finish() {
        // The superclass finishes first; the animation helper then overrides the default exit
        // transition for this activity.
        super.finish();
        MainActivity.applyTransitionAnimation(profileScreen, false);
    }

    /**
     * Date picker that converts between the picker's Gregorian, zero-based-month values and the
     * stored Buddhist-era, one-based-month fields, and writes the chosen date straight into the
     * static birthday fields and button.
     */
    public static class BirthdayPickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the stored birthday (Buddhist-era year), or the current date if none is set
            int year;
            int month;
            int day;
            // All three parts must be non-zero, since 0 marks an unset birthday; for example
            // stored 15, 3, 2543 opens the picker at 15 March 2000, because month 3 becomes index
            // 2 and 2543 minus 543 gives 2000.
            if (birthDay > 0 && birthMonth > 0 && birthYear > 0) {
                day = birthDay;
                month = birthMonth - 1;
                year = birthYear - 543;
            }
            else {
                final Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Reverses the conversion made in onCreateDialog: picker month index 2 and year 2000
         * become month 3 and year 2543 before they are shown and stored.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            month = month+1;
            year = year+543;
            // The button text has the form "day monthName year", with the month name looked up in
            // Display.monthFullNames by the month number as a string such as "3"; SaveProfileTask
            // later splits this same text on spaces to rebuild the form fields.
            birthdayButton.setText(String.format("%s %s %s", day, Display.monthFullNames.get(String.valueOf(month).replaceFirst("^0+(?!$)", "")), year));
            birthDay = day;
            birthMonth = month;
            birthYear = year;
        }
    }

    public void onClick_birthday(View view) {
        BirthdayPickerFragment birthdayPicker = new BirthdayPickerFragment();
        // The fragment tag comes from a string resource; the dialog reads and writes the static
        // birthday fields directly, so no arguments are passed.
        birthdayPicker.show(getFragmentManager(), getString(R.string.txt_set_birth_date));
    }

    public void onClick_upload_avatar(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 100 is the value onActivityResult checks to recognise the image
            // picker's reply.
            startActivityForResult(intent, 100);
        }
        catch (Exception e) {
            MyApplication.showError(e, "UPLOADAVATAR");
        }
    }

    public void onClick_delete_avatar(View view) {
        // The application context is passed so the image reload in onPostExecute does not hold
        // this activity.
        new DeleteAvatarTask(getApplication()).executeOnExecutor(MainActivity.threadPool);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to the avatar picker started with request code 100 is handled;
        // every result is still passed to the superclass below.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                String mimeType = getContentResolver().getType(uri);
                // Upload name defaults to "image" when the provider gives no display name; the
                // extension is added separately when the task is started.
                String fileName = "image";
                String fileExtension;
                Bitmap.CompressFormat format;

                String[] projection = { MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.ORIENTATION, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

                // Only the first row's display name is used, and the cursor is closed whether or
                // not it had rows.
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (name != null) {
                        fileName = name;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The rotation is read before the stream is opened so the decoded bitmap can be
                // turned upright before re-encoding.
                int degrees = MainActivity.getImageOrientation(this, uri);

                if (mimeType == null) {
                    String[] uriParts=data.getData().toString().split("\\.");
                    fileExtension = uriParts[uriParts.length-1];
                    String[] pathParts=uriParts[0].split("/");
                    fileName = pathParts[pathParts.length-1];
                }
                else {
                    String[] mimeParts = mimeType.split("/");
                    fileExtension = mimeParts[1];
                }
                // JPEG is chosen when the name ends in jpg or jpeg or the extension contains "jp",
                // as with MIME type "image/jpeg"; every other image, gif included, gets PNG as its
                // re-encode format.
                if (fileName.matches(".*jpg$") || fileName.matches(".*jpeg$") || fileExtension.contains("jp")) {
                    format = Bitmap.CompressFormat.JPEG;
                }
                else {
                    format = Bitmap.CompressFormat.PNG;
                }
                InputStream iStream =   getContentResolver().openInputStream(uri);
                // GIFs are sent as the original stream so they are not decoded and flattened; any
                // other image is rotated, re-compressed at quality 100 and replaced by an
                // in-memory stream of the new bytes.
                if (mimeType == null || !mimeType.contains("gif")) {
                    Bitmap myBitmap = MainActivity.decodeRotatedBitmap(iStream, format, degrees);
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    myBitmap.compress(format, 100, outStream);
                    byte[] bytearray = outStream.toByteArray();
                    iStream = new ByteArrayInputStream(bytearray);
                    outStream.close();
                }
                // The final upload name is the chosen name plus "." plus the extension worked out
                // above.
                new UploadAvatarTask(this, iStream, fileName+"."+fileExtension).executeOnExecutor(MainActivity.threadPool);
            }
            catch (Exception e) {
                MyApplication.showError(e, "091");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes the server-side avatar and shows whatever image path the server returns in its
     * place.
     */
    public static class DeleteAvatarTask extends AsyncTask<String, String, String> {
        Context context;

        public DeleteAvatarTask(Context c) {
            // The constructor runs on the UI thread before execution, so the shared progress view
            // is shown here and hidden again in onPostExecute.
            progressView.setVisibility(View.VISIBLE);
            context = c;
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                String buffer = MainActivity.postData("https://pantip.com/settings/profile/delete_image", "");
                // An empty reply is treated as a failed connection; the empty string is still
                // returned, so onPostExecute stops without touching the stored image.
                if (buffer.equals("")) {
                    publishProgress("Connection failed");
                }
                return buffer;
            }
            catch (Exception e) {
                e.printStackTrace();
                String err = e.getMessage();
                if (err != null) {
                    publishProgress(err);
                }
                else {
                    publishProgress("Connection failed");
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each progress value is an error message shown as a short toast on the UI thread.
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressView.setVisibility(View.GONE);
            if (result.equals("")) {
                return;
            }
            // The reply is an image path; newlines are stripped, and the small placeholder path is
            // swapped for the absolute 128px placeholder, the same mapping onCreate applies.
            String imgurl = result.replace("\n", "");
            if (imgurl.equals("/images/unknown-avatar-22x22.png")) {
                imgurl = "https://pantip.com/images/unknown-avatar-128x128.png";
            }
            // Saving to settings first lets onCreate reload the same avatar next time.
            MyApplication.settingsEditor.putString("profile_image", imgurl);
            MyApplication.settingsEditor.apply();
            new MainActivity.ImageLoadTask(avatarImage, context, 100).executeOnExecutor(MainActivity.threadPool, imgurl);
        }
    }

    /**
     * Uploads a new avatar, asks the server for its crop geometry, crops it to a square and stores
     * the resulting image URL.
     */
    public static class UploadAvatarTask extends AsyncTask<String, String, String> {
        InputStream iStream;
        String fileName;
        Context context;

        public UploadAvatarTask(Context c, InputStream avatarStream, String uploadName) {
            context = c;
            iStream = avatarStream;
            fileName = uploadName;
            // Progress is shown before execution starts, on the thread that builds the task.
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                if (params.length > 0) {
                    iStream = new URL(params[0]).openStream();
                    String[] arr = params[0].split("/");
                    fileName = arr[arr.length-1];
                }
                MainActivity.MultipartUploader uploader = new MainActivity.MultipartUploader("https://pantip.com/settings/profile");
                // The picture is sent as the multipart field user_profile_image; the stream is
                // closed after the send returns.
                uploader.addFilePart("user_profile_image", fileName, iStream);
                final String buffer = uploader.send();
                iStream.close();
                // The server answers "[size_error]" when the image is too large; the task then
                // stops with null so no crop is attempted.
                if (buffer.equals("[size_error]")) {
                    MyApplication.showShortToast("ขนาดภาพใหญ่เกินไป");
                    return null;
                }

                // ----------------------- crop -----------------------
                String thumbnailPage = MainActivity.postData("https://pantip.com/settings/profile/thumbnail", "");
                String center_bottom_x = "";
                String center_bottom_y = "";
                String cropbox_w = "";
                String cropbox_h = "";
                Pattern cropPattern = Pattern.compile("id=\"center_bottom_x\" name=\"center_bottom_x\" value=\"(\\S+)\" ");
                Matcher matcher = cropPattern.matcher(thumbnailPage);
                if (matcher.find()) {
                    center_bottom_x = matcher.group(1);
                }
                cropPattern = Pattern.compile("id=\"center_bottom_y\" name=\"center_bottom_y\" value=\"(\\S+)\" ");
                matcher = cropPattern.matcher(thumbnailPage);
                if (matcher.find()) {
                    center_bottom_y = matcher.group(1);
                }
                cropPattern = Pattern.compile("id=\"cropbox\" width=\"(\\d+)\" height=\"(\\d+)\"");
                matcher = cropPattern.matcher(thumbnailPage);
                if (matcher.find()) {
                    cropbox_w = matcher.group(1);
                    cropbox_h = matcher.group(2);
                }
                else {
                    publishProgress("ไม่สามารถระบุขนาดภาพได้");
                    return null;
                }
                // The crop side is the smaller of the two cropbox sizes, so an 800 by 600 box
                // becomes 600 by 600.
                if (Float.parseFloat(cropbox_w) < Float.parseFloat(cropbox_h)) {
                    cropbox_h = cropbox_w;
                }
                else {
                    cropbox_w = cropbox_h;
                }
                // Argument 1 fills both w and h, so the crop is a square anchored at x=0, y=0, for
                // example w=600&h=600.
                String cropParams = "x=0&y=0&w=%1$s&h=%1$s&center_bottom_x=%2$s&center_bottom_y=%3$s&ratio=1&resize=1";
                cropParams = String.format(cropParams, cropbox_w, center_bottom_x, center_bottom_y);
                String cropReply = MainActivity.postData("https://pantip.com/settings/profile/crop_image", cropParams);
                if (cropReply.equals("")) {
                    publishProgress("Connection failed");
                    return null;
                }

                // ----------------------- final -----------------------
                JSONObject json = new JSONObject(cropReply);
                // Only a reply with status "success" and an img field counts; that URL is saved to
                // settings and returned so onPostExecute reloads the avatar.
                if (json.has("status") && json.getString("status").equals("success") && json.has("img")) {
                    MyApplication.settingsEditor.putString("profile_image", json.getString("img"));
                    MyApplication.settingsEditor.apply();
                    publishProgress("Success");
                    return json.getString("img");
                }
                else {
                    publishProgress("Error");
                }
            } catch (Exception e) {
                e.printStackTrace();
                String err = e.getMessage();
                if (err != null) {
                    publishProgress(err);
                }
                else {
                    publishProgress(MyApplication.connectionErrorText);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressView.setVisibility(View.GONE);
            // A null result means the upload or crop failed and the old avatar stays; on success
            // the image is reloaded from the URL just saved in settings.
            if (result != null) {
                new MainActivity.ImageLoadTask(avatarImage, context, 100).executeOnExecutor(MainActivity.threadPool, MyApplication.settings.getString("profile_image", ""));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the status-bar rule after rotation, since the manifest is expected to route
        // configuration changes here instead of recreating the activity.
        MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before the layout is created so the views pick it up.
        MainActivity.applyTheme(this);
        profileScreen = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this); // Obtain the FirebaseAnalytics instance.

        // Sets up the swipe-to-close wrapper with this screen's layout; every findViewById below
        // depends on that layout being in place.
        MyApplication.createSwipeBack(this, R.layout.activity_profile_settings);
        // Without a network connection onCreate returns before any widget is bound or the profile
        // is requested.
        if (!MainActivity.checkNetworkConnectionWithActivity(this)) return;

        progressView = findViewById(R.id.progress);
        // The static state outlives earlier instances, and parseProfile only overwrites the
        // birthday parts it finds, so they are reset to the unset state before a new load.
        profileLoaded = false;
        birthDay = 0;
        birthMonth = 0;
        birthYear = 0;

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // The custom view fills the whole action bar and replaces the default title and home icon.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        View abView = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup) findViewById(R.id.tool_bar), false);
        TextView title = abView.findViewById(R.id.title);
        ImageView icon = abView.findViewById(R.id.icon);
        title.setText(getString(R.string.title_activity_profile_settings));
        icon.setImageResource(R.drawable.idcard);
        icon.setColorFilter(MainActivity.themeHighlightColor);
        actionBar.setCustomView(abView, params);
        Toolbar parent = (Toolbar) abView.getParent();
        // Clearing the toolbar's content insets lets the custom title view start at the left edge.
        parent.setContentInsetsAbsolute(0,0);

        container = findViewById(R.id.container);

        avatarImage = findViewById(R.id.avatar);
        // A stored 22px placeholder is swapped for the 128px one. DeleteAvatarTask applies the same mapping
        // after deleting the avatar.
        if (MyApplication.settings.getString("profile_image", "").equals("/images/unknown-avatar-22x22.png")) {
            MyApplication.settingsEditor.putString("profile_image", "https://pantip.com/images/unknown-avatar-128x128.png");
            MyApplication.settingsEditor.commit();
        }
        // Loads whatever URL is stored, which after the swap above is never the small placeholder
        // path.
        new MainActivity.ImageLoadTask(avatarImage, getApplication(), 100).executeOnExecutor(MainActivity.threadPool, MyApplication.settings.getString("profile_image", ""));
        websiteText = findViewById(R.id.website);
        historyText = findViewById(R.id.history);
        pmTrustCheckBox = findViewById(R.id.checkbox_pm_trust);
        pmTrustCheckBox.setOnCheckedChangeListener(new ProfileSettingsToggleListener(this));
        showSexCheckBox = findViewById(R.id.show_sex);
        sexUnknownRadio = findViewById(R.id.sex_u);
        sexFemaleRadio = findViewById(R.id.sex_f);
        sexMaleRadio = findViewById(R.id.sex_m);
        birthdayCondition1 = findViewById(R.id.bd_show_condition_1);
        birthdayCondition2 = findViewById(R.id.bd_show_condition_2);
        birthdayCondition3 = findViewById(R.id.bd_show_condition_3);
        birthdayButton = findViewById(R.id.datePicker);
        cancelEmailButton = findViewById(R.id.cancel_ce);
        cancelEmailButton.setOnClickListener(new CancelEmailClickListener(this));
        emailButton = findViewById(R.id.email);
        emailButton.setOnClickListener(new ChangeEmailClickListener(this));
        Button changePasswordButton = findViewById(R.id.change_password);
        changePasswordButton.setOnClickListener(new ChangePasswordClickListener(this));
        changeNameButton = findViewById(R.id.change_name);
        changeNameButton.setOnClickListener(new ChangeNameClickListener(this));
        cancelChangeNameButton = findViewById(R.id.cancel_change_name);
        cancelChangeNameButton.setOnClickListener(new CancelNicknameClickListener(this));

        Button smsButton = findViewById(R.id.sms);
        smsButton.setOnClickListener(new SmsButtonClickListener(this));

        // Fetching the profile last ensures every static widget that parseProfile fills has
        // already been bound.
        new ProfileLoadTask(this).executeOnExecutor(MainActivity.threadPool);
    }

    /**
     * Fetches the profile settings page and hands it to parseProfile; the email, nickname and
     * avatar tasks also start it again to refresh the form after a change.
     */
    public static class ProfileLoadTask extends AsyncTask<String, String, String> {
        Context context;

        public ProfileLoadTask(Context c) {
            progressView.setVisibility(View.VISIBLE);
            context = c;
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception falls through to return "", and onPostExecute then skips parsing
                // and leaves the widgets as they were.
                return MainActivity.fetchUrl("https://pantip.com/settings/profile");
            }
            catch (Exception e) {
                String err = e.getMessage();
                if (err != null) {
                    publishProgress(err);
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressView.setVisibility(View.GONE);
            if (result.equals("")) {
                return;
            }
            parseProfile(result, context);
        }
    }

    /**
     * Builds the profile form body from the widgets on the UI thread and posts it, then parses the
     * returned page and shows the server's status message.
     */
    public static class SaveProfileTask extends AsyncTask<String, String, String> {
        Activity activity;
        String profilePostBody = "";

        /**
         * Widgets are read in the constructor because doInBackground must not touch views; the
         * finished body is kept in profilePostBody for the background post.
         */
        public SaveProfileTask(Activity a) {
            progressView.setVisibility(View.VISIBLE);
            activity = a;
            String userSex = "u";
            String showSex = "";
            String birthDayText = "";
            String birthMonthText = "";
            String birthYearText = "";
            String birthdayCondition;
            // Sex defaults to "u" unless the male or female radio is checked.
            if (sexMaleRadio.isChecked()) userSex = "m";
            else if (sexFemaleRadio.isChecked()) userSex = "f";
            if (showSexCheckBox.isChecked()) showSex = "&genderDisplay=1";

            String datePickerStr = birthdayButton.getText().toString();
            // "Not assign" is the text parseProfile puts on the button when no birthday is set;
            // the three birthday fields are then posted empty.
            if (!datePickerStr.equals("Not assign")) {
                // For "15 monthName 2543" the parts become "15", the month number looked up from
                // the name, and "2543"; parts assigned before a failure in this block keep their
                // values.
                String[] dateParts = datePickerStr.split(" ");
                try {
                    birthDayText = dateParts[0];
                    birthMonthText = Display.monthNumbers.get(dateParts[1]);
                    birthYearText = String.valueOf(Integer.parseInt(dateParts[2]));
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // The birthday visibility condition is "1" or "2" when those radios are checked, and
            // "3" otherwise.
            if (birthdayCondition1.isChecked()) birthdayCondition = "1";
            else if (birthdayCondition2.isChecked()) birthdayCondition = "2";
            else birthdayCondition = "3";

            // The optional "&genderDisplay=1" is appended right after the sex value, giving for
            // example "sex=m&genderDisplay=1&b_day=5&...". Birthday fields are empty when no date
            // is set. History and website are URL-encoded as UTF-8. If encoding throws, profilePostBody stays
            // "" and an empty body is posted.
            String postTemplate = "sex=%1$s%2$s&b_day=%3$s&b_month=%4$s&b_year=%5$s&condition_show_birthday=%6$s&history=%7$s&website=%8$s";
            try {
                profilePostBody = String.format(postTemplate, userSex, showSex, birthDayText, birthMonthText, birthYearText, birthdayCondition, URLEncoder.encode(historyText.getText().toString(), "UTF-8"), URLEncoder.encode(websiteText.getText().toString(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String buffer = MainActivity.postData("https://pantip.com/settings/profile", profilePostBody);
                // An empty reply is reported as a failed connection and returned as "", which
                // makes onPostExecute stop early.
                if (buffer.equals("")) {
                    publishProgress("Connection failed");
                }
                return buffer;
            }
            catch (Exception e) {
                e.printStackTrace();
                publishProgress("Connection failed");
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressView.setVisibility(View.GONE);
            if (result.equals("")) {
                return;
            }
            // The returned page is the updated profile form, so it is parsed again to show what
            // the server actually saved.
            parseProfile(result, activity);
            // The callback-status div holds the server's result message; its inner HTML is shown
            // as the dialog text, and a page without it gets the "Unknown result" dialog instead.
            Pattern pattern_callback_status = Pattern.compile("<div class=\"callback-status.*?>(.*?)</div>", Pattern.DOTALL);
            Matcher matcher = pattern_callback_status.matcher(result);
            if (matcher.find()) {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setMessage(matcher.group(1));
                    // Neither dialog can be dismissed by tapping outside; only the OK button
                    // closes it.
                    alert.setCancelable(false);
                    alert.setPositiveButton(activity.getResources().getString(R.string.txt_ok), new ProfileSettingsCancelListener(this));
                    alert.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setMessage("Unknown result");
                    alert.setCancelable(false);
                    alert.setPositiveButton(activity.getResources().getString(R.string.txt_ok), new ProfileDialogCancelListener(this));
                    alert.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sections are parsed in order and nested: without the sex select nothing is updated, and
     * without the birthday condition select the history, website, nickname and PM-trust fields are
     * skipped and profileLoaded stays false. In each select only the first option chunk containing
     * "selected" is used.
     */
    private static void parseProfile(String result, Context context) {
        Matcher matcher;
        String selected;
        Pattern pattern_sex_select = Pattern.compile("<select name=\"sex\" id=\"sex\">(.*?)</select>", Pattern.DOTALL);
        matcher = pattern_sex_select.matcher(result);
        if (matcher.find()) {
            // Splitting on the closing option tag leaves one chunk per option, so the selected
            // flag and the value are read from the same chunk.
            String[] sexOptions = matcher.group(1).split("</option>");
            for (String str : sexOptions) {
                if (str.contains("selected")) {
                    selected = "";
                    Pattern pattern_sex_option = Pattern.compile("<option value=\"(.+?)\"", Pattern.DOTALL);
                    matcher = pattern_sex_option.matcher(str);
                    if (matcher.find()) selected = matcher.group(1);
                    if (selected.equals("u")) {
                        sexUnknownRadio.setChecked(true);
                    }
                    else if (selected.equals("m")) {
                        sexMaleRadio.setChecked(true);
                    }
                    else if (selected.equals("f")) {
                        sexFemaleRadio.setChecked(true);
                    }
                    break;
                }
            }
            // The gender-display checkbox is checked only when this exact markup, including its
            // double space, appears in the page.
            if (result.contains("id=\"genderDisplay\"  checked=\"checked\" >")) {
                showSexCheckBox.setChecked(true);
            }
            else {
                showSexCheckBox.setChecked(false);
            }
            // The pattern anchors on the Thai label and the markup that follows it, and captures
            // the text between the paragraph's leading tabs and the next link.
            Pattern pattern_email = Pattern.compile("\u0e2d\u0e35\u0e40\u0e21\u0e25</label>\\n\\t*<div class=\"input-container\">\\n\\t*<p class=\"focus-txt\">\\n\\t*(.*?)\\t*<a href=\"javascript:void\\(0\\);\" id=\"");
            matcher = pattern_email.matcher(result);
            if (matcher.find()) {
                emailButton.setText(matcher.group(1));
                email = matcher.group(1);
            }
            // The cancel-email link is present only while an email change is awaiting
            // confirmation, so the button's visibility follows it.
            Pattern pattern_cancel_email_request = Pattern.compile("<a href=\"javascript:void\\(0\\);\" id=\"cancel_ce\">\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e17\u0e32\u0e07\u0e2d\u0e35\u0e40\u0e21\u0e25</a>");
            matcher = pattern_cancel_email_request.matcher(result);
            if (matcher.find()) {
                cancelEmailButton.setVisibility(View.VISIBLE);
            }
            else {
                cancelEmailButton.setVisibility(View.GONE);
            }
            // The three selects must appear in day, month, year order; each capture is then
            // searched for its selected option, and a part with none keeps its previous value.
            Pattern pattern_birthday_select = Pattern.compile("<select name=\"b_day\" id=\"b_day\">(.*?)</select>.*?<select name=\"b_month\" id=\"b_month\">(.*?)</select>.*?<select name=\"b_year\" id=\"b_year\">(.*?)</select>", Pattern.DOTALL);
            matcher = pattern_birthday_select.matcher(result);

            if (matcher.find()) {
                Pattern pattern_value_select = Pattern.compile("<option value=\"(\\d+)\" \\s?selected=\"selected\"\\s?>\\d+</option>", Pattern.DOTALL);
                Matcher valueMatcher = pattern_value_select.matcher(matcher.group(1));
                if (valueMatcher.find()) {
                    birthDay = Integer.parseInt(valueMatcher.group(1));
                }

                // Month options are matched with any label text because they carry names, while
                // day and year options need numeric labels.
                pattern_value_select = Pattern.compile("<option value=\"(\\d+)\" \\s?selected=\"selected\"\\s?>.*?</option>", Pattern.DOTALL);
                valueMatcher = pattern_value_select.matcher(matcher.group(2));
                if (valueMatcher.find()) {
                    birthMonth = Integer.parseInt(valueMatcher.group(1));
                }

                pattern_value_select = Pattern.compile("<option value=\"(\\d+)\" \\s?selected=\"selected\"\\s?>\\d+</option>", Pattern.DOTALL);
                valueMatcher = pattern_value_select.matcher(matcher.group(3));
                if (valueMatcher.find()) {
                    birthYear = Integer.parseInt(valueMatcher.group(1));
                }
            }
            // Any part still 0 means no complete birthday, so the button shows the "Not assign"
            // text that SaveProfileTask checks for.
            if (birthYear == 0 || birthMonth == 0 || birthDay == 0) {
                birthdayButton.setText("Not assign");
            }
            else {
                birthdayButton.setText(String.format("%s %s %s", birthDay, Display.monthFullNames.get(String.valueOf(birthMonth)), birthYear));
            }
            Pattern pattern_condition_select = Pattern.compile("<select name=\"condition_show_birthday\" style=\"margin-top:5px;\">(.*?)</select>", Pattern.DOTALL);
            matcher = pattern_condition_select.matcher(result);
            if (matcher.find()) {
                String[] conditionOptions = matcher.group(1).split("</option>");
                for (String str : conditionOptions) {
                    if (str.contains("selected")) {
                        selected = "";
                        Pattern pattern_condition_option = Pattern.compile("<option value=\"(.+?)\"", Pattern.DOTALL);
                        matcher = pattern_condition_option.matcher(str);
                        if (matcher.find()) selected = matcher.group(1);
                        if (selected.equals("1")) {
                            birthdayCondition1.setChecked(true);
                        }
                        else if (selected.equals("2")) {
                            birthdayCondition2.setChecked(true);
                        }
                        else if (selected.equals("3")) {
                            birthdayCondition3.setChecked(true);
                        }
                        break;
                    }
                }
                Pattern pattern_history_text = Pattern.compile("name=\"history\" id=\"history\">(.*?)</textarea>", Pattern.DOTALL);
                matcher = pattern_history_text.matcher(result);
                if (matcher.find()) {
                    // Newlines become br tags before HTML decoding, since Html.fromHtml collapses
                    // raw newlines and the line breaks would otherwise be lost.
                    historyText.setText(Html.fromHtml(matcher.group(1).replace("\n", "<br/>")).toString());
                }
                Pattern pattern_website_text = Pattern.compile("name=\"website\" id=\"website\">(.*?)</textarea>", Pattern.DOTALL);
                matcher = pattern_website_text.matcher(result);
                if (matcher.find()) {
                    websiteText.setText(Html.fromHtml(matcher.group(1)).toString());
                }

                // When the request-nickname link text is present, only the change button shows and
                // the read list is kept in nicknameReadList.
                Pattern pattern_nickname_request = Pattern.compile("<a href=\"javascript:void\\(0\\);\" id=\"nickname_request_btn\">\u0e02\u0e2d\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e19\u0e32\u0e21\u0e41\u0e1d\u0e07</a>");
                matcher = pattern_nickname_request.matcher(result);
                if (matcher.find()) {
                    changeNameButton.setVisibility(View.VISIBLE);
                    cancelChangeNameButton.setVisibility(View.GONE);
                    Pattern pattern_nickname_readlist = Pattern.compile("<ul class=\"readlist\">(.*?)</ul>", Pattern.DOTALL);
                    matcher = pattern_nickname_readlist.matcher(result);
                    if (matcher.find()) {
                        nicknameReadList = matcher.group(1);
                    }
                }
                else {
                    // Otherwise the cancel-request link text followed by a newline shows only the
                    // cancel button; if neither link matches, both buttons keep their current
                    // visibility.
                    pattern_nickname_request = Pattern.compile("<a href=\"javascript:void\\(0\\);\" id=\"nickname_request_btn\">\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e04\u0e33\u0e02\u0e2d</a>\n");
                    matcher = pattern_nickname_request.matcher(result);
                    if (matcher.find()) {
                        cancelChangeNameButton.setVisibility(View.VISIBLE);
                        changeNameButton.setVisibility(View.GONE);
                    }
                }

                // This checkbox has a toggle listener attached in onCreate, and setChecked
                // notifies it whenever the checked state changes.
                if (result.contains("id=\"pm_only_trust\" checked=\"checked\"")) {
                    pmTrustCheckBox.setChecked(true);
                }
                else {
                    pmTrustCheckBox.setChecked(false);
                }
                // Reached only when every nested section above was found, which unlocks the save
                // menu item.
                profileLoaded = true;
            }
            else {
                Toast.makeText(context, "parse birthday condition failed", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(context, "parse sex failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the PM-trust checkbox state to the server as soon as it is toggled, and flips it back
     * when the change is not confirmed.
     */
    public static class PmTrustTask extends AsyncTask<String, String, String> {
        String pmOnlyTrust;
        Context context;

        public PmTrustTask(Context c) {
            progressView.setVisibility(View.VISIBLE);
            context = c;
            // The state is read in the constructor, after the toggle, so the value posted is the
            // new state as "true" or "false".
            if (pmTrustCheckBox.isChecked()) {
                pmOnlyTrust = "true";
            }
            else {
                pmOnlyTrust = "false";
            }
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                String postData = "pm_only_trust=" + pmOnlyTrust;
                String buffer = MainActivity.postData("https://pantip.com/settings/profile/ajax_pm_trust_user_setting", postData);
                if (buffer.equals("")) {
                    publishProgress("Connection failed");
                }
                return buffer;
            }
            catch (Exception e) {
                e.printStackTrace();
                String err = e.getMessage();
                if (err != null) {
                    publishProgress(err);
                }
                else {
                    publishProgress(MyApplication.connectionErrorText);
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressView.setVisibility(View.GONE);
            // An empty reply returns before the revert below, so the checkbox keeps its new state
            // in that case.
            if (result.equals("")) {
                return;
            }
            boolean ok = false;
            try {
                JSONObject json = new JSONObject(result);
                // Only a JSON reply with success true keeps the change; a false flag, a missing
                // flag or a non-JSON reply all lead to the revert.
                if (json.has("success") && json.getBoolean("success")) {
                    ok = true;
                }
                else {
                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ignored) {
                Toast.makeText(context, "JSON Error", Toast.LENGTH_SHORT).show();
            }
            // Revert the checkbox when the server did not accept the change
            if (!ok) {
                pmTrustCheckBox.setChecked(!pmTrustCheckBox.isChecked());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (avatarImage != null) {
            // The static avatar view outlives this instance, so its bitmap is cleared to drop the
            // reference when the activity is destroyed.
            avatarImage.setImageBitmap(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Saving is ignored until a profile has been fully parsed, which keeps a half-filled form
        // from being posted.
        if (id == R.id.save_profile && profileLoaded) {
            new SaveProfileTask(this).executeOnExecutor(MainActivity.threadPool);
        }
        else if (id == android.R.id.home) {
            // finishAfterTransition exists only from Lollipop; older versions call the overridden
            // finish directly, which runs the exit animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            }
            else {
                ProfileSettings.this.finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner rather than static so it can start a profile reload through the enclosing activity
     * when it finishes.
     */
    class ChangeEmailTask extends AsyncTask<String, String, String> {
        String newEmail;
        String password;
        AlertDialog dialog;
        ProgressBar progressBar;

        /**
         * The dialog must already be shown, since AlertDialog.getButton returns null before that;
         * disabling its positive button blocks a second submit until onPostExecute enables it
         * again.
         */
        ChangeEmailTask(AlertDialog changeEmailDialog, String nEmail, String pass, ProgressBar dialogProgressBar) {
            this.dialog = changeEmailDialog;
            this.progressBar = dialogProgressBar;
            this.progressBar.setVisibility(View.VISIBLE);
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            newEmail = nEmail;
            password = pass;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The change-email form carries the hidden ref_param and encode_param tokens that
                // the request must echo back; if either is missing the task returns an error
                // string instead of posting.
                String buffer = MainActivity.fetchUrl("https://pantip.com/account/change_email/form_input_ce?ac=lb");
                String ref_param = "";
                String encode_param = "";
                Pattern pattern_param = Pattern.compile("<input type=\"hidden\" name=\"ref_param\" id=\"ref_param\" value=\"(.*?)\" />", Pattern.DOTALL);
                Matcher matcher = pattern_param.matcher(buffer);
                if (matcher.find()) ref_param = matcher.group(1);
                pattern_param = Pattern.compile("<input type=\"hidden\" name=\"encode_param\" id=\"encode_param\" value=\"(.*?)\" />", Pattern.DOTALL);
                matcher = pattern_param.matcher(buffer);
                if (matcher.find()) encode_param = matcher.group(1);
                if (encode_param.equals("") || ref_param.equals("")) return "Error encode_param|ref_param";

                // Each value is URL-encoded as UTF-8, and chk_email=1 is always sent alongside the
                // two tokens.
                String postData = "new_email_ce=" + URLEncoder.encode(newEmail, "UTF-8") + "&password_ce=" + URLEncoder.encode(password, "UTF-8") + "&chk_email=1&encode_param=" + URLEncoder.encode(encode_param, "UTF-8") + "&ref_param=" + URLEncoder.encode(ref_param, "UTF-8");
                buffer = MainActivity.postData("https://pantip.com/account/change_email/request_ce", postData);
                // An explicit status of "fail" is reported, and an empty reply as a failed
                // connection. A reply without a status returns "", which onPostExecute treats as
                // success.
                if (!buffer.equals("")) {
                    JSONObject json = new JSONObject(buffer);
                    if (json.has("status")) {
                        if (json.getString("status").equals("fail")) {
                            return json.getString("msg");
                        }
                    }
                }
                return buffer.equals("") ? "Connection failed" : "";
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception, including a reply that is not JSON, ends here and is shown as
            // "Error".
            return "Error";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            // An empty result means success: the form is reloaded with the application context so
            // the pending-email state appears, and the dialog closes; any other string is shown as
            // a toast.
            if (result.equals("")) {
                new ProfileLoadTask(ProfileSettings.this.getApplicationContext()).executeOnExecutor(MainActivity.threadPool);
                dialog.dismiss();
            }
            else {
                MyApplication.showShortToast(result);
            }
        }
    }

    /**
     * Posts the cancel request and then reloads the profile whatever the reply, so the
     * cancel-email button's visibility follows the server state.
     */
    class CancelEmailTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                return MainActivity.postData("https://pantip.com/account/change_email/cancel_ce", "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return "Error";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            new ProfileLoadTask(ProfileSettings.this.getApplicationContext()).executeOnExecutor(MainActivity.threadPool);
        }
    }

    class ChangePasswordTask extends AsyncTask<String, String, String> {
        String oldPassword;
        String newPassword;
        String confirmPassword;
        AlertDialog dialog;
        ProgressBar progressBar;

        /**
         * Locks the dialog's positive button and shows its progress bar until onPostExecute runs.
         */
        ChangePasswordTask(AlertDialog passwordDialog, String op, String np, String cp, ProgressBar dialogProgressBar) {
            this.progressBar = dialogProgressBar;
            this.progressBar.setVisibility(View.VISIBLE);
            this.dialog = passwordDialog;
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            this.oldPassword = op;
            this.newPassword = np;
            this.confirmPassword = cp;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The old, confirm and new passwords are posted as o_password, c_password and
                // n_password, each URL-encoded as UTF-8.
                String postData = "o_password=" + URLEncoder.encode(oldPassword, "UTF-8") + "&c_password=" + URLEncoder.encode(confirmPassword, "UTF-8") + "&n_password=" + URLEncoder.encode(newPassword, "UTF-8");
                return MainActivity.postData("https://pantip.com/settings/profile/ajax_change_pw", postData);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return "Error";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // Only this exact body, including the trailing newline, counts as success; the screen
            // then closes and the user is logged out so they must sign in with the new password.
            if (result.equals("{\"success\":true}\n")) {
                MyApplication.showShortToast("เปลี่ยนรหัสผ่านแล้ว โปรด login ใหม่");
                dialog.dismiss();
                ProfileSettings.this.finish();
                MainActivity.logout(ProfileSettings.this);
            }
            else {
                try {
                    // Any other reply is read as JSON and its HTML-formatted error_message is
                    // decoded for the toast; a reply that is not JSON, such as the "Error"
                    // returned after an exception, goes to showError.
                    JSONObject json = new JSONObject(result);
                    if (json.has("error_message")) {
                        MyApplication.showShortToast(Html.fromHtml(json.getString("error_message")).toString());
                    }
                }
                catch (Exception e) {
                    MyApplication.showError(e, "L01");
                }
            }
        }
    }

    /**
     * Runs the nickname request as four posts in a fixed order: open the request page, check the
     * nickname, complete the request, then confirm with the password.
     */
    class NicknameRequestTask extends AsyncTask<String, String, String> {
        String nickname;
        String password;
        ProgressBar progressBar;
        AlertDialog dialog;

        /**
         * Locks the dialog's positive button and shows its progress bar until onPostExecute runs.
         */
        NicknameRequestTask(AlertDialog nicknameDialog, String requestedNickname, String accountPassword, ProgressBar dialogProgressBar) {
            this.progressBar = dialogProgressBar;
            this.progressBar.setVisibility(View.VISIBLE);
            this.dialog = nicknameDialog;
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            this.nickname = requestedNickname;
            this.password = accountPassword;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // page
                String buffer = MainActivity.postData("https://pantip.com/settings/nickname_request/page", "");
                JSONObject json = new JSONObject(buffer);
                // Each of the first three steps stops at the first error_message and returns it as
                // the text to show.
                if (json.has("error_message")) return json.getString("error_message");

                // check nickname
                buffer = MainActivity.postData("https://pantip.com/settings/nickname_request/ajax_check_nickname", "nickname=" + URLEncoder.encode(nickname, "UTF-8"));
                json = new JSONObject(buffer);
                if (json.has("error_message")) return json.getString("error_message");

                // request complete
                buffer = MainActivity.postData("https://pantip.com/settings/nickname_request/request_complete", "nickname=" + URLEncoder.encode(nickname, "UTF-8"));
                json = new JSONObject(buffer);
                // The request_complete reply is checked for error_message before the next step
                // runs.
                if (json.has("error_message")) {
                    return json.getString("error_message");
                }

                // check password
                String postData = "nickname=" + URLEncoder.encode(nickname, "UTF-8") + "&password=" + URLEncoder.encode(Base64.encodeToString(this.password.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
                buffer = MainActivity.postData("https://pantip.com/settings/nickname_request/check_password", postData);
                json = new JSONObject(buffer);
                // Success returns a fixed Thai confirmation text that onPostExecute compares
                // against, so both literals must stay identical.
                if (json.has("success") && json.getBoolean("success")) {
                    return "เราได้รับคำร้องขอเปลี่ยนนามแฝงของคุณเรียบร้อยแล้ว จะดำเนินการพิจารณาใน 3 วันทำการค่ะ";
                }
                else {
                    return ProfileSettings.this.getString(R.string.txt_incorrect_password);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return "Error";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            // Only the exact confirmation text dismisses the dialog and reloads the profile; any
            // other result is shown as a toast and the dialog stays open for another try.
            if (result.equals("เราได้รับคำร้องขอเปลี่ยนนามแฝงของคุณเรียบร้อยแล้ว จะดำเนินการพิจารณาใน 3 วันทำการค่ะ")) {
                MyApplication.showShortToast(result);
                dialog.dismiss();
                new ProfileLoadTask(ProfileSettings.this.getApplicationContext()).executeOnExecutor(MainActivity.threadPool);
            }
            else {
                try {
                    MyApplication.showShortToast(result);
                }
                catch (Exception e) {
                    MyApplication.showError(e, "L01");
                }
            }
        }
    }

    /**
     * Posts the nickname-request cancellation and reloads the profile when the server reports
     * success.
     */
    class NicknameCancelTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                return MainActivity.postData("https://pantip.com/settings/nickname_request/ajax_cancel_request_nickname", "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return "Error";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A non-JSON reply, such as the "Error" returned after an exception, throws here
                // and is reported through showError.
                JSONObject json = new JSONObject(result);
                if (json.has("success") && json.getBoolean("success")) {
                    new ProfileLoadTask(ProfileSettings.this.getApplicationContext()).executeOnExecutor(MainActivity.threadPool);
                }
                else {
                    // A failure reply shows the server's error_message when it has one, and a
                    // plain "error" otherwise.
                    if (json.has("error_message")) {
                        MyApplication.showShortToast(json.getString("error_message"));
                    }
                    else {
                        MyApplication.showShortToast("error");
                    }
                }
            }
            catch (Exception e) {
                MyApplication.showError(e, "L01");
            }
        }
    }
}
