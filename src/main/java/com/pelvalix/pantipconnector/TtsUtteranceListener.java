/*
 * Utterance listener whose start, done and error callbacks all do nothing. Nothing is queued after
 * an utterance ends or fails.
 */
package com.pelvalix.pantipconnector;

import android.speech.tts.UtteranceProgressListener;

/**
 * Set when the page changes while reading: the speech in progress ends without queueing the next
 * line, unlike SpeechProgressListener.
 */
class TtsUtteranceListener extends UtteranceProgressListener {
    final DisplayWebViewClient owner;

    TtsUtteranceListener(DisplayWebViewClient owner) {
        this.owner = owner;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    /**
     * An empty onDone is what stops reading, because nothing here hands the engine more text.
     */
    @Override
    public void onDone(String utteranceId) {
    }

    @Override
    public void onError(String utteranceId) {
    }
}
