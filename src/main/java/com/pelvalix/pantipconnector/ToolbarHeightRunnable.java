/*
 * Sizes MessageDisplay's toolbar to fit its wrapped title, storing the result in topPadding and
 * setting it as the toolbar height.
 */
package com.pelvalix.pantipconnector;

class ToolbarHeightRunnable implements Runnable {
    final MessageDisplay display;

    ToolbarHeightRunnable(MessageDisplay display) {
        this.display = display;
    }

    @Override
    public void run() {
        int lineHeight = display.titleView.getLineHeight();
        // getLineCount is 0 until the title has been laid out, and then only the 30dp term would
        // remain.
        int lineCount = display.titleView.getLineCount();
        // A 3-line title at 40px per line, with 30dp equal to 90px, gives 120 + 90 = 210.
        display.topPadding = (lineHeight * lineCount) + MyApplication.dpToPx(30.0F);
        display.toolBar.getLayoutParams().height = display.topPadding;
    }
}
