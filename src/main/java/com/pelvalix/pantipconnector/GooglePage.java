/*
 * Signs the user in with a Google account inside a WebView, then links that account through the
 * pantip.com login endpoints. onCreate clears cookies and loads the OAuth authorization page with
 * JavaScript enabled and a bridge registered under the name HtmlViewer. Page HTML handed to that
 * bridge is searched for an access token, and a found token starts LoginTokenTask on
 * MainActivity's shared thread pool. The task checks the token with Google's tokeninfo endpoint,
 * posts the account to the member check and login endpoints, and saves profile details to the
 * shared settings. It reports back with a message string: only the exact text "Login success"
 * closes the page with a toast, and any other text is shown in a dialog.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Logs in with a Google account through OAuth, then connects that account to Pantip
 */
public class GooglePage extends android.support.v7.app.AppCompatActivity {

	/**
	 * Assigned in onCreate only after the network check passes, so it stays null when the activity
	 * finishes early; onPause and onResume test for that.
	 */
	WebView webView;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.applyTheme(this);

		MyApplication.createSwipeBack(this, R.layout.activity_google_page);

		if (!MainActivity.checkNetworkConnectionWithActivity((Activity) this)){
			finish();
			return;
		}

		GooglePageWebViewClient webViewClient = new GooglePageWebViewClient(this);

