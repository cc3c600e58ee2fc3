package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

/**
 * Radio group listener of the search options; a change needs no action.
 */
class SearchRadioListener2 implements RadioGroup.OnCheckedChangeListener {
    final Search2.OptionsFragment searchOwner;
    SearchRadioListener2(Search2.OptionsFragment frag){
        this.searchOwner = frag;
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }
}
