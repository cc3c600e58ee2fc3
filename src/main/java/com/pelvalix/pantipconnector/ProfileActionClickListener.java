package com.pelvalix.pantipconnector;

import android.view.View;

// Start the image dialog task with the given values
class ProfileActionClickListener implements View.OnClickListener {
    final Profile.ProfileInfoFragment profile;
    final String secondArgument;
    final String thirdArgument;
    final String tagUrl;

    ProfileActionClickListener(Profile.ProfileInfoFragment fragment, String tagUrl, String secondArgument, String thirdArgument) {
        this.profile = fragment;
        this.tagUrl = tagUrl;
        this.secondArgument = secondArgument;
        this.thirdArgument = thirdArgument;
    }

    @Override
    public void onClick(View v) {
        // A new task is made per click because an AsyncTask runs only once; the arguments go in
        // the order tagUrl, secondArgument, thirdArgument.
        new MainActivity.ImageDialogTask(profile.getActivity()).execute(new String[]{tagUrl, secondArgument, thirdArgument});
    }
}
