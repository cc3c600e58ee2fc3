/*
 * Gives the message screen's web view the default chrome behaviour and keeps a reference to that
 * screen.
 */
package com.pelvalix.pantipconnector;

import android.webkit.WebChromeClient;

class MessageChromeClient extends WebChromeClient {
    final MessageDisplay display;

    MessageChromeClient(MessageDisplay display) {
        super();
        this.display = display;
    }
}
