package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

/**
 * Radio group listener of the search options; a change needs no action.
 */
class SearchRadioListener2 implements RadioGroup.OnCheckedChangeListener {
    final Search2.OptionsFragment optionsPage;
    SearchRadioListener2(Search2.OptionsFragment frag){
        this.optionsPage = frag;
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }
}
