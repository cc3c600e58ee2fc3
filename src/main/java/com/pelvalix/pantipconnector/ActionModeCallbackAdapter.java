package com.pelvalix.pantipconnector;

class ActionModeCallbackAdapter implements android.support.v7.graphics.Palette.PaletteAsyncListener {
    final MainActivity.PaletteBitmapTask a;

    public ActionModeCallbackAdapter(MainActivity.PaletteBitmapTask paletteBitmapTask) {
        this.a = paletteBitmapTask;
    }

    /**
     * Passes the received value and the task's container to applyPaletteColor.
     */
    @Override
    public void onGenerated(android.support.v7.graphics.Palette palette) {
        MainActivity.PaletteBitmapTask task = this.a;
        task.applyPaletteColor(palette, task.container);
    }
}
