/*
 * Turns a press held longer than longPressMillis into a choice dialog. The down event records the
 * time; a later up event checks the elapsed time and, if it is long enough, offers HOME and BACK
 * items handled by HomeBackClickListener.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

class LongPressButtonListener implements View.OnTouchListener {

    long pressStartTime;
    int longPressMillis;
    final Display display;

    LongPressButtonListener(Display display) {
        this.display = display;
        longPressMillis = 500;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
            pressStartTime = System.currentTimeMillis();
            // Returning false leaves the down event to the view's own handling, so a short press
            // still behaves as a normal tap.
            return false;
        } else if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
            // The test is strictly greater. Pressing at 1000 ms and releasing at 1600 ms (600 >
            // 500) opens the dialog; releasing at 1500 ms does not.
            if (System.currentTimeMillis() - pressStartTime > longPressMillis) {

                AlertDialog.Builder builder = new AlertDialog.Builder(display);

                builder.setTitle("Choose button");

                DialogInterface.OnClickListener listener = new HomeBackClickListener(this, view);

                CharSequence[] items = {"HOME", "BACK"};
                builder.setItems(items, listener);

                builder.show();

                // Consuming the up event keeps it from the view, so a long press does not also
                // count as a click.
                return true;
            }
            else {
                return false;
            }
        }

        return false;
    }
}
