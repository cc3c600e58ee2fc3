/*
 * Stores each check change of a toggle under the "emo_catcity" key through the app's shared
 * settings editor, and applies it at once, so the choice persists.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmoCatCityListener implements CompoundButton.OnCheckedChangeListener
{
	final Settings.TabSettingsFragment owner;
	
	EmoCatCityListener(Settings.TabSettingsFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean showCatCity)
	{
		MyApplication.settingsEditor.putBoolean("emo_catcity", showCatCity);
		MyApplication.settingsEditor.apply();
	}
}
