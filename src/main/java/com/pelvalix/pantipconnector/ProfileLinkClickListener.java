package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

// คลิกลิงค์เพื่อเปิดไป Browser อื่น / Click link to open another browser
class ProfileLinkClickListener implements View.OnClickListener {
    final Profile.ProfileInfoFragment infoTabFragment;
    final String url;

    ProfileLinkClickListener(Profile.ProfileInfoFragment fragment, String link) {
        this.infoTabFragment = fragment;
        url = link;
    }

    @Override
    public void onClick(View v) {
        // Wraps url in an ACTION_VIEW intent so the system picks an app for it, then hands it to
        // infoTabFragment.startActivity.
        infoTabFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
