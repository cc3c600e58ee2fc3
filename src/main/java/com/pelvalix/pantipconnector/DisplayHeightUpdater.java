package com.pelvalix.pantipconnector;

/**
 * Moves the progress bar down by the height of the content view.
 */
class DisplayHeightUpdater implements Runnable {
    final Display display;
    DisplayHeightUpdater(Display display){
        this.display = display;
    }
    @Override
    public void run() {
        //update the progress bar position based on the content view height
        display.currentPageIndex = display.contentView.getHeight();
        display.progressBar.setTranslationY(display.currentPageIndex);
    }
}
