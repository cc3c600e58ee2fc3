/*
 * EditText that reports every selection or cursor move to an optional SelectionChangeListener
 * before the framework's own handling runs. The callback carries no positions, so the listener
 * must read getSelectionStart and getSelectionEnd itself.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class mEditText extends EditText {

    public mEditText(Context context) {
        super(context);
    }
    protected void onSelectionChanged(int start, int end) {
        // When no listener is set, the callback is skipped and the superclass handling still runs.
        SelectionChangeListener listener = this.selectionListener;
        if (listener != null) {
            listener.onSelectionChange();
        }

        super.onSelectionChanged(start, end);
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null removes it.
     */
    public void setOnSelectionChangedListener(SelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    SelectionChangeListener selectionListener;

    public static interface SelectionChangeListener {
        void onSelectionChange();
    }

    public mEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public mEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
