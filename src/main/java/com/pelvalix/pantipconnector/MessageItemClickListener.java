/*
 * Opens a private message from the mailbox list. The tapped row's JSON entry supplies the message
 * id and subject, and MessageDisplay is started with the tapped row shared as
 * "transition_background" in the scene transition.
 */
package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class MessageItemClickListener implements AdapterView.OnItemClickListener {
    final Message.MessageListFragment mailboxFragment;

    MessageItemClickListener(Message.MessageListFragment parentList) {
        mailboxFragment = parentList;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int p, long l) {
        // Click positions run one ahead of indexes in mailboxFragment.messages: p = 3 reads entry 2.
        int position = p - 1;
        try {
            // Entries without an "id" key are skipped, so tapping such a row does nothing.
            if (mailboxFragment.messages.getJSONObject(position).has("id")) {

                Intent intent = new Intent(mailboxFragment.getActivity(), MessageDisplay.class);
                // The id is itself an object; only its "$oid" string is passed on as message_id.
                intent.putExtra("message_id", mailboxFragment.messages.getJSONObject(position).getJSONObject("id").getString("$oid"));
                intent.putExtra("message_name", mailboxFragment.messages.getJSONObject(position).getString("subject"));

                android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                        mailboxFragment.getActivity(),
                        android.support.v4.util.Pair.create(view, "transition_background")
                );

                MyApplication.startActivityRespectingAnimation(mailboxFragment.getActivity(), intent, options.toBundle());
            }
        } catch (Exception e) {
            // Any JSON or index failure, including p = 0 reading index -1, is reported through
            // showError under code "064".
            MyApplication.showError(e, "064");
        }
    }
}
