package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a long hold from a tap by timing ACTION_DOWN to ACTION_UP. Only a hold longer than
 * longPressMillis opens the chooser and consumes the event.
 */
class LongPressButtonListener implements View.OnTouchListener {

    long pressStartTime;
    int longPressMillis;
    final Display context;

    LongPressButtonListener(Display parentActivity) {
        context = parentActivity;
        longPressMillis = 500;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
            pressStartTime = System.currentTimeMillis();
            // Returning false lets the view still process the press normally.
            return false;
        } else if( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
            // The comparison is strictly greater, so a press of exactly 500 ms counts as a tap.
            if (System.currentTimeMillis() - pressStartTime > longPressMillis) {

                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);

                builder1.setTitle("Choose button");

                DialogInterface.OnClickListener listener = new HomeBackClickListener(this, view);

                CharSequence[] items = {"HOME", "BACK"};
                builder1.setItems(items, listener);

                builder1.show();

                return true;
            }
            else {
                return false;
            }
        }

        return false;
    }
}
