/*
 * Handles the TextToSpeech engine's init result: on success it starts playback on the Display, and
 * any other status shows a short failure toast.
 */
package com.pelvalix.pantipconnector;

import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener {
    final Display display;

    TtsInitListener(Display display) {
        this.display = display;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            display.startTtsPlayback();
        } else {
            MyApplication.showShortToast("TTS init failed.");
        }
    }
}
