package com.pelvalix.pantipconnector;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the HTML of every loaded page to the "HtmlViewer" bridge, where showHTML looks for the
 * access token.
 */
class GooglePageWebViewClient extends WebViewClient {
    final GooglePage page;

    GooglePageWebViewClient(GooglePage page) {
        this.page = page;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }
}