		// remove all cookie so that no account is selected
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();

		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new GooglePageChromeClient(this));
		// JavaScript on the loaded pages can call JsLoginBridge methods through the object name
		// HtmlViewer.
		webView.addJavascriptInterface(new JsLoginBridge(this), "HtmlViewer");
		webView.loadUrl("https://accounts.google.com/o/oauth2/auth?client_id=YOUR_CLIENT_ID&scope=email%20profile&include_granted_scopes=true&redirect_uri=postmessage&origin=http%3A%2F%2Fpantip.com&response_type=token&");
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webView != null) {
			webView.onPause();
			// pauseTimers pauses JavaScript timers for every WebView in the process, not just this
			// one, so it is paired with resumeTimers in onResume.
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

	class JsLoginBridge {
		private Context mContext;

		JsLoginBridge(Context c){
			this.mContext = c;
		}

		/**
		 * Receives the page HTML from JavaScript and looks for the access token in it
		 */
		@JavascriptInterface
		public void showHTML(String html) {
			// The lazy match stops at the first escaped ampersand, e.g.
			// "access_token=abc&amp;token_type=x" yields "abc". A token not followed by "&amp" is
			// not found.
			Pattern p = Pattern.compile("access_token=(.*?)&amp");
			Matcher m = p.matcher(html);
			// Only the first match is used; group 1 holds the text between "access_token=" and the
			// next "&amp".
			if (m.find()) {
				new LoginTokenTask().executeOnExecutor(MainActivity.threadPool, m.group(1));
			} else {
				// With no token, the page closes only when the user denied access; any other HTML
				// is ignored and the login page stays open.
				if (html.contains("error=access_denied")) {
					finish();
				}
			}
		}
	}

	/**
	 * Verify token with google server. Allow pantip to connect (by
	 * /login/oauth_login).
	 */
	class LoginTokenTask extends AsyncTask<String, String, String> {
		final GooglePage googlePage = GooglePage.this;

		@Override
		protected String doInBackground(String... googleToken) {

			// Every exit returns a message string instead of throwing: "Login success" on success,
			// otherwise text for the error dialog; exceptions become their message or "Unknown
			// error".
			try {
				String url = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token="
						+ googleToken[0];
				String tokenInfoReply = MainActivity.fetchUrl(url);
				// An empty reply from fetchUrl is reported as a connection failure.
				if (tokenInfoReply.equals("")) {
					return "Connection failed";
				}

				JSONObject googleJSON = new JSONObject(tokenInfoReply);
				String user_id = googleJSON.getString("user_id");
				String email = googleJSON.getString("email");

				// Form body with bracketed keys v[id], v[email], v[link] and v[type], written as
				// %5B and %5D; only the email goes through URLEncoder, and the same body is sent
				// to both endpoints.
				String uri = "v%5Bid%5D=" + user_id + "&v%5Bemail%5D=" + URLEncoder.encode(email, "UTF-8") + "&v%5Blink%5D=https%3A%2F%2Fplus.google.com%2F" + user_id + "&v%5Btype%5D=google";

				String memberCheckReply = MainActivity.postData("https://pantip.com/login/check_is_member", uri);

				// Accepts "true" with at most one trailing newline; any other reply means the
				// account is not a member.
				if (memberCheckReply.matches("^true\n?$")) {
					String response = MainActivity.postData("https://pantip.com/login/oauth_login", uri);

					// Checked as text before parsing because when display_avatar is false it is
					// not an object, and getJSONObject below would throw.
					if (response.contains("\"display_avatar\":false")) {
						return "Account นี้ล็อกอินไม่ได้ คาดว่าเป็นบั๊กของทางพันทิป โปรดทดลองกับทางเว็บพันทิปโดยตรง";
					} else {
						JSONObject oauthLoginReply = new JSONObject(response);

						if (oauthLoginReply.has("ck") && oauthLoginReply.getBoolean("ck")) { // login succeeded
							JSONObject avatar = oauthLoginReply.getJSONObject("display_avatar");
							MyApplication.settingsEditor.putString("username", avatar.getString("name"));
							MyApplication.settingsEditor.putString("user_id", avatar.getString("mid"));

							JSONObject img = avatar.getJSONObject("avatar");

							// Picks the largest non-null image URL: large, then medium, then
							// small, else an empty string.
							String profileImageText = "";
							if (!img.isNull("large")) {
								profileImageText = img.getString("large");
							} else if (!img.isNull("medium")) {
								profileImageText = img.getString("medium");
							} else if (!img.isNull("small")) {
								profileImageText = img.getString("small");
							}

							MyApplication.settingsEditor.putString("profile_image", profileImageText);
							MyApplication.settingsEditor.putBoolean("is_login", true);
							MyApplication.settingsEditor.apply();
							MainActivity.needsRefresh = true;

							return "Login success";
						} else if (oauthLoginReply.has("error_message")) {
							return oauthLoginReply.getString("error_message");
						} else {
							// getInt throws when email_matching is absent, so that case ends in
							// the catch and returns the JSON error text.
							if (oauthLoginReply.getInt("email_matching") == 1) {
								String msg_not_logged = "Email: %s\nนามแฝง: %s\n\nคุณมีบัญชีผู้ใช้ใน pantip.com แล้ว " +
										"โปรดตั้งรหัสผ่านกับ Pantip กลับเข้า Pantip connector เพื่อ login ใหม่อีกครั้ง";
								return String.format(msg_not_logged, email, oauthLoginReply.getString("nickname"));
							}
							// Something has gone wrong
							return GooglePage.this.getResources().getString(R.string.txt_login_failed);
						}
					}
				} else {
					return "Google account นี้ยังไม่ได้เป็นสมาชิกพันทิป";
				}
			} catch (Exception e) {
				e.printStackTrace();
				String error = e.getMessage();
				if (error != null) {
					return error;
				} else {
					return "Unknown error";
				}
			}

		}

		@Override
		protected void onProgressUpdate(String... msg) {
			MyApplication.showShortToast(msg[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// This literal must equal the one returned by doInBackground, since it is the only
			// success signal between the two methods.
			if (result.equals("Login success")) {
				Toast.makeText(getApplication(), "Login success", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			AlertDialog.Builder b = new AlertDialog.Builder(GooglePage.this);
			// Html.fromHtml strips markup and decodes entities in server messages so the dialog
			// shows plain text.
			b.setMessage(Html.fromHtml(result).toString());
			// Not cancelable, so the dialog can only be left through its OK button, handled by
			// ExitDialogListener.
			b.setCancelable(false);
			b.setPositiveButton(GooglePage.this.getResources().getString(
					R.string.txt_ok), new ExitDialogListener(this));
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.show();

		}
	}	
}
