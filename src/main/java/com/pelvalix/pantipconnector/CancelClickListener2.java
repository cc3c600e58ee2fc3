/*
 * Dialog button handler that only cancels the dialog it is attached to.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

final class CancelClickListener2 implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
