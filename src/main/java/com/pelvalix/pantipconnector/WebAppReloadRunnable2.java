/*
 * Runnable that calls loadTopic on the held WebAppInterface's Display, the same work as
 * WebAppBackgroundRunnable.
 */
package com.pelvalix.pantipconnector;

class WebAppReloadRunnable2 implements Runnable {
    final Display.WebAppInterface webAppInterface;

    WebAppReloadRunnable2(Display.WebAppInterface webAppInterface) {
        this.webAppInterface = webAppInterface;
    }

    @Override
    public void run() {
        this.webAppInterface.display.loadTopic();
    }
}
