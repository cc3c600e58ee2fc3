package com.pelvalix.pantipconnector;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Display extends android.support.v7.app.m
		implements ObservableScrollViewCallbacks {
	static String editIconHtml = " <img class=\"img-bookmark\" src=\"file:///android_asset/Edit-black.png\" />";
	static String editButtonHtml = " <img class=\"img-button\" src=\"file:///android_asset/Message-Edit.png\" />";
	static String imgSmileTag = " <img class=\"img-button\" src=\"file:///android_asset/smile.png\" />";
	ObservableWebView webView;
	View adsContainer;
	ViewGroup appBar;
	View appBarLayout;
	View appBar2;
	mEditText commentEditText;
	View contentView;
	String topicId;
	AlertDialog emotionDialog;
	String pageType;
	String cacheKey;
	String cacheRoot;
	Boolean hasCommentLink;
	Boolean forceRefresh;
	private int lastScrollY;

	JSONArray parseEmotionList(String currentEmotion) {
		JSONArray emotionListJSON = new JSONArray();
		String[] eList = currentEmotion.split(", ");

		for (int i = 0; i < eList.length; i++) {
			Pattern authorPattern = Pattern.compile("<a href=\"/profile/(\\d+)\">(.*?)</a>&nbsp;(.*)", 32);
			Matcher m = authorPattern.matcher(eList[i]);
			if (m.find()) {
				JSONObject j = new JSONObject();
				try {
					j.put("mid", m.group(1));
					j.put("name", m.group(2));
					j.put("emotion", m.group(3));
					emotionListJSON.put(j);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return emotionListJSON;
	}

	void loadTopic()
	{
		if ((this.forceRefresh.booleanValue()) || (this.cacheKey.equals(""))) {
			if (this.cacheRoot.equals("")) {
				if (!this.topicId.equals("")) {
					this.cacheRoot = ("https://pantip.com/topic/" + this.topicId);
				}
			}

			new Display.HeaderLoader().execute(new String[] { this.cacheRoot + this.pageType });
		} else if (this.hasCommentLink.booleanValue()) {
			renderPage2();
		} else {
			loadCurrentPage();
		}
	}

	void setInputEnabled(boolean enable)
	{
		this.commentEditText.setEnabled(enable);
	}

	void toggleEmotionDialog(final int action)
	{
		if (action == 0) {
			if (this.emotionDialog == null) {
				AlertDialog.Builder dialogBuilder;
				if (MyApplication.isCustomTheme())
				{
					dialogBuilder = new AlertDialog.Builder(new a.b.h.g.d_2(this, R.style.MyDialogLight));
				}
				else
				{
					dialogBuilder = new AlertDialog.Builder(new a.b.h.g.d_2(this, R.style.MyDialog));
				}

				View view = getLayoutInflater().inflate(R.layout.dialog_emotion, null);
				this.emotionDialog = dialogBuilder.create();
				this.emotionDialog.setView(view, 0, 0, 0, 0);
			}
			this.emotionDialog.show();
			return;
		}

		this.emotionDialog.dismiss();
	}

	void setBottomBarVisibility(int status)
	{
		this.appBarLayout.setVisibility(status);

		if (status == View.GONE) {
			if (this.appBar.getVisibility() == View.GONE) {
				showBottomBar();
			}

			if (this.adsContainer.getVisibility() == View.GONE) {
				this.adsContainer.setVisibility(0);
			}

			if (this.appBar2.getVisibility() == View.VISIBLE)
				this.appBar2.setVisibility(View.GONE);
		}
		else
		{
			if (this.appBar.getVisibility() == View.VISIBLE) {
				hideBottomBar();
			}

			if (this.adsContainer.getVisibility() == View.VISIBLE) {
				this.adsContainer.setVisibility(View.GONE);
			}

			if (this.appBar2.getVisibility() == View.GONE) {
				this.appBar2.setVisibility(View.VISIBLE);
			}

			// Offer to restore an unsent message saved for this topic
			if (this.commentEditText.getText().toString().equals("")) {
				Cursor cursor = MyApplication.database.rawQuery("SELECT message FROM log_table WHERE topic_id = ?",
						new String[] { this.topicId });
				try
				{
					String message;
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						message = cursor.getString(0);

						if (message == null) return;
						if (message.equals("")) return;

						if (!isFinishing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("คุณมีข้อความค้างอยู่");
							builder.setMessage(message);
							builder.setCancelable(false);

							builder.setPositiveButton("ใช้ข้อความนี้",
									new UseDraftListener(this, message));

							builder.setNegativeButton("ลบข้อความนี้ทิ้ง",
									new DiscardDraftListener(this));

							builder.show();
						}
					}
				}
				finally {
					if (cursor != null)
						cursor.close();
				}
				return;
			}
		}
	}

	private void insertFormatTag(String text) {
		String mess = this.commentEditText.getText().toString();
		int start = Math.min(this.commentEditText.getSelectionStart(), this.commentEditText.getSelectionEnd());
		int end = Math.max(this.commentEditText.getSelectionStart(), this.commentEditText.getSelectionEnd());
		String selectedText = mess.substring(start, end);
		this.commentEditText.setText(mess.substring(0, start) + "[" + text + "]" + selectedText + "[/" + text + "]" + mess.substring(end));
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
	{
		float translation = ScrollUtils.getFloat(-scrollY, -this.contentView.getHeight(), 0.0F);
		b.d.c.b_2.a(this.contentView).a();
		b.d.c.a_2.a(this.contentView, translation);
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState)
	{
		if (MyApplication.preferences.getBoolean("auto_hide_bar", false)) {
			if (this.webView.getCurrentScrollY() > this.lastScrollY && this.appBar.getVisibility() == View.VISIBLE) {
				hideBottomBar();
			} else if (this.webView.getCurrentScrollY() < this.lastScrollY && this.appBar.getVisibility() == View.GONE) {
				showBottomBar();
			}
		}
	}

	void setBackIcon(ImageView backIcon, int mode) {
		backIcon.setImageResource(mode == 1 ? R.drawable.arrow_back : R.drawable.home);
	}

	String buildEmotionHtml(JSONArray currentEmotion, String moreLabel)
	{
		String html = "";
		for (Integer i = Integer.valueOf(0); i.intValue() < currentEmotion.length();
				i = Integer.valueOf(i.intValue() + 1)) {
			try {
				JSONObject eObj = currentEmotion.getJSONObject(i.intValue());
				if (i.intValue() > 0) {
					html = html + ", ";
				}
				html = html + "<span class=\"author\" id=\"" + eObj.getString("mid") + "\">" + eObj.getString("name") + "</span>&nbsp;" + eObj.getString("emotion");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!moreLabel.equals("")) {
			return html + " (+" + moreLabel + " more...)";
		}

		return html;
	}

	public void setBookmarkButtonVisibility(int visibility)
	{
		final View v = findViewById(R.id.appbar_bookmark_botton);
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
			if (visibility == 0) {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.abc_slide_in_bottom);
				anim.setInterpolator(this, android.R.anim.overshoot_interpolator);
				v.startAnimation(anim);
			} else {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.abc_slide_out_bottom);
				anim.setInterpolator(this, android.R.anim.anticipate_interpolator);
				v.startAnimation(anim);
			}
		}
	}
}
