package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Topic screen that shows posts in an ObservableWebView and posts, edits and votes on comments.
 * The inner tasks read and write this activity's fields directly, so their callbacks change the
 * state shared with the page.
 */
public class Display extends android.support.v7.app.m implements ObservableScrollViewCallbacks {
	View inputPanel;
	String authorName;
	String authorAvatar;
	ObservableWebView webView;
	boolean hasVoted;
	String textColor;
	String topicType;
	String topicId;
	JSONObject pageCache;
	Integer currentPage2;
	ProgressBar progressBar;
	TextView editLabel;
	String editCommentNo;
	String replyId;
	String imageUrl;
	String commentNo;
	Boolean forceRefresh;
	Boolean isLiked;
	Boolean bookmarked;
	mEditText commentEditText;
	String commentAnchor;
	String commentsHtml;
	boolean editing;
	static String editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
	
	/**
	 * Second step of posting: it receives the rendered text from PreviewCommentTask and saves it.
	 * The save goes to save_reply when bookmarked is set and to save_comment otherwise.
	 */
	class PostCommentTask extends AsyncTask<String, String, String> {
		String message;
		String body;
		  
	    PostCommentTask(String message, String body) {
	    	this.message = message;
	    	this.body = body;
	    	// The constructor touches a view, so the task must be created on the UI thread.
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	    
	    protected String doInBackground(String... urls) {
	        try {
	        	// body arrives already URL-encoded from PreviewCommentTask, so only message is
	        	// encoded here. When bookmarked is set, authorName is put in front of the form
	        	// fields.
	        	final String postBody = (bookmarked ? authorName : "") + "msg%5Braw%5D=" + body + "&msg%5Bdisp%5D=" + URLEncoder.encode(message) + "&type=" + topicType + "&topic_id=" + topicId;
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/save_" + (bookmarked ? "reply" : "comment"), postBody);
	        	// An empty string is the failure signal. Errors reach the user through
	        	// publishProgress because only onProgressUpdate runs on the UI thread.
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("E006" + values[0]);
	    }
	    
	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	    	// Input is re-enabled before the empty-result check, so a failed request does not
	    	// leave the editor locked.
	    	setInputEnabled(true);
	        if (result.equals("")) return;
	        try {
	        	JSONObject json = new JSONObject(result);
	        	if (json.has("status") && json.getString("status").equals("success")) {
					// Shrinks the input panel back to its default height only when it was
					// expanded.
					if (inputPanel.getLayoutParams().height == MyApplication.inputPanelExpandedHeight) inputPanel.getLayoutParams().height = MyApplication.inputPanelDefaultHeight;
		        	setBottomBarVisibility(View.GONE);
		        	commentEditText.setText("");
		        	updateLogMessage("");
		        	commentsHtml = "";
		        	bookmarked = false;
		        	// Sets the anchor to the new comment so the reload can go to it.
		        	setCurrentComment("comment" + json.getString("comment_no"));
		        	// Drops the cached copy of the current page so loadTopic fetches it again and
		        	// the new comment shows.
		        	pageCache.remove(String.valueOf(currentPage2));
		        	loadTopic();
		        	// The auto_follow_topic2 setting doubles as the follow type. 0 turns
		        	// auto-follow off.
		        	if (MyApplication.settings.getInt("auto_follow_topic2", 0) > 0) {
						new FollowTopicTask(MyApplication.settings.getInt("auto_follow_topic2", 0)).execute();
		        	}
		        } else if (json.has("error") && json.has("error_message")) {
		        	final String msg = json.getString("error_message");
		        	if (msg.contains("")) {
				    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(Display.this);
				    	alertDialog.setMessage(Html.fromHtml(msg).toString());
		        		alertDialog.setNeutralButton("\u0e2a\u0e21\u0e31\u0e04\u0e23 SMS", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
					        	Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					        	smsIntent.putExtra("sms_body","register");
					        	smsIntent.putExtra("address", "4788454");
					        	smsIntent.setType("vnd.android-dir/mms-sms");
					            startActivity(smsIntent);
		        			}
		        		});
		        		alertDialog.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        			}
		        		});
		        		alertDialog.show();
		        	} else MainActivity.showAlertDialog("ERROR", Html.fromHtml(msg).toString(), Display.this);	
		        } else if (json.has("reload")) {
					Toast.makeText(getApplication(), getString(R.string.txt_force_reload_post), Toast.LENGTH_SHORT).show();
	        	}
	        	else Toast.makeText(getApplication(), "Unknown error", Toast.LENGTH_SHORT).show();

	        } catch (Exception e) {
	        	MyApplication.showError(e, "047");
	        }
	    }
	}
	
	class FollowTopicTask extends AsyncTask<String, String, String> {
		
		int followType;
		  
	    FollowTopicTask(int followType) {
	    	this.followType = followType;
	    }
	    
	    protected String doInBackground(String... urls) {
	        try {
	        	String result;
	        	// followType 0 unfollows the topic. Any other value is sent as follow_type to
	        	// set_follow.
	        	if (followType == 0) result = MainActivity.postData("https://pantip.com/notifications/notifications/unfollow_topic?time=0.8682667593254201", "topic_id=" + topicId);
	        	else result = MainActivity.postData("https://pantip.com/forum/topic/set_follow", "follow_type=" + followType + "&c_no=0&topic_id=" + topicId);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("E006" + values[0]);
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {}
	}
	
	private class PreviewCommentTask extends AsyncTask<String, String, String> {
		String postBody;
	    Activity activity;
	    String encodedText;
	    
	    PreviewCommentTask(Activity activity) {
	    	this.activity = activity;
	    }
	    
	    /**
	     * First step of posting: the server renders the raw text, and its "disp" field is what
	     * PostCommentTask saves.
	     */
	    protected String doInBackground(String... urls) {
	        try {
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/preview_comment", postBody);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("P001 " + values[0]);
	    }
	    
	    protected void onPreExecute() {
	    	final String rawText = String.valueOf(commentEditText.getText());
	    	prepareText(rawText);
	    	// The stored signature is appended after a blank line. With no signature set, the text
	    	// still ends in two newlines.
	    	encodedText = URLEncoder.encode(rawText + "\n\n" + MyApplication.settings.getString("signature", ""));
        	postBody = "msg%5Braw%5D=" + encodedText;
	    }

	    protected void onPostExecute(String result) {
	        if (result.equals("")) return;
	        try {
	        	// A "[]" body means the preview failed and is shown as an error toast.
	        	if (!result.equals("[]")) {
		        	JSONObject json = new JSONObject(result);
		        	// Input stays disabled while the comment is being saved
		        	new PostCommentTask(json.getString("disp"), encodedText).execute();
		        	return;
	        	} else Toast.makeText(getApplication(), "\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14", Toast.LENGTH_LONG).show();
	        } catch (Exception e) {
	        	MyApplication.showError(e, "046");
	        }
	        // Reached only when the preview failed, so no save task is running.
	        setInputEnabled(true);
	    }

	}

	class LoadCommentInfoTask extends AsyncTask<String, String, String> {
		String requestBody;
	    Activity activity;

	    LoadCommentInfoTask(Activity activity) {
	    	this.activity = activity;
	    	progressBar.setVisibility(View.VISIBLE);
	    }

	    protected String doInBackground(String... urls) {
	        try {
	        	// replyId "0" marks a top-level comment. Any other value targets a reply.
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/get_" + (replyId.equals("0") ? "comment" : "reply") + "_info", requestBody);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
    	    MyApplication.shortToast.setText(values[0]);
			MyApplication.shortToast.show();
	    }

	    @Override
	    protected void onPreExecute() {
	    	setInputEnabled(false);
        	// %% produces a literal percent, so %%5B becomes %5B, and %1$s repeats the type.
        	// Example: with replyId "0" and imageUrl "0" the body has type_edit=comment and
        	// url=%2Fforum%2Ftopic%2Fget_comment_info, with no rp_id or rp_no. cid is taken from
        	// authorAvatar.
        	requestBody = String.format("type_edit=%1$s&sendEdit%%5Burl%%5D=%%2Fforum%%2Ftopic%%2Fedit_%1$s_preview_and_update&preview%%5Bpreview_tmpl%%5D=%%23edit-%1$s-preview-tmpl&preview%%5Burl%%5D=%%2Fforum%%2Ftopic%%2Fedit_%1$s_preview&preview%%5BsendEditPreviewing%%5D%%5Burl%%5D=%%2Fforum%%2Ftopic%%2Fedit_%1$s_update&topic_id=%2$s&redirect_no=%3$s&cid=%4$s%5$s%6$s&url=%%2Fforum%%2Ftopic%%2Fget_%1$s_info", 
        			replyId.equals("0") ? "comment" : "reply", topicId, commentNo, authorAvatar, replyId.equals("0") ? "" : ("&rp_id=" + replyId), !imageUrl.equals("0") ? ("&rp_no=" + imageUrl) : "");
	    }

	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	        if (result.equals("")) return;
	    	try {
	            TextView appbar2PostText = (TextView) findViewById(R.id.appbar2_post_text);
	        	JSONObject json = new JSONObject(result);
	        	if (json.has("error_msg")) Toast.makeText(getApplication(), json.getString("error_msg"), Toast.LENGTH_LONG).show();
	        	else if (json.has("error_message")) Toast.makeText(getApplication(), json.getString("error_message"), Toast.LENGTH_LONG).show();
	        	else if (json.has("item")) {
	        		json = json.getJSONObject("item");
	        		if (json.has("raw_message")) {
	        			commentEditText.setText(echo(json.getString("raw_message")));
	        			appbar2PostText.setText(getString(R.string.txt_edit_submit));
	        			// Puts the screen in edit mode. EditPreviewTask clears the flag when it
	        			// finishes.
	        			editing = true;
	        			editLabel.setText(getString(R.string.txt_edit_comment) + " " + commentNo);
	        			setBottomBarVisibility(View.VISIBLE);
	        		} else Toast.makeText(getApplication(), "\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14 E0441", Toast.LENGTH_LONG).show();
	        	}
	        } catch (Exception e) {
	        	MyApplication.showError(e, "044");
	        }
	        setInputEnabled(true);
	    }
	}

	private class EditPreviewTask extends AsyncTask<String, String, String> {
		String requestBody;
	    Activity activity;

	    EditPreviewTask(Activity activity) {
	    	this.activity = activity;
	    	progressBar.setVisibility(View.VISIBLE);
	    }

	    protected String doInBackground(String... urls) {
	        try {
	        	String result = MainActivity.postData("https://pantip.com/forum/topic/edit_" + (replyId.equals("0") ? "comment" : "reply") + "_preview_and_update", requestBody);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }

	    protected void onPreExecute() {
	    	setInputEnabled(false);
	    	final String rawText = String.valueOf(commentEditText.getText());
	    	prepareText(rawText);
        	// Same cid, rp_id and rp_no rules as LoadCommentInfoTask, plus the edited text and
        	// editCommentNo.
        	requestBody = "raw=" + URLEncoder.encode(rawText) +
        		"&cid=" + authorAvatar + (replyId.equals("0") ? "" : ("&rp_id=" + replyId)) + (!imageUrl.equals("0") ? ("&rp_no=" + imageUrl) : "") + 
        		"&topic_id=" + topicId + "&comment_no=" + editCommentNo;
	    }

	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	    	setInputEnabled(true);
	        if (result.equals("")) return;
	        try {
	        	// Edit mode is left as soon as any response arrives, even one that later fails to
	        	// parse.
	        	setBottomBarVisibility(View.GONE);
	        	editing = false;
	        	// The response may start with an HTML preview before the JSON object
	        	result = result.replace("\n", "").replace("\r", "").replaceAll("^<div .*</div>\\{", "{");
	        	JSONObject json = new JSONObject(result);
	        	commentEditText.setText("");
	        	updateLogMessage("");
	        	if (json.has("success")) {
					if (inputPanel.getLayoutParams().height == MyApplication.inputPanelExpandedHeight) inputPanel.getLayoutParams().height = MyApplication.inputPanelDefaultHeight;
		        	commentsHtml = "";
		        	bookmarked = false;
		        	// The anchor is set to the edited comment so the reload returns to it.
		        	commentAnchor = "comment" + commentNo;
		        	pageCache.remove(String.valueOf(currentPage2));
		        	loadTopic();
	        	}
	        	else {
		        	if (json.has("error_msg")) {
		        		Toast.makeText(getApplication(), json.getString("error_msg"), Toast.LENGTH_LONG).show();
		        	}
		        	if (json.has("error_message")) {
		        		Toast.makeText(getApplication(), json.getString("error_message"), Toast.LENGTH_LONG).show();
		        	}
	        	}
	        } catch (Exception e) {
	        	MyApplication.showError(e, "045");
	        }
	    }
	
	}

	class FetchTask extends AsyncTask<String, String, String> {
		
	    FetchTask() {
	    	progressBar.setVisibility(View.VISIBLE);
	    }
	    
	    String voteRequest = "";
	    
	    protected String doInBackground(String... urls) {
	        try {
	        	// The request is kept so onPostExecute can work out which element the vote
	        	// targeted.
	        	voteRequest = urls[0];
	        	String result = MainActivity.postData("https://pantip.com/vote1/cal_like?t=" + MainActivity.generateUniqueId(), urls[0]);
	        	if (result.equals("")) publishProgress("Connection failed");
	        	return result;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	String msg = e.getMessage();
	        	if (msg != null)
	        		publishProgress(msg);
	        	else
	                publishProgress("Connection failed");
	        }
	        return "";
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) {
	    	MyApplication.showShortToast("E005" + values[0]);
	    }
	    
	    protected void onPostExecute(String result) {
	    	progressBar.setVisibility(View.GONE);
	        if (result.equals("")) return;
	    	// This local shadows the activity's commentNo field, which stays unchanged here.
	    	String commentNo = "";
	        try {
	        	JSONObject json = new JSONObject(result);
	        	if (json.has("error")) {
					String msg = Html.fromHtml(json.getString("error_message")).toString();
					// When the error text contains this exact phrase, an account-switch dialog is
					// offered. Any other error gets a plain alert.
					if (msg.contains("\u0e0a\u0e37\u0e48\u0e2d\u0e1a\u0e31\u0e0d\u0e0a\u0e35\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e17\u0e33\u0e01\u0e32\u0e23\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e15\u0e31\u0e27\u0e15\u0e19")) {
						MyApplication.showSwitchAccountDialog(Display.this, msg + "\n\n\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19 account \u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48");
					}
					else MainActivity.showAlertDialog("Error", msg, Display.this);
	        	}
	        	else if (json.getBoolean("vote_success")) {
	        		// Work out which element id the vote belongs to: reply, comment or topic
	        		Matcher matcher = Pattern.compile(".*cid=(\\d+).*").matcher(voteRequest);
	        		if (matcher.find()) {
		        		Matcher matcher2 = Pattern.compile(".*rp_no=(\\d+).*").matcher(voteRequest);
		        		// Reply ids join cid and rp_no: cid=123 with rp_no=4 gives "1234". A cid
		        		// without rp_no leaves the id empty.
		        		if (matcher2.find()) commentNo = matcher.group(1) + matcher2.group(1);
	        		} else {
	        			matcher = Pattern.compile(".*comment_id=(\\d+).*").matcher(voteRequest);
		        		if (matcher.find()) {
		        			commentNo = matcher.group(1);
		        		} else {
		        			matcher = Pattern.compile(".*topic_id=(\\d+).*").matcher(voteRequest);
			        		if (matcher.find()) commentNo = matcher.group(1);
			        		// Only a topic vote updates hasVoted and forces a refresh.
			        		if (json.getInt("active") == 1) hasVoted = true;
		        			else hasVoted = false;
			        		forceRefresh = true;
		        		}
	        		}
	        		// The cached page is dropped only when no forced refresh is set.
	        		if (!forceRefresh) pageCache.remove(String.valueOf(currentPage2));
	        		MainActivity.showDialog("Vote", Html.fromHtml(json.getString("vote_message")).toString(), Display.this);
	        		int p = json.getInt("p");
	        		// A count of zero or less shows 0 in the theme text colour. Otherwise the
	        		// count shows in orange, e.g. p=5 on "1234" injects <font
	        		// color="#FF6600">5</font> into vote1234.
	        		if (p <= 0) webView.loadUrl(String.format("javascript:inject_vote('vote%s', '&nbsp;<font color=\"" + textColor + "\">0</font>');", commentNo));
	        		else webView.loadUrl(String.format("javascript:inject_vote('vote%s', '&nbsp;<font color=\"#FF6600\">%s</font>');", commentNo, p));
	        		// The two branches pass the same pairs in swapped order. Each result therefore
	        		// flips the link between status=1 and status=-1, and the icon between gray and
	        		// orange.
	        		if (json.getInt("active") == 1) {
		        		webView.loadUrl(String.format("javascript:inject_href('votea%s', 'status=1', 'status=-1');", commentNo));
		        		webView.loadUrl(String.format("javascript:inject_src('voteimg%s', '%s', 'orange');", commentNo, "gray"));
	        		}
	        		else {
		        		webView.loadUrl(String.format("javascript:inject_href('votea%s', 'status=-1', 'status=1');", commentNo));
		        		webView.loadUrl(String.format("javascript:inject_src('voteimg%s', 'orange', '%s');", commentNo, "gray"));
	        		}
	        	}
	        	else MyApplication.showShortToast("\u0e42\u0e2b\u0e27\u0e15 error");
	        } catch (Exception e) {
	        	MyApplication.showError(e, "043");
	        }
	    }
	}

	
}
