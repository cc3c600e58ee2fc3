/*
 * On a click, inserts the clicked view's tag text into the tb_messages field of the
 * PhotoPageTask's activity, at the cursor.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

class InventoryPhotoClickListener implements View.OnClickListener {
    final MainActivity.ImageInventoryFragment.PhotoPageTask photoPageTask;

    InventoryPhotoClickListener(MainActivity.ImageInventoryFragment.PhotoPageTask photoPageTask) {
        this.photoPageTask = photoPageTask;
    }

    @Override
    public void onClick(View v) {
        // The view's tag must be a String, or this cast throws ClassCastException.
        String tag = (String) v.getTag();
        EditText editText = photoPageTask.activity.findViewById(R.id.tb_messages);
        int start = editText.getSelectionStart();
        // insert adds text at the selection start and never replaces selected text.
        editText.getText().insert(start, tag);
    }
}
