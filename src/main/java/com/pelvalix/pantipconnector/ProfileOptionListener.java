package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ProfileOptionListener implements DialogInterface.OnClickListener {
	final DisplayWebViewClient owner;
	final String firstValue;
	final String secondValue;
	final String thirdValue;
	final String fourthValue;
	final String fifthValue;

	ProfileOptionListener(DisplayWebViewClient owner, String firstValue, String secondValue, String thirdValue, String fourthValue, String fifthValue) {
		this.owner = owner;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.thirdValue = thirdValue;
		this.fourthValue = fourthValue;
		this.fifthValue = fifthValue;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Every button saves with the fixed first argument "1"; the button index i is ignored.
		Profile.saveFriend("1", firstValue, secondValue, thirdValue, fourthValue, fifthValue);
		dialogInterface.dismiss();
	}
}
