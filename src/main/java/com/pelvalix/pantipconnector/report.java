/*
 * Shows a report form for a forum topic or comment inside a WebView and submits it. onCreate
 * checks the network and the "param" extra, themes the WebView, and starts ReportBinTask. That
 * task posts param to report_bin and loads the returned form, wrapped in a themed page with its
 * own validation script. The page calls back through WebAppInterface: "cancel" closes the screen,
 * and a serialized form starts ReportSubmitTask, which posts to report_data and shows a success or
 * retry dialog. webView stays null whenever onCreate returns early.
 */
package com.pelvalix.pantipconnector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class report extends AppCompatActivity {

	@Override
	public void finish() {
		super.finish();
		// The closing transition is applied through the activity reference stored in onCreate,
		// after the superclass has started finishing.
		MainActivity.applyTransitionAnimation(activity, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the shared status bar rule on every configuration change, such as rotation,
		// because this activity handles those changes itself rather than being recreated.
		MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
	}

	/**
	 * Always the same object as this; it is captured in onCreate so finish can hand it to the
	 * transition helper.
	 */
	private AppCompatActivity activity;
	private FirebaseAnalytics analytics;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before createSwipeBack sets up the layout, so the inflated views
		// pick up the chosen theme.
		MainActivity.applyTheme(this);
		activity = this;
		analytics = FirebaseAnalytics.getInstance(this);
		MyApplication.createSwipeBack(this, R.layout.activity_report);
		
		// Without a connection onCreate stops here, before webView is assigned; onPause and
		// onResume check for that null.
		boolean isConnected = MainActivity.checkNetworkConnection((Activity) this);
		if (!isConnected) {
			return;
		}
		
		Intent intent = getIntent();
		// The report target must arrive as the "param" extra. Without it a dialog that cannot be
		// dismissed by back or outside touch is shown, and its OK button is handled by
		// FinishReportClickListener.
		if (!intent.hasExtra("param")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("ERROR");
			alert.setMessage("No parameter");
			alert.setCancelable(false);
			alert.setPositiveButton(getResources().getString(R.string.txt_ok),
					new FinishReportClickListener(this));
			alert.show();
			return;
		}

		webView = (WebView) findViewById(R.id.web);
		// JavaScript must be enabled for the injected jQuery script to run. The object registered
		// as "Android" is the only way that script reports a cancel or a filled form back to Java.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");

		WebChromeClient client = new ReportWebChromeClient(this);
		webView.setWebChromeClient(client);

		// The "themes" preference picks a palette: 1 Light, 2 Black, 3 Pink, 4 Brown, and any
		// other value, including the default 0, the base colors. Each color becomes a hex string
		// because ReportBinTask splices it into the page's CSS text.
		int theme = MyApplication.settings.getInt("themes", 0);
		switch (theme) {
		case 1:
			backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.LightBackground));
			foregroundColor = MainActivity.toHexColor(getResources().getColor(R.color.LightForeground));
			highlightColor = MainActivity.toHexColor(getResources().getColor(R.color.LightHiLightTextColor));
			chromeColor = MainActivity.toHexColor(getResources().getColor(R.color.LightPhoneChromeBrush));
			break;
		case 2:
			backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackBackground));
			foregroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackForeground));
			highlightColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackHiLightTextColor));
			chromeColor = MainActivity.toHexColor(getResources().getColor(R.color.BlackPhoneChromeBrush));
			break;
		case 3:
			backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkBackground));
			foregroundColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkForeground));
			highlightColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkHiLightTextColor));
			chromeColor = MainActivity.toHexColor(getResources().getColor(R.color.PinkPhoneChromeBrush));
			break;
		case 4:
			backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownBackground));
			foregroundColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownForeground));
			highlightColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownHiLightTextColor));
			chromeColor = MainActivity.toHexColor(getResources().getColor(R.color.BrownPhoneChromeBrush));
			break;
		default:
			backgroundColor = MainActivity.toHexColor(getResources().getColor(R.color.Background));
			foregroundColor = MainActivity.toHexColor(getResources().getColor(R.color.Foreground));
			highlightColor = MainActivity.toHexColor(getResources().getColor(R.color.HiLightTextColor));
			chromeColor = MainActivity.toHexColor(getResources().getColor(R.color.PhoneChromeBrush));
			break;
		}

		// Uses the same background as the page body, so the view already matches before the HTML
		// has loaded.
		webView.setBackgroundColor(Color.parseColor(backgroundColor));

		// Runs on the shared thread pool rather than the default serial executor; the raw "param"
		// string is passed unchanged to postData.
		new ReportBinTask().executeOnExecutor(MainActivity.threadPool, intent.getStringExtra("param"));
		MyApplication.logAnalytics(analytics, "Report");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// webView is null when onCreate returned early, so both lifecycle hooks guard it.
		// pauseTimers pauses JavaScript timers for every WebView in the process, and onResume's
		// resumeTimers undoes it.
		if (webView != null) {
			webView.onPause();
			webView.pauseTimers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
			webView.resumeTimers();
		}
	}

	/**
	 * Posts the form fields serialized by the page to report_data, then shows a success or retry
	 * dialog based on the reply text.
	 */
	class ReportSubmitTask extends AsyncTask<String, String, String> {
		final report outer = report.this;
		String lastError = "";

		private ReportSubmitTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// An empty reply counts as a failed connection. It is toasted here, and the empty
				// result then makes onPostExecute close the screen.
				String result = MainActivity.postData("https://pantip.com/forum/topic/report_data", params[0]);
				if (result.equals("")) {
					publishProgress("Connection failed");
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				String error = e.getMessage();
				if (error != null) {
					publishProgress(e.getMessage());
				} else {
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
		protected void onPostExecute(String s) {
			// On an empty result the screen starts finishing, so the isFinishing check below skips
			// both dialogs.
			if (s.equals("")) {
				report.this.finish();
			}

			if (!report.this.isFinishing()) {
				// Success is recognised only by this exact JSON substring in the reply; any other
				// text, including the same JSON with different spacing, shows the retry dialog.
				if (s.contains("{\"report_success\":\"TRUE\"}")) {
					AlertDialog.Builder alert = new AlertDialog.Builder(report.this);
					alert.setMessage("ขอบคุณทุกเหตุผล ทางทีมงานจะตรวจสอบและดำเนินการตามความเหมาะสมค่ะ");
					alert.setCancelable(false);
					alert.setPositiveButton(getString(R.string.txt_ok), new FinishAfterCancelListener(this));
					alert.show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(report.this);
					alert.setMessage("มีข้อผิดพลาดเกิดขึ้นทำให้ไม่สามารถเก็บข้อมูลได้ กรุณาใส่ข้อมูลอีกครั้ง");
					alert.setCancelable(false);
					alert.setPositiveButton(getString(R.string.txt_ok), new ReportCancelListener(this));
					alert.show();
				}
			}
		}
	}

	/**
	 * Fetches the report form HTML from report_bin, wraps it in a themed page with the
	 * form-handling script, and loads that page into webView.
	 */
	private class ReportBinTask extends AsyncTask<String, String, String> {
		/**
		 * Written in doInBackground and read while onPostExecute builds the page script; AsyncTask
		 * makes the background write visible on the UI thread. It stays empty when param has no
		 * match.
		 */
		String topicId = "";

		@Override
		protected void onPreExecute() {
			// The progress indicator stays visible for the whole fetch and is hidden again in
			// onPostExecute.
			report.this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Takes the digits after "topocid=" in param; for example, "topocid=12345&cmt=2"
				// gives "12345". The page script sends that id back with report_bin requests.
				Pattern pattern = Pattern.compile("topocid=(\\d+)");
				Matcher matcher = pattern.matcher(params[0]);
				if (matcher.find()) {
					topicId = matcher.group(1);
				}
				String result = MainActivity.postData("https://pantip.com/forum/topic/report_bin", params[0]);
				if (result.equals("")) {
					publishProgress("Connection failed");
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				String error = e.getMessage();
				if (error != null) {
					publishProgress(e.getMessage());
				} else {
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
		protected void onPostExecute(String s) {
			report.this.findViewById(R.id.progress).setVisibility(View.GONE);
			// An empty reply means the failure was already toasted in doInBackground, and the
			// screen starts closing.
			if (s.equals("")) {
				report.this.finish();
			}

			// Wraps the server's report form in a themed page whose script sends the form back through the "Android" interface
			String html = "<!DOCTYPE html>" + 
					"<html>" + 
					"<head>" + 
					"<base href=\"https://pantip.com\"/>" + 
					"<script src=\"file:///android_asset/java/jquery-1.11.1.min.js\"></script>" + 
					"<script>$(document).ready(function()" + 
					"{" + 
					"  $.reportTopic.reportSend();" + 
					"  $.reportTopic.reportCancel();" + 
					"  $.reportTopic.reportTypeRule();" + 
					"  $.reportTopic.otherDetail();" + 
					"  $.reportTopic.reportConfirm();" + 
					"});" + 
					"(function($)" + 
					"{" + 
					"    $.reportTopic = {};" + 
					"  $.reportTopic.reportSend = function()" + 
					"  {" + 
					"    $(document).on('click', '.icon.icon-reportbin', function(){" + 
					"      var windowHeight = getsize_window();" + 
					"      var newHeight = 0;" + 
					"      var margin = 0;" + 
					"      newHeight = windowHeight-20;" + 
					"      var cmt = $(this).data('cmt');" + 
					"      var cmtno = $(this).data('cmtno');" + 
					"      var topocid = '" + topicId + "';" + 
					"      $.ajax({" + 
					"        type: 'POST'," + 
					"        url: '/forum/topic/report_bin'," + 
					"        data: {" + 
					"          topocid: topocid," + 
					"          cmt: cmt," + 
					"          cmtno: cmtno" + 
					"        }," + 
					"        success: function(result){" + 
					"          alert(result);" + 
					"        }" + 
					"      });" + 
					"    });" + 
					"  };" + 
					"  $.reportTopic.reportCancel = function()" + 
					"  {" + 
					"    $(document).on('click', '#report_cancel', function(){" + 
					"      Android.result('cancel');" + 
					"      " + 
					"      return false;" + 
					"    });" + 
					"  };" + 
					"  $.reportTopic.reportTypeRule = function()" + 
					"  {" + 
					"    $(document).on('click', 'input:radio[name=report_type_rule]:checked', function(){" + 
					"      $('.callback-status').hide();" + 
					"      if($(this).val() == 'other')" + 
					"      {" + 
					"        if(!$('#other_detail').val())" + 
					"        {" + 
					"          $('#error_other_detail').html('กรุณาระบุเหตุผลที่ต้องการให้ทีมงานลบข้อความนี้');" + 
					"          $('#other_detail').focus()" + 
					"        }" + 
					"        else" + 
					"        {" + 
					"          $('#error_other_detail').html('');" + 
					"        }" + 
					"      }" + 
					"      else" + 
					"      {" + 
					"        $('#error_other_detail').html('');" + 
					"      }" + 
					"    });" + 
					"  };" + 
					"  $.reportTopic.otherDetail = function()" + 
					"  {" + 
					"    $(document).on('keyup', '#other_detail', function(){" + 
					"      var rule = $('input:radio[name=report_type_rule]:checked').val();" + 
					"      if($(this).val() && rule == 'other')" + 
					"      {" + 
					"        $('#error_other_detail').html('');" + 
					"      }" + 
					"      else if(!$(this).val() && rule == 'other')" + 
					"      {" + 
					"        $('#error_other_detail').html('กรุณาระบุเหตุผลที่ต้องการให้ทีมงานลบข้อความนี้');" + 
					"      }" + 
					"    });" + 
					"  };" + 
					"  $.reportTopic.reportConfirm = function()" + 
					"  {" + 
					"    $(document).on('click', '#report_confirm', function(){" + 
					"      var checkVal = true;" + 
					"      $('#error_other_detail').html('');" + 
					"      $('#error_report_email').html('');" + 
					"      var rule = $('input:radio[name=report_type_rule]:checked').val();" + 
					"      if(!$('#other_detail').val() && rule == 'other')" + 
					"      {" + 
					"        $('#error_other_detail').html('กรุณาระบุเหตุผลที่ต้องการให้ทีมงานลบข้อความนี้');" + 
					"        $('#other_detail').focus();" + 
					"        checkVal = false;" + 
					"      }" + 
					"      else if($('#report_email').val() == '')" + 
					"      {" + 
					"        $('#error_report_email').html('<p class=\"small-txt error-txt\">กรุณากรอกอีเมล</p>');" + 
					"        $('#report_email').focus();" + 
					"        checkVal = false;" + 
					"      }" + 
					"      else if(!checkEmail($('#report_email').val()))" + 
					"      {" + 
					"        $('#error_report_email').html('<p class=\"small-txt error-txt\">กรุณากรอกอีเมลให้ถูกต้อง</p>');" + 
					"        $('#report_email').focus();" + 
					"        checkVal = false;" + 
					"      }" + 
					"      else if(!rule)" + 
					"      {" + 
					"        $('.callback-status')" + 
					"        .css('display', '')" + 
					"        .html('กรุณาเลือกเหตุผลที่ต้องการแจ้งด้วยค่ะ');" + 
					"        checkVal = false;" + 
					"      }" + 
					"      if(checkVal == true)" + 
					"      {" + 
					"        var formD = $('#report_form').serialize();" + 
					"        var arrD = formD.split('&');" + 
					"        Android.result(formD);" + 
					"        return false;" + 
					"      }" + 
					"      else" + 
					"      {" + 
					"          return false;" + 
					"      }" + 
					"    });" + 
					"  };" + 
					"  function checkEmail(str_email)" + 
					"  {" + 
					"    var filter = /^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$/;" + 
					"    if (!filter.test(str_email))" + 
					"    {" + 
					"      return false;" + 
					"    }" + 
					"    else" + 
					"    {" + 
					"      return true;" + 
					"    }" + 
					"  }" + 
					"})(jQuery);" + 
					"</script>" + 
					"<style type=\"text/css\">" + 
					"html{" + 
					"       -ms-text-size-adjust: none;" + 
					"}" + 
					"a:link {color: " + highlightColor + "; text-decoration: none}" + 
					"a:visited {color: " + highlightColor + "; text-decoration: none}" + 
					"body{" + 
					"    background: " + backgroundColor + ";" + 
					"    color: " + foregroundColor + ";" + 
					"    font-size: " + MainActivity.getFontSizeText() + "%;" + 
					"    padding: 10px;" + 
					"}" + 
					".sub-title {" + 
					"  color: " + highlightColor + " !important;" + 
					"}" + 
					".radio, .dev-report-type, .report-type {" + 
					"    width: 0.8em;" + 
					"    height: 0.8em;" + 
					"    margin-right: 0.5em;" + 
					"}" + 
					".input-line {" + 
					"  margin-bottom: 7px;" + 
					"}" + 
					".input-line.last-input-line {" + 
					"  margin-bottom: 0px;" + 
					"}" + 
					".input-line label {" + 
					"  float: left;" + 
					"  padding-top: 3px;" + 
					"  width: 80px;" + 
					"  text-align: right;" + 
					"  color: " + foregroundColor + ";" + 
					"    margin-right: 5px;" + 
					"}" + 
					".input-line.input-alignleft label {" + 
					"  text-align: left;" + 
					"}" + 
					".input-container {" + 
					"  margin-left: 10px;" + 
					"}" + 
					".input-line.no-label .input-container {" + 
					"  margin-left: 0px;" + 
					"}" + 
					".input-container p {" + 
					"  line-height: 1.25em;" + 
					"  margin-bottom: 5px;" + 
					"}" + 
					".input-container p.plain-value {" + 
					"  position: relative;" + 
					"  top: 3px;" + 
					"  margin-left: 5px;" + 
					"}" + 
					".input-container input.text {" + 
					"  width: 150px;" + 
					"    font-size: 1em;" + 
					"    padding: 5px;" + 
					"}" + 
					".input-container input.right-space {" + 
					"  width: 80px;" + 
					"}" + 
					"textarea {" + 
					"    font-size: 1em;" + 
					"  width: 90%;" + 
					"  height: 3em;" + 
					"}" + 
					".input-container textarea.fullwidth {" + 
					"  width: 99%;" + 
					"}" + 
					".input-container .checkbox-label {" + 
					"  float: none;" + 
					"  width: auto;" + 
					"  text-align: left;" + 
					"  padding: 0;" + 
					"}" + 
					".floatnone {" + 
					"  float: none !important;" + 
					"}" + 
					".callback-status {" + 
					"  background: " + highlightColor + ";" + 
					"  border: dotted 1px #ffffff;" + 
					"  text-align: center;" + 
					"  color: #FFFFFF;" + 
					"  font-size: 1em;" + 
					"  border-radius: 3px;" + 
					"    padding-bottom: 5px;" + 
					"    padding-bottom: 7px;" + 
					"    margin-top: 10px;" + 
					"}" + 
					".button-container {" + 
					"    padding: 10px 0px 3px 0px;" + 
					"    margin-top: 10px;" + 
					"}" + 
					".button {" + 
					"    text-emphasis: none;" + 
					"    display: inline-block;" + 
					"    vertical-align: middle;" + 
					"    background: " + chromeColor + ";" + 
					"    border: #ffffff solid 1px;" + 
					"    padding: 10px;" + 
					"    text-decoration: none;" + 
					"}" + 
					".error-txt {" + 
					"  color: #ffa200 !important;" + 
					"}" + 
					".button em{" + 
					"    font-style: normal;" + 
					"}" + 
					"</style>" + 
					"</head>" + 
					"<body>" + s.replaceAll("style=\"height:100px;width:410px;\"", "") + "</body>" + 
					"</html>";

			// The server's fixed height:100px;width:410px inline style was stripped before
			// embedding, so the form follows the page width. Relative URLs in the fetched form
			// resolve against the site base, while jQuery comes from the app's assets. The confirm
			// handler checks, in order, a reason for "other", a non-empty email, the email format,
			// and a chosen rule, and shows only the first failure. When every check passes it
			// sends the serialized form to result().
			webView.loadDataWithBaseURL("http://pantip.com", html, "text/html", "UTF-8", "");
		}
	}

	public class WebAppInterface {
		Context context;

		WebAppInterface(Context c) {
			context = c;
		}

		/**
		 * The WebView calls this on its own background thread rather than the UI thread. The
		 * string "cancel" closes the screen; any other string is treated as the serialized form
		 * (name=value pairs joined by &) and submitted as it is.
		 */
		@JavascriptInterface
		public void result(String data) {
			if (data.equals("cancel")) {
				report.this.finish();
			} else {
				try {
					// Failures when starting the task, such as the executor rejecting the
					// submission, are only logged, so the page stays as it was.
					new ReportSubmitTask().executeOnExecutor(MainActivity.threadPool, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Assigned only after onCreate passes its network and "param" checks; null otherwise.
	 */
	WebView webView;
	/**
	 * The four color fields are hex strings chosen from the theme in onCreate and spliced into the
	 * page CSS. highlightColor colors links, sub-titles and the status banner, and chromeColor
	 * fills the buttons.
	 */
	String backgroundColor;
	String foregroundColor;
	String highlightColor;
	String chromeColor;
}
