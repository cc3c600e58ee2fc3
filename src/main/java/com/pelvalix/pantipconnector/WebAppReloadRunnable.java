/*
 * Runnable that reloads the topic by calling loadTopic on the Display reached through the given
 * WebAppInterface bridge.
 */
package com.pelvalix.pantipconnector;

class WebAppReloadRunnable implements Runnable {
    final Display.WebAppInterface bridge;

    WebAppReloadRunnable(Display.WebAppInterface bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        bridge.display.loadTopic();
    }
}
