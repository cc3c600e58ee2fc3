package com.pelvalix.pantipconnector;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Applies a layout preset by setting each switch, so the switches always mirror the chosen preset.
 */
class LayoutPresetListener implements RadioGroup.OnCheckedChangeListener {
    final SwitchCompat showHeader;
    final Settings.LayoutSettingsFragment settings;
    final SwitchCompat showAvatar;
    final SwitchCompat showImage;
    final SwitchCompat showTags;
    final SwitchCompat showCounts;
    final SwitchCompat showReplies;
    final RadioButton simpleRadio;
    final LinearLayout customLayout;
    final RadioButton cardRadio;

    LayoutPresetListener(Settings.LayoutSettingsFragment fragment, SwitchCompat showHeader, SwitchCompat showAvatar, SwitchCompat showImage, SwitchCompat showTags, SwitchCompat showCounts, SwitchCompat showReplies, RadioButton simpleRadio, LinearLayout customLayout, RadioButton cardRadio) {
        settings = fragment;
        this.showHeader = showHeader;
        this.showAvatar = showAvatar;
        this.showImage = showImage;
        this.showTags = showTags;
        this.showCounts = showCounts;
        this.showReplies = showReplies;
        this.simpleRadio = simpleRadio;
        this.customLayout = customLayout;
        this.cardRadio = cardRadio;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Simple ("0") turns on only the avatar and hides the custom panel.
        if (checkedId == R.id.radio_simple) {
            MyApplication.settingsEditor.putString("layout_predefine", "0");
            showHeader.setChecked(false);
            showAvatar.setChecked(true);
            showImage.setChecked(false);
            showTags.setChecked(false);
            showCounts.setChecked(false);
            showReplies.setChecked(false);
            simpleRadio.setChecked(true);
            customLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.radio_card) {
            MyApplication.settingsEditor.putString("layout_predefine", "1");
            showHeader.setChecked(true);
            showAvatar.setChecked(true);
            showImage.setChecked(false);
            showTags.setChecked(true);
            showCounts.setChecked(true);
            showReplies.setChecked(true);
            cardRadio.setChecked(true);
            customLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.radio_custom) {
            MyApplication.settingsEditor.putString("layout_predefine", "9");
            customLayout.setVisibility(View.VISIBLE);
        }

        // Unknown ids change nothing, but apply() still runs; it writes asynchronously, unlike
        // commit().
        MyApplication.settingsEditor.apply();
    }
}
