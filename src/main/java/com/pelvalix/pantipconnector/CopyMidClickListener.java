package com.pelvalix.pantipconnector;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

/**
 * Copies the string under "mid" from fragment.getArguments() to the clipboard. The same value is repeated in
 * the toast.
 */
class CopyMidClickListener implements View.OnClickListener {
    final Profile.ProfileInfoFragment fragment;

    CopyMidClickListener(Profile.ProfileInfoFragment sourceFragment) {
        this.fragment = sourceFragment;
    }

    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(fragment.getArguments().getString("mid"));
        Toast.makeText(fragment.getActivity(), "\"" + fragment.getArguments().getString("mid") + "\" คัดลอกใส่ clipboard แล้ว", Toast.LENGTH_SHORT).show();
    }
}
