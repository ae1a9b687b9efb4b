package com.elvonia.core;

import android.os.Bundle;

import com.elvonia.core.activity.CoreActivity;

/**
 * The launcher: the web shell with its splash screen. CoreBroadCastReciever starts it by this
 * name.
 */
public class MainActivity extends CoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        splashScreen = R.layout.splash_screen;
        report_btn = R.id.report_btn;
        loaderResourceDrawable = R.drawable.loader;
        // the page-load loader is the view inflated from the splash layout
        splash_tag = R.layout.splash_screen;
        super.onCreate(savedInstanceState);
        getWebview().addJavascriptInterface(new JavascriptBridge(), "JavascriptBridge");
        getWebview().setLoadCallback(this);
        initializePlatform();
        doPostPlatformInitActions();
    }
}
