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
	public void onCheckedChanged(CompoundButton arg0, boolean arg1)
	{
		MyApplication.settingsEditor.putBoolean("emo_catcity", arg1);
		MyApplication.settingsEditor.apply();
	}
}
