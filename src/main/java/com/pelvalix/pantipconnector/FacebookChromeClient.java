/*
 * WebChromeClient that keeps a FacebookPage reference and overrides no callbacks, so default
 * behavior applies.
 */
package com.pelvalix.pantipconnector;

import android.webkit.WebChromeClient;

class FacebookChromeClient extends WebChromeClient {
	final FacebookPage activity;

	FacebookChromeClient(FacebookPage activity) {
		this.activity = activity;
	}
}
