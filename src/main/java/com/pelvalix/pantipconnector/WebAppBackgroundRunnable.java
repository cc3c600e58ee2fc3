package com.pelvalix.pantipconnector;

/**
 * Does the same as WebAppReloadRunnable2: runs display.loadTopic() when posted.
 */
class WebAppBackgroundRunnable implements Runnable {
    final Display.WebAppInterface webAppInterface;

    WebAppBackgroundRunnable(Display.WebAppInterface this_) {
        this.webAppInterface = this_;
    }

    @Override
    public void run() {
        this.webAppInterface.display.loadTopic();
    }
}
