/*
 * Dialog button that starts SMS registration. It sets MyApplication.smsVerificationArmed, then
 * runs SmsRegisterTask at once if SEND_SMS is granted or the device is below Android 6.0.
 * Otherwise it requests READ, SEND and RECEIVE SMS with request code 1002 and cancels the dialog.
 */
package com.pelvalix.pantipconnector;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

final class SmsPermissionClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    SmsPermissionClickListener(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Set before the branch, so the flag is true even while the permission request is still
        // pending.
        MyApplication.smsVerificationArmed = true;
        // Below API 23, permissions are granted at install time, so no runtime check is needed
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(this.activity, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            new MyApplication.SmsRegisterTask(this.activity).executeOnExecutor(MainActivity.threadPool);
        } else {
            // The request is asynchronous. Its result reaches the activity's
            // onRequestPermissionsResult with code 1002, not this handler.
            ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1002);
        }
        dialog.cancel();
    }
}
