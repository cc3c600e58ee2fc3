package com.pelvalix.pantipconnector;

import android.os.Build;
import android.view.View;

class DisplayCloseClickListener implements View.OnClickListener {
    final Display.CacheDownloadTask popup;

    DisplayCloseClickListener(Display.CacheDownloadTask this_) {
        this.popup = this_;
    }

    @Override
    public void onClick(View view) {
        // Opens the Google cache page before closing anything.
        MyApplication.openInGoogleCache(popup.display, popup.cacheId);
        // When dated, the whole Display finishes; otherwise only the dialog closes.
        // finishAfterTransition needs API 21.
        if (this.popup.dated) {
            if (Build.VERSION.SDK_INT >= 21)
                this.popup.display.finishAfterTransition();
            else this.popup.display.finish();
        } else this.popup.dialog.dismiss();
    }
}
