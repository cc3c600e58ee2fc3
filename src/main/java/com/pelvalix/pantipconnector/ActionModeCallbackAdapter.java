package com.pelvalix.pantipconnector;

class ActionModeCallbackAdapter implements a.b.h.d.e_2.c_2 {
    final MainActivity.PaletteBitmapTask a;

    public ActionModeCallbackAdapter(MainActivity.PaletteBitmapTask paletteBitmapTask) {
        this.a = paletteBitmapTask;
    }

    /**
     * Passes the received value and the task's container to applyPaletteColor.
     */
    @Override
    public void a(a.b.h.d.e_2 palette) {
        MainActivity.PaletteBitmapTask task = this.a;
        task.applyPaletteColor(palette, task.container);
    }
}
