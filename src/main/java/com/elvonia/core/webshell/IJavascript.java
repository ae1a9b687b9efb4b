package com.elvonia.core.webshell;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.elvonia.auth.AuthUrlSigner;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.ResourceIds;
import com.elvonia.core.SyncDialogController;
import com.elvonia.core.activity.CoreActivity;
import com.elvonia.core.activity.GoogleLoginActivity;
import com.elvonia.core.activity.RateAppHelper;
import com.elvonia.core.bootstrap.ApiRequestTask;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.dialogs.ContentSyncDialog;
import com.elvonia.core.dialogs.ImageViewerDialog;
import com.elvonia.core.dialogs.MediaPickerDialog;
import com.elvonia.core.notify.NotificationHelper;
import com.elvonia.core.peer.PeerDevice;
import com.elvonia.core.peer.PeerScanner;
import com.elvonia.core.permission.PermissionManager;
import com.elvonia.core.report.IssueReportSender;
import com.elvonia.core.storage.SdCardDetector;
import com.elvonia.core.update.ContentStore;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.SmsSender;
import com.elvonia.core.utils.VideoPlayer;
import com.elvonia.core.utils.VideoRecorder;
import com.elvonia.core.wifi.PeerConnector;
import com.elvonia.core.wifi.WifiHotspot;
import com.elvonia.cron.CronManager;
import com.elvonia.cron.SyncRequest;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.objects.PendingEvents;
import com.elvonia.offline.ResourceManager;
import com.elvonia.peersync.PeerSyncService;
import com.elvonia.sync.ContentSyncManager;
import com.elvonia.sync2.LearningPathSync;
import com.elvonia.sync2.ReviewSync;
import com.elvonia.sync2.QuizSync;
import com.elvonia.sync2.SubscriptionSync;
import com.elvonia.sync2.SyncManager;
import com.elvonia.sync2.SyncSettingsHelper;
import com.elvonia.sync2.VideoViewSync;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance and static methods alike carry the script annotation, but the static ones read the
 * static context, so they work only after the constructor has run. Most instance methods have the
 * same shape: try the helper call, log the exception message through LoggerHolder, and fall back
 * to a default value.
 */
public class IJavascript {


    /**
     * Static even though the constructor sets it, so every instance and every static method sees
     * the Context from the most recent construction; most UI-facing methods cast it to
     * BrowserShell, CoreActivity or Activity, and a ClassCastException then lands in the method's
     * catch block where there is one.
     */
    static Context context;
    /**
     * Holds the most recently constructed instance.
     */
    static IJavascript mIJavascript;
    ContentSyncDialog dialog = null;


    /**
     * Static, so the flag page script sets through setAppLoaded is shared by all instances for the
     * life of the process and starts false.
     */
    private static boolean isAppLoaded = false;
    private boolean barcodeOpen = false;
    /**
     * Created once by requestLocation and reused, so its message, buttons and the Context captured
     * at that first call stay fixed for later dialogs.
     */
    private AlertDialog.Builder builder;
    /**
     * The dialog most recently created from builder; requestLocation checks it so a second call
     * does not stack another dialog while one is still showing.
     */
    private AlertDialog alert;
    private Dialog mDialog;

    public IJavascript(Context ctx) {
        // Assigns the static field through this, so constructing a second instance rebinds context
        // for every existing instance and static method.
        this.context = ctx;
        mIJavascript = this;
    }

    private static String CLASSNAME = "IJavascript";

    @android.webkit.JavascriptInterface
    public void setAppLoaded(boolean flag){
        isAppLoaded = flag;
    }

    @android.webkit.JavascriptInterface
    public boolean isAppLoaded(){
        return isAppLoaded;
    }

    private static final String TAG = IJavascript.class.getSimpleName();

    @android.webkit.JavascriptInterface
    public void openBrowser(String url) {
        Intent intent;

        try {
            // The scheme test trims and lowercases only for the comparison; the URL handed to
            // Uri.parse keeps its original spacing and case.
            if (url.trim().toLowerCase().startsWith("http://") ||
                    url.trim().toLowerCase().startsWith("https://")) { // Full URL
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } else {
                // Any other URL is resolved against the configured APIDOMAIN, using only its
                // scheme and authority, so a path inside APIDOMAIN is dropped.
                String APIDOMAIN = AppConfig.getInstance().getValue("APIDOMAIN");
                Uri base = Uri.parse(APIDOMAIN);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url.startsWith("//") ? base.getScheme() + ":" + url
                        : base.getScheme() + "://" + base.getAuthority() + url));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Failures, including ActivityNotFoundException when nothing handles the intent, are
            // only logged and page script gets no signal.
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
    }

    /**
     * Returns the APIDOMAIN config value, or "" when AppConfig throws; each of the next five
     * getters follows the same pattern with its own config key.
     */
    @android.webkit.JavascriptInterface
    public String getApiDomain() {
        String APIDOMAIN = "";
        try {
            APIDOMAIN = AppConfig.getInstance().getValue("APIDOMAIN");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("APIDOMAIN =" + e.getMessage());
        }
        return APIDOMAIN;
    }

    @android.webkit.JavascriptInterface
    public String getVideoCdnUrl() {
        String videocdn = "";
        try {
            videocdn = AppConfig.getInstance().getValue("videocdn");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("videocdn =" + e.getMessage());
        }
        return videocdn;
    }

    @android.webkit.JavascriptInterface
    public String getCloudFrontUrl() {
        String cloudfront = "";
        try {
            cloudfront = AppConfig.getInstance().getValue("cloudfronturl");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("cloudfronturl =" + e.getMessage());
        }
        return cloudfront;
    }

    @android.webkit.JavascriptInterface
    public String getPortalDomain() {
        String PORTALDOMAIN = "";
        try {
            PORTALDOMAIN = AppConfig.getInstance().getValue("PORTALDOMAIN");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("PORTALDOMAIN =" + e.getMessage());
        }
        return PORTALDOMAIN;
    }

    @android.webkit.JavascriptInterface
    public String getStaticServerURL() {
        String videoimageserver = "";
        try {
            videoimageserver = AppConfig.getInstance().getValue("staticserver");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("videoimageserver =" + e.getMessage());
        }
        return videoimageserver;
    }

    @android.webkit.JavascriptInterface
    public String getVideoImageServerUrl() {
        String videoimageserver = "";
        try {
            videoimageserver = AppConfig.getInstance().getValue("videoimageserver");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("videoimageserver =" + e.getMessage());
        }
        return videoimageserver;
    }

    /**
     * Returns AppConfig's toString as is, with no try block, so an exception from AppConfig
     * reaches the bridge caller instead of a fallback.
     */
    @android.webkit.JavascriptInterface
    public String getLocalConfig() {
        return AppConfig.getInstance().toString();
    }

