package com.pelvalix.pantipconnector;

import android.view.View;

// Start the image dialog task with the given values
class ProfileActionClickListener implements View.OnClickListener {
    final Profile.ProfileInfoFragment infoTabFragment;
    final String stickerAlt;
    final String stickerTitle;
    final String stickerImageUrl;

    ProfileActionClickListener(Profile.ProfileInfoFragment fragment, String stickerImageUrl, String stickerAlt, String stickerTitle) {
        this.infoTabFragment = fragment;
        this.stickerImageUrl = stickerImageUrl;
        this.stickerAlt = stickerAlt;
        this.stickerTitle = stickerTitle;
    }

    @Override
    public void onClick(View v) {
        // A new task is made per click because an AsyncTask runs only once; the arguments go in
        // the order stickerImageUrl, stickerAlt, stickerTitle.
        new MainActivity.ImageDialogTask(infoTabFragment.getActivity()).execute(stickerImageUrl, stickerAlt, stickerTitle);
    }
}
