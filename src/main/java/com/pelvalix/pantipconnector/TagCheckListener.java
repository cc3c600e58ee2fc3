package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CheckBox;

class TagCheckListener implements View.OnClickListener {
    final MainActivity.GalleryFragment hostGalleryFragment;

    TagCheckListener(MainActivity.GalleryFragment hostGalleryFragment) {
        this.hostGalleryFragment = hostGalleryFragment;
    }

    /**
     * The view's tag holds the tag string. Checking adds it to the selection and unchecking
     * removes it. The tag must be non-null.
     */
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        String tagString = v.getTag().toString();
        if (cb.isChecked()) {
            hostGalleryFragment.addSelection(tagString);
        } else {
            hostGalleryFragment.removeSelection(tagString);
        }
    }
}
