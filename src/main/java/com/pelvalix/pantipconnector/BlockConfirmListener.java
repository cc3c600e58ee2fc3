package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class BlockConfirmListener implements DialogInterface.OnClickListener {
	final DisplayWebViewClient owner;
	final String mid;
	final String name;
	final String avatar;
	final String facebookName;
	final String facebookUrl;

	BlockConfirmListener(DisplayWebViewClient owner, String mid, String name, String avatar, String facebookName, String facebookUrl) {
		this.owner = owner;
		this.mid = mid;
		this.name = name;
		this.avatar = avatar;
		this.facebookName = facebookName;
		this.facebookUrl = facebookUrl;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Every button saves with the fixed first argument "1"; the button index i is ignored.
		Profile.saveFriend("1", mid, name, avatar, facebookName, facebookUrl);
		dialogInterface.dismiss();
	}
}
