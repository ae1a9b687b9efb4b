package com.elvonia.core;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

public class Settings extends Activity {
    JSONObject settingsJson=null;

    public Settings(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.settings);
        SettingsFragment settingsFragment=new SettingsFragment();
        getFragmentManager().beginTransaction().replace(ResourceIds.IdRes.app,settingsFragment).commit();
    }

}
