/*
 * On confirm, builds the POST body for Display's VoteTask from voteText and starts it. A comment
 * vote matched by the pattern becomes form fields and sets the comment anchor to return to.
 * Anything else is sent as a topic vote whose status toggles on hasVoted, with a forced refresh
 * and an empty anchor.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VoteConfirmListener implements DialogInterface.OnClickListener {
	
	final String voteText;
	final DisplayWebViewClient owner;
    
    VoteConfirmListener(DisplayWebViewClient owner, String voteText) {
    	this.owner = owner;
		this.voteText = voteText;
	}
	
	public void onClick(DialogInterface dialog, int which) {

    	// All seven fields must appear in this order, with these exact separators, for find to
    	// match.
    	Matcher m1 = Pattern.compile("ref_comment=(\\S+)&id=(\\d+)&rid=(\\d+)&no=(\\d+)"
				+ "&vote_type=(\\S+)&vote_status=(\\S+)&comment_no=(\\d+)")
						.matcher(voteText);
		String type, id, no, reply_id, reply_no, vote_type, vote_status, comment_no;

		String postData;

		if (m1.find()) {
			/*
			 * 1 = ref_comment
			 * 2 = id
			 * 3 = rid
			 * 4 = no
			 * 5 = vote_type
			 * 6 = vote_status
			 * 7 = comment_no
			 */

			type = m1.group(3).equals("0") ? "comment_id" : "cid";
			id = m1.group(2);
			vote_status = m1.group(6);
			vote_type = m1.group(5);
			// A rid of "0" means a plain comment, keyed comment_id with empty reply fields;
			// otherwise the key is cid and rp_id and rp_no are appended.
			if (!m1.group(3).equals("0")) {
				reply_id = m1.group(3);
				reply_no = m1.group(4);
			} else {
				reply_id = reply_no = "";
			}
			comment_no = m1.group(7);
			// The anchor is ref_comment alone when no is "0", otherwise ref_comment-no; e.g.
			// ref_comment=12 and no=3 give "12-3".
			no = m1.group(4).equals("0") ? m1.group(1) : m1.group(1) + "-" + m1.group(4);

			owner.display.commentAnchor = no;

			postData = String.format("%s=%s&vote_status=%s&vote_type=%s%s&topic_id=%s"
						+ "&comment_no=%s", type, id, vote_status, vote_type,
							reply_id.equals("") ? "" : "&rp_id="+reply_id + "&rp_no="+reply_no,
				owner.display.topicId, comment_no);

		} else {
			owner.display.forceRefresh = true;
			// vote_status is -1 when the topic is already voted, otherwise 1.
			postData = "topic_id=" + owner.display.topicId 
					+ "&vote_status=" + (owner.display.hasVoted ? -1 : 1) + "&vote_type=" + 1;
			owner.display.commentAnchor = "";

		}

		owner.display.new VoteTask().execute(postData);
		
        dialog.cancel();
	}
}
