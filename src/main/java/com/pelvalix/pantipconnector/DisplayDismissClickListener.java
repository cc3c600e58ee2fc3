package com.pelvalix.pantipconnector;

import android.os.Build;
import android.view.View;

class DisplayDismissClickListener implements View.OnClickListener {
    final Display.CacheDownloadTask popup;

    DisplayDismissClickListener(Display.CacheDownloadTask this_) {
        this.popup = this_;
    }

    @Override
    public void onClick(View v) {
        // When dated, the whole Display finishes, animated on API 21+. Otherwise only the dialog
        // closes.
        if (this.popup.dated) {
            if (Build.VERSION.SDK_INT >= 21)
                this.popup.display.finishAfterTransition();
            else this.popup.display.finish();
        } else this.popup.dialog.dismiss();
    }

}
