package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

class InsertTagClickListener implements View.OnClickListener {
    final MainActivity.ToyFragment toyFragment;

    public InsertTagClickListener(MainActivity.ToyFragment toyFragment2) {
        this.toyFragment = toyFragment2;
    }

    public void onClick(View v) {
        MyApplication.noOpView(v);
        String tag = (String) v.getTag();
        EditText tb = (EditText) this.toyFragment.getActivity().findViewById(R.id.tb_messages);
        // The clicked view's tag string is inserted at the cursor position of tb_messages.
        tb.getText().insert(tb.getSelectionStart(), tag);
    }
}
