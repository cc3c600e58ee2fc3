package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {

    final GooglePage.LoginTokenTask pageHost;

    ExitDialogListener(GooglePage.LoginTokenTask pageHost) {
        this.pageHost = pageHost;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing here also closes the GooglePage activity that started the login task.
        pageHost.googlePage.finish();
    }
}
