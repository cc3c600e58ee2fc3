package com.pelvalix.pantipconnector;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.melnykov.fab.FloatingActionButton;

import java.util.HashMap;

/**
 * Chains speechQueue items one after another. Each finished utterance triggers speaking the item
 * at speechIndex.
 */
class SpeechProgressListener extends UtteranceProgressListener {
    final Display activity;
    final FloatingActionButton button;
    final HashMap map;

    SpeechProgressListener(Display activity, FloatingActionButton button, HashMap map) {
        this.activity = activity;
        this.button = button;
        this.map = map;
    }

    @Override
    public void onStart(String utteranceId) {

    }

    @Override
    public void onDone(String utteranceId) {
        // Once speechIndex reaches the queue size, the button is hidden through runOnUiThread
        // instead of being touched from this callback.
        if (activity.speechIndex >= activity.speechQueue.size()) {
            activity.runOnUiThread(new HideViewRunnable(this));
            return;
        }

        // The same map is reused for every utterance. onDone fires again only if it carries an
        // utterance id.
        activity.tts.speak(activity.speechQueue.get(activity.speechIndex), TextToSpeech.QUEUE_ADD, map);
        activity.speechIndex++;
    }

    @Override
    public void onError(String utteranceId) {

    }
}
