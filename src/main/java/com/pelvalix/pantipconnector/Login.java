/*
 * Signs a user in with username and password by posting a URL-encoded form, and opens separate
 * Facebook and Google sign-in screens. onClick_do_login builds the body, and LoginTask clears
 * cookies and posts it off the UI thread. It then hands the HTML reply to handleLoginResponse. On
 * success the account details go to settings and the screen finishes. On failure the page may
 * trigger CaptchaFetchTask, which shows the captcha views and sets captchaId so the next login
 * attempt must carry the captcha answer.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends AppCompatActivity
{
	String username, password;
	ProgressBar progressBar;
	Button loginButton;
	TextView captchaText;
	EditText captchaInput;
	ImageView captchaImage;
	/**
	 * Empty means no captcha is pending. CaptchaFetchTask sets it, and handleLoginResponse empties
	 * it after every login reply.
	 */
	String captchaId = "";
	private FirebaseAnalytics analytics;
	/**
	 * Set in onCreate and handed to MainActivity.onActivityFinished by finish.
	 */
	private AppCompatActivity activity;
	
	public void onClick_do_login(View v)
	{
		username = ((EditText)findViewById(R.id.username)).getText().toString();
		password = ((EditText)findViewById(R.id.password)).getText().toString();

		if(username.equals("") || password.equals(""))
		{
			MyApplication.showMessage("คุณยังไม่ได้ใส่ username/password");
			return;
		}
		
		captchaInput = (EditText)findViewById(R.id.capcha_id);
		String captcha_value = captchaInput.getText().toString();
		try
		{
			// The doubled %% prints a literal %, so member%5Bemail%5D is the encoded
			// member[email]. Both values are URL-encoded as UTF-8, so for example "a b&c" becomes
			// "a+b%26c" and cannot split a field.
			String login_data = String.format("member%%5Bemail%%5D=%s&member%%5Bcrypted_password%%5D=%s&persistent%%5Bremember%%5D=1&action=login&redirect=",
											  URLEncoder.encode(username,"UTF-8"),
											  URLEncoder.encode(password,"UTF-8"));
			// A captcha id is only set after the server asked for a captcha
			if(!captchaId.equals(""))
			{
				// With a captcha pending, an empty answer stops here before any request is sent.
				if(captcha_value.equals(""))
				{
					MyApplication.showMessage("คุณยังไม่ได้ใส่ข้อความจากภาพ");
					return;
				}
				else
				{
					login_data += String.format("&cid=%s&captcha_word=%s",
												captchaId,
												URLEncoder.encode(captcha_value,"UTF-8"));
				}
			}
			new LoginTask(login_data).execute("https://pantip.com/login/authentication");
		}
		catch(Exception e)
		{
			// Only the stack trace is printed here; no request is started and the user sees no
			// message.
			e.printStackTrace();
		}
	}
	
	public void onClick_facebook_login(View v)
	{
		Intent i = new Intent(getApplication(), FacebookPage.class);
		startActivity(i);
	}
	
	public void onClick_google_login(View v)
	{
		Intent i = new Intent(getApplication(), GooglePage.class);
		startActivity(i);
	}
	
	/**
	 * onPreExecute disables the button and shows progress, and onPostExecute restores both. Every
	 * outcome, including "" after a failure, then reaches handleLoginResponse.
	 */
	private class LoginTask extends AsyncTask<String, String, String>
	{
		protected String postBody;

		@Override
		protected void onPreExecute(){
			loginButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		private LoginTask(String postBody)
		{
			super();
			this.postBody = postBody;
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				{
					// The shared cookie store is emptied before each post.
					MyApplication.cookieManager.getCookieStore().removeAll();
				}
				String result = MainActivity.requestPage(params[0], postBody);
				// An empty reply is reported here but still returned, so handleLoginResponse also
				// shows its own no-reply message.
				if(result.equals(""))
				{
					publishProgress("Connection failed");
				}
				return result;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				String msg = e.getMessage();
				if(msg != null)
				{
					publishProgress(msg);
				}
				else
				{
					// When the exception has no message, toString() still gives at least its class
					// name.
					publishProgress(e.toString());
				}
				return "";
			}
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			// Runs on the UI thread, so text published from doInBackground can be shown directly.
			MyApplication.showMessage(progress[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			loginButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			handleLoginResponse(result);
		}
	}
	
	/**
	 * Fetches the captcha form with an empty body. On a non-empty reply it reveals the captcha
	 * views, loads the image and stores the cid for the next login.
	 */
	private class CaptchaFetchTask extends AsyncTask<String, String, String>
	{
		public CaptchaFetchTask() {}

		@Override
		protected void onPreExecute(){
			loginButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				String result = MainActivity.requestPage("https://pantip.com/login/captcha_form", "");
				if(result.equals(""))
				{
					publishProgress("Connection failed");
				}
				return result;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				String msg = e.getMessage();
				if(msg != null)
				{
					publishProgress(msg);
				}
				else
				{
					// When the exception has no message, LoginTask shows toString(), while this
					// task shows the localized unknown-error text.
					publishProgress(getString(R.string.txt_unknown_error));
				}
				return "";
			}
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			MyApplication.showMessage(progress[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			loginButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			if(result.equals(""))
				return;
			
			try
			{
				// The views appear before parsing. If neither pattern matches, the fields show but
				// captchaId stays empty, and onClick_do_login will not require an answer.
				captchaText.setVisibility(View.VISIBLE);
				captchaInput.setVisibility(View.VISIBLE);
				captchaImage.setVisibility(View.VISIBLE);
				// The lazy group stops at the first quote followed by " border". For example,
				// src="/c/x.png" border gives /c/x.png.
				Pattern captchaImagePattern = Pattern.compile("src=\"(.*?)\" border");
				Matcher captchaImageMatcher = captchaImagePattern.matcher(result);
				if(captchaImageMatcher.find())
				{
					new MainActivity.SampledImageTask(captchaImage, getApplicationContext()).execute(captchaImageMatcher.group(1));
				}
				
				Pattern captchaIdPattern = Pattern.compile("id=\"cid\" value=\"(\\S+)\"");
				Matcher captchaIdMatcher = captchaIdPattern.matcher(result);
				if(captchaIdMatcher.find())
				{
					captchaId = captchaIdMatcher.group(1);
				}
			}
			catch(Exception e)
			{
				MyApplication.reportError(e, "063");
			}
		}
	}
	
	/**
	 * The captcha UI is reset first on every reply, so a captcha is shown again only if this reply
	 * starts a new CaptchaFetchTask.
	 */
	void handleLoginResponse(String result)
	{
		captchaText.setVisibility(View.GONE);
		captchaInput.setVisibility(View.GONE);
		captchaInput.setText("");
		captchaImage.setVisibility(View.GONE);
		captchaId = "";
		
		try
		{
			// An empty reply, from a failed post, also clears cookies and ends here.
			if(result.equals(""))
			{
				MyApplication.showMessage("Server ไม่ตอบกลับ โปรดลองใหม่");
				MyApplication.cookieManager.getCookieStore().removeAll();
				return;
			}
			// The account menu of a logged-in page holds the avatar, user name and profile id
			Pattern accountMenuPattern = Pattern.compile(
														"<a href=\"javascript:void\\(0\\);\" id=\"menu-bar-btn\"><img src=\"(.*?)\" class=\"mini-avatar\" title=\"(.*?)\" />บัญชีผู้ใช้&nbsp;<small>&#9660;</small></a>\n" +
														"\t*<div class=\"sub-menu right-side menu-bar\" >\n" +
														"\t*<ul class=\"sub-menu-list\" style=\"width:180px;\">\n" +
														"\t*<li>\n" +
														"\t*<a href=\"/profile/(\\d+)\">");
			
			Matcher accountMenuMatcher = accountMenuPattern.matcher(result);
			// Success means the logged-in account menu was found. Group 1 is the avatar src, group
			// 2 the title used as user name, and group 3 the digits of the profile path.
			if(accountMenuMatcher.find())
			{
				String imgUrl = accountMenuMatcher.group(1);
				// The default avatar becomes an absolute 128x128 URL. Any other URL is rewritten,
				// so ".../ab_s.jpg" becomes ".../ab_l.jpg" and "...22x22.png" becomes
				// "...128x128.png".
				if(imgUrl.equals("/images/unknown-avatar-22x22.png"))
					imgUrl = "https://pantip.com/images/unknown-avatar-128x128.png";
				else
					imgUrl = imgUrl.replaceAll("_s\\.","_l.").replace("22x22.png", "128x128.png");
				
				{
					Bundle params = new Bundle();
					params.putString("method", "pantip");
					params.putString("success", "success");
					analytics.logEvent("login", params);
				}
				
				MyApplication.settingsEditor.putString("username", accountMenuMatcher.group(2));
				MyApplication.settingsEditor.putString("user_id", accountMenuMatcher.group(3));
				MyApplication.settingsEditor.putString("profile_image", imgUrl);
				MyApplication.settingsEditor.putBoolean("is_login", true);
				// apply() writes the settings asynchronously. The is_login flag set here makes a
				// later onResume finish this screen.
				MyApplication.settingsEditor.apply();
				
				// Both flags are set before finish so they are in place when
				// MainActivity.onActivityFinished runs.
				MainActivity.needsRefresh = true;
				MyApplication.loginJustSucceeded = true;
				finish();
			}
			else
			{
				{
					Bundle params = new Bundle();
					params.putString("method", "pantip");
					params.putString("success", "failed");
					analytics.logEvent("login", params);
				}
				
				// Runs on MainActivity.threadPool, not the default executor that LoginTask uses.
				// The error parsing below goes on while the captcha loads.
				if(result.contains("url: '/login/captcha_form',"))
				{
					new CaptchaFetchTask().executeOnExecutor(MainActivity.threadPool);
				}
				String errorMessage = "";
				// DOTALL lets an error span lines. Each non-empty error is joined with a blank
				// line, and the substring drops the final "\n\n". For example, errors A and B give
				// "A\n\nB\n\n", which becomes "A\n\nB".
				Pattern loginErrorPattern = Pattern.compile("<p class=\"error-txt small-txt\">\n?(.*?)\t*</p>", Pattern.DOTALL);
				Matcher loginErrorPatternMatcher = loginErrorPattern.matcher(result);
				while(loginErrorPatternMatcher.find())
				{
					if(!loginErrorPatternMatcher.group(1).equals(""))
						errorMessage += loginErrorPatternMatcher.group(1) + "\n\n";
				}
				if(!errorMessage.equals(""))
				{
					MyApplication.showMessage(Html.fromHtml(errorMessage.substring(0,errorMessage.length()-2)).toString());
				}
			}
		}
		catch(Exception e)
		{
			MyApplication.reportError(e, "062");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				finishAfterTransition();
			}
			else
			{
				finish();
			}
		}
		// Falls through to the superclass for every item, including home after the activity has
		// started finishing.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainActivity.prepareActivity(this);
		activity = this;

		analytics = FirebaseAnalytics.getInstance(this);
		
		MyApplication.setActivityLayout(this, R.layout.activity_login);

		progressBar = (ProgressBar)findViewById(R.id.progress);
		loginButton = (Button)findViewById(R.id.btn_login);

		Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		LayoutInflater actionBarInflater = LayoutInflater.from(this);
		View customActionBarView = actionBarInflater.inflate(R.layout.actionbar_left, (ViewGroup)findViewById(R.id.tool_bar), false);
		TextView title = (TextView)customActionBarView.findViewById(R.id.title);
		ImageView iconView = (ImageView)customActionBarView.findViewById(R.id.icon);
		title.setText(getString(R.string.title_activity_login));
		iconView.setImageResource(R.drawable.button_logout);
		iconView.setColorFilter(MainActivity.themeHighlightColor);
		actionBar.setCustomView(customActionBarView, params);
		// After setCustomView the toolbar is the custom view's parent, and zero insets let the
		// view fill its full width.
		Toolbar parent = (Toolbar)customActionBarView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		// captchaInput is not bound here. onClick_do_login binds it before any LoginTask, so
		// handleLoginResponse can use it.
		captchaText = (TextView)findViewById(R.id.capcha_text);
		captchaImage = (ImageView)findViewById(R.id.capcha_image);
		// When this returns early, the views above stay bound but the login-screen flag and the screen log
		// are skipped.
		if(!MainActivity.isActivityReady((Activity)this))
			return;
		MyApplication.loginScreenShown = true;
		MyApplication.logScreen(analytics, "Login");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		MyApplication.applyConfiguration(newConfig, getWindow());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A stored login finishes the screen at once. Otherwise cookies are cleared each time it
		// resumes.
		if(MyApplication.settings.getBoolean("is_login", false))
		{
			finish();
		}
		else
		{
			{
				MyApplication.cookieManager.getCookieStore().removeAll();
			}
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Every finish path, including a successful login and onResume, notifies MainActivity
		// through here.
		MainActivity.onActivityFinished(activity, false);
	}
}
