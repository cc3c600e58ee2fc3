package com.pelvalix.pantipconnector;

import android.support.v7.widget.SearchView;

/**
 * Filters the history list as the search text changes
 */
class HistorySearchListener implements SearchView.OnQueryTextListener {
	final History history;

	HistorySearchListener(History history) {
		this.history = history;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onQueryTextChange(String newText) {
		history.filterHistory(newText);
		// Returning false keeps the default SearchView handling; typing and submitting filter the
		// same way.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onQueryTextSubmit(String query) {
		history.filterHistory(query);
		return false;
	}
}
