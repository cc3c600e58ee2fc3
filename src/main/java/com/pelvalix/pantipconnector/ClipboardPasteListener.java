/*
 * Click handler that adds a converted link to the end of the message box. If the URL field is
 * empty, the clipboard text is run through the host's toBbcodeTag and appended. If the field has
 * text, that text is converted instead, and an empty conversion result shows an invalid-URL toast.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

class ClipboardPasteListener implements View.OnClickListener {

    final MainActivity.VideoClipFragment host;

    ClipboardPasteListener(MainActivity.VideoClipFragment host) {
        this.host = host;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        TextView messages = host.getActivity().findViewById(R.id.tb_messages);
        try {
            // An empty URL field is the only case in which the clipboard is read. An empty
            // clipboard or an empty conversion falls through to the check below, which then does
            // nothing because the field is still empty.
            if (host.urlField.getText().toString().equals("")) {
                ClipboardManager clipboard = (ClipboardManager) host.getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                String pastedText = clipboard.getText().toString();
                if (!pastedText.equals("")) {
                    pastedText = host.toBbcodeTag(pastedText);
                    if (!pastedText.equals("")) {
                        messages.setText(messages.getText() + pastedText);
                        return;
                    }
                }
            }

            if (!host.urlField.getText().toString().equals("")) {
                String url = host.toBbcodeTag(host.urlField.getText().toString());
                // An empty string from toBbcodeTag counts as a rejected URL, so nothing is
                // appended.
                if (url.equals("")) {
                    MyApplication.showShortToast(host.getActivity().getString(R.string.txt_invalid_url));
                    return;
                }
                messages.setText(messages.getText() + url);
            }
        } catch (Exception ex) {
            // Any exception is printed and the message box is left as it was.
            ex.printStackTrace();
        }
    }
}
