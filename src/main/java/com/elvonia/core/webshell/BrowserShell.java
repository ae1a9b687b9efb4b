/*
 * Hosts a CustomWebView that shows the app's local HTML pages and links them to native features.
 * The page side calls handleEvents with a key constant and a string value, and that work runs on
 * the UI thread to drive the camera, gallery, audio recorder, orientation, zoom, system bars and
 * screen-capture blocking. Results of started activities come back in onActivityResult, which
 * either completes the WebView's pending file-chooser callback held in CustomWebView's static
 * fields or passes a path to the page's javascript resultcallback. Which start page loads depends
 * on the session store's pending URL and bootstrap state. Static fields (activity, url, config,
 * log, customHistoryBack) are shared with other code, and onCreate must assign config and log
 * before getDefaultURL, loadUrl, loadErrorURL or takePicture read them.
 */
package com.elvonia.core.webshell;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.theartofdev.edmodo.cropper.CropImage;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.ResourceIds;
import com.elvonia.core.activity.CrashHandler;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.camera.CameraActivity;
import com.elvonia.core.camera.CropOption;
import com.elvonia.core.camera.CropingOptionAdapter;
import com.elvonia.core.permission.PermissionManager;
import com.elvonia.core.platform.PlatformFactory;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.AudioRecorderDialog;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Its own onTouch, used wherever this activity is registered as a touch listener, always reports a
 * tap to the page and consumes the event.
 */
public class BrowserShell extends FragmentActivity implements OnTouchListener {

    private static final String TAG = "BrowserShell";

    /**
     * These int constants serve both as keys for handleEvents and as request codes for
     * startActivityForResult; TAKE_SNAPSHOT and RESULT_GALLERY are used in both roles, so
     * onActivityResult sees them again after the camera or gallery returns.
     */
    public final static int TAKE_SNAPSHOT = 0;

    public final static int OPEN_PDF = 1;

    public final static int RELOAD_PAGE = 2;

    public final static int CHANGE_ORIENTATION = 3;

    public final static int CLEAR_CACHE = 4;

    public final static int RECORD_AUDIO = 5;

    public final static int WEBVIEW_VIDEO_LAYER_FLAG = 6;

    public final static int PIC_CROP = 7;

    public final static int ADD_WEBVIEW_ZOOM = 8;

    public final static int REMOVE_WEBVIEW_ZOOM = 9;

    public final static int SHOW_STATUS_BAR = 10;

    public final static int HIDE_STATUS_BAR = 11;

    public final static int RESULT_GALLERY = 12;

    public final static int FILECHOOSER_RESULTCODE = 13;

    public final static int TOGGLE_SCREEN_CAPTURE = 14;

    public final static int OPEN_FILE_EXPLORER = 15;

    public final static int VOICE_RECORDER_RESULTCODE = 16;

    public final static int VIDEO_RECORDER_RESULTCODE = 17;

    /**
     * Fragment tag that toggleAudioManager uses to find the open recorder dialog; passing
     * REMOVE_DIALOG_BOX instead of a file path asks it to dismiss that dialog.
     */
    public final static String DIALOG_BOX = "Dialog_Box";

    public final static String REMOVE_DIALOG_BOX = "Remove_Dialog_Box";

    /**
     * Request code for the crop apps that CropingIMG starts, both directly and from its chooser
     * dialog.
     */
    public final static int CROPING_CODE = 301;

    public final static int CAMERA_CODE = 101;

    public final static int GALLERY_CODE = 201;

    private static final boolean IMMERSIVE_MODE = true;

    protected CustomWebView webview;

    protected WebSettings webSettings;

    protected WebChromeClient webchromeClient;

    private static PlatformFactory webshellHelper;

    protected FrameLayout frameLayout;

    /**
     * When true, onBackPressed first asks the page's handleBackClick before touching web history;
     * being static, the setting is shared by every instance and lasts across activity recreation.
     */
    public static boolean customHistoryBack = false;

    private OnRotateListener mOnRotateListener;

    /**
     * Set to the raw snapshot path by the TAKE_SNAPSHOT event; locals named url in getDefaultURL
     * and loadUrl shadow it.
     */
    public static String url = "";

    private View mRootView;

    private static Logger log;

    /**
     * Assigned in onCreate after initializeUI, so it stays null until the first instance is
     * created and then refers to the most recent one.
     */
    private static Activity activity = null;

