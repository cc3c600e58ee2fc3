package com.pelvalix.pantipconnector;

/**
 * Moves the progress bar down by the height of the toolbar.
 */
class DisplayHeightUpdater implements Runnable {
    final Display display;
    DisplayHeightUpdater(Display display){
        this.display = display;
    }
    @Override
    public void run() {
        //update the progress bar position based on the toolbar height
        display.toolbarHeight = display.toolbar.getHeight();
        display.progressBar.setTranslationY(display.toolbarHeight);
    }
}
