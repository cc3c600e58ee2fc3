package com.pelvalix.pantipconnector;

import android.content.Intent;
import android.view.View;

/**
 * Sets pickingImage before launching the image picker, so TouchBlocker consumes touches from
 * then on. A launch failure is reported under "UPLOADAVATAR".
 */
class PickImageClickListener implements View.OnClickListener {
    final MainActivity.ImageInventoryFragment inventoryPage;

    PickImageClickListener(MainActivity.ImageInventoryFragment inventoryPage) {
        this.inventoryPage = inventoryPage;
    }

    @Override
    public void onClick(View v) {
        MainActivity.ImageInventoryFragment.pickingImage = true;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            inventoryPage.getParentFragment().startActivityForResult(intent, 100);
        } catch (Exception e) {
            MyApplication.showError(e, "UPLOADAVATAR");
        }
    }
}
