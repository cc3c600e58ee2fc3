/*
 * Dialog button handler that deletes one message: it reads the id from the "$oid" field inside the
 * JSON "id" object and runs Message's delete task on the shared thread pool.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

import org.json.JSONObject;

class DeleteMessageListener implements DialogInterface.OnClickListener {
    final Message message;
    final JSONObject json;

    DeleteMessageListener(Message message, JSONObject json) {
        this.message = message;
        this.json = json;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            message.new DeleteMessageTask().executeOnExecutor(MainActivity.threadPool, json.getJSONObject("id").getString("$oid"));
        } catch (Exception e) {
            // A missing "id" or "$oid" key lands here too and is reported with tag "DELETE_MSG";
            // the dialog is cancelled either way.
            MyApplication.showError(e, "DELETE_MSG");
        }
        dialog.cancel();
    }
}
