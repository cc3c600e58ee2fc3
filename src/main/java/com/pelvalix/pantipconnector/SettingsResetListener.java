package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SettingsResetListener implements DialogInterface.OnClickListener {

    final Settings settings;

    SettingsResetListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        settings.new ClearOfflineCacheTask().executeOnExecutor(MainActivity.threadPool, new String[0]);
        dialog.cancel();
    }
}
