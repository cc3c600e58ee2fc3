/*
 * Checked-change listener for the search options fragment whose callback does nothing; the stored
 * owner is unused.
 */
package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

class RoomCheckListener implements RadioGroup.OnCheckedChangeListener {
	
	final Search.OptionsFragment owner;
	
	RoomCheckListener (Search.OptionsFragment owner) {
		this.owner = owner;
	}
    
    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
    }
}
