package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CompoundButton;

class TtsSubCommentCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Display display;

    TtsSubCommentCheckListener(Display this_) {
        this.display = this_;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Saved at once. The extra save task runs only when auto_save_settings is on, and the
        // dialog hides either way.
        MyApplication.settingsEditor.putBoolean("tts_read_sub_comment", b);
        MyApplication.settingsEditor.apply();

        if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
            new MyApplication.SaveSpoilSettingsTask().executeOnExecutor(MainActivity.threadPool);
        }
        this.display.setDialogVisible(View.GONE);
    }
}
