package com.elvonia.core.webshell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.LogRecorder;
import com.elvonia.core.dialogs.MediaPickerDialog;
import com.elvonia.core.dialogs.ProgressDialogManager;
import com.elvonia.core.qrcode.QrCodeDialog;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomWebView extends WebView {
    private WebViewClient webviewClient;
    private WebChromeClient webchromeClient;
    private WebSettings webSettings;
    /**
     * Holds the last URL that shouldOverrideUrlLoading passed on to default handling; intent URLs
     * are never stored here.
     */
    private String strLoadedURL = "";
    /**
     * Optional listener, null until setLoadCallback is called; onPageStarted and onPageFinished
     * each check for null before calling it.
     */
    WebviewLoadCallback callback;

    /**
     * Static, so one slot is shared by every instance of this view; openFileChooser fills it, and
     * a second chooser opened before the first result arrives replaces the earlier callback.
     */
    public static ValueCallback<Uri> mUploadMessage;
    /**
     * Static slot for the multi-file callback given to onShowFileChooser; whoever handles the
     * picker result has to read it from here and invoke it.
     */
    public static ValueCallback<Uri[]> mUploadMessageArray;

    /**
     * Each of the three constructors runs doSettings right after the WebView itself is built, so
     * every instance gets the same clients, settings and script bridges.
     */
    public CustomWebView(Context context) {
        super(context);
        doSettings(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doSettings(context);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doSettings(context);
    }


    /**
     * The null checks install one client of each kind per view; during construction both fields
     * are still null, so both clients are always created then.
     */
    private void doSettings(Context context) {
        if (webviewClient == null) {
            webviewClient = new CustomWebViewClient();
            setWebViewClient(webviewClient);
        }

        if (webchromeClient == null) {
            webchromeClient = new CustomWebChromeClient(context);
            setWebChromeClient(webchromeClient);
        }
        // An initial scale of 1 percent, together with wide viewport and overview mode below, lets
        // the page start zoomed out to its full layout width, and user zoom is turned off.
        setInitialScale(1);
        setActivated(true);
        webSettings = getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLightTouchEnabled(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // The stock user agent is read before it is replaced so it can be appended at the end,
        // giving "webshellhttpmobileclient/android/<app version>/<release>/<model> android
        // <release>/<stock agent>".
        String strDefaultUserAgentString = webSettings.getUserAgentString();

        // setting new user agent
        webSettings.setUserAgentString("webshellhttpmobileclient/android/"
                + AppUtils.getAppVersion(CoreApplication.getAppContext()) + "/" + Build.VERSION.RELEASE
                + "/" + Build.MODEL + " android " + Build.VERSION.RELEASE + "/" + strDefaultUserAgentString);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version guard;
        // with it, pages can start audio and video without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // JavaScript to Java bridge
        addJavascriptInterface(new IJavascript(context), "Platform");
        // Page script can reach this object as window.QrCode, next to the Platform object added
        // above.
        addJavascriptInterface(new QrCodeDialog(), "QrCode");
        // Remote debugging turns on only when the config value is exactly the string "true" on API
        // 19 or later; the setting is static, so it applies to every WebView in the process.
        if (AppConfig.getInstance().getValue("enable_debug").equals("true") &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Same check as at the end of doSettings, but callable without creating a view.
     */
    public static void setDebugMode() {
        if (AppConfig.getInstance().getValue("enable_debug").equals("true") &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
            setWebContentsDebuggingEnabled(true);
    }

    /**
     * Returns the shared static single-file callback, not a per-instance one.
     */
    public ValueCallback<Uri> ValueCallback() {
        return mUploadMessage;
    }

    public WebChromeClient getChromeWebview() {
        return webchromeClient;
    }

    public WebSettings getWebsettings() {
        return webSettings;
    }

    public void setLoadCallback(WebviewLoadCallback callback) {
        this.callback = callback;
    }

    /*
     * Webview client class for page load, error and url handling
     */
    private class CustomWebViewClient extends WebViewClient {
        /**
         * Only logs the failing URL at info level; nothing is shown to the user and the callback
         * is not told.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            LoggerHolder.getLogger().getLogger().info("Url Loaded - " + failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Cancelling makes WebView stop any load that has a certificate error, with no prompt
            // to continue.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // The offline check runs first and only when application_type is "online"; returning
            // true stops WebView from loading the URL, so the user sees only the retry dialog.
            if (!LoggerHolder.getLogger().getAppSettings().isConnected() && AppConfig.getInstance().getValue("application_type")
                    .equals("online")) {
                AppUtils.showConfirmDialog("No Internet", "No Internet Connection Available.\nDo you want to try again?");
                LoggerHolder.getLogger().getLogger().info("Url Loaded - " + url);
                return true;
            } else {
                // Only URLs that start with "intent" and contain "package" get app or store
                // handling; every other URL goes to the default loading below.
                if (url.startsWith("intent")) {
                    if (url.contains("package")) {

                        Intent intent = null;
                        try {
                            // Adding BROWSABLE and clearing component and selector means the
                            // intent can resolve only through its action, data and categories,
                            // never to one fixed component.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                        } catch (URISyntaxException e) {
                            LoggerHolder.getLogger().getLogger().error("shouldOverrideUrlLoading: error parsing uri "
                                    + e.getMessage());
                        }
                        // A non-null resolveActivity means some installed app can take the intent,
                        // so it is launched; otherwise the code falls back to the app store.
                        if (intent != null && BrowserShell.getBorwserShellActivity().getPackageManager().
                                resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

                            BrowserShell.getBorwserShellActivity().startActivity(intent);
                            return true;
                        } else {
                            Intent gpStoreIntent = new Intent(Intent.ACTION_VIEW);
                            gpStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String[] pckageParts = url.split("package=");
                            String pckage = pckageParts.length > 1 ? pckageParts[1] : "";
                            pckage = pckage.split(";")[0];
                            if (pckage != null && pckage.length() != 0) {
                                gpStoreIntent.setData(Uri.parse("market://details?id=" + pckage));
                                try {
                                    BrowserShell.getBorwserShellActivity().startActivity(gpStoreIntent);
                                } catch (ActivityNotFoundException e) {
                                    // No app store is installed to handle the link.
                                }
                                // Returns true even when no store app is installed and the
                                // exception is swallowed, so WebView never loads the intent URL in
                                // that case.
                                return true;
                            } else {
                                LoggerHolder.getLogger().getLogger().error("shouldOverrideUrlLoading: error getting package name");
                            }
                        }
                    } else {
                        LoggerHolder.getLogger().getLogger().error("shouldOverrideUrlLoading: package missing in intent");
                    }
                    // Reached only when the intent could not be launched or no package name was
                    // found; false lets WebView try the URL itself.
                    return false;
                } else {
                    strLoadedURL = url;
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The condition matches the one in onPageStarted, so the progress dialog is hidden
            // under the same rule that showed it; localhost pages never show it.
            if (!url.toLowerCase().startsWith("http://localhost:")
                    && AppConfig.getInstance().getValue("application_type")
                    .equals("online")) {
                ProgressDialogManager.getInstance().hideProgress();
            }
            // Takes focus back after each load so key and keyboard input go to the page.
            view.requestFocus();

            if (null != callback) {
                callback.onloadComplete();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The listener hears about the start before the progress dialog appears and before
            // super runs.
            if (null != callback) {
                callback.onloadStart();
            }

            if (!url.toLowerCase().startsWith("http://localhost:") && AppConfig.getInstance().
                    getValue("application_type").equals("online")) {

                ProgressDialogManager.getInstance().showProgress("Loading...");
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    /*
     * Webview chrome client for Alert and consoles
     */
    private class CustomWebChromeClient extends WebChromeClient {
        /**
         * Must be an Activity for openFileChooser to work, because it is cast to Activity there.
         */
        Context context;
        private String mCameraPhotoPath;

        public CustomWebChromeClient(Context context) {
            this.context = context;
        }

        private String mCurrentPhotoPath;

        /**
         * The name uses a yyyyMMdd_HHmmss timestamp; createTempFile adds random digits between the
         * "JPEG_..._" prefix and ".jpg", so two calls in the same second still get distinct files.
         */
        @SuppressLint("SimpleDateFormat")
        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // Save a file: path
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();
            return image;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning false after recording lets WebView also do its default console logging.
            LogRecorder.logConsoleMessage(consoleMessage);
            return false;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult jsResult) {
            // Returning false leaves the alert to WebView's own default dialog.
            return false;
        }

        @Override
        public void onShowCustomView(View view,
                WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is parked in the static field before the picker opens, so the picker's
            // result handling can find it later.
            mUploadMessageArray = filePathCallback;
            try {
                // The picker gets the allowed file type from config, not from fileChooserParams.
                String type = AppConfig.getInstance().getValue("assignmentfiletype");
                MediaPickerDialog picker = new MediaPickerDialog(CoreApplication.getActivity(), type);
                picker.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true in every case, even when the picker throws, which tells WebView that
            // this code now owns filePathCallback.
            return true;

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            ((Activity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), BrowserShell.FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        /**
         * acceptType and capture are both ignored and the call goes to the one-argument version.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }
    }
}
