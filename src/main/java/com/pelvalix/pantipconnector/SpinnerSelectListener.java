/*
 * On each spinner selection, sets new2's static roomName from roomArray at the chosen index,
 * resets roomId to 0, then loads that room's tags.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    final new2 activity;
    final ArrayList roomArray;

    SpinnerSelectListener(new2 activity, ArrayList roomArray) {
        this.activity = activity;
        this.roomArray = roomArray;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // These are static fields, so the choice is shared by every new2 instance. roomId is reset
        // before loadRoomTags runs.
        new2.roomId = 0;
        // pos must be a valid index into roomArray, and the element there must be a String.
        new2.roomName = (String) roomArray.get(pos);

        new2.loadRoomTags(activity.getApplication());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
