/*
 * Makes the speech listener's button invisible. SpeechProgressListener posts this through
 * runOnUiThread, so the view changes on the UI thread.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class HideViewRunnable implements Runnable {
    final SpeechProgressListener speechCallback;

    HideViewRunnable(SpeechProgressListener speechCallback) {
        this.speechCallback = speechCallback;
    }

    @Override
    public void run() {
        speechCallback.button.setVisibility(View.INVISIBLE);
    }
}
