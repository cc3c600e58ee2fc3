/*
 * Opens the Display activity for a tapped row of History's filtered topic list, passing the row's
 * topic id and name with a shared-element transition from the row and its title view.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.AdapterView;

class HistoryItemClickListener implements AdapterView.OnItemClickListener {

	final History history;

	HistoryItemClickListener(History history) {
		this.history = history;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Does nothing when History's intent carries isfinish set to true.
			if(history.getIntent().hasExtra("isfinish")&&history.getIntent().getBooleanExtra("isfinish", false))return;
			Intent historyIntent=new Intent(history.getApplication(),Display.class);
			
			String topicString=history.filteredTopics.getJSONObject(position).getString("topic_id");
			// A row with an empty topic_id opens nothing. Failures such as an out-of-range
			// position or a missing key are reported with code "058".
			if(topicString.equals(""))return;
			historyIntent.putExtra("topic_id", topicString);
			historyIntent.putExtra("title", history.filteredTopics.getJSONObject(position).getString("topic_name"));
			ActivityOptionsCompat options=ActivityOptionsCompat.makeSceneTransitionAnimation(history, android.support.v4.util.Pair.create(view, "transition_background"),android.support.v4.util.Pair.create(view.findViewById(R.id.club_name), "transition_title"));
			MyApplication.startActivityRespectingAnimation(history, historyIntent,options.toBundle());
		} catch (Exception e) {
			MyApplication.showError(e,"058");
		}
	}
}
