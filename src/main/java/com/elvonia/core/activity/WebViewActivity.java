/*
 * Shows the page named by the intent's "url" extra in a web view with a close button. It closes at
 * once when that extra is missing or empty. The close button, back once history runs out, and page
 * script calling JsBridge all go through closeActivity, which finishes the activity and then
 * destroys the web view.
 */
package com.elvonia.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.ResourceIds;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.h.files.LoggerHolder;

public class WebViewActivity  extends Activity  {
  private static final String TAG = "WebViewActivity";
  private WebView webView;
  private ImageView closeButton;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.LayoutRes.webviewactivity);
    webView=findViewById(ResourceIds.IdRes.webview_activity_webview);
    closeButton=findViewById(ResourceIds.IdRes.close_button);
    closeButton.setOnClickListener(view -> onCloseButtonClick(view));
    webView.setWebViewClient(new WebViewClient());
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Combines a fixed token, the app version, the OS release and the device model with the
    // default agent string. For example: tribytehttpmobileclient/android/<app
    // version>/<release>/<model> android <release>/<default agent>. The default is read here,
    // before setUserAgentString replaces it.
    String userAgent = "tribytehttpmobileclient/" + "android" + "/" + AppUtils.getAppVersion(CoreApplication.getAppContext()) + "/" + android.os.Build.VERSION.RELEASE + "/"
            + android.os.Build.MODEL + " android " + android.os.Build.VERSION.RELEASE + "/"
            + webSettings.getUserAgentString();
    // WebView Properties
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setSupportMultipleWindows(true);
    // Enable javascript
    webSettings.setJavaScriptEnabled(true);
    // Enable HTML5 database
    webSettings.setDatabaseEnabled(true);
    // Enable web local storage
    webSettings.setDomStorageEnabled(true);
    // Disable light touch
    webSettings.setLightTouchEnabled(false);
    // Disable user zoom
    webSettings.setSupportZoom(false);
    // Disable built in zoom controls
    webSettings.setBuiltInZoomControls(false);
    // Enable wide view port
    webSettings.setUseWideViewPort(true);
    // Enable auto load images
    webSettings.setLoadsImagesAutomatically(true);
    // Webview cache mode
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // Enable plugins
    webSettings.setPluginState(WebSettings.PluginState.ON);
    // Disable form auto complete
    webSettings.setSaveFormData(false);
    // Disable save password
    webSettings.setSavePassword(false);
    // Load with over view mode
    webSettings.setLoadWithOverviewMode(true);
    // Enable access for file system.
    webSettings.setAllowFileAccess(true);
    // Enable access for content provider.
    webSettings.setAllowContentAccess(true);
    // set user agent string
    webSettings.setUserAgentString(userAgent);
    // Exposes JsBridge to page script as the global named WebView, so the page can call
    // WebView.finishActivity().
    webView.addJavascriptInterface(new JsBridge(WebViewActivity.this), "WebView");
    Bundle extra = getIntent().getExtras();
    if (extra != null) {
      String url = extra.getString("url");
      if (url != null && url.length() > 0) {
        webView.loadUrl(url);
      }else{
        closeActivity();
      }
    }else{
      closeActivity();
    }


  }
  private void onCloseButtonClick(View view){
    closeActivity();
  }
  private void closeActivity() {
    try {
      finish();
      // destroy must run on the UI thread. Bridge calls arrive on a WebView background thread, so
      // runOnUiThread posts the call there, or runs it at once when already on the UI thread.
      runOnUiThread(() -> destroyWebView());
    }catch (Exception ex){
      LoggerHolder.getLogger().getLogger().error(TAG + " closeActivity " + ex.getMessage());
    }
  }

  private void destroyWebView() {
    if (null != webView) {
      webView.destroy();
    }
  }
  @Override
  public void onBackPressed() {
    // Back steps through page history first and closes only when there is nothing left to go back
    // to.
    if(webView.canGoBack()){
      webView.goBack();
    }else{
      closeActivity();
    }
  }
  private class JsBridge {
    Context context;

    JsBridge(Context context) {
      this.context = context;
    }

    /**
     * Page script calls this on a WebView thread, not the UI thread.
     */
    @JavascriptInterface
    public void finishActivity() {
      closeActivity();
    }
  }

}
