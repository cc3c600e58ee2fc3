package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Wraps the stored url in a view intent and hands it to fragment.startActivity.
 */
class OpenUrlClickListener implements View.OnClickListener {
    final Profile.ProfileInfoFragment fragment;
    final String url;

    OpenUrlClickListener(Profile.ProfileInfoFragment sourceFragment, String url) {
        this.fragment = sourceFragment;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.startActivity(intent);
    }
}