    /**
     * Casts the activity from BrowserShell.getBorwserShellActivity and starts a new
     * SyncDialogController sync on its UI thread, because this method runs on the bridge thread; a
     * null or non-BrowserShell activity is caught and logged.
     */
    @android.webkit.JavascriptInterface
    public void updateContent() {
        try {
            BrowserShell browserShellActivity = (BrowserShell) BrowserShell.getBorwserShellActivity();
            browserShellActivity.runOnUiThread(() -> new SyncDialogController().startSync());
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " updateContent " + e.getMessage());
        }
    }

    /**
     * Removes local_auth before setting it to "false"; enableLocalAuth below does the same with
     * "true", and isLocalAuthDisabled reads the value back.
     */
    @android.webkit.JavascriptInterface
    public void disableLocalAuth() {
        try {
            AppConfig appConfig = AppConfig.getInstance();
            appConfig.removeValue("local_auth");
            appConfig.setValue("local_auth","false");
        }catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error((e.getMessage()));
        }
    }

    @android.webkit.JavascriptInterface
    public void enableLocalAuth() {
        try {
            AppConfig appConfig = AppConfig.getInstance();
            appConfig.removeValue("local_auth");
            appConfig.setValue("local_auth","true");
        }catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error((e.getMessage()));
        }
    }

    /**
     * Reports disabled unless local_auth parses as true through Boolean.parseBoolean, so "TRUE"
     * counts but "1" or "yes" do not; an unset or empty value therefore reads as disabled, while
     * an exception from AppConfig yields false.
     */
    @android.webkit.JavascriptInterface
    public boolean isLocalAuthDisabled() {
        try {
            AppConfig appConfig = AppConfig.getInstance();
            if((appConfig.getValue("local_auth") != "")
                    && Boolean.parseBoolean(appConfig.getValue("local_auth"))) {
                return false;
            }
            return true;

        }catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error((e.getMessage()));
        }
        return false;
    }


    /**
     * Passes the three arguments to ObjectHandler.getObjects and returns its string; any exception
     * is logged and yields "".
     */
    @android.webkit.JavascriptInterface
    public String getObjects(String objecttype, String relatedyMatchKey, String relatedValue) {
        String json = "";
        try {
            json = ObjectHandler.getObjects(objecttype, relatedyMatchKey, relatedValue);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getObj = " + e.getMessage());
        }
        return json;
    }

    /**
     * Builds a fresh PeerSyncService for each call; the literal "[]" is returned on failure,
     * unlike the "" used by the object getters.
     */
    @android.webkit.JavascriptInterface
    public String getModifiedObjectbyType(String objecttype) {
        try {
            return new PeerSyncService().getModifiedObjects(objecttype);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " getmodifiedobjectbytype " + e.getLocalizedMessage());
        }
        return "[]";
    }

    /**
     * Reads the session store's pending URL, the same slot written by setLastUrl and by
     * openFileExplorer, so after openFileExplorer it holds the generated upload file path; "" on
     * failure.
     */
    @android.webkit.JavascriptInterface
    public String getLastUrl() {
        try {
            return LoggerHolder.getLogger().getSessionStore().getPendingUrl();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getLastURL" + e.getLocalizedMessage());
        }
        return "";
    }
    
    /**
     * Maps the datasync user value to "1" only when it is exactly "true"; null, empty, any other
     * text or an exception gives "0".
     */
    @android.webkit.JavascriptInterface
    public String isDataSyncHappening() {
        try {
            String value = LoggerHolder.getLogger().getSessionStore().getUserValue("datasync");
            if (null != value && value.length() > 0) {
                if (value.equals("true")) {
                    return "1";
                } else {
                    return "0";
                }
            } else {
                return "0";
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isDataSyncHappening" + e.getLocalizedMessage());
        }
        return "0";
    }

    @android.webkit.JavascriptInterface
    public void setLastUrl(String url) {
        try {
            LoggerHolder.getLogger().getSessionStore().setPendingUrl(url);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setLastUrl" + e.getLocalizedMessage());
        }
    }

    /**
     * Looks up the type recorded for objectId through ObjectHandler; "" when the lookup throws.
     */
    @android.webkit.JavascriptInterface
    public String getObjectType(String objectId) {
        String json = "";
        try {
            json = ObjectHandler.getObjectType(objectId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getObjectType = " + e.getMessage());
        }
        return json;
    }

    /**
     * Returns ObjectHandler's listing for one object type; getSdCardCIDFromDB reads the "sdcard"
     * type through the same call and expects an object keyed by the type name.
     */
    @android.webkit.JavascriptInterface
    public String getObjectsOfType(String objecttype) {
        String json = "";
        try {
            json = ObjectHandler.getObjectsOfType(objecttype);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getObjType = " + e.getMessage());
        }
        return json;
    }

    /**
     * Forwards the parent key, parent value and relation name unchanged; "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getObjectFromRelations(String parentIdKey, String parentidvalue, String relationname) {
        String json = "";
        try {
            json = ObjectHandler.getObjectFromRelations(parentIdKey, parentidvalue, relationname);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getObjectFromRelations =" + e.getMessage());
        }
        return json;
    }

    /**
     * Reads one property of the object identified by objectidKey and objectidvalue; "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getObjectProperty(String objectidKey, String objectidvalue, String property) {
        String json = "";
        try {
            json = ObjectHandler.getObjectProperty(objectidKey, objectidvalue, property);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getobjProperty = " + e.getMessage());
        }
        return json;
    }

    /**
     * Returns ObjectHandler's own flag, or false when it throws, so false covers both a refused
     * removal and an error.
     */
    @android.webkit.JavascriptInterface
    public boolean removeObject(String objectidKey, String objectidvalue) {
        try {
            return ObjectHandler.removeObject(objectidKey, objectidvalue);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in removeObj = " + e.getMessage());
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public boolean removeObjectProperty(String objectidKey, String objectidvalue, String property) {
        try {
            return ObjectHandler.removeObjectProperty(objectidKey, objectidvalue, property);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in removeObjPro = " + e.getMessage());
        }
        return false;
    }

    /**
     * Refuses, returning false without writing, when objectidKey equals the group object type
     * constant; saveObjectforUser below has no such check.
     */
    @android.webkit.JavascriptInterface
    public boolean saveObject(String objectidKey, String objectidvalue, String property, String value) {
        try {
            if (objectidKey.equals(Constants.ContentTypes.groupObjectType)) {
                return false;
            } else {
                return ObjectHandler.saveObject(objectidKey, objectidvalue, property, value);
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in saveObj = " + e.getMessage());
        }
        return false;
    }

    /**
     * Uses the six-argument ObjectHandler.saveObject overload that also takes the user id and
     * course type; false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean saveObjectforUser(String objectidKey, String objectidvalue, String property, String value, String userId, String courseType) {
        try {
            return ObjectHandler.saveObject(objectidKey, objectidvalue, property, value, userId, courseType);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in saveObj = " + e.getMessage());
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public String getRelations(String parentidvalue, String relationname) {
        String json = "";
        try {
            json = ObjectHandler.getRelations(parentidvalue, relationname);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getRelation =" + e.getMessage());
        }
        return json;
    }

    @android.webkit.JavascriptInterface
    public String getRelationsOfType(String parentidKey, String parentidvalue, String relatedType) {
        String json = "";
        try {
            json = ObjectHandler.getRelationsOfType(parentidKey, parentidvalue, relatedType);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getRelationType =" + e.getMessage());
        }
        return json;
    }

    /**
     * Calls the same ObjectHandler method name as getRelationsOfType, selected by the extra
     * relatedtypekeyvalue argument.
     */
    @android.webkit.JavascriptInterface
    public String getRelationsOfTypeEx(String parentidKey, String parentidvalue, String relatedType, String relatedtypekeyvalue) {
        String json = "";
        try {
            json = ObjectHandler.getRelationsOfType(parentidKey, parentidvalue, relatedType, relatedtypekeyvalue);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getRelationTypeEX =" + e.getMessage());
        }
        return json;
    }

    /**
     * Two overloads share this name and page script picks one by argument count; the four-argument
     * form below routes to getRelatedObjectsForIds with relatedids.
     */
    @android.webkit.JavascriptInterface
    public String getRelatedObjects(String parentidKey, String parentidvalue, String relatedType) {
        String json = "";
        try {
            json = ObjectHandler.getRelatedObjects(parentidKey, parentidvalue, relatedType);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getRelatedObjects =" + e.getMessage());
        }
        return json;
    }

    @android.webkit.JavascriptInterface
    public String getRelatedObjects(String parentidKey, String parentidvalue, String relatedType, String relatedids) {
        String json = "";
        try {
            json = ObjectHandler.getRelatedObjectsForIds(parentidKey, parentidvalue, relatedType, relatedids);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getRelatedObjects =" + e.getMessage());
        }
        return json;
    }

    /**
     * Calls the same ObjectHandler.getRelatedObjects as the three-argument getRelatedObjects but
     * without a try block, so exceptions go to the bridge caller.
     */
    @android.webkit.JavascriptInterface
    public String getRelationObject(String parentidKey, String parentidvalue, String relatedType) {
        return ObjectHandler.getRelatedObjects(parentidKey, parentidvalue, relatedType);
    }

    /**
     * Delegates with an empty extraColumn, the same as calling the five-argument overload below
     * with ""; 0 on failure.
     */
    @android.webkit.JavascriptInterface
    public int getRelationObjectCount(String parentidKey, String parentidvalue, String relatedType, String filterparams) {
        try {
            return ObjectHandler.getRelationObjectCount(parentidKey, parentidvalue, relatedType, filterparams, "");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getRelationObjectCount =" + e.getMessage());
        }
        return 0;
    }

    @android.webkit.JavascriptInterface
    public int getRelationObjectCount(String parentidKey, String parentidvalue, String relatedType, String filterparams, String extraColumn) {
        try {
            return ObjectHandler.getRelationObjectCount(parentidKey, parentidvalue, relatedType, filterparams, extraColumn);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getRelationObjectCount =" + e.getMessage());
        }
        return 0;
    }

    @android.webkit.JavascriptInterface
    public int getRelationObjectCountByType(String parentidKey, String parentidvalue, String relatedType) {
        try {
            return ObjectHandler.getRelationObjectCountByType(parentidKey, parentidvalue, relatedType);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getRelationObjectCount =" + e.getMessage());
        }
        return 0;
    }

    @android.webkit.JavascriptInterface
    public String getRelatedObjectsFilter(String parentidKey, String parentidvalue, String relatedType, String filterparams) {
        String json = "";
        try {
            json = ObjectHandler.getRelatedObjectsFilter(parentidKey, parentidvalue, relatedType, filterparams);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getRelatedObjectsFilter =" + e.getMessage());
        }
        return json;
    }

    @android.webkit.JavascriptInterface
    public String getAllRelatedObjects(String parentidKey, String parentidvalue, String relatedType, String filterparams) {
        String json = "";
        try {
            json = ObjectHandler.getAllRelatedObjects(parentidKey, parentidvalue, relatedType, filterparams);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getAllRelatedObjects =" + e.getMessage());
        }
        return json;
    }

    /**
     * limitOffset is passed as one string to getRelatedObjectsByOffset, which decides its format.
     */
    @android.webkit.JavascriptInterface
    public String getRelatedObjectByOffset(String parentidKey, String parentidvalue, String relatedType, String filterparams, String limitOffset) {
        String json = "";
        try {
            json = ObjectHandler.getRelatedObjectsByOffset(parentidKey, parentidvalue, relatedType, filterparams, limitOffset);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getRelatedObjectsOffset =" + e.getMessage());
        }
        return json;
    }

    @android.webkit.JavascriptInterface
    public boolean removeRelation(String parentidKey, String parentIdvalue, String relatedType, String childidvalue) {
        try {
            return ObjectHandler.removeRelation(parentidKey, parentIdvalue, relatedType, childidvalue);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in removeRelation =" + e.getMessage());
        }
        return false;
    }

    /**
     * The four-argument form passes "" as extraColumn to the same ObjectHandler.addRelation used
     * by the five-argument overload.
     */
    @android.webkit.JavascriptInterface
    public boolean addRelation(String parentidKey, String parentIdvalue, String relatedType, String childidvalue) {
        try {
            return ObjectHandler.addRelation(parentidKey, parentIdvalue, relatedType, childidvalue, "");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in addRelation =" + e.getMessage());
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean addRelation(String parentidKey, String parentIdvalue, String relatedType, String childidvalue, String extraColumn) {
        try {
            return ObjectHandler.addRelation(parentidKey, parentIdvalue, relatedType, childidvalue, extraColumn);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in addRelation =" + e.getMessage());
            return false;
        }
    }

    /**
     * Calls ObjectHandler.deleteRelation with parent key, parent value and child value only; no
     * relation type is passed.
     */
    @android.webkit.JavascriptInterface
    public boolean removeRelationOfType(String parentidKey, String parentIdvalue, String childidvalue) {
        try {
            return ObjectHandler.deleteRelation(parentidKey, parentIdvalue, childidvalue);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in removeRelation =" + e.getMessage());
        }
        return false;
    }

    /**
     * Exceptions are swallowed without logging here, so a failure shows only as the false return.
     */
    @android.webkit.JavascriptInterface
    public boolean removeAllRelation(String parentidvalue, String relatedType) {
        try {
            return ObjectHandler.deleteObjectRelations(parentidvalue, relatedType);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * relations is one string handed whole to ObjectHandler.removeRelations; addMultipleRelation
     * below does the same for adding.
     */
    @android.webkit.JavascriptInterface
    public boolean removeMultipleRelation(String relations) {
        try {
            return ObjectHandler.removeRelations(relations);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in removeMultipleRelation =" + e.getMessage());
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public boolean addMultipleRelation(String relations) {
        try {
            return ObjectHandler.addRelations(relations);

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in addRelation =" + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the literal "[{}]" on failure, an array holding one empty object, so script reading
     * the first element still gets an object.
     */
    @android.webkit.JavascriptInterface
    public String getAllNotesByUserID(String userId, String filter) {
        try {
            return ObjectHandler.getAllNotesByUserId(userId, filter);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "addOrUpdateNotes" + e.getLocalizedMessage());
            return "[{}]";
        }

    }

    /**
     * contents is passed as a raw string; false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean addOrUpdateNotes(String contents) {
        try {
            return ObjectHandler.addOrUpdateNotes(contents);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "addOrUpdateNotes" + e.getLocalizedMessage());
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public boolean addOrUpdateProductExpiry(String contents) {
        try {
            return ObjectHandler.addOrUpdateProductExpiry(contents);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("addOrUpdateProductExpiry =" + e.getMessage());
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public void addOrUpdateCategoryDownloadStatus(String objectId, String subscription_id, String langCode) {
        try {
            ObjectHandler.addOrUpdateCategoryDownloadStatus(objectId, subscription_id,langCode);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "addOrUpdateCategoryDownloadStatus" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void addOrUpdateCourseDownloadStatus(String objectId, String subscription_id) {
        try {
            ObjectHandler.addOrUpdateCourseDownloadStatus(objectId, subscription_id);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "addOrUpdateCourseDownloadStatus" + e.getLocalizedMessage());
        }
    }

    /**
     * Creates a new ResourceManager per call and hands it the category and course ids, names and
     * directory names for setup and sync; failures are only logged and nothing is returned.
     */
    @android.webkit.JavascriptInterface
    public void addCourseForDownload(String category_id, String course_id, String category_name, String course_name, String categoryDir, String courseDir) {
        try {
            ResourceManager resourceManager = new ResourceManager();
            resourceManager.setupAndSyncCourse(category_id, course_id, category_name, course_name, categoryDir, courseDir);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "addOrUpdateCategoryDownloadStatus" + e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as addCourseForDownload but syncs every course of the category through
     * syncCategoryCourses.
     */
    @android.webkit.JavascriptInterface
    public void addCategoryForDownload(String category_id, String category_name, String course_name, String type_name, String categoryDir) {
        try {
            ResourceManager resourceManager = new ResourceManager();
            resourceManager.syncCategoryCourses(category_id, category_name, course_name, type_name, categoryDir);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "addOrUpdateCategoryDownloadStatus" + e.getLocalizedMessage());
        }
    }


    /**
     * Static with no try block, so an exception from FileManager propagates to the caller;
     * deleteAllDownloadsOfCategory below is the same for a category.
     */
    @android.webkit.JavascriptInterface
    public static void deleteDownloadsForCourse(String course_id) {
        FileManager.deleteAllDownloadsOfCourse(course_id);
    }

    @android.webkit.JavascriptInterface
    public static void deleteAllDownloadsOfCategory(String category_id) {
        FileManager.deleteAllDownloadsOfCategory(category_id);
    }

    /**
     * Clears the video folders through FileManager; failures are logged.
     */
    @android.webkit.JavascriptInterface
    public void deleteAllDownloadedResources() {
        try {
            FileManager.clearVideoFolders();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "deleteAllResource" + e.getLocalizedMessage());
        }
    }

    /**
     * Passes all six filter strings through to ObjectHandler.getSyncItemCount; the no-argument
     * getSyncItemCount below uses that method's other overload.
     */
    @android.webkit.JavascriptInterface
    public static String getContentStatusCount(String objectid, String property, String valueKey, String valueOfKey, String rendervalues, String renderingsvalue) {
        return ObjectHandler.getSyncItemCount(objectid, property, valueKey, valueOfKey, rendervalues, renderingsvalue);
    }

    @android.webkit.JavascriptInterface
    public static String getSyncItemCount() {
        return ObjectHandler.getSyncItemCount();
    }

    /**
     * Logs the fetched learning path at debug level under the "ijavascript" tag before returning
     * it; no try block.
     */
    @android.webkit.JavascriptInterface
    public static String getUserLearningPath(String userId) {
        String learningPath = ObjectHandler.getUserLearningPath(userId);
        Log.d("ijavascript", "uid: " + learningPath);
        return learningPath;
    }

    /**
     * Returns "{}" when FileExpiryManager throws; isMultipleContentAvailable below returns "[{}]"
     * instead.
     */
    @android.webkit.JavascriptInterface
    public static String isContentAvailable(String objectId, String serverUrl, String localUrl, String fileName, String objectType) {
        try {
            return FileExpiryManager.isContentAvailable(objectId, serverUrl, localUrl, fileName, objectType);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isFileAvailableInFilesTable" + e.getLocalizedMessage());
            return "{}";
        }
    }

    @android.webkit.JavascriptInterface
    public static String isMultipleContentAvailable(String contents) {
        String result;
        try {
            result = FileExpiryManager.isMultipleContentAvailable(contents);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isMultipleContentAvailable" + e.getLocalizedMessage());
            result = "[{}]";
        }
        return result;
    }


    /**
     * json must parse as a JSON object; a parse failure is caught and yields "", the same as a
     * failure inside ObjectHandler.
     */
    @android.webkit.JavascriptInterface
    public String getVideoViewHistory(String json) {
        String response = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            response = ObjectHandler.getVideoViewHistory(jsonObject);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistory = " + e.getMessage());
        }
        return response;
    }

    /**
     * The four-argument overload delegates with "" for extraParams; the five-argument form below
     * passes it through.
     */
    @android.webkit.JavascriptInterface
    public String getVideoViewHistoryByType(String userId, String objectType, String objectId, String filter) {
        try {
            return ObjectHandler.getVideoViewHistoryByType(userId, objectType, objectId, filter, "");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistory = " + e.getMessage());
        }
        return "";
    }

    @android.webkit.JavascriptInterface
    public String getVideoViewHistoryByType(String userId, String objectType, String objectId, String filter, String extraParams) {
        try {
            return ObjectHandler.getVideoViewHistoryByType(userId, objectType, objectId, filter, extraParams);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistory = " + e.getMessage());
        }
        return "";
    }

    /**
     * Same pairing as getVideoViewHistoryByType: the four-argument form passes "" as extraParams;
     * 0 on failure.
     */
    @android.webkit.JavascriptInterface
    public int getVideoViewHistoryCompletedCountByType(String userId, String objectType, String objectId, String filter) {
        try {
            return ObjectHandler.getVideoViewHistoryCompletedCountByType(userId, objectType, objectId, filter, "");
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistoryCount = " + e.getMessage());
        }
        return 0;
    }

    @android.webkit.JavascriptInterface
    public int getVideoViewHistoryCompletedCountByType(String userId, String objectType, String objectId, String filter, String extraParams) {
        try {
            return ObjectHandler.getVideoViewHistoryCompletedCountByType(userId, objectType, objectId, filter, extraParams);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistoryCount = " + e.getMessage());
        }
        return 0;
    }

    @android.webkit.JavascriptInterface
    public int getVideoViewHistoryCompletedCountByUserID(String userId) {
        try {
            return ObjectHandler.getVideoViewHistoryCompletedCountByUserId(userId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistoryCount = " + e.getMessage());
        }
        return 0;
    }

    @android.webkit.JavascriptInterface
    public int getVideoViewHistoryCountByType(String userId, String objectType, String objectId, String filter) {
        try {
            return ObjectHandler.getVideoViewHistoryCountByType(userId, objectType, objectId, filter);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistoryCountByType = " + e.getMessage());
        }
        return 0;
    }

    @android.webkit.JavascriptInterface
    public int getVideoViewHistoryCountByUserID(String userId) {
        try {
            return ObjectHandler.getVideoViewHistoryCountByUserId(userId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistoryCount = " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns ObjectHandler's int result, or 0 when it throws.
     */
    @android.webkit.JavascriptInterface
    public int deleteVideoViewHistoryByType(String userId, String objectType) {
        try {
            return ObjectHandler.deleteVideoViewHistoryByType(userId, objectType);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("deleteVideoViewHistory = " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the duration as text, "0" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getTotalVideoWatchedDuration(String userId) {
        try {
            return ObjectHandler.getTotalVideoWatchedDuration(userId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewHistoryCount = " + e.getMessage());
        }
        return "0";
    }

    @android.webkit.JavascriptInterface
    public String getVideoViewedStatus(String objectid, String userId) {
        try {
            return ObjectHandler.getVideoViewedStatus(objectid, userId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getVideoViewedStatus = " + e.getMessage());
        }
        return "";
    }

    /**
     * Starts the upload of video view history through SyncManager; no try block, so exceptions
     * reach the caller.
     */
    @android.webkit.JavascriptInterface
    public void doVideoViewHistorySync() {
        SyncManager.uploadVideoViewHistory();
    }

    /**
     * content is passed unparsed to ObjectHandler; no try block.
     */
    @android.webkit.JavascriptInterface
    public void addPdfViewHistory(String content) {
        ObjectHandler.addPdfViewHistory(content);
    }


    /**
     * An empty string is rejected with a log line before parsing; a null argument throws on
     * length() and is caught, as is malformed JSON, and all of these return false.
     */
    @android.webkit.JavascriptInterface
    public boolean addOrUpdateUserSubscription(String contents) {
        try {
            if (contents.length() > 0) {
                JSONObject jobject = new JSONObject(contents);
                return ObjectHandler.addOrUpdateUserSubscription(jobject);
            } else {
                LoggerHolder.getLogger().getLogger().error("addOrUpdateUserSubscription content length zero");
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("addOrUpdateUserSubscription =" + e.getMessage());
        }
        return false;
    }

    /**
     * Same guards as addOrUpdateUserSubscription; "{}" is returned for empty, malformed or failing
     * input.
     */
    @android.webkit.JavascriptInterface
    public String getUserSubscription(String contents) {
        try {
            if (contents.length() > 0) {
                JSONObject jobject = new JSONObject(contents);
                return ObjectHandler.getUserSubscription(jobject);
            } else {
                LoggerHolder.getLogger().getLogger().error("getUserSubscription content length zero");
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getUserSubscription = " + e.getMessage());
        }
        return "{}";
    }

    @android.webkit.JavascriptInterface
    public String getNewUserSubscription(String userId) {
        try {
            // The query object is built before the null check; with a null or empty userId nothing
            // else happens and "" is returned.
            JSONObject jobject = new JSONObject();
            jobject.put("uid", userId);
            if (userId != null && userId.length() != 0) {
                // The user id is stored in the session before any sync, so the syncs that follow,
                // which take no user argument, run after it is in place.
                LoggerHolder.getLogger().getSessionStore().setUserId(userId);
                // Learning paths are reset and refetched only when the learning_path sync is
                // enabled.
                if (SyncManager.isSyncEnabled("learning_path")) {
                    LearningPathSync.reset();
                    LearningPathSync.getLearningPaths(true);
                }
                // If the server subscription update fails, "" is returned and the video history,
                // quiz and group syncs are skipped.
                if (!SubscriptionSync.updateSubscriptionFromServer(true)) {
                    return "";
                }
                // The subscription is read right after the server update, before the history, quiz
                // and group syncs, so the returned text does not depend on them.
                String subscription = ObjectHandler.getUserSubscription(jobject);
                VideoViewSync.fetchServerVideoViewHistory(true);
                QuizSync.sync(true);
                // startGroupSync hands its work to a separate thread, so this call returns without
                // waiting for group data.
                startGroupSync();
                return subscription;
            }
            return "";
        } catch (JSONException e) {
            // Only JSONException is caught here; runtime exceptions from the sync classes
            // propagate to the bridge caller.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Uses SubscriptionSync.syncSubscriptions, a different entry point from the
     * updateSubscriptionFromServer(true) used in getNewUserSubscription; false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean updateSubscriptionFromServer() {
        try {
            return SubscriptionSync.syncSubscriptions();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("updateSubscriptionFromServer =" + e.getMessage());
        }
        return false;
    }

    /**
     * Clears local subscriptions for the session user, resets that user's sync state, then fetches
     * subscriptions again, so the refetch starts from an empty local set.
     */
    @android.webkit.JavascriptInterface
    public void resetUserSubscription() {
        try {
            String user = LoggerHolder.getLogger().getSessionStore().getUserId();
            ObjectHandler.clearUserSubscriptions(user);
            SyncManager.resetUser(user, "");
            SubscriptionSync.updateSubscriptionFromServer(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same empty-input and parse guards as addOrUpdateUserSubscription; returns ObjectHandler's
     * save result.
     */
    @android.webkit.JavascriptInterface
    public boolean addOrUpdateVideoViewHistory(String content) {
        try {
            if (content.length() > 0) {
                JSONObject jobject = new JSONObject(content);
                return ObjectHandler.saveVideoViewHistory(jobject);
            } else {
                LoggerHolder.getLogger().getLogger().error("addOrUpdateVideoViewHistory content length zero");
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("addOrUpdateVideoViewHistory =" + e.getMessage());
        }
        return false;
    }

    /**
     * Returns true once updateVideoViewDuration completes without throwing; empty input, bad JSON
     * or an exception give false.
     */
    @android.webkit.JavascriptInterface
    public boolean updateVVHDuration(String content) {
        try {
            if (content.length() > 0) {
                JSONObject jobject = new JSONObject(content);
                ObjectHandler.updateVideoViewDuration(jobject);
                return true;
            } else {
                LoggerHolder.getLogger().getLogger().error("updateVVHDuration content length zero");
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("updateVVHDuration =" + e.getMessage());
        }
        return false;
    }

    /**
     * Reports the WebView's laid-out height in pixels, which is 0 before layout; 0 is also
     * returned when context is not a BrowserShell.
     */
    @android.webkit.JavascriptInterface
    public int getWindowHeight() {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            WebView webview = browserShell.getWebview();
            return (int) (webview.getHeight());

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(ex.getMessage());
        }
        return 0;
    }

    /**
     * Width counterpart of getWindowHeight with the same 0 fallback.
     */
    @android.webkit.JavascriptInterface
    public int getWindowWidth() {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            WebView webview = browserShell.getWebview();
            return (int) (webview.getWidth());

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(ex.getMessage());
        }
        return 0;
    }

    /**
     * Returns the server port as decimal text, "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getServerListeningPort() {
        try {
            return String.valueOf(AppBootstrap.getInstance().getServerPort());
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(ex.getMessage());
        }
        return "";
    }

    /**
     * Empty input returns "" without calling FileUtils.encodeDocumentPath; a null argument throws
     * on length() and also returns "".
     */
    @android.webkit.JavascriptInterface
    public String getObfuscatedPath(String basepath) {
        try {
            if (basepath.length() > 0) {
                return FileUtils.encodeDocumentPath(basepath);

            } else {
                return "";
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getObfuscatedPath" + ex.getLocalizedMessage());
        }
        return "";
    }

    @android.webkit.JavascriptInterface
    public void makeAsyncTaskCall(String data) {
        try {
            // data must be a JSON object with string fields message and showdialog: message
            // becomes AppBootstrap's pending URL and showdialog goes through Boolean.parseBoolean
            // into setLoggedIn, so only "true" in any case sets it; the whole data string, not
            // just these fields, then goes to the task started on context as an Activity.
            JSONObject jsonObj = new JSONObject(data);
            AppBootstrap.getInstance().setPendingUrl(jsonObj.getString("message"));
            AppBootstrap.getInstance().setLoggedIn(Boolean.parseBoolean(jsonObj.getString("showdialog")));
            // doInBackground casts its parameters to String[]
            new ApiRequestTask((Activity) context).execute((Object[]) new String[]{data});

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public static void trackScreen(String screename) {
    }

    /**
     * Returns the device id held by AppSettings; "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getDeviceMacAddress() {
        try {
            return LoggerHolder.getLogger().getAppSettings().getDeviceId();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Device Mac Address =" + e.getMessage());
        }
        return "";
    }

    @android.webkit.JavascriptInterface
    public String getDeviceIMEINumber() {
        try {
            return LoggerHolder.getLogger().getAppSettings().getImei();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("DeviceIMEINumber =" + e.getMessage());
        }
        return "";
    }


    @android.webkit.JavascriptInterface
    public static String getGoogleAccount() {
        String emailid = "";
        // Without GET_ACCOUNTS a "GOOGLEACC|" marker is stored under PREMISSIONCALLBACK and the
        // permission is requested, and "" comes back at once; no account is read in that call.
        if (PermissionManager.hasPermission(android.Manifest.permission.GET_ACCOUNTS)) {
            try {
                AccountManager am = AccountManager.get(context);

                // Only accounts of type com.google are listed, and the first one's name is taken;
                // with none, "" stays.
                Account[] accounts = am.getAccountsByType("com.google");
                int count = accounts.length;
                if (accounts.length > 0) {
                    emailid = accounts[0].name;
                }
            } catch (Exception e) {
                emailid = "";
                LoggerHolder.getLogger().getLogger().error(e.getMessage());
            }
        } else {

            LoggerHolder.getLogger().getSessionStore().setUserData("PREMISSIONCALLBACK", "GOOGLEACC|");

            PermissionManager.requestAccountsPermission();
        }
        return emailid;
    }

    @android.webkit.JavascriptInterface
    public static void loginToSocialNetwork(String network) {
        // With GET_ACCOUNTS granted and network equal to "google" in any case, GoogleLoginActivity
        // is started from the static context; any other network starts nothing.
        if (PermissionManager.hasPermission(android.Manifest.permission.GET_ACCOUNTS)) {
            if (network.equalsIgnoreCase("google")) {
                Intent intent = new Intent(context, GoogleLoginActivity.class);
                context.startActivity(intent);
            } else {
                network.equalsIgnoreCase("facebook");
            }
        } else {
            // The marker keeps the network name, e.g. "SOCIAL|google", and the request uses
            // request code 1 on the current CoreApplication activity.
            LoggerHolder.getLogger().getSessionStore().setUserData("PREMISSIONCALLBACK", "SOCIAL|" + network);
            ActivityCompat.requestPermissions(CoreApplication.getActivity(), new String[]{android.Manifest.permission.GET_ACCOUNTS}, 1);
        }
    }

    @android.webkit.JavascriptInterface
    public static void makeCall(String phoneNo) {
        try {
            Context applicationContext = CoreApplication.getAppContext();
            // Devices without the telephony feature get a toast instead; on devices with it,
            // CALL_PHONE must be granted before the dialer intent is started.
            if (applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                if (PermissionManager.hasPermission(android.Manifest.permission.CALL_PHONE)) {
                    // ACTION_DIAL in a new task opens the dialer pre-filled with "tel:" plus the
                    // number, e.g. "tel:12345"; the user still places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + phoneNo));
                    context.startActivity(intent);
                } else {
                    // Stores "CALL|<number>" under PREMISSIONCALLBACK before requesting the phone
                    // permission.
                    LoggerHolder.getLogger().getSessionStore().setUserData("PREMISSIONCALLBACK", "CALL|" + phoneNo);
                    PermissionManager.requestPhonePermission();
                }
            } else {
                Toast.makeText(CoreApplication.getAppContext().getApplicationContext(), "You cannot make call ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Ijavascript makeCall" + e.getLocalizedMessage());
        }
    }

    /**
     * Wraps data and jobName in a SyncRequest and registers it with CronManager; failures are
     * logged.
     */
    @android.webkit.JavascriptInterface
    public static void registerCronJob(String jobName, int interval, String data) {
        try {
            CronManager.addCron(new SyncRequest(data, jobName));
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in registerCronJob = " + e.getMessage());
        }
    }

    /**
     * Starts the crop library's picker with guidelines shown, attached to BrowserShell so the
     * result is delivered to that activity.
     */
    @android.webkit.JavascriptInterface
    public void openGalary() {
        try {
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start((BrowserShell) context);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("openFileExplorer = " + ex.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public static void takePhoto(String fileOutputPath) {
        try {
            Context applicationContext = CoreApplication.getAppContext();
            // Checks for a camera feature first; without it a toast is shown.
            boolean hasCameraFeature = applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (hasCameraFeature) {

                if (PermissionManager.hasPermission(android.Manifest.permission.CAMERA)) {
                    // Opens the crop activity titled "Crop Image" with a rectangle shape, a "Done"
                    // button and a requested 400 by 400 output, started on context cast to
                    // CoreActivity.
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setActivityTitle("Crop Image").setCropShape(CropImageView.CropShape.RECTANGLE).
                            setCropMenuCropButtonTitle("Done").setRequestedSize(400, 400).start((CoreActivity) context);
                } else {
                    // Requests camera permission and records "CAMERA|<path>" under
                    // PREMISSIONCALLBACK.
                    PermissionManager.requestCameraPermission();
                    LoggerHolder.getLogger().getSessionStore().setUserData("PREMISSIONCALLBACK", "CAMERA|" + fileOutputPath);
                }

            } else {
                Toast.makeText(CoreApplication.getAppContext().getApplicationContext(), "You cannot take a photo ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in take photo = " + e.getMessage());
        }
    }


    /**
     * Shows a MediaPickerDialog for mediatype on the current CoreApplication activity; failures
     * are logged.
     */
    @android.webkit.JavascriptInterface
    public void openFileExplorerByType(String mediatype) {
        try {
            MediaPickerDialog mediaPickerDialog = new MediaPickerDialog(CoreApplication.getActivity(), mediatype);
            mediaPickerDialog.show();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("openFileExplorer = " + ex.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void openFileExplorer() {
        try {
            // The target path is documentroot + "/upload/" + current millis + ".jpg", e.g.
            // "<documentroot>/upload/12345.jpg" at millis 12345, and it is stored in the session
            // pending-URL slot, replacing any URL saved by setLastUrl.
            String tempFilePath = AppConfig.getInstance().getValue("documentroot") + "/upload/" + CommonUtils.nowMillis() + ".jpg";
            LoggerHolder.getLogger().getSessionStore().setPendingUrl(tempFilePath);
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setActivityTitle("Crop Image").setCropShape(CropImageView.CropShape.RECTANGLE).setCropMenuCropButtonTitle("Done").setRequestedSize(400, 400).start((CoreActivity) context);

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("openFileExplorer = " + ex.getMessage());
        }
    }

    /**
     * The dialog is shown before its image source is set, on the current CoreApplication activity;
     * no try block, so errors reach the caller.
     */
    @android.webkit.JavascriptInterface
    public void showImageDialog(String imgurl) {
        ImageViewerDialog imageDialog = new ImageViewerDialog(CoreApplication.getActivity());
        imageDialog.show();
        imageDialog.setImageSource(imgurl);
    }

    /**
     * Does nothing unless both ids are non-empty; writes flag "0" with the given status, while
     * enableSubskill below writes "1".
     */
    @android.webkit.JavascriptInterface
    public void disableSubskill(String objectId, String subcourseId, String status) {
        if (objectId != null && objectId.length() != 0 && subcourseId != null && subcourseId.length() != 0) {
            ObjectHandler.saveCourseStatus(objectId, subcourseId, "0", status, null);
        }
    }

    @android.webkit.JavascriptInterface
    public void enableSubskill(String objectId, String subcourseId, String status) {
        if (objectId != null && objectId.length() != 0 && subcourseId != null && subcourseId.length() != 0) {
            ObjectHandler.saveCourseStatus(objectId, subcourseId, "1", status, null);
        }
    }

    /**
     * No try block; returns ObjectHandler's status text for the course.
     */
    @android.webkit.JavascriptInterface
    public String getAllSubskillStatus(String course_id) {
        return ObjectHandler.getAllCourseStatus(course_id);
    }

    /**
     * toString is called on ObjectHandler's result, so a null result throws to the caller; the
     * subject variant below works the same way.
     */
    @android.webkit.JavascriptInterface
    public String getResourceCountForChapter(String subjectId, String chapterId, String userId) {
        return ObjectHandler.getResourceCountForChapter(subjectId, chapterId, userId).toString();
    }

    @android.webkit.JavascriptInterface
    public String getResourceCountForSubject(String subjectId, String userId) {
        return ObjectHandler.getResourceCountForSubject(subjectId, userId).toString();
    }

    /**
     * Bootstrap state lives in the session store; setBootstrapStatus below writes the same value.
     */
    @android.webkit.JavascriptInterface
    public String getBootstrapStatus() {
        try {
            return LoggerHolder.getLogger().getSessionStore().getBootstrapState();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getBootstrapStatus" + e.getLocalizedMessage());
        }
        return "";
    }

    @android.webkit.JavascriptInterface
    public void setBootstrapStatus(String ststus) {
        try {
            LoggerHolder.getLogger().getSessionStore().setBootstrapState(ststus);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setBootstrapStatus" + e.getLocalizedMessage());
        }
    }

    /**
     * The {"notification":[]} default is returned only when ObjectHandler throws; a successful
     * call returns its own text, and getUserNotificationByID below has the same default.
     */
    @android.webkit.JavascriptInterface
    public String getUserNotification(String key) {
        String message = "{\"notification\":[]}";
        try {
            return ObjectHandler.getUserNotifications(key);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getUserNotification" + e.getLocalizedMessage());
        }
        return message;
    }

    @android.webkit.JavascriptInterface
    public String getUserNotificationByID(String id, String key) {
        String message = "{\"notification\":[]}";
        try {
            return ObjectHandler.getUserNotification(id, key);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getUserNotificationByID" + e.getLocalizedMessage());
        }
        return message;
    }

    @android.webkit.JavascriptInterface
    public void updateNotificationReadStatus(String id, String key, String status) {
        try {
            ObjectHandler.updateUserNotification(id, key, status);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "updateNotificationReadStatus" + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the text form of FileExpiryManager.getDownloadedFiles(), or "0" when it throws.
     */
    @android.webkit.JavascriptInterface
    public String getListOfContentToSync() {
        String list = "0";

        try {
            return FileExpiryManager.getDownloadedFiles().toString();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getListOfContentToSync" + e.getLocalizedMessage());
        }
        return list;
    }

    /**
     * Returns ObjectHandler's unread count text for key, "0" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getNotificationUnReadCount(String key) {
        String count = "0";

        try {
            return ObjectHandler.getUnreadNotificationCount(key);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getNotificationUnReadCount" + e.getLocalizedMessage());
        }
        return count;
    }


    /**
     * Count text from ObjectHandler, "0" on failure; the course variant below behaves the same.
     */
    @android.webkit.JavascriptInterface
    public String getTotalFileAddedForDownloadByCategory(String category_id, String category_name) {
        String count = "0";

        try {
            return ObjectHandler.getTotalFileAddedForDownloadByCategory(category_id, category_name);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getTotalFileAddedForDownloadByCategory" + e.getLocalizedMessage());
        }
        return count;
    }

    @android.webkit.JavascriptInterface
    public String getTotalFileAddedForDownloadByCourse(String course_id) {
        String count = "0";

        try {
            return ObjectHandler.getTotalFileAddedForDownloadByCourse(course_id);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " getTotalFileAddedForDownloadByCourse" + e.getLocalizedMessage());
        }
        return count;
    }

    /**
     * verifyCategoryLevelDownloadCompleted runs first, so the status read next reflects that
     * check; "0" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getAllDownloadStatusByCategory() {
        String status = "0";

        try {
            ObjectHandler.verifyCategoryLevelDownloadCompleted();
            return ObjectHandler.getAllDownloadStatusByCategory();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " getAllDownloadStatusByCategory " + e.getLocalizedMessage());
        }
        return status;
    }

    /**
     * Course counterpart: verifyIsCourseLevelDownloadCompleted runs before the status is read; "0"
     * on failure.
     */
    @android.webkit.JavascriptInterface
    public String getAllDownloadStatusByCourse() {

        String status = "0";

        try {
            ObjectHandler.verifyIsCourseLevelDownloadCompleted();
            return ObjectHandler.getAllDownloadStatusByCourse();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " getAllDownloadStatusByCourse()" + e.getLocalizedMessage());
        }

        return status;


    }


    @android.webkit.JavascriptInterface
    public String getCategoryDownloadedFileCount(String category_id, String category_name) {
        String count = "0";

        try {
            return ObjectHandler.getCategoryDownloadedFileCount(category_id, category_name);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getCategoryDownloadedFileCount" + e.getLocalizedMessage());
        }

        return count;
    }

    @android.webkit.JavascriptInterface
    public String getCourseDownloadedFileCount(String category_id) {
        String count = "0";

        try {
            return ObjectHandler.getCourseDownloadedFileCount(category_id);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getCourseDownloadedFileCount" + e.getLocalizedMessage());
        }

        return count;
    }

    /**
     * The single-argument form passes "" as productNodeNo and has no try block, unlike the
     * two-argument overload that returns "{}" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getAllUserSubscribedCategory(String userID) {
        return ObjectHandler.getAllUserSubscribedCategory(userID, "");
    }

    @android.webkit.JavascriptInterface
    public String getAllUserSubscribedCategory(String userId, String productNodeNo) {
        try {
            return ObjectHandler.getAllUserSubscribedCategory(userId, productNodeNo);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("getAllUserSubscribedCategory = " + e.getMessage());
        }
        return "{}";
    }

    /**
     * Returns the devicetype config value; "" when AppConfig throws. getDocumentRoot below does
     * the same for documentroot.
     */
    @android.webkit.JavascriptInterface
    public String getDeviceType() {
        String devicetype = "";
        try {
            AppConfig instance = AppConfig.getInstance();
            if (instance.getValue("devicetype") != "") {
                devicetype = instance.getValue("devicetype");
            }

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getDeviceType" + ex.getLocalizedMessage());
        }
        return devicetype;
    }

    @android.webkit.JavascriptInterface
    public String getDocumentRoot() {
        String documentroot = "";
        try {
            AppConfig instance = AppConfig.getInstance();
            if (instance.getValue("documentroot") != "") {
                documentroot = instance.getValue("documentroot");
            }

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getDocumentRoot" + ex.getLocalizedMessage());
        }
        return documentroot;
    }

    @android.webkit.JavascriptInterface
    public void setUserName(String uname) {

        try {
            LoggerHolder.getLogger().getSessionStore().setUserName(uname);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setUserName" + ex.getLocalizedMessage());
        }
    }



    /**
     * True when either the GPS or the network location provider is enabled; false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) CoreApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("isLocationEnabled Error " + e.getMessage());
        }
        return false;
    }

    /**
     * Not exposed to script; getPeerServerList calls it to show the location prompt when neither
     * GPS nor network location is enabled.
     */
    public void isLocationProviderAvailable() {
        try {
            LocationManager lm = (LocationManager) CoreApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                requestLocation();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("isLocationProviderAvailable Error " + e.getMessage());
        }
    }

    private void requestLocation() {
        try {
            // Returns early while the previous dialog is still up, so repeated calls do not stack
            // dialogs.
            if (alert != null) {
                if (alert.isShowing()) return;
            }
            // The builder is configured once with a non-cancelable prompt: Yes opens the system
            // location settings from the current activity, No just cancels.
            if (builder == null) {
                builder = new AlertDialog.Builder(context);
                final String message = "To user the share function Location needs to enabled.";
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        CoreApplication.getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
            }
            // A new AlertDialog is created from the kept builder on each call and remembered in
            // alert for the check above.
            alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("requestLocation error showing location request dialog " + ex.getMessage());
        }
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON on the UI thread, since window changes belong there and bridge
     * calls arrive on another thread; keepScreenOff below clears the same flag.
     */
    @android.webkit.JavascriptInterface
    public void keepScreenOn() {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    browserShell.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "keepScreenOn" + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void keepScreenOff() {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    browserShell.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "keepScreenOff" + ex.getLocalizedMessage());
        }
    }

    /**
     * Stores enable_debug and then calls CustomWebView.setDebugMode, both on the UI thread and in
     * that order.
     */
    @android.webkit.JavascriptInterface
    public void setDebugMode(String val) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppConfig.getInstance().setValue("enable_debug", val);
                    CustomWebView.setDebugMode();
                }
            });
        } catch (Exception ex) {
            try {
                LoggerHolder.getLogger().getLogger().error(CLASSNAME + "keepScreenOn" + ex.getLocalizedMessage());
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("setDebugMode =" + e.getMessage());
            }
        }
    }

    /**
     * Passes orientation as the event argument to BrowserShell.handleEvents with
     * CHANGE_ORIENTATION.
     */
    @android.webkit.JavascriptInterface
    public void setDeviceOrientation(String orientation) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.handleEvents(BrowserShell.CHANGE_ORIENTATION, orientation);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setDeviceOriendation" + ex.getLocalizedMessage());
        }
    }

    /**
     * true sends SHOW_STATUS_BAR and false HIDE_STATUS_BAR; hideStatusBar below uses the opposite
     * mapping, with true meaning hide.
     */
    @android.webkit.JavascriptInterface
    public void setStatusAndNavigationBar(boolean bool) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            if (bool) {
                browserShell.handleEvents(BrowserShell.SHOW_STATUS_BAR, null);
            } else {
                browserShell.handleEvents(BrowserShell.HIDE_STATUS_BAR, null);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setDeviceOriendation" + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void hideStatusBar(boolean bool) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            if (bool) {
                browserShell.handleEvents(BrowserShell.HIDE_STATUS_BAR, null);
            } else {
                browserShell.handleEvents(BrowserShell.SHOW_STATUS_BAR, null);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setDeviceOriendation" + ex.getLocalizedMessage());
        }
    }

    /**
     * Sends the same HIDE_STATUS_BAR and SHOW_STATUS_BAR events as hideStatusBar.
     */
    @android.webkit.JavascriptInterface
    public void hideNavigationBar(boolean bool) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            if (bool) {
                browserShell.handleEvents(BrowserShell.HIDE_STATUS_BAR, null);
            } else {
                browserShell.handleEvents(BrowserShell.SHOW_STATUS_BAR, null);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setDeviceOriendation" + ex.getLocalizedMessage());
        }
    }

    /**
     * true adds WebView zoom and false removes it, through BrowserShell events.
     */
    @android.webkit.JavascriptInterface
    public void enableZoom(boolean bool) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            if (bool) {
                browserShell.handleEvents(BrowserShell.ADD_WEBVIEW_ZOOM, null);
            } else {
                browserShell.handleEvents(BrowserShell.REMOVE_WEBVIEW_ZOOM, null);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setDeviceOriendation" + ex.getLocalizedMessage());
        }
    }

    /**
     * Static, so it uses the static context; enable is passed unparsed to the
     * TOGGLE_SCREEN_CAPTURE handler.
     */
    @android.webkit.JavascriptInterface
    public static void toggleScreenCapture(String enable) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.handleEvents(BrowserShell.TOGGLE_SCREEN_CAPTURE, enable);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " toggleScreenCapture " + ex.getMessage());
        }
    }

    /**
     * Needs a focused view in the current activity; with none, getCurrentFocus returns null and
     * the resulting exception is logged.
     */
    @android.webkit.JavascriptInterface
    public void hideSoftKeyboard() {
        try {
            Activity activity = CoreApplication.getActivity();
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("hideSoftKeyboard =" + ex.getMessage());
        }
    }

    /**
     * Delegates to BrowserShell's CLEAR_CACHE event.
     */
    @android.webkit.JavascriptInterface
    public void clearCache() {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.handleEvents(BrowserShell.CLEAR_CACHE, null);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "clearCache" + ex.getLocalizedMessage());
        }
    }

    /**
     * Posts to the WebView's thread, where loadUrl must run, and calls the page-side
     * changeVideoSource function with a fixed playlist path.
     */
    @android.webkit.JavascriptInterface
    public void changeVideoSource() {
        BrowserShell browserShell = ((BrowserShell) context);
        browserShell.getWebview().post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = browserShell.getWebview();
                    webView.loadUrl("javascript:changeVideoSource('file:///sdcard/aa/videolist.m3u8')");
                    boolean videoFocused = webView.getFocusedChild() instanceof VideoView;
                } catch (Exception e) {
                    LoggerHolder.getLogger().getLogger().error("changeVideoSource = " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * No try block; a context that is not a BrowserShell throws to the caller.
     */
    @android.webkit.JavascriptInterface
    public void hideVideoView() {
        ((BrowserShell) context).hideVideoView();
    }

    /**
     * Finishes the BrowserShell activity; failures are logged.
     */
    @android.webkit.JavascriptInterface
    public void closeApplication() {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.finish();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("Exception in closeApplication = " + ex.getMessage());
        }
    }

    /**
     * Posts onBackPressed through the WebView so the activity's back handling runs on the UI
     * thread.
     */
    @android.webkit.JavascriptInterface
    public void goback() {
        BrowserShell browserShell = ((BrowserShell) context);
        browserShell.getWebview().post(new Runnable() {
            @Override
            public void run() {
                try {
                    browserShell.onBackPressed();
                } catch (Exception e) {
                    LoggerHolder.getLogger().getLogger().error("goback = " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * With use_appstore not parsing as true, the app installs from the configured UpdateURL
     * through ContentStore; when it is "true", the store page for this app's package opens
     * instead.
     */
    @android.webkit.JavascriptInterface
    public void installApplication() {
        if (!Boolean.parseBoolean(AppConfig.getInstance().getValue("use_appstore"))) {
            ContentStore.getInstance().installFromUrl(AppConfig.getInstance().getValue("UpdateURL"));
        } else {


            String packageNAme = AppUtils.getAppPackageName();
            gotoPlayStore(packageNAme);
        }
    }

    @android.webkit.JavascriptInterface
    public static void gotoPlayStore(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            CoreApplication.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app store is installed to handle the link.
        }
    }

    /**
     * onLaunch is called before the check on every call, and true is returned only when the rate
     * dialog was shown with the MyAlertDialogStyle2 theme.
     */
    @android.webkit.JavascriptInterface
    public boolean rateMyApp() {
        boolean shown = false;
        try {
            RateAppHelper.onLaunch(context);
            if (RateAppHelper.shouldShowRateDialog()) {
                RateAppHelper.showRateDialog(context, ResourceIds.style.MyAlertDialogStyle2);
                shown = true;
            }
            return shown;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
        return false;
    }

    /**
     * Forwards all five arguments unchanged to updateReview; static with no try block, so
     * exceptions reach the caller.
     */
    @android.webkit.JavascriptInterface
    public static boolean updateContest(String objectid, String objIdkey, String property, String value, String extraparams) {
        return ReviewSync.updateReview(objectid, objIdkey, property, value, extraparams);
    }

    /**
     * Moves relations from oldobjectid to validobjectid through ObjectHandler; static with no try
     * block.
     */
    @android.webkit.JavascriptInterface
    public static boolean updateContestRelation(String oldobjectid, String validobjectid) {
        return ObjectHandler.updateRelationObjectId(oldobjectid, validobjectid);
    }

    /**
     * Deletes title from the document root without clearing caches; deleteFileFromDocRoot below
     * also clears the bootstrap caches and the WebView cache.
     */
    @android.webkit.JavascriptInterface
    public void deleteFileFromInternalMemory(String title) {
        try {
            FileManager.deleteFromDocRoot(title);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in deleteFileFromDocRoot =" + e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void deleteFileFromDocRoot(String title) {
        try {
            FileManager.deleteFromDocRoot(title);
            AppBootstrap.getInstance().clearCaches();
            // clearCache is posted to the WebView's own thread; the true argument also clears disk
            // files.
            final WebView webView = ((BrowserShell) context).getWebview();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                }
            });
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in deleteFileFromDocRoot =" + e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public boolean deleteDatabase() {
        try {
            // The background service stops first, so it is not running while state and preferences
            // are wiped.
            stopService();
            // Read before any of the wipe steps so the value can be written back at the end.
            String fcmRegId = LoggerHolder.getLogger().getSessionStore().getUserValue("fcmregid");
            AppBootstrap.getInstance().cleanCoreState();
            AppBootstrap.getInstance().resetCaches();
            PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext()).edit().clear().apply();
            AppBootstrap.getInstance().clearCaches();
            AppBootstrap.getInstance().clearCookies();
            final WebView webView = ((BrowserShell) context).getWebview();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                }
            });
            // the push registration id survives the preference wipe
            LoggerHolder.getLogger().getSessionStore().setUserData("fcmregid", fcmRegId);
            // true means every step returned without throwing; the WebView cache clear is only
            // posted and may not have run yet.
            return true;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("deleteDatabase =" + e.getMessage());
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public boolean isDBExist() {
        try {
            return DatabaseManager.getInstance().databaseExists();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("isDBExist =" + e.getMessage());
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public String downloadFile(final String data) {
        try {
            // data needs a boolean "sync" field: false queues the whole object through
            // FileManager.addAsyncDownload, starts the background service and returns ""; true
            // downloads serverurl to localurl on this thread.
            JSONObject jsonObj = new JSONObject(data);
            if (!jsonObj.getBoolean("sync")) {
                FileManager.addAsyncDownload(jsonObj);
                startService();
                return "";
            }
            // The synchronous result is wrapped as {"data":body,"status":code}, the same shape
            // makeHttpGetCall returns.
            HttpHelper httpHelper = new HttpHelper();
            HttpResult response = httpHelper.downloadFile(jsonObj.getString("serverurl"), jsonObj.getString("localurl"), false);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", response.getBody());
            jsonObject.put("status", response.getStatusCode());
            return jsonObject.toString();
        } catch (JSONException e) {
            // Only JSONException is caught, so a missing field or bad JSON returns ""; other
            // exceptions propagate to the caller.
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "downloadFile" + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * The four-argument overload: flag true downloads right away with an empty object id; flag
     * false queues the download under objectId and starts the background service.
     */
    @android.webkit.JavascriptInterface
    public void downloadFile(String serverUrl, String localUrl, String objectId, boolean flag) {
        try {
            if (flag) {
                FileManager.downloadFile(serverUrl, localUrl, "");
            } else {
                FileManager.setAsyncDownloadFile(serverUrl, localUrl, objectId);
                startService();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "downloadFile" + e.getLocalizedMessage());
        }
    }

    /**
     * flag true uploads now; flag false queues the upload through FileManager.setAsUploadFile with
     * "0" as the third argument.
     */
    @android.webkit.JavascriptInterface
    public void uploadFile(String filePath, String serverUrl, boolean flag) {
        try {
            if (flag) {
                FileManager.uploadFile(serverUrl, filePath);
            } else {
                FileManager.setAsUploadFile(serverUrl, filePath, "0");
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "uploadFile" + e.getLocalizedMessage());
        }
    }

    /**
     * Form.downloadForm runs first and the background service is started after it; uploadForm
     * below follows the same order.
     */
    @android.webkit.JavascriptInterface
    public void downloadForm(String form, String imagepath) {
        try {
            Form.downloadForm(form, imagepath);
            startService();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "downloadForm" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void uploadForm(String form, String fpath, String imagepath) {
        try {
            Form.uploadForm(form, fpath, imagepath);
            startService();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "uploadForm" + e.getLocalizedMessage());
        }
    }

    /**
     * True when FileExpiryManager reports path as added for download; false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean isFileAddedForDownload(String path) {
        try {
            return FileExpiryManager.isFileAdded(path);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isFileAvailableInFilesTable" + e.getLocalizedMessage());
        }
        return false;

    }

    /**
     * Checks the files table first; when it reports false, falls back to a document-root check
     * using posterUrl as the title, not localUrl.
     */
    @android.webkit.JavascriptInterface
    public boolean isContentPosterAvailableInFilesTable(String posterUrl, String localUrl, String fielName) {
        try {
            boolean result = FileExpiryManager.isPosterAvailableInFilesTable(posterUrl, localUrl, fielName);
            if (!result) {
                result = isFileAvailableInSDCard(posterUrl);
            }
            return result;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isFileAvailableInFilesTable" + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Opening and closing the asset is the existence test: a missing key throws, is logged as an
     * error, and gives false.
     */
    @android.webkit.JavascriptInterface
    public boolean isFileAvailableInAssets(String key) {
        boolean bOk = false;
        try {
            AssetManager assetManager = CoreApplication.getAppContext().getAssets();
            assetManager.open(key).close();
            bOk = true;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " isFileAvailableInAssets " + e.getLocalizedMessage());

        }
        return bOk;
    }

    /**
     * Asks FileManager.isFileInDocRoot; isFilePresentInDocRoot below uses
     * FileManager.isFilePresent instead.
     */
    @android.webkit.JavascriptInterface
    public boolean isFileAvailableInSDCard(String title) {
        boolean found = false;
        try {
            found = FileManager.isFileInDocRoot(title);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isFilePresentInDocRoot" + ex.getLocalizedMessage());
        }
        return found;
    }

    @android.webkit.JavascriptInterface
    public boolean isFileAvailableInInternalMemory(String title) {
        boolean found = false;
        try {
            found = FileManager.isFileInInternalMemory(title);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isFileAvailableInInternalMemory" + ex.getLocalizedMessage());
        }
        return found;
    }


    @android.webkit.JavascriptInterface
    public boolean isFilePresentInDocRoot(String title) {
        boolean found = false;
        try {
            found = FileManager.isFilePresent(title);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isFilePresentInDocRoot" + ex.getLocalizedMessage());
        }
        return found;
    }

    /**
     * Unless the LOCALDOMAIN value is the empty-string literal, title is passed through
     * FileUtils.encodeDocumentPath before the existence check; otherwise it is checked as given.
     */
    @android.webkit.JavascriptInterface
    public boolean isFileAvailable(String title) {
        boolean found = false;
        try {
            String localdomain = AppConfig.getInstance().getValue("LOCALDOMAIN");
            if (localdomain != "") {
                title = FileUtils.encodeDocumentPath(title);
                found = FileManager.fileExists(title);
            } else {
                found = FileManager.fileExists(title);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isFileAvailable" + ex.getLocalizedMessage());
        }
        return found;
    }

    /**
     * Static with no try block; stores errurl in AppSettings.
     */
    @android.webkit.JavascriptInterface
    public static void setErrorURL(String errurl) {
        LoggerHolder.getLogger().getAppSettings().setErrorUrl(errurl);
    }

    /**
     * Static helpers that start or stop AppBootstrap's background service; the queued download,
     * form and resume methods call startService after adding work.
     */
    @android.webkit.JavascriptInterface
    public static void startService() {
        try {
            AppBootstrap.getInstance().startBackgroundService();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "startService" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public static void stopService() {
        try {
            AppBootstrap.getInstance().stopBackgroundService();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "stopService" + e.getLocalizedMessage());
        }
    }

    /**
     * Marks user_force_sync "true" in the session and flags the job as started before starting it,
     * so both are set by the time the job runs.
     */
    @android.webkit.JavascriptInterface
    public void startBackGroundJOB(String data) {
        try {
            LoggerHolder.getLogger().getSessionStore().setUserData("user_force_sync", "true");
            AppBootstrap.getInstance().setBackgroundJobStarted(true);
            AppBootstrap.getInstance().startBackgroundJob();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("startBackGroundJOB =" + e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void startGroupSync() {
        try {
            // Any exception here, including one from reading the "sync" config section, is logged
            // with the same "not added in config" message.
            JSONObject syncConfig = AppConfig.getInstance().getJsonObject("sync");
            if (syncConfig.has("group_sync") && syncConfig.getBoolean("group_sync")) {
                // A one-off single-thread executor runs saveAllGroupsForUser; shutdown right after
                // execute lets that queued task finish and then lets the thread end, and the
                // caller does not wait.
                ExecutorService groupSyncExecutor = Executors.newSingleThreadExecutor();
                groupSyncExecutor.execute(() -> new ContentSyncManager().saveAllGroupsForUser());
                groupSyncExecutor.shutdown();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Group sync parameter is not added in config");
        }
    }

    @android.webkit.JavascriptInterface
    public void downloadM3u8(int path, String serverdomain) {

        try {
            // serverdomain must end with "/": for serverdomain "S/" and path 42 the request goes
            // to "S/api/getM3u8file?nid=42&auth=true".
            String url = serverdomain + "api/getM3u8file?nid=" + path + "&auth=true";
            // makeHttpGetCall returns the data and status wrapper, or null on failure, which makes
            // the JSONObject constructor throw into the catch.
            String str = makeHttpGetCall(url);
            JSONObject obj = new JSONObject(str);
            if (obj.getInt("status") == 200) {
                String jsonstr = obj.getString("data");
                // The returned data is used as both serverurl and localurl; JSONObject.quote
                // escapes it into a string literal inside the single-quoted JSON that downloadFile
                // parses, and sync false sends it to the download queue.
                String cmd = "{'objectid':" + path + ",'objecttype':'resource','serverurl':" + JSONObject.quote(jsonstr) + ",'localurl':" + JSONObject.quote(jsonstr) + ",'message':'', 'sync':false,'expiryduration':'1' ,'onComplete':''}";
                downloadFile(cmd);
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "downloadM3u8" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void downloadMultipleFile(String listofurls) {

        try {
            if (listofurls.length() <= 0) {
                return;
            }

            // The argument arrives URL-encoded and is decoded as UTF-8 before it is parsed as a
            // JSON array.
            listofurls = URLDecoder.decode(listofurls, "UTF-8");
            System.out.println(listofurls);
            JSONArray array = new JSONArray(listofurls);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Each entry needs objectid and a boolean sync: a missing key throws and stops
                    // the loop, leaving earlier entries queued; entries whose objectid is the text
                    // "null" or whose sync is true are skipped.
                    if (obj != null && obj.get("objectid") != null && !"null".equals(obj.get("objectid"))
                            && !obj.getBoolean("sync")) {
                        FileManager.addAsyncDownload(obj);
                        // startService runs once per queued entry, not once per batch.
                        startService();
                    }
                }
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "downloadMultipleFile" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void deleteFile(String path) {
        try {
            // Paths equal as text to the app directory, app folder name or default directory are
            // refused and only logged; any other path is deleted recursively.
            if (path.toString().contentEquals(Constants.StoragePaths.getAppDirectory().toString())
                    || path.toString().contentEquals(Constants.StoragePaths.getAppFolderName().toString())
                    || path.toString().contentEquals(Constants.StoragePaths.getDefaultDirectory().toString())) {
                logMessage("Delete operation on " + path + " is not allowed");
            } else {
                FileManager.deleteRecursively(path);
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "deleteFile" + e.getLocalizedMessage());
        }
    }

    /**
     * Writes the page's message at info level.
     */
    @android.webkit.JavascriptInterface
    public void logMessage(String message) {
        try {
            LoggerHolder.getLogger().getLogger().info(message);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "logMessage" + e.getLocalizedMessage());
        }
    }

    /**
     * The paused flag is stored as the text "true"; resumeAllDownloads below stores "false" and
     * restarts the service.
     */
    @android.webkit.JavascriptInterface
    public void pauseAllDownloads() {
        try {
            LoggerHolder.getLogger().getDownloadQueue().setAllPaused(String.valueOf(true));
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "pauseDownload" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void resumeAllDownloads() {
        try {
            LoggerHolder.getLogger().getDownloadQueue().setAllPaused(String.valueOf(false));
            startService();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "resumeAllDownloads" + e.getLocalizedMessage());
        }
    }

    /**
     * Marks every local path FileManager lists for libraryName as paused; an empty list changes
     * nothing.
     */
    @android.webkit.JavascriptInterface
    public void pauseDownload(String libraryName) {
        try {
            ArrayList<String> locArray = FileManager.getLocalPathsForFolder(libraryName);
            for (int i = 0; i < locArray.size(); i++) {
                LoggerHolder.getLogger().getDownloadQueue().setPaused(locArray.get(i), String.valueOf(true));
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "pauseDownload" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void resumeDownload(String libraryName) {
        try {
            ArrayList<String> locArray = FileManager.getLocalPathsForFolder(libraryName);
            // startService is called inside the loop, once per path, and not at all when the
            // folder has no paths.
            for (int i = 0; i < locArray.size(); i++) {
                LoggerHolder.getLogger().getDownloadQueue().setPaused(locArray.get(i), String.valueOf(false));
                startService();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "resumeDownload" + e.getLocalizedMessage());
        }
    }

    /**
     * Cancels by libraryName directly, without expanding it to local paths as pause and resume do.
     */
    @android.webkit.JavascriptInterface
    public void cancelDownloads(String libraryName) {
        try {
            LoggerHolder.getLogger().getDownloadQueue().cancel(libraryName);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "cancelDownloads" + e.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public String getFileDownloadStatus(String path) {
        try {
            return FileManager.getDownloadStatus(path);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getFileDownloadStatus =" + e.getMessage());
        }
        return "";
    }

    /**
     * Returns FileManager's progress text for the three identifiers; "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getDownloadFileProgress(String filePath, String objectId, String youtubeId) {
        try {
            return FileManager.getDownloadProgress(filePath, objectId, youtubeId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getDownloadFileProgress" + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * True as soon as any local path for libraryName is paused; an empty list or a failure gives
     * false.
     */
    @android.webkit.JavascriptInterface
    public boolean getFilePauseState(final String libraryName) {

        boolean isFilePaused = false;
        try {
            ArrayList<String> locArray = FileManager.getLocalPathsForFolder(libraryName);
            for (int i = 0; i < locArray.size(); i++) {
                isFilePaused = LoggerHolder.getLogger().getDownloadQueue().isPaused(locArray.get(i));
                if (isFilePaused) {
                    break;
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getFilePauseState" + e.getLocalizedMessage());
        }
        return isFilePaused;
    }

    /**
     * Reads the queue-wide paused flag set by pauseAllDownloads and resumeAllDownloads.
     */
    @android.webkit.JavascriptInterface
    public boolean getAllFilePauseState() {
        boolean isFilePause = false;
        try {
            isFilePause = LoggerHolder.getLogger().getDownloadQueue().isAllPaused();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getallfilepausestate" + ex.getLocalizedMessage());
        }
        return isFilePause;
    }

    /**
     * Only paths ending in ".3gp", checked case-sensitively, start recording through
     * BrowserShell's RECORD_AUDIO event; others are logged and ignored.
     */
    @android.webkit.JavascriptInterface
    public void recordAudio(String path) {
        try {
            if (path.endsWith(".3gp")) {
                BrowserShell browserShell = ((BrowserShell) context);
                browserShell.handleEvents(BrowserShell.RECORD_AUDIO, path);
            } else {
                LoggerHolder.getLogger().getLogger().info("Audio Manager cannot be started. Filepath should contain .3gp Extension");
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "recordAudio" + ex.getLocalizedMessage());
        }
    }

    /**
     * Static with no try block; opens VideoPlayer with path as the filepath extra from the static
     * context.
     */
    @android.webkit.JavascriptInterface
    public static void sendVideo(String path) {
        context.startActivity(new Intent(context, VideoPlayer.class).putExtra("filepath", path));
    }

    @android.webkit.JavascriptInterface
    public void recordVideo(String path) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, VideoRecorder.class);
            // A null or empty path falls back to video.mp4 at the root of external storage.
            String filename = path == null || path.isEmpty()
                    ? android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/video.mp4" : path;
            intent.putExtra("filepath", filename);
            context.startActivity(intent);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "recordVideo" + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void openPdf(String path) {
        try {
            BrowserShell browserShell = ((BrowserShell) context);
            browserShell.handleEvents(BrowserShell.OPEN_PDF, path);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "openPdf" + ex.getLocalizedMessage());
        }
    }

    /**
     * angle is parsed as an int, so "90" works while "90.0" throws and returns false; after a
     * successful rotation the page reloads with path as the event argument.
     */
    @android.webkit.JavascriptInterface
    public boolean rotateImage(String path, String angle) {
        try {
            boolean rotate = AppUtils.rotateImage(path, Integer.parseInt(angle));
            if (rotate) {
                BrowserShell browserShell = ((BrowserShell) context);
                browserShell.handleEvents(BrowserShell.RELOAD_PAGE, path);
                return true;
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("RotateImage = " + ex.getMessage());
        }
        return false;
    }

    /**
     * Static with no try block; arguments are reordered into AppUtils.sendGmail's order of
     * addresses, subject, attachments, body.
     */
    @android.webkit.JavascriptInterface
    public static void sendMailUsingGmail(String[] attachements, String subject, String[] emailAdress, String body) {
        AppUtils.sendGmail(emailAdress, subject, attachements, body);
    }

    @android.webkit.JavascriptInterface
    public void sendSMS(String phoneNo, String msg) {
        try {
            SmsSender.sendSms(phoneNo, msg);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "sentSMS" + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void reportIssue() {
        try {
            new IssueReportSender().sendReport();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(ex.getMessage());
        }
    }

    /**
     * Builds a text/plain ACTION_SEND with subject and body and shows the system chooser titled
     * "Share via" from the static context.
     */
    @android.webkit.JavascriptInterface
    public static void share(String subject, String body) {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            context.startActivity(android.content.Intent.createChooser(sharingIntent, "Share via"));
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(ex.getMessage());
        }
    }

    /**
     * Shows the selected text in a long toast; the local variable hides the static context field
     * and uses the application context.
     */
    @android.webkit.JavascriptInterface
    public void callback(final String selectedtext) {
        Context context = CoreApplication.getAppContext();
        Toast.makeText(context, "Selected Text: " + selectedtext, Toast.LENGTH_LONG).show();
    }

    @android.webkit.JavascriptInterface
    public void setMessageServiceNo(String no) {
        try {
            LoggerHolder.getLogger().getSessionStore().setMessageServiceNo(no);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setMessageServiceNo" + ex.getLocalizedMessage());
        }
    }

    /**
     * The hotspot name is suffixed with "-" and the client_name config value, e.g. "room" with
     * client "c1" gives "room-c1"; createWiFiHotSpot, disableWiFi and updateWifiConfiguration
     * build names the same way.
     */
    @android.webkit.JavascriptInterface
    public void disableWiFiHotSpot(String hotspotname) {
        try {
            String clientName = AppConfig.getInstance().getValue("client_name");
            WifiHotspot.getInstance(CoreApplication.getAppContext()).disableHotspot(hotspotname + "-" + clientName);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "disableWiFiHotSpot" + ex.getLocalizedMessage());
        }
    }

    /**
     * Not exposed to script; reads and writes the access-point configuration by reflection on
     * WifiManager's getWifiApConfiguration and setWifiApConfiguration, sets its SSID to the
     * suffixed name and saves, returning false if any step throws, including a method lookup that
     * finds nothing.
     */
    public static boolean updateWifiConfiguration(String wifiname) {
        try {
            Activity activity = CoreApplication.getActivity();
            Context appcontext = activity.getApplicationContext();
            WifiManager wifiManager = (WifiManager)appcontext.getSystemService(Context.WIFI_SERVICE);
            Method getConfigMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wifiManager);
            String clientName = AppConfig.getInstance().getValue("client_name");

            wifiConfig.SSID = wifiname + "-" + clientName;

            Method setConfigMethod = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setConfigMethod.invoke(wifiManager, wifiConfig);
            wifiManager.saveConfiguration();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @android.webkit.JavascriptInterface
    public void createWiFiHotSpot(String hotspotname) {
        try {
            // On API 23 and later, lacking WRITE_SETTINGS opens the system screen for granting it
            // to this package; the method then goes on to enable the hotspot without waiting for
            // the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean settingsCanWrite = Settings.System.canWrite(this.context);
                if (!settingsCanWrite) {
                    // If do not have then open the Can modify system settings panel.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + this.context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                }
            }
            String clientName = AppConfig.getInstance().getValue("client_name");
            Boolean flag = WifiHotspot.getInstance(CoreApplication.getAppContext()).enableHotspot(hotspotname + "-" + clientName, 50000);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("createWiFiHotSpot Error " + ex.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void disableWiFi(final String hotspotname) {
        try {
            String clientName = AppConfig.getInstance().getValue("client_name");
            PeerScanner.getInstance().disableWifi(hotspotname + "-" + clientName);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "disableWiFi" + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public boolean connectToPeerServer(String peerserver, String password) {
        try {
            Context appcontext = CoreApplication.getAppContext();
            Context applicationContext = appcontext.getApplicationContext();
            WifiManager manager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            // Connects with the password, then calls the page's beginSync with the peer name
            // quoted by JSONObject.quote, e.g. beginSync("peer1"); true is returned once both
            // calls return.
            PeerConnector.connect(manager, peerserver, password, true);
            ((BrowserShell) context).getWebview().loadUrl("javascript:beginSync(" + JSONObject.quote(peerserver) + ")");
            return true;
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "connectToPeerServer" + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Connects without a password and, unlike the two-argument form, does not call beginSync in
     * the page.
     */
    @android.webkit.JavascriptInterface
    public boolean connectToPeerServer(String peerserver) {
        try {
            Context appcontext = CoreApplication.getAppContext();
            Context applicationContext = appcontext.getApplicationContext();
            WifiManager manager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            PeerConnector.connect(manager, peerserver, true);
            return true;
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "connectToPeerServer" + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Each connected peer becomes an object with device, macaddress and ipaddress, where device
     * also holds the MAC address; an exception mid-loop returns the entries built so far.
     */
    @android.webkit.JavascriptInterface
    public String getConnectedPeerList() {
        JSONArray peer = null;
        JSONObject obj = null;
        peer = new JSONArray();
        try {
            for (PeerDevice device : PeerScanner.getInstance().getConnectedPeers()) {
                obj = new JSONObject();
                obj.put("device", device.getMacAddress());
                obj.put("macaddress", device.getMacAddress());
                obj.put("ipaddress", device.getIpAddress());
                peer.put(obj);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getConnectedPeerList" + ex.getLocalizedMessage());
        }
        return peer.toString();
    }


    /**
     * May first show the location prompt through isLocationProviderAvailable, then lists scan
     * results as device (SSID) and macaddress (BSSID); a failure returns whatever was collected.
     */
    @android.webkit.JavascriptInterface
    public String getPeerServerList() {
        isLocationProviderAvailable();
        JSONArray peer = null;
        JSONObject obj = null;
        peer = new JSONArray();
        try {
            for (ScanResult scanItem : PeerScanner.getInstance().getScanResults()) {
                obj = new JSONObject();
                obj.put("device", scanItem.SSID);
                obj.put("macaddress", scanItem.BSSID);
                peer.put(obj);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getPeerServerList" + ex.getLocalizedMessage());
        }
        return peer.toString();
    }

    /**
     * Counts unread rows in the SMS inbox provider with the selection read = 0; a null cursor or a
     * missing permission ends in the catch and 0.
     */
    @android.webkit.JavascriptInterface
    public int getNumberOfUnreadMessages() {
        int messageCount = 0;
        try {
            Uri inboxURI = Uri.parse("content://sms/inbox");
            Cursor c = context.getContentResolver().query(inboxURI, null, "read = 0", null, null);
            messageCount = c.getCount();
            c.close();

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
        return messageCount;
    }

    /**
     * Opens the messaging app through ACTION_MAIN with the mms-sms type and a fixed body extra.
     */
    @android.webkit.JavascriptInterface
    public void launchsms() {
        try {
            // Create the text message
            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
            sendIntent.putExtra("sms_body", "text");
            sendIntent.setType("vnd.android-dir/mms-sms");
            // Launch the SMS app
            context.startActivity(sendIntent);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
    }

    /**
     * Opens the data roaming settings screen in a new task.
     */
    @android.webkit.JavascriptInterface
    public void openSettings() {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
    }

    /**
     * Opens the system location settings from the current activity.
     */
    @android.webkit.JavascriptInterface
    public void showLocationSettings() {
        try {
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            CoreApplication.getActivity().startActivity(myIntent);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("showLocationSettings Error: " + ex.getMessage());
        }
    }

    /**
     * Writes key with setUserData, the call deleteDatabase uses to restore fcmregid; getPreference
     * below reads with getUserValue, the accessor isDataSyncHappening also uses.
     */
    @android.webkit.JavascriptInterface
    public void setPreference(String key, String text) {
        try {
            LoggerHolder.getLogger().getSessionStore().setUserData(key, text);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getPreference" + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void deletePreference(String key) {
        try {
            LoggerHolder.getLogger().getSessionStore().clearUserValue(key);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " deletePreference " + ex.getLocalizedMessage());
        }
    }

    /**
     * Returns the session value for key; "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getPreference(String key) {
        String text = "";
        try {
            text = LoggerHolder.getLogger().getSessionStore().getUserValue(key);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getPreference" + ex.getLocalizedMessage());
        }
        return text;
    }

    @android.webkit.JavascriptInterface
    public String getHostAddress() {
        try {
            String mip = LoggerHolder.getLogger().getAppSettings().getIpAddress();
            // Replaces the last octet of the device IP with 1, e.g. "a.b.c.57" becomes "a.b.c.1";
            // an address without a dot becomes just "1".
            String bip = mip.substring(0, mip.lastIndexOf(".") + 1) + "1";
            String bip1 = "http://" + bip + ":";
            // Both bounds come from the same server port, so with port 8080 the loop probes 8080,
            // 8079, 8078, 8077 and 8076.
            int nextport = AppBootstrap.getInstance().port;
            int beginport = AppBootstrap.getInstance().port;
            int hostport = beginport;
            String url = "";
            String resp = "";
            JSONObject jresp;
            // probe the gateway on the listening port and the four below it; the last probed port is kept when none answers
            for (int numofports = beginport; numofports > nextport - 5; numofports--) {
                hostport = numofports;
                url = bip1 + numofports + "/ping";
                resp = makeHttpGetCall(url);
                // A probe counts only when the ping answers status "200" with data that is a JSON
                // object whose clientname matches this app's client_name ignoring case; a null
                // response moves on to the next port.
                if (null != resp) {
                    jresp = new JSONObject(resp);
                    if (jresp.getString("status").equalsIgnoreCase("200")) {
                        if (jresp.getString("data").startsWith("{")) {
                            String data = jresp.getString("data");
                            JSONObject dataObject = new JSONObject(data);
                            String clientName = dataObject.getString("clientname");
                            if (clientName.equalsIgnoreCase(getClientName())) {
                                break;
                            }
                        }
                    }
                }
            }
            AppConfig.getInstance().setValue("HOTSPOTIP", bip1 + hostport);
            return AppConfig.getInstance().getValue("HOTSPOTIP");

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getHostAddress" + ex.getLocalizedMessage());
        }
        return "0";
    }

    /**
     * Reads client_name, the suffix used for hotspot names and the value getHostAddress matches
     * peers against; "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getClientName() {
        String clientname = "";
        try {
            clientname = AppConfig.getInstance().getValue("client_name");
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getClientName" + ex.getLocalizedMessage());
        }
        return clientname;
    }

    @android.webkit.JavascriptInterface
    public String getLocalIPAddress() {
        String ipaddress = "";
        try {
            ipaddress = LoggerHolder.getLogger().getAppSettings().getIpAddress();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
        return ipaddress;
    }

    @android.webkit.JavascriptInterface
    public String getSdCardCIDFromDB(String chipname) {

        String  sdcard_CID = "";

        try{
            // Expects the sdcard listing as {"sdcard":[{"chipname":...,"cid":...}]}; a null, empty
            // or "{}" result skips the search.
            String result = ObjectHandler.getObjectsOfType("sdcard");

            if(null !=result && result.length() > 0 &&! result.equals("{}")){

                JSONObject mainList = new JSONObject(result);

                JSONArray cards = mainList.getJSONArray("sdcard");

                for (int i = 0; i < cards.length(); i++) {

                    JSONObject item = cards.getJSONObject(i);

                    String cardName = item.getString("chipname");

                    // The first entry whose chipname matches ignoring case wins; no match leaves
                    // "".
                    if (cardName.equalsIgnoreCase(chipname)) {

                        sdcard_CID = item.getString("cid");

                        break;
                    }
                }
            }

        }catch(Exception ex) {

            LoggerHolder.getLogger().getLogger().error(" Get SDCARD CID from DB failed "+ex.getMessage());
        }

        return sdcard_CID;
    }

    /**
     * Hex MD5 of str through CommonUtils; "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getMD5String(String str) {
        String data = "";
        try {
            data = CommonUtils.md5Hex(str);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("MD5String =" + ex.getMessage());
        }
        return data;
    }

    /**
     * Strips every double quote from both values first, so a JSON-quoted "abc" compares as abc;
     * false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean verifyHash(String serverhash, String deviceid) {
        boolean validate = false;
        try {
            serverhash = serverhash.replaceAll("\"", "");
            deviceid = deviceid.replaceAll("\"", "");
            validate = AuthUrlSigner.verifyHash(serverhash, deviceid);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("verifyHash = " + ex.getMessage());
        }
        return validate;
    }

    @android.webkit.JavascriptInterface
    public String getSdCardCID(String chipname) {
        String cid = "";
        try {
            // The hardware card id is tried first; generateSdCardCID supplies a value when it is
            // null or empty.
            cid = SdCardDetector.getCardId();

            if (null == cid || cid.length() == 0) {
                // try and get from the database. If not available, create a new random one.
                cid = generateSdCardCID(chipname);
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("Exception in getFileDownloadStatus =" + ex.getMessage());
        }
        return cid;
    }

    /**
     * Tries the sdcard.cid file, then the database entry for chipname, then a fresh value from
     * CryptoUtils.generateRandomHex(16); the random value is returned without being stored here,
     * and "" comes back on failure.
     */
    @android.webkit.JavascriptInterface
    public String generateSdCardCID(String chipname) {
        try {
            String cid = CommonUtils.readFromSdCard("sdcard.cid");
            if (cid.length() > 0) {
                return cid;
            }

            cid = getSdCardCIDFromDB(chipname);
            if (cid.length() > 0) {
                return cid;
            }

            return CryptoUtils.generateRandomHex(16);

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" Generate SDCARD cid failed " + ex.getMessage());
        }
        return "";
    }

    /**
     * Reads through CommonUtils.readFromInternalStorage; getDataFromExternalFileSystem below reads
     * from the SD card instead, and both return "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String getDataFromInternalFileSystem(String data) {
        String result = "";
        try {
            result = CommonUtils.readFromInternalStorage(data);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("getDataFromInternalFileSystem =" + ex.getMessage());
        }
        return result;
    }

    @android.webkit.JavascriptInterface
    public String getDataFromExternalFileSystem(String data) {
        String result = "";
        try {
            result = CommonUtils.readFromSdCard(data);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("getDataFromExternalFileSystem =" + ex.getMessage());
        }
        return result;
    }

    @android.webkit.JavascriptInterface
    public boolean saveDataToFileSystem(String spec, String content) {
        boolean result = false;
        try {
            result = CommonUtils.saveToFileSystem(spec, content);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("saveDataToFileSystem =" + ex.getMessage());
        }
        return result;
    }

    /**
     * Configures CryptoUtils keys for "content" before writing through saveToSdCard; failures
     * return false without logging.
     */
    @android.webkit.JavascriptInterface
    public boolean saveFile(String spec, String content) {
        try {
            CryptoUtils.configureKeys("content");
            return CommonUtils.saveToSdCard(spec, content);
        } catch (Exception ex) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public String getDataFromFileSystem(String data) {
        String result = "";
        try {
            result = CommonUtils.getDataFromFileSystem(data);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("getDataFromFileSystem =" + ex.getMessage());
        }
        return result;
    }

    /**
     * Fills the application Resources' own DisplayMetrics from the default display, then returns
     * its density as text, e.g. "2.0"; context must be an Activity.
     */
    @android.webkit.JavascriptInterface
    public String getDeviceDensity() {
        try {
            Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
            Context applicationContext = context.getApplicationContext();

            Resources resources = applicationContext.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            d.getMetrics(dm);
            return String.valueOf(dm.density);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getDeviceDensity" + ex.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Any SIM state other than SIM_STATE_ABSENT counts as available, including unknown or locked
     * states.
     */
    @android.webkit.JavascriptInterface
    public boolean isSimcardAvailable() {
        boolean result = false;
        try {

            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            final int simState = telephonyManager.getSimState();
            return simState != TelephonyManager.SIM_STATE_ABSENT;

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "isSimCardAvailable" + ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Passes up to three key and value pairs plus sort and limit to ObjectHandler.searchObjects;
     * "" on failure.
     */
    @android.webkit.JavascriptInterface
    public String searchObject(String  objectType, String  searchParam, String keyOne, String valueOne, String keyTwo, String valueTwo, String keyThree, String valueThree, String sort, String limit) {
        String result = "";
        try {
          return ObjectHandler.searchObjects(objectType,searchParam,keyOne, valueOne,keyTwo, valueTwo, keyThree, valueThree, sort,  limit);

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("Exception in searchObject = " + ex.getMessage());
        }
        return result;
    }

    /**
     * Wraps ObjectHandler's result under quiz_result; on failure the empty object {} is returned.
     */
    @android.webkit.JavascriptInterface
    public String getQuizResultsByUid(String quizId, String uId) {
        JSONObject quizResult = new JSONObject();
        try {
            quizResult.put("quiz_result", ObjectHandler.getQuizResultsByID(quizId,uId));
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Ijavascript getQuizResultsByID " +e.getMessage());
        }
        return quizResult.toString();
    }

    /**
     * Returns QuizSync.upload's result; appendQuestionsResultToQuizResult below makes the same
     * call.
     */
    @android.webkit.JavascriptInterface
    public  boolean uploadQuiz() {
        try {
            boolean processingQuiz = false;
            processingQuiz = QuizSync.upload();
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "uploadQuiz " + processingQuiz);
            return processingQuiz;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "uploadQuiz" + e.getLocalizedMessage());
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public  boolean appendQuestionsResultToQuizResult() {
        try {
            boolean processingQuiz = false;
            processingQuiz = QuizSync.upload();
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "uploadQuiz " + processingQuiz);
            return processingQuiz;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "uploadQuiz" + e.getLocalizedMessage());
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public void saveUserSchedule(String schedule) {
        try {
            SyncManager.saveUserSchedule(schedule);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("initializeUser =" + e.getMessage());
        }
    }

    /**
     * Short toast through the application context.
     */
    @android.webkit.JavascriptInterface
    public void showMessage(String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the session user id, the value getNewUserSubscription also writes and
     * resetUserSubscription reads.
     */
    @android.webkit.JavascriptInterface
    public void setUserID(String id) {
        try {
            LoggerHolder.getLogger().getSessionStore().setUserId(id);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "setUserID" + ex.getLocalizedMessage());
        }
    }

    /**
     * This and the two folder getters below return the same paths deleteFile refuses to delete; ""
     * on failure.
     */
    @android.webkit.JavascriptInterface
    public String getResourceFolder() {
        String response = "";
        try {
            response = Constants.StoragePaths.getDefaultDirectory();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getResourceFolder = " + e.getMessage());
        }
        return response;
    }

    @android.webkit.JavascriptInterface
    public String getApplicationFolder() {
        String response = "";
        try {
            response = Constants.StoragePaths.getAppFolderName();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getAPPFolder = " + e.getMessage());
        }
        return response;
    }

    @android.webkit.JavascriptInterface
    public String getDataFolder() {
        String response = "";
        try {
            response = Constants.StoragePaths.getAppDirectory();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Exception in getDataFolder = " + e.getMessage());
        }
        return response;
    }

    /**
     * When an externalSdCard entry exists, sets sdcarddocumentroot to <card>/<package
     * name>/Application; otherwise shows a toast through showMessage.
     */
    @android.webkit.JavascriptInterface
    public void checkSDCARD() {
        try {
            Map getExternalStorageList = SdCardDetector.getSdCardPaths();
            if (getExternalStorageList.containsKey("externalSdCard")) {
                File file = (File) getExternalStorageList.get("externalSdCard");
                String sdcarddocRoot = file.getAbsolutePath() + File.separator + CoreApplication.getAppContext().getPackageName() + File.separator + "Application";
                AppConfig.getInstance().setValue("sdcarddocumentroot", sdcarddocRoot);

            } else {
                showMessage("SDCARD is not detected..");
            }

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(ex.getMessage());
        }
    }

    /**
     * Defaults to "0" on failure, as does getApplicationVersionCode below.
     */
    @android.webkit.JavascriptInterface
    public String getApplicationVersionName() {
        String response = "0";
        try {
            response = LoggerHolder.getLogger().getAppSettings().getVersionName();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getApplicationVersionName" + e.getLocalizedMessage());
        }
        return response;
    }

    @android.webkit.JavascriptInterface
    public String getApplicationVersionCode() {
        String response = "0";
        try {
            response = LoggerHolder.getLogger().getAppSettings().getVersionCode();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getApplicationVersionCode" + e.getLocalizedMessage());
        }
        return response;
    }


    /**
     * The tap intent is limited to this package, uses the action com.elvonia.core.webshell with
     * NOTIFICATION_URL set to true, and the title is the application label.
     */
    @android.webkit.JavascriptInterface
    public void showNotification(String message) {
        Intent intent = null;

        intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.elvonia.core.webshell");
        intent.putExtra("NOTIFICATION_URL", true);


        NotificationHelper.showNotification(context, CoreApplication.getAppContext().getApplicationInfo().loadLabel(context.getPackageManager()).toString(), message, intent, 0, "");
    }

    /**
     * status becomes the text "true" or "false" for AppSettings.isNetworkAvailable; the
     * no-argument overload below passes "false".
     */
    @android.webkit.JavascriptInterface
    public boolean getNetworkState(boolean status) {
        boolean response = false;
        try {
            String str = null;
            if (status) {
                str = "true";
            } else {
                str = "false";
            }

            response = LoggerHolder.getLogger().getAppSettings().isNetworkAvailable(str);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("Exception in getNetworkState = " + ex.getMessage());
        }
        return response;
    }

    @android.webkit.JavascriptInterface
    public boolean getNetworkState() {
        boolean response = false;
        try {
            response = LoggerHolder.getLogger().getAppSettings().isNetworkAvailable("false");
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("Exception in getNetworkState = " + ex.getMessage());
        }
        return response;
    }

    /**
     * Returns {"data":body,"status":code} as text, or null when the request or the JSON building
     * throws; getHostAddress and downloadM3u8 parse this shape.
     */
    @android.webkit.JavascriptInterface
    public String makeHttpGetCall(String url) {

        HttpResult.empty();
        try {
            HttpHelper httphelper = new HttpHelper();
            HttpResult response = httphelper.get(url);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", response.getBody());
            jsonObject.put("status", response.getStatusCode());
            return jsonObject.toString();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * The two-argument form passes null headers.
     */
    @android.webkit.JavascriptInterface
    public String makeHttpPostCall(String url, String data) {
        return makeHttpPostCall(url, data, null);
    }

    /**
     * headers is a JSON object string turned into request headers by HttpHelper.parseJsonMap; the
     * result uses the same data and status wrapper, null on failure.
     */
    @android.webkit.JavascriptInterface
    public String makeHttpPostCall(String url, String data, String headers) {
        try {
            Map<String, String> headerMap = HttpHelper.parseJsonMap(headers);
            HttpHelper httphelper = new HttpHelper();
            HttpResult response = httphelper.postWithHeaders(url, data, headerMap);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", response.getBody());
            jsonObject.put("status", response.getStatusCode());
            return jsonObject.toString();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + e.getMessage());
        }
        return null;
    }

    @android.webkit.JavascriptInterface
    public boolean isUserExistInDB(String userId) {
        boolean response = false;
        try {
            response = AppBootstrap.getInstance().userExistsInDb(userId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("isUserExistInDB =" + e.getMessage());
        }
        return response;
    }

    /**
     * Loads the user through AppBootstrap; false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean initializeUser(String userId) {
        boolean response = false;
        try {
            response = AppBootstrap.getInstance().loadUser(userId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("initializeUser =" + e.getMessage());
        }
        return response;
    }

    /**
     * Starts the core through CoreStarter.startAndReady; failures are only logged.
     */
    @android.webkit.JavascriptInterface
    public void initializeNetworkDataBase() {
        try {
            com.elvonia.core.CoreStarter.startAndReady();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("initializeUser =" + e.getMessage());
        }
    }


    /**
     * The default text, a fragment without braces, is returned only when bootstrapUser throws.
     */
    @android.webkit.JavascriptInterface
    public String bootstrapUser(String userId) {
        String response = "'bootstrap_status' : 'failed' , 'bootstrap_message' : 'unknown reason'";
        try {
            response = AppBootstrap.getInstance().bootstrapUser(userId);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("bootstrapUser =" + e.getMessage());
        }
        return response;
    }

    @android.webkit.JavascriptInterface
    public String getLocalAuthURL(String url) {
        try {
            // Seconds since the epoch, cast to int.
            int ts = (int) (CommonUtils.nowMillis() / 1000);
            // Any query is dropped, so "U?x=1" is signed as "U".
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            String authUrl = url + "?ts=" + ts + "&mac=";
            // The mac is the MD5 hex of the URL up to and including "&mac=" plus the master IV;
            // for ts 1000 that is md5Hex("U?ts=1000&mac=" + iv), and the result is
            // "U?ts=1000&mac=<hex>&apptype=thin".
            String mac = CommonUtils.md5Hex(authUrl + CryptoUtils.getMasterIv());
            return authUrl + mac + "&apptype=thin";
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " getLocalAuthUrl " + ex.getLocalizedMessage());
        }

        // On failure url is returned, already without its query if the stripping ran before the
        // error.
        return url;
    }

    /**
     * Appends device parameters, then signs for method through AuthUrlSigner; "" on failure.
     * navigate uses it with GET.
     */
    @android.webkit.JavascriptInterface
    public String getAuthenticatedURL(String inurl, String method, String headers) {
        String url;
        try {
            url = HttpHelper.appendDeviceParams(inurl);
            if (headers.length() > 0) {
                headers.equals("local");
            }
            url = AuthUrlSigner.signUrl(url, method);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getAuthURL" + e.getLocalizedMessage());
            url = "";
        }
        return url;
    }

    /**
     * Asks BrowserShell for its default URL built from AppUtils.getUrlParams; "" when context is
     * not a BrowserShell.
     */
    @android.webkit.JavascriptInterface
    public String getAppLocalURL() {
        String finalurl = "";
        try {
            String defaulturl = ((BrowserShell) context).getDefaultURL(AppUtils.getUrlParams());
            finalurl = defaulturl;

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("getAppLocalURL = " + ex.getMessage());
        }
        LoggerHolder.getLogger().getLogger().error(CLASSNAME + " getAppLocalURL =" + finalurl);
        return finalurl;
    }


    /**
     * Falls back to the built-in localhost address on port 9999 when LOCALDOMAIN is the
     * empty-string literal or AppConfig throws.
     */
    @android.webkit.JavascriptInterface
    public String getLocalServerPath() {
        String output = "http://localhost:9999";
        try {
            AppConfig instance = AppConfig.getInstance();
            if (instance.getValue("LOCALDOMAIN") != "") {
                output = instance.getValue("LOCALDOMAIN");
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getLocalServerPath" + ex.getLocalizedMessage());
            output = "http://localhost:9999";
        }
        return output;
    }


    /**
     * Pending events come from PendingEvents as JSON text; removePendingEvent and
     * removeAllPendingEvent below delete one by id or all of them.
     */
    @android.webkit.JavascriptInterface
    public String getPendingEvent() {
        String pendingEventJson = "";
        try {
            pendingEventJson = PendingEvents.getPendingEventsJson();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "getPendingEvent" + ex.getLocalizedMessage());
        }
        return pendingEventJson;
    }

    @android.webkit.JavascriptInterface
    public void removePendingEvent(String eventId) {
        try {
            PendingEvents.removePendingEvent(eventId);
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "removePendingEvent" + ex.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void removeAllPendingEvent() {
        try {
            PendingEvents.clearPendingEvents();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + "removeallPendingEvent" + ex.getLocalizedMessage());
        }
    }

    /**
     * Signs url for GET and loads the signed URL, both on the WebView's thread through post.
     */
    @android.webkit.JavascriptInterface
    public void navigate(final String url) {
        BrowserShell browserShell = ((BrowserShell) context);
        browserShell.getWebview().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String authurl = getAuthenticatedURL(url, "GET", "");
                    WebView webView = browserShell.getWebview();
                    webView.loadUrl(authurl);
                } catch (Exception e) {
                    LoggerHolder.getLogger().getLogger().error("navigate = " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Loads url unsigned, with headers parsed from a JSON object string, on the WebView's thread.
     */
    @android.webkit.JavascriptInterface
    public void navigate(String url,String headers) {
        BrowserShell browserShell = ((BrowserShell) context);
        browserShell.getWebview().post(() -> {
            try {
                Map<String, String> headerMap = HttpHelper.parseJsonMap(headers);
                WebView webView = browserShell.getWebview();
                webView.loadUrl(url,headerMap);
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("navigate = " + e.getLocalizedMessage());
            }
        });
    }


    /**
     * Reports AppBootstrap's clock check; false on failure.
     */
    @android.webkit.JavascriptInterface
    public boolean isSystemDateChanged() {
        boolean invalidused = false;
        try {
            invalidused = AppBootstrap.getInstance().isSystemClockInvalid();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("isUserExistInDB =" + e.getMessage());
        }
        return invalidused;
    }


    @android.webkit.JavascriptInterface
    public String isUpdateAvailable() {
        String jsonData = "";
        try {
            // When offline, "" is returned without reading the update config.
            boolean isnetwork = LoggerHolder.getLogger().getAppSettings().isConnected();
            if (!isnetwork) return "";
            jsonData = ContentStore.getInstance().getUpdateConfig();

            if (null == jsonData || jsonData.length() == 0) {
                return "";
            }
            JSONObject config = new JSONObject(jsonData);
            // show_dialog "false" suppresses the result.
            if (config.has("show_dialog")) {
                if (config.getString("show_dialog").equals("false")) {
                    return "";
                }
            }
            // bin_version must be an integer; a missing or non-numeric value ends in the catch,
            // which returns "false".
            int newbinversion = Integer.parseInt(config.get("bin_version").toString());
            int currentbinversion = ContentStore.getInstance().getBinVersion();
            // "" only when content is current and the binary is not newer; with content up to
            // date, bin_version 12 against an installed 11 still returns the config text, as does
            // any content version below the latest.
            if (ContentStore.getInstance().getContentVersion() >= ContentStore.getInstance().getLatestContentVersion()
                    && newbinversion <= currentbinversion) {
                return "";
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            jsonData = "false";
            LoggerHolder.getLogger().getLogger().error(CLASSNAME + " isUpdateAvailable " + ex.getMessage());
        }
        // A non-empty result other than "false" is the update config JSON as ContentStore returned
        // it.
        return jsonData;
    }
}