    private View activityRootView = null;

    /**
     * Image the crop works on: the camera output set by takePicture, the gallery pick set in
     * onActivityResult, or the FileProvider URI set by CropingIMG.
     */
    private Uri picUri;

    /**
     * Last measured gap between the root view height and the visible window frame, kept current by
     * keyBoardListener.
     */
    private int lastValue = 0;

    protected static AppConfig config;

    @SuppressLint("NewApi")
    private void disableAutoFill() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger()
                    .error(TAG + " disableAutoFill " + e.getMessage());
        }
    }

    /**
     * Clears FLAG_SECURE unless the config value disable_screen_capture is exactly "true", in
     * which case the window's flags are left unchanged.
     */
    private void enableScreenCapture() {
        try {
            if ("true".equals(AppConfig.getInstance().getValue("disable_screen_capture"))) {
                return;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " enableScreenCapture " + e.getMessage());
        }
    }

    /**
     * Returns the static activity reference, which is null before any instance has run onCreate.
     */
    public static Activity getBorwserShellActivity() {
        return activity;
    }

    private void sendResultCallback(String path) {
        String argument = JSONObject.quote(path).replace("%", "\\u0025");
        getWebview().loadUrl("javascript:resultcallback(" + argument + ")");
    }

    /**
     * Takes the proxy host from android.net.Proxy and falls back to the http.proxyHost system
     * property. It returns true when there is no proxy or the host starts with "192.". For any
     * other host it blanks the http.proxyHost and http.proxyPort properties and returns false. Any
     * exception is swallowed and also yields true.
     */
    public static boolean isValidProxy(Context con) {
        String proxyAddress = new String();
        try {
            proxyAddress = Proxy.getHost(con);
            if (proxyAddress == null || proxyAddress.equals("")) {
                proxyAddress = System.getProperty("http.proxyHost");
            }
            if (proxyAddress != null && !proxyAddress.equals("")) {
                if (proxyAddress.startsWith("192.")) {
                    return true;
                } else {
                    System.setProperty("http.proxyHost", "");
                    System.setProperty("http.proxyPort", "");
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Starts the CropImage screen on picUri with this activity as the result target; if no
     * activity can handle it, a short toast is shown instead.
     */
    private void performCrop() {
        try {
            CropImage.activity(picUri).start(BrowserShell.this);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(BrowserShell.this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /* Notifies the page of a tap when the system UI becomes visible again */
    @SuppressLint("NewApi")
    private void setOnSystemUiVisibilityChangeListener() {

        // mRootView must be set before this runs, which onCreate does just before the call.
        mRootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(final int visibility) {


                // The check is posted 100 ms later on a Handler bound to the calling (UI) thread's
                // looper.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        System.out.println(visibility);
                        // Only the exact value SYSTEM_UI_FLAG_VISIBLE (zero) counts, so if any
                        // hidden flag such as fullscreen is still set, no onTap is sent.
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            getWebview().loadUrl("javascript:onTap()");
                        }
                    }
                };

                handler.postDelayed(runnable, 100);
            }
        });


    }

    /**
     * Records the current time in seconds, as a string, under KEY_INSTALL_DATE in the session
     * store's user data.
     */
    public static void storeInstallDate(Context con) {
        LoggerHolder.getLogger().getSessionStore().setUserData("KEY_INSTALL_DATE",
                String.valueOf(CommonUtils.nowSeconds()));
    }

    /**
     * Sets up an external crop of the image at filePath. The source is exposed through a
     * FileProvider URI with the package name as authority. The destination is
     * documentroot/upload/<millis>.jpg; for example, with a millis value of 12345 it ends in
     * /upload/12345.jpg. That path is stored as the pending URL so a later loadUrl opens it. Apps
     * answering the generic crop action are then queried: with none, the pending URL is cleared
     * and a toast shown; with one, it starts directly; with several, the user picks from a dialog.
     */
    public void CropingIMG(String filePath) {
        final File f = new File(filePath);
        picUri = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getAppPackageName(), f);
        String imagepath = AppConfig.getInstance().getValue("documentroot") + "/upload/" + String.valueOf(CommonUtils.nowMillis()) + ".jpg";
        LoggerHolder.getLogger().getSessionStore().setPendingUrl(imagepath);

        FileUtils.ensureParentDirectory(imagepath);
        final File croppedImageFile = new File(imagepath);
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        // The grant flags let the crop app read and write the FileProvider URI, which it could not
        // open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();
        if (size == 0) {
            LoggerHolder.getLogger().getSessionStore().setPendingUrl("");
            Toast.makeText(this, "Cann't find image croping app", Toast.LENGTH_SHORT).show();
            return;
        } else {
            intent.setData(picUri);
            // Asks for a 256 by 256 square result, scaled, written to the upload file.
            intent.putExtra("outputX", 256);
            intent.putExtra("outputY", 256);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(croppedImageFile));
            if (size == 1) {
                // A copy is targeted at the single matching component, so the crop starts without
                // a system chooser.
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, CROPING_CODE);
            } else {
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();

                    co.label = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    // Each option gets its own copy of the intent, so setting its component leaves
                    // the base intent and the other options untouched.
                    co.intent = new Intent(intent);

                    co.intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                    cropOptions.add(co);
                }
                CropingOptionAdapter adapter = new CropingOptionAdapter(getApplicationContext(), cropOptions);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose Croping App");
                builder.setCancelable(false);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        startActivityForResult(cropOptions.get(item).intent, CROPING_CODE);
                    }
                });
                // On cancel, the source image is deleted through the content resolver.
                builder.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (Uri.fromFile(f) != null) {
                            getContentResolver().delete(Uri.fromFile(f), null, null);
                        }
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
        }
    }

    /**
     * Returns at once when allow_screen_capture is "true". Otherwise, unless
     * disable_screen_capture is exactly "false" (an absent value still counts), it reads the email
     * from the stored user object. It sets FLAG_SECURE unless that email ends with one of
     * Constants.ALLOWED_DOMAINS. When the value is "false", flag stays false and the window is
     * left as it is. Any failure, such as no stored user, bad JSON or no email field, is logged
     * and still sets FLAG_SECURE.
     */
    protected void blockScreenCapture() {
        try {
            if ("true".equals(AppConfig.getInstance().getValue("allow_screen_capture"))) {
                return;
            }
            boolean flag = false;
            if (!"false".equals(AppConfig.getInstance().getValue("disable_screen_capture"))) {
                String authData = LoggerHolder.getLogger().getSessionStore().getUserId();
                String email = new JSONObject(ObjectHandler.getObjectProperty("user", authData, "content")).getString("email");
                // users from an allowed domain are exempt from the block
                flag = true;
                for (String item : Constants.ALLOWED_DOMAINS) {
                    if (email.endsWith(item)) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                // setFlags with the same value and mask turns on only the secure bit and keeps
                // every other window flag.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " blockScreenCapture " + e.getMessage());
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * With true it calls the base back handling directly, skipping this class's override with its
     * page and web-history checks; with false it does nothing.
     */
    public void doBack(boolean status) {
        if (status) {
            super.onBackPressed();
        }
    }

    public WebChromeClient getChromeWebview() {
        return webchromeClient;
    }

    public boolean getCustomHistoryBack() {
        return customHistoryBack;
    }

    /**
     * Builds html/index.html under the app folder, or html/bootstrap.html when the bootstrap state
     * is not "completed" (case-insensitive), adding "?options" when options is non-null. If the
     * local app folder URL setting is empty and the path lacks LOCALDOMAIN, LOCALDOMAIN is put in
     * front. The result goes through AppUtils.generateAuthUrl. For example, options "a=1" with
     * bootstrap done gives <folder>/html/index.html?a=1 before the prefix.
     */
    public String getDefaultURL(String options) {
        String url = Constants.StoragePaths.getAppFolderName() + "/html/index.html" + (options == null ? "" : "?" + options);
        if (!LoggerHolder.getLogger().getSessionStore().getBootstrapState().equalsIgnoreCase("completed")) {
            url = Constants.StoragePaths.getAppFolderName() + "/html/bootstrap.html" + (options == null ? "" : "?" + options);
        }
        if ("".equalsIgnoreCase(LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl()) && !url.contains(config.getValue("LOCALDOMAIN"))) {
            url = config.getValue("LOCALDOMAIN") + url;
        }
        log.info("Url Loaded = " + url);
        return AppUtils.generateAuthUrl(url);
    }

    public CustomWebView getWebview() {
        return webview;
    }

    /**
     * The work is posted with runOnUiThread: called from the UI thread it runs at once, and from
     * any other thread it is queued. Any exception inside is caught and printed, and a key with no
     * case does nothing. Cases that read value need it non-null.
     */
    public void handleEvents(final int key, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (key) {
                        case BrowserShell.RECORD_AUDIO:
                            toggleAudioManager(value);
                            break;
                        case BrowserShell.CHANGE_ORIENTATION:
                            // The three words are checked independently, so a value holding
                            // several applies each in turn and the last one wins; "portrait
                            // remove" ends at full sensor rotation with the screen kept on.
                            if (value.contains("portrait")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }

                            if (value.contains("landscape")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }

                            if (value.contains("remove")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }

                            break;
                        case BrowserShell.CLEAR_CACHE:
                            getWebview().clearCache(true);
                            break;

                        // Opens value through a FileProvider URI with a MIME type taken from the
                        // file extension; for example, /x/doc.pdf gives extension pdf and type
                        // application/pdf. If anything throws, such as a path outside the
                        // provider's roots or no viewer installed, a store listing for a PDF
                        // reader is opened instead, and a missing store is ignored.
                        case BrowserShell.OPEN_PDF:
                            try {
                                File file = new File(value);
                                Uri path = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getAppPackageName(), file);
                                Intent pdfIntent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                File file1 = new File(file.getAbsolutePath());
                                Uri path1 = Uri.fromFile(file1);
                                String filename = path1.toString();
                                String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
                                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                pdfIntent.setDataAndType(path, type);
                                startActivity(pdfIntent);
                            } catch (Exception ex) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id=com.adobe.reader")));
                                } catch (ActivityNotFoundException e) {
                                    // No app store is installed to handle the link.
                                }
                            }
                            break;
                        case BrowserShell.RELOAD_PAGE:
                            webview.reload();
                            break;
                        case BrowserShell.TOGGLE_SCREEN_CAPTURE:
                            // Boolean.parseBoolean is true only for "true" in any case, so any
                            // other value, including null, enables capture.
                            boolean flag = Boolean.parseBoolean(value);
                            if (flag) {
                                blockScreenCapture();
                            } else {
                                enableScreenCapture();
                            }
                            break;
                        case BrowserShell.RESULT_GALLERY:
                            openFileExplorer();
                            break;

                        case BrowserShell.TAKE_SNAPSHOT:
                            // The raw path is kept in the static url before takePicture rewrites
                            // its own copy of it.
                            url = value;
                            takePicture(value);
                            break;

                        case BrowserShell.ADD_WEBVIEW_ZOOM:
                            webSettings.setSupportZoom(true);
                            webSettings.setBuiltInZoomControls(true);
                            break;
                        case BrowserShell.REMOVE_WEBVIEW_ZOOM:
                            webSettings.setSupportZoom(false);
                            webSettings.setBuiltInZoomControls(false);
                            break;
                        case BrowserShell.SHOW_STATUS_BAR:
                            // Clearing all system UI flags brings back the status and navigation
                            // bars; this also fires the visibility listener, which tells the page
                            // onTap 100 ms later.
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            final ActionBar actionBar = getActionBar();
                            if (actionBar != null) {
                                actionBar.show();
                            }
                            break;
                        case BrowserShell.HIDE_STATUS_BAR:
                            int uiOptions = 0;
                            // Sticky immersive mode hides both bars, and a swipe shows them only
                            // for a while; the layout flags make the content lay out as if the
                            // bars were absent, so it does not jump when they appear.
                            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                            final ActionBar actionBaar = getActionBar();
                            if (actionBaar != null) {
                                actionBaar.hide();
                            }
                    }
                } catch (Exception e) {
                    System.out.println("" + e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the chrome client to leave the custom full-screen view, such as a playing video; before
     * initializeUI the client is null and nothing happens.
     */
    public void hideVideoView() {
        if (webchromeClient != null) {
            webchromeClient.onHideCustomView();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initializeUI() {
        setContentView(ResourceIds.LayoutRes.activity_browser_shell);
        frameLayout = (FrameLayout) findViewById(ResourceIds.IdRes.framelayout);
        webview = (CustomWebView) findViewById(ResourceIds.IdRes.webview);
        webchromeClient = webview.getChromeWebview();
        webSettings = webview.getWebsettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        webview.setLongClickable(true);

        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        activityRootView = webview;
        keyBoardListener();
        // Returning false lets the WebView still get each event for scrolling and clicks. Down
        // then up sends onTap, but any move in between marks a drag and suppresses it. Other
        // actions, such as cancel or extra pointers, set UNDEFINED. From there a new down stays
        // UNDEFINED, and the next up, not being a drag, sends onTap and resets to RELEASED.
        webview.setOnTouchListener(new OnTouchListener() {

            /* Tracks the finger so that only a tap without dragging notifies the page */
            private int fingerState = 0;
            public static final int FINGER_RELEASED = 0;
            public static final int FINGER_TOUCHED = 1;
            public static final int FINGER_DRAGGING = 2;
            public static final int FINGER_UNDEFINED = 3;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (fingerState == FINGER_RELEASED) fingerState = FINGER_TOUCHED;
                        else fingerState = FINGER_UNDEFINED;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (fingerState != FINGER_DRAGGING) {
                            fingerState = FINGER_RELEASED;
                            getWebview().loadUrl("javascript:onTap()");
                        } else if (fingerState == FINGER_DRAGGING) fingerState = FINGER_RELEASED;
                        else fingerState = FINGER_UNDEFINED;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING)
                            fingerState = FINGER_DRAGGING;
                        else fingerState = FINGER_UNDEFINED;
                        break;

                    default:
                        fingerState = FINGER_UNDEFINED;
                }
                return false;
            }
        });

        disableAutoFill();
    }

    /**
     * On every layout pass it measures how much of the root view's height lies outside the visible
     * window frame, for example when the keyboard is open. A 2000 px root with a frame from 0 to
     * 1200 gives 800, which is stored in lastValue.
     */
    public void keyBoardListener() {
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                        if (heightDiff != lastValue) {
                            lastValue = heightDiff;
                        }
                    }
                });
    }

    /**
     * Loads the default start page with the given query options.
     */
    public void loadDefaultUrl(String options) {
        String url = getDefaultURL(options);
        getWebview().loadUrl(url);
    }

    /**
     * Loads the given error URL, or the pending URL for an expired product when free usage is allowed.
     */
    public void loadErrorURL(String options) {
        // When ALLOW_USER_FREE_USAGE is "true" and options mentions productexpiry, loadUrl opens
        // the pending or default page instead. Otherwise options is treated as a URL: LOCALDOMAIN
        // is put in front under the same rule as getDefaultURL, then it is authorised and loaded.
        // On that path options must be non-null.
        if ("true".equalsIgnoreCase(AppConfig.getInstance().getValue("ALLOW_USER_FREE_USAGE"))) {
            if (options != null && options.contains("productexpiry")) {
                loadUrl();
                return;
            }
        }
        if ("".equalsIgnoreCase(LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl()) && !options.contains(config.getValue("LOCALDOMAIN"))) {
            options = config.getValue("LOCALDOMAIN") + options;
        }
        log.info("Url Loaded = " + options);
        options = AppUtils.generateAuthUrl(options);
        getWebview().loadUrl(options);
    }

    /**
     * A non-empty pending URL, such as the image path CropingIMG stores, is cleared before
     * loading, so it opens only once. When the fragment back stack holds exactly one entry, that
     * entry is popped first. When a local app folder URL is set, LOCALDOMAIN is removed from the
     * URL, reversing the prefix getDefaultURL adds. An empty pending URL falls back to the default
     * page with AppUtils.getUrlParams.
     */
    public void loadUrl() {
        String url = LoggerHolder.getLogger().getSessionStore().getPendingUrl();
        if (url.length() > 0) {
            LoggerHolder.getLogger().getSessionStore().setPendingUrl("");
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                getFragmentManager().popBackStack();
            }
            if (!"".equalsIgnoreCase(LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl()) && url.contains(config.getValue("LOCALDOMAIN"))
                    ) {
                url = url.replace(config.getValue("LOCALDOMAIN"), "");
            }
            log.info("Url Loaded = " + url);
            url = AppUtils.generateAuthUrl(url);
            getWebview().loadUrl(url);
        } else {
            loadDefaultUrl(AppUtils.getUrlParams());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BrowserShell.FILECHOOSER_RESULTCODE) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                Uri result = data.getData();
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{result});
                    CustomWebView.mUploadMessageArray = null;
                } else {
                    String appfileonpath = AppUtils.getPathFromUri(result);
                    sendResultCallback(appfileonpath);
                }
            } else {
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(null);
                    CustomWebView.mUploadMessageArray = null;
                    CustomWebView.mUploadMessage = null;
                }
            }
        } else if (requestCode == VOICE_RECORDER_RESULTCODE) {
            // A recorder that returns a filepath extra takes priority: the chooser callback gets a
            // FileProvider URI for it and the page gets the raw path. A bare data URI is the
            // second choice.
            if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {

                String filepath = data.getExtras().getString("filepath");
                File file = new File(filepath);
                Uri result = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getAppPackageName(), file);
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{result});
                    CustomWebView.mUploadMessageArray = null;
                } else {
                    sendResultCallback(filepath);
                }
            } else if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                Intent activityIntent = data;
                activityIntent.getData().toString();
                Uri result = Uri.parse(activityIntent.getData().toString());
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{result});
                    CustomWebView.mUploadMessageArray = null;
                } else {
                    String appfileonpath = AppUtils.getPathFromUri(result);
                    sendResultCallback(appfileonpath);
                }
            } else {
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(null);
                    CustomWebView.mUploadMessageArray = null;
                    CustomWebView.mUploadMessage = null;
                }
            }
        } else if (requestCode == VIDEO_RECORDER_RESULTCODE) {

            if (resultCode == Activity.RESULT_OK) {

                try {

                    // On Android Q and above the returned content URI goes straight to the
                    // chooser. Below Q it is resolved to a file path and wrapped in a FileProvider
                    // URI. Both paths return early, so only a cancel or an exception reaches the
                    // release block below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String appfileonpath = "";

                        if (CustomWebView.mUploadMessageArray != null) {
                            CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{data.getData()});
                            CustomWebView.mUploadMessageArray = null;
                        } else {
                            appfileonpath = AppUtils.getPathFromUri(data.getData());
                            System.out.println("Video Path = " + appfileonpath);
                            sendResultCallback(appfileonpath);
                        }
                        return;
                    } else {
                        String videoPath = AppUtils.getFilePathFromUri(CoreApplication.getAppContext(), data.getData());
                        File file = new File(videoPath);
                        Uri result = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getAppPackageName(), file);

                        if (CustomWebView.mUploadMessageArray != null) {
                            CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{result});
                            CustomWebView.mUploadMessageArray = null;
                        } else {
                            sendResultCallback(videoPath);
                        }
                        return;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            // cancelled or failed: release the pending file chooser callback
            if (CustomWebView.mUploadMessageArray != null) {
                CustomWebView.mUploadMessageArray.onReceiveValue(null);
                CustomWebView.mUploadMessageArray = null;
                CustomWebView.mUploadMessage = null;
            }
        } else if ((requestCode == TAKE_SNAPSHOT || requestCode == RESULT_GALLERY) && resultCode == Activity.RESULT_OK) {
            // the picture taken (at picUri) or picked goes to the crop; CoreActivity hands the crop to the page
            if (requestCode == RESULT_GALLERY)
                picUri = data.getData();
            performCrop();
        }
    }

    /**
     * With custom history on, API 19 and above evaluates handleBackClick and reads its JSON
     * result. The string "null", returned when the function yields null or nothing, means the page
     * did not handle the back press, so web history goes back one step. Results such as "true"
     * leave everything to the page, and the activity stays open. Below API 19 the call gets no
     * result, so there is no fallback. If calling the page throws, loadUrl reloads the pending or
     * default page. Without custom history, web history is used first and then the default back
     * handling.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        if (getCustomHistoryBack()) {
            try {
                if (Build.VERSION.SDK_INT < 19) {
                    getWebview().loadUrl("javascript:handleBackClick()");
                } else {
                    getWebview().evaluateJavascript("handleBackClick()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String data) {
                            if (data.equalsIgnoreCase("null")) {
                                getWebview().goBack();
                                log.error("getCustomHistoryBack =" + data);
                            }
                        }

                    });
                }
            } catch (Exception ex) {
                loadUrl();
            }
        } else if (getWebview().canGoBack()) {
            getWebview().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration configuration) {

        // The configuration is forwarded to the listener set through setOnRotateListner, if there
        // is one.
        super.onConfigurationChanged(configuration);

        if (mOnRotateListener != null) {
            mOnRotateListener.onRotate(configuration);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bootstrap is initialised first so the logger and config singletons fetched next are
        // ready; the static activity is set only after the UI exists.
        AppBootstrap.getInstance().initialize(getApplicationContext());
        log = LoggerHolder.getLogger().getLogger();
        config = AppConfig.getInstance();

        initializeUI();
        activity = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.requestAppPermissions(BrowserShell.this);
        }

        mRootView = getWindow().getDecorView();
        setOnSystemUiVisibilityChangeListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's extra processing, such as animations and geolocation, while the
        // activity is in the background.
        webview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webview != null) {
            webview.onResume();
        }
		
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every event it receives and reports each one, down, move or up, to the page as
        // a tap.
        getWebview().loadUrl("javascript:onTap()");
        return true;
    }

    /**
     * Allow user to open gallery for selecting an image
     */
    public void openFileExplorer() {
        // Opens a chooser over image pickers for external storage images; the pick returns under
        // RESULT_GALLERY, and onActivityResult sends it on to the crop.
        String title = "Select Picture";
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(i, title);
        startActivityForResult(chooserIntent, RESULT_GALLERY);
    }

    public void setCustomHistoryBack(boolean value) {
        // The value is static, so it applies to every instance of this activity.
        customHistoryBack = value;
    }

    public void setOnRotateListner(OnRotateListener mOnRotateListener) {
        this.mOnRotateListener = mOnRotateListener;
    }

    /**
     * Allow user to Capture the Camera app for taking Snapshot
     */
    public void takePicture(String filePath) {
        // Turns a page path into a file path by removing LOCALDOMAIN and putting documentroot in
        // front when it is missing, so a path under the local domain ends up under the document
        // root. FileManager.appendToFileName then marks it with "_temp.", and its URI becomes
        // picUri, which the camera writes to and the crop reads later.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // turn the page path into a file path under the document root
        if (filePath.contains(config.getValue("LOCALDOMAIN"))) {
            filePath = filePath.replace(config.getValue("LOCALDOMAIN"), "");
        }
        if (!filePath.contains(config.getValue("documentroot"))) {
            filePath = config.getValue("documentroot") + filePath;
        }
        filePath = FileManager.appendToFileName(filePath, "_temp.");
        picUri = AppUtils.getFileUri(filePath);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

        // resolveActivity checks that some camera app can take the intent before it is started
        // with TAKE_SNAPSHOT as the request code.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, BrowserShell.TAKE_SNAPSHOT);
        } else {
            // no camera app: the app's own camera screen writes the picture to the same file
            startActivityForResult(new Intent(this, CameraActivity.class).putExtra("file_path", filePath), BrowserShell.TAKE_SNAPSHOT);
        }
    }

    /**
     * Shows the audio recorder dialog for the given file path, or dismisses
     * it when REMOVE_DIALOG_BOX is passed.
     *
     * @param filePath Path where to store the file after the recording is done
     */
    public void toggleAudioManager(String filePath) {

        // Uses the platform fragment manager. Dismissal happens only when REMOVE_DIALOG_BOX is
        // passed and the dialog is showing; a new dialog, carrying filePath as its argument, opens
        // only for another value when none is showing. A second record request while one is open
        // and a remove with nothing open are both ignored.
        DialogFragment newFragment = null;

        if (BrowserShell.REMOVE_DIALOG_BOX.equals(filePath) && getFragmentManager().findFragmentByTag(DIALOG_BOX) != null) {
            DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_BOX);
            fragment.dismiss();
        } else if (!BrowserShell.REMOVE_DIALOG_BOX.equals(filePath) && getFragmentManager().findFragmentByTag(DIALOG_BOX) == null) {
            newFragment = new AudioRecorderDialog();
            Bundle bundle = new Bundle();
            bundle.putString("filePath", filePath);
            newFragment.setArguments(bundle);
            newFragment.show(getFragmentManager(), DIALOG_BOX);
        }

    }

    /**
     * Listener class to be called to make screen change for rotation.
     */
    public interface OnRotateListener {
        public void onRotate(Configuration configuration);
    }


}
