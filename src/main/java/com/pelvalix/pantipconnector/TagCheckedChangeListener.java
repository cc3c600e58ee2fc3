/*
 * Moves a tag CheckBox between the static new2.tagsContainer and new2.selectedTagsContainer as it
 * is checked or unchecked. Checking is refused once five tags are already selected.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

final class TagCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final CheckBox checkBox;
    final Context context;

    TagCheckedChangeListener(Context context, CheckBox checkBox) {
        this.context = context;
        this.checkBox = checkBox;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The number of children in selectedTagsContainer is the selected-tag count; when it
            // is already 5, a sixth check is refused with a toast.
            if (new2.selectedTagsContainer.getChildCount() >= 5) {
                Toast.makeText(this.context, "เลือกได้ไม่เกิน 5 tag", Toast.LENGTH_SHORT).show();
                this.checkBox.setChecked(false);
                return;
            }
            // The box must leave its current parent before addView to the other container, because
            // a view can have only one parent.
            new2.tagsContainer.removeView(this.checkBox);
            new2.selectedTagsContainer.addView(this.checkBox);
            return;
        }
        new2.selectedTagsContainer.removeView(this.checkBox);
        new2.tagsContainer.addView(this.checkBox);
    }
}
