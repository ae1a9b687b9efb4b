package com.elvonia.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.elvonia.core.bootstrap.AppBootstrap;

public class BroadCastReciever extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppBootstrap.getInstance().initialize(context);
            AppBootstrap.getInstance().enableBackgroundAndStart();
        } catch (Exception e) {
            Log.v("BroadCastReciever", e.getMessage());
        }
    }
}
