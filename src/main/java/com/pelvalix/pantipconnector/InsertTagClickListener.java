/*
 * Click handler for emoticon views. It inserts the clicked view's string tag at the cursor of the
 * tb_messages field in the fragment's activity.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

class InsertTagClickListener implements View.OnClickListener {
    final MainActivity.EmoticonGroupFragment emoticonPage;

    public InsertTagClickListener(MainActivity.EmoticonGroupFragment emoticonPage) {
        this.emoticonPage = emoticonPage;
    }

    public void onClick(View v) {
        MyApplication.animateClickedView(v);
        // The view's tag must be a String, or the cast throws.
        String tag = (String) v.getTag();
        EditText composerField = this.emoticonPage.getActivity().findViewById(R.id.tb_messages);
        // The tag is inserted at the selection start; a selected range is not replaced, and the
        // tag goes in front of it.
        composerField.getText().insert(composerField.getSelectionStart(), tag);
    }
}
