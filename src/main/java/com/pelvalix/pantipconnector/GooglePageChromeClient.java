/*
 * Web chrome client for the Google login page. It keeps a reference to that page and overrides no
 * callbacks.
 */
package com.pelvalix.pantipconnector;

import android.webkit.WebChromeClient;

class GooglePageChromeClient extends WebChromeClient {

    final GooglePage page;

    GooglePageChromeClient(GooglePage page) {
        super();
        this.page = page;
    }
}
