/*
 * Applies a layout preset picked in a radio group. The preset code is stored under
 * layout_predefine; for the two fixed presets, each held switch and border radio is set to that
 * preset's value, so any checked-change listeners on those controls fire for every control whose
 * state actually changes. The custom preset only reveals the custom panel, leaving the controls as
 * they are for the user to change one by one.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

class LayoutPresetListener implements RadioGroup.OnCheckedChangeListener {
    final SwitchCompat bookmarkSwitch;
    final Settings.LayoutSettingsFragment settings;
    final SwitchCompat emotionSwitch;
    final SwitchCompat showButtonSwitch;
    final SwitchCompat cornerRadiusSwitch;
    final SwitchCompat spaceTopBottomSwitch;
    final SwitchCompat spaceLeftRightSwitch;
    final RadioButton noBorderRadio;
    final LinearLayout customLayout;
    final RadioButton dropShadowRadio;

    LayoutPresetListener(Settings.LayoutSettingsFragment fragment, SwitchCompat bookmarkSwitch, SwitchCompat emotionSwitch, SwitchCompat showButtonSwitch, SwitchCompat cornerRadiusSwitch, SwitchCompat spaceTopBottomSwitch, SwitchCompat spaceLeftRightSwitch, RadioButton noBorderRadio, LinearLayout customLayout, RadioButton dropShadowRadio) {
        settings = fragment;
        this.bookmarkSwitch = bookmarkSwitch;
        this.emotionSwitch = emotionSwitch;
        this.showButtonSwitch = showButtonSwitch;
        this.cornerRadiusSwitch = cornerRadiusSwitch;
        this.spaceTopBottomSwitch = spaceTopBottomSwitch;
        this.spaceLeftRightSwitch = spaceLeftRightSwitch;
        this.noBorderRadio = noBorderRadio;
        this.customLayout = customLayout;
        this.dropShadowRadio = dropShadowRadio;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Simple ("0") turns on only the emotion switch and hides the custom panel.
        if (checkedId == R.id.radio_simple) {
            MyApplication.settingsEditor.putString("layout_predefine", "0");
            bookmarkSwitch.setChecked(false);
            emotionSwitch.setChecked(true);
            showButtonSwitch.setChecked(false);
            cornerRadiusSwitch.setChecked(false);
            spaceTopBottomSwitch.setChecked(false);
            spaceLeftRightSwitch.setChecked(false);
            noBorderRadio.setChecked(true);
            customLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.radio_card) {
            // Card ("1") turns on the bookmark, emotion, corner radius and both spacing switches,
            // keeps the show-button switch off, selects drop shadow and hides the custom panel.
            MyApplication.settingsEditor.putString("layout_predefine", "1");
            bookmarkSwitch.setChecked(true);
            emotionSwitch.setChecked(true);
            showButtonSwitch.setChecked(false);
            cornerRadiusSwitch.setChecked(true);
            spaceTopBottomSwitch.setChecked(true);
            spaceLeftRightSwitch.setChecked(true);
            dropShadowRadio.setChecked(true);
            customLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.radio_custom) {
            // Custom ("9") touches no switch or radio, so the values of the last preset stay as
            // the starting point for hand editing.
            MyApplication.settingsEditor.putString("layout_predefine", "9");
            customLayout.setVisibility(View.VISIBLE);
        }

        // One apply call saves whatever the chosen branch put in the editor; an unmatched id adds
        // nothing new but still applies any pending edits.
        MyApplication.settingsEditor.apply();
    }
}
