/*
 * Runnable that calls loadTopic on the Display reached through the held WebAppInterface, and does
 * nothing else.
 */
package com.pelvalix.pantipconnector;

class WebAppBackgroundRunnable implements Runnable {
    final Display.WebAppInterface webAppInterface;

    WebAppBackgroundRunnable(Display.WebAppInterface webAppInterface) {
        this.webAppInterface = webAppInterface;
    }

    @Override
    public void run() {
        this.webAppInterface.display.loadTopic();
    }
}
