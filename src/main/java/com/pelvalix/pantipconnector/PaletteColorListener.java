/*
 * Callback handed to Palette's asynchronous generation; it holds a PaletteBitmapTask, and that
 * task's applyPaletteColor is where each generated palette goes.
 */
package com.pelvalix.pantipconnector;

class PaletteColorListener implements android.support.v7.graphics.Palette.PaletteAsyncListener {
    final MainActivity.PaletteBitmapTask paletteTask;

    public PaletteColorListener(MainActivity.PaletteBitmapTask paletteBitmapTask) {
        this.paletteTask = paletteBitmapTask;
    }

    /**
     * Passes the received value and the task's container to applyPaletteColor.
     */
    @Override
    public void onGenerated(android.support.v7.graphics.Palette palette) {
        paletteTask.applyPaletteColor(palette, paletteTask.container);
    }
}
