/*
 * Listener for room changes on the search options page that does nothing. The search reads the
 * checked room straight from the group when a query is submitted.
 */
package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

class SearchRadioListener implements RadioGroup.OnCheckedChangeListener {
    final Search.OptionsFragment optionsPage;

    SearchRadioListener(Search.OptionsFragment optionsPage) {
        this.optionsPage = optionsPage;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }
}
