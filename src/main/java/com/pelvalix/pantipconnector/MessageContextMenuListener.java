/*
 * Builds the delete entry in the message list's context menu, labelled with the pressed message's
 * subject; the menu group is 0 for the inbox and 1 otherwise.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

/*** Listener for delete menu for inbox and outbox
 */
class MessageContextMenuListener implements View.OnCreateContextMenuListener {
    final Message.MessageListFragment owner;
    MessageContextMenuListener(Message.MessageListFragment owner){
        this.owner = owner;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int mailboxGroup = owner.mailboxType == "in" ? 0 : 1;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        try{
            // The list position is one above the index into messages, so position 1 reads the
            // first message.
            JSONObject message = owner.messages.getJSONObject(info.position - 1);
            String subject = message.getString("subject");
            //skip the placeholder entry of an empty list
            if(!subject.equals("ไม่มี"))
                menu.add(mailboxGroup, info.position, 0, owner.getString(R.string.txt_delete) + " \"" + subject + "\"");
        }
        catch(Exception ex){
            // Any lookup failure, such as a missing subject, is reported through showError, and
            // the menu gets no entry.
            MyApplication.showError(ex, "065");
        }
    }
}
