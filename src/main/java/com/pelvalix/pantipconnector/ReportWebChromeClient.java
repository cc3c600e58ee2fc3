/*
 * Shows each WebView console message as a long toast, using the application context.
 */
package com.pelvalix.pantipconnector;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.Toast;

class ReportWebChromeClient extends WebChromeClient {
    final report activity;

    ReportWebChromeClient(report activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cmsg) {
        Toast.makeText(activity.getApplication(), cmsg.message(), Toast.LENGTH_LONG).show();
        // Returning false leaves the WebView's default handling of the message in place.
        return false;
    }
}
