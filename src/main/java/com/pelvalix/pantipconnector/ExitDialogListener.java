package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {

    final GooglePage.LoginTask pageHost;

    ExitDialogListener(GooglePage.LoginTask pageHost) {
        this.pageHost = pageHost;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing here also closes the GooglePage activity that started the login task.
        pageHost.googlePage.finish();
    }
}
