package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.CompoundButton;

class ShowSpoilCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Display display;

    ShowSpoilCheckListener(Display this_) {
        this.display = this_;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        MyApplication.settingsEditor.putBoolean("show_spoil", b);
        MyApplication.settingsEditor.apply();

        // Follows the TTS toggles: save, run SaveSpoilSettingsTask only when auto_save_settings is
        // on, then hide the dialog.
        if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
            new MyApplication.SaveSpoilSettingsTask().executeOnExecutor(MainActivity.threadPool);
        }
        this.display.setDialogVisible(View.GONE);
    }
}
