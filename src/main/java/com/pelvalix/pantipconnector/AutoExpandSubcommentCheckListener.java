package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CompoundButton;

class AutoExpandSubcommentCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Display display;

    AutoExpandSubcommentCheckListener(Display display) {
        this.display = display;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved at once and read when the sub-comments are next rendered. The dialog hides either
        // way.
        MyApplication.settingsEditor.putBoolean("auto_expand_subcomment", isChecked);
        MyApplication.settingsEditor.apply();

        if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
            new MyApplication.SaveSpoilSettingsTask().executeOnExecutor(MainActivity.threadPool);
        }
        this.display.setDialogVisible(View.GONE);
    }
}
