/*
 * Starts and wires the app's local runtime: it loads settings from the bundled config.txt, forces
 * a set of defaults, and starts an embedded HTTP server over a document root with an HTTP response
 * cache and a process-wide cookie manager. A single shared instance from getInstance holds the
 * server, port, cookie manager and flags for login, pending URL and background work. Most other
 * state lives in AppConfig and in the session store reached through LoggerHolder. initialize must
 * run first because it stores the Context that later methods use. bootstrapUser then downloads and
 * installs a user database, stores key material and runs the first syncs, while loadUser reopens
 * an existing database on later starts and the rest block, unblock, log off or wipe the user.
 */
package com.elvonia.core.bootstrap;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.CoreStarter;
import com.elvonia.core.assets.AssetResourceHandler;
import com.elvonia.core.AssetCache;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.security.LocalKeyStore;
import com.elvonia.core.platform.PlatformFactory;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.client.ClientVariantFactory;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Constants;
import com.elvonia.download2.Constants.StoragePaths;
import com.elvonia.download2.Constants.SyncFlags;
import com.elvonia.h.files.EmbeddedServer;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.h.files.FileUtils;
import com.elvonia.handler.ApiHandler;
import com.elvonia.handler.MediaFileHandler;
import com.elvonia.http.FilteredCookieStore;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.server.handler.EncryptedFileHandler;
import com.elvonia.server.handler.FileHandler;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.sync.GroupSyncManager;
import com.elvonia.sync2.DeviceSync;
import com.elvonia.sync2.NotificationSync;
import com.elvonia.sync2.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared bootstrap state for one app process; callers normally reach it through getInstance rather
 * than the public constructor.
 */
public class  AppBootstrap {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppBootstrap instance;
    /**
     * Set on every initialize call; configureDefaults, the service intents, clearCaches and
     * deleteUserData read it, so initialize must have run before them.
     */
    private static Context appCntxt;
    private static String logTag = "MobilePlatform";
    private EmbeddedServer server;
    /**
     * Starts at 9999 and is replaced by application_port in initialize. For example "70000" parses
     * but is out of range, so it falls back to 9999, while "abc" fails to parse and leaves the
     * current value.
     */
    public int port = 9999;
    private final int defaultPort =9999;
    private  PlatformFactory serviceHelper;
    private CookieManager cookieManager;
    /**
     * Only written and read through setLoggedIn and isLoggedIn here.
     */
    private boolean loggedIn = false;
    private String pendingUrl = "";
    private boolean startInBackground = false;
    /**
     * Set by bootstrapUser after a successful bootstrap and by the background-job helpers near the
     * end.
     */
    private boolean backgroundJobStarted = false;
    public AppBootstrap() {
    }

    /**
     * Builds the server on the configured port and document root, passing the encryptedfilelist
     * pattern. It registers five handlers in a fixed order before start(). It returns false
     * without building a server when the root is empty, and it also returns false on any
     * exception. A null root throws at length() and ends up in the catch.
     */
    private boolean startServer() {
        try {
            String docRoot = getDocumentRoot();
            if (docRoot.length() == 0) {
                LoggerHolder.getLogger().getLogger().info("Document root is empty");
                return false;
            }
            // Guards against a missing key so the server gets an empty pattern rather than null.
            // configureDefaults normally sets a media-extension regex here.
            String fileList = (AppConfig.getInstance().getValue("encryptedfilelist") != null) ? AppConfig.getInstance().getValue("encryptedfilelist") : "";
            server = new EmbeddedServer(null, port, getDocumentRoot(), fileList, "");
            AssetResourceHandler reshandler = new AssetResourceHandler();
            server.addHandler(reshandler);
            EncryptedFileHandler ench = new EncryptedFileHandler();
            server.addHandler(ench);
            ApiHandler apihandler = new ApiHandler();
            server.addHandler(apihandler);
            MediaFileHandler mfh = new MediaFileHandler();
            server.addHandler(mfh);
            FileHandler fh = new FileHandler();
            server.addHandler(fh);
            // start() runs only after every handler is added, so the server never runs with a
            // partial handler set.
            server.start();
            return true;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info("Error occurred while starting the server" + e.getMessage());
            return false;
        }
    }

    private void storePrivateIp() {
        // Copies the device IP reported by the app settings into config under privateip.
        // initialize calls this whether or not the server started.
        String privateIp = LoggerHolder.getLogger().getAppSettings().getIpAddress();
        AppConfig.getInstance().setValue("privateip", privateIp);
    }

    private void storeLocalDomain() {
        AppConfig.getInstance().setValue(
                "LOCALDOMAIN",
                "http://localhost:" + server.getPort()
        );
    }

    public static AppBootstrap getInstance() {
        if (instance == null) {
            instance = new AppBootstrap();

        }
        return instance;
    }

    /**
     * The context must be a BrowserShell, or the cast throws ClassCastException. Clearing the
     * WebView cache including disk files first means the error page is not served from cache.
     * Callers post this onto the WebView's thread.
     */
    private static void loadErrorPage(Context ctx, String errorUrl) {
        BrowserShell shell = (BrowserShell) ctx;
        shell.getWebview().clearCache(true);
        shell.loadErrorURL(errorUrl);
    }

    /**
     * Installs a process-wide HttpResponseCache in the "http" subfolder of the app cache dir. A
     * failure is only logged, and the app continues without a response cache.
     */
    private void installHttpCache(Context ctx) {
        try {
            File httpCacheDir = new File(
                    ctx.getApplicationContext().getCacheDir(), "http");

            // 10 * 1024 * 1024 = 10485760 bytes, that is 10 MiB.
            long httpCacheSize = 10 * 1024 * 1024;

            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (Exception e) {
            LoggerHolder.getLogger()
                    .getLogger()
                    .info("Error occurred while adding cache dir"
                            + e.getMessage());
        }
    }

    /**
     * Downloads the user's database archive, unpacks it and swaps it in. It returns true only
     * after copy, migration, cleanup and reopen all succeed. A non-success HTTP status or any
     * exception in the install steps returns false.
     */
    private boolean downloadDatabase(String userName, String groups) {

        // The zip name is the database name with ".db" replaced, so "app.db" becomes "app.zip"
        // inside the download directory.
        String downloadFilePath = StoragePaths.getDownloadDirectory() + File.separator + DatabaseManager.databaseName.replace(".db", ".zip");
        String userVersion = LoggerHolder.getLogger().getAppSettings().getDatabaseVersion();
        // Falls back to the bundled database_version when the app settings hold no version yet.
        if (userVersion.length() <= 0) {
            userVersion = AppConfig.getInstance().getValue("database_version");
        }
        // Produces, for example, the downloadUserMeta URL followed by "&uid=u1&version=3". The
        // groups part is added only when groups is non-empty.
        String downloadUserMetaUrl = Constants.ApiUrls.downloadUserMeta + "&uid=" + userName + "&version=" + userVersion;
        if(groups.length() >0)
        {
            // Turns JSON array text into a comma list. For example ["a","b"] becomes a,b and the
            // URL gains "&groups=a,b".
            groups = groups.replace("[","").replace("]","").replace("\"","");
            downloadUserMetaUrl = downloadUserMetaUrl + "&groups=" + groups;

        }

        HttpHelper httpHelper = new HttpHelper();
        HttpResult result = HttpResult.empty();
        result = httpHelper.downloadRange(downloadUserMetaUrl,downloadFilePath);

        // 206 Partial Content is accepted as well as 200, since the file is fetched through a
        // range download.
        if ((result.getStatusCode() == HttpURLConnection.HTTP_OK) || (result.getStatusCode() == HttpURLConnection.HTTP_PARTIAL)) {
            try {
                String downloadFolderPath = StoragePaths.getDownloadDirectory();
                FileUtils.unzipFile(downloadFilePath, downloadFolderPath);
                // Only the first file ending in ".db" under the unpacked folder is used.
                File databaseFile = FileUtils.findFirstFileBySuffix(downloadFolderPath, ".db");
                InputStream is = new FileInputStream(databaseFile);
                DatabaseManager.getInstance().copyAndOpen(is);
                Integer.parseInt(AppConfig.getInstance().getValue("database_version"));
                // The downloaded database is moved from schema 2 to 3 here. loadUser later applies
                // 3 to 4.
                DatabaseSchema.migrate(2, 3);
                // Deletes the whole download folder, zip and extracted files, only after
                // copyAndOpen has taken its copy. openDatabase then runs on the installed copy.
                FileManager.deleteRecursively(downloadFolderPath);
                DatabaseManager.getInstance().openDatabase();
                return true;
            } catch (Exception e) {
                LoggerHolder.getLogger()
                        .getLogger()
                        .info("Error occurred while saveUserObject"
                                + e.getMessage());
            }

        }

        return false;
    }

    /**
     * Each value goes through LocalKeyStore.decrypt, and then ObjectHandler.updateSettings stores
     * the pair. Its boolean is the result, and an exception in either step yields false.
     */
    private boolean verifyKeyAndAlgo(String key, String algo) {
        try {

            String decryptedKey = LocalKeyStore.decrypt(key);
            String decryptedAlgo = LocalKeyStore.decrypt(algo);
            return ObjectHandler.updateSettings(decryptedKey, decryptedAlgo);
        } catch (Exception e) {
        }
        return false;
    }

    private void setDocumentRoot(String rootPath) {
        AppConfig.getInstance().setValue("documentroot", rootPath);
    }

    /**
     * Runs after AppConfig.load in initialize, so these keys always overwrite whatever config.txt
     * set for them.
     */
    private static void configureDefaults() {

        AppConfig.getInstance().setValue("resource_encrypt", "true");

        // Matches any path ending in one of the listed extensions. For example "x/video.mp4"
        // matches and "x/page.html" does not.
        AppConfig.getInstance().setValue(
                "encryptedfilelist",
                "(.*)(\\.ts|\\.mp4|\\.mp3|\\.png|\\.jpeg|\\.jpg|\\.toc|\\.txt|\\.quiz|\\.pdf|\\.page|\\.zip|\\.cid|\\.m3u8)"
        );

        // If getValue returns null for isappencrypted, equals throws here, and initialize's catch
        // returns false before the server starts.
        if (AppConfig.getInstance().getValue("isappencrypted").equals("true") ) {
            AppConfig.getInstance().setValue(
                    "appencryptedfilelist",
                    "(.*)(\\.css|\\.js|\\.html)"
            );
        } else {
            AppConfig.getInstance().setValue(
                    "appencryptedfilelist",
                    ""
            );
        }

        AppConfig.getInstance().setValue(
                "isappauthendicationenabled",
                "true"
        );

        AppConfig.getInstance().setValue(
                "downloadfilelist",
                "(.*)(\\.png|\\.jpeg|\\.jpg|\\.gif)"
        );

        AppConfig.getInstance().setValue(
                "medialist",
                "(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)"
        );

        // Needs appCntxt, which initialize sets before calling this.
        AppConfig.getInstance().setValue("package", appCntxt.getPackageName());
        AppConfig.getInstance().setValue("datadir", appCntxt.getApplicationInfo().dataDir);
    }

    /**
     * Creates the PlatformFactory once and registers it with LoggerHolder. Later calls keep the
     * first one.
     */
    private void initServiceHelper() {
        if (serviceHelper == null) {
            serviceHelper = new PlatformFactory();
            LoggerHolder.setPlatformFactory(serviceHelper);
        }
    }

    /**
     * Replaces the JVM-wide default CookieHandler, so HttpURLConnection traffic in this process
     * stores cookies in FilteredCookieStore with ACCEPT_ALL. Each call starts a new empty store,
     * and clearCookies empties the current one.
     */
    private void setupCookies() {
        CookieStore myCookieStore = new FilteredCookieStore();
        cookieManager = new CookieManager(
                myCookieStore, CookiePolicy.ACCEPT_ALL
        );
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * First-run setup for one user. It downloads the database, stores the license and key
     * material, runs the first syncs and starts the background service. It always returns a status
     * JSON from buildStatusJson. The argument must not be null, because length() runs outside the
     * try.
     */
    public String bootstrapUser(String bootstrapJsonString) {
        boolean success = false;
        if (bootstrapJsonString.length() <= 0) {
            return buildStatusJson("Input json is empty", "failed");
        }
        try {

            JSONObject bootstrap_data = new JSONObject(bootstrapJsonString);
            // Deletes the document root and cache directories before the download, so earlier
            // content is gone even if the download fails.
            resetCaches();
            // A missing "groups" or "uid" field throws JSONException, which reaches the outer
            // catch and reports "Download user meta failed".
            String groups = bootstrap_data.getString("groups");
            success = downloadDatabase(bootstrap_data.getString("uid"),groups);

            if(success) {
                ObjectHandler.registerObjectsModifiedJob(bootstrap_data.getString("uid"));
                String licKey = LoggerHolder.getLogger().getAppSettings().getLicenseKey();
                if(licKey.length() > 0) {
                    // The license key is wrapped as {'key':'...'}, so key "ABC" gives
                    // {'key':'ABC'}. This text is encrypted with the master key at 256 and saved
                    // as object lic-123. A failed save is only printed and does not change
                    // success.
                    String keyJson = "{'key':'" + licKey + "'}";
                    String keyData = CryptoUtils.encryptString(CryptoUtils.getMasterKey(), 256, keyJson);
                    try {
                        ObjectHandler.saveObject("license", "lic-123", "content", keyData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if(success) {

                // Without a key URL, a locally generated key is stored instead of a downloaded one.
                if (AppConfig.getInstance().getValue("key_url").length() <= 0) {
                    String username = bootstrap_data.getString("username");
                    success = verifyUserKey(username);

                } else {
                    String userid = bootstrap_data.getString("uid");
                    success = fetchAndVerifyKey(userid);
                }

                // The key step failed if this is false, and the installed database is kept in that
                // case, unlike the download-failure branch below.
                if (success) {

                    // The calling thread blocks for one second. An interruption lands in the outer
                    // catch and reports "Download user meta failed".
                    Thread.sleep(1000L);
                    SyncFlags.disableSync();
                    String userid = bootstrap_data.getString("uid");
                    LoggerHolder.getLogger().getLogger().info(logTag + " bootstrapUser bootstrap Completed");
                    // Reads the bootstrap state before setBootstrapState("completed") below, so
                    // movetohttps is written only on a user's first completed bootstrap.
                    if(!LoggerHolder.getLogger().getSessionStore().getBootstrapState().equalsIgnoreCase("completed"))
                    {
                        LoggerHolder.getLogger().getSessionStore().setUserData("movetohttps","completed");
                    }
                    LoggerHolder.getLogger().getLogger().info(logTag +" saving installl date");

                    BrowserShell.storeInstallDate(CoreApplication.getAppContext());
                    LoggerHolder.getLogger().getLogger().info(logTag +" bootstrapUser starting syncJob1");
                    SyncManager.runLearningSyncs();
                    // The bootstrap is marked completed only after the learning syncs have run.
                    LoggerHolder.getLogger().getSessionStore().setBootstrapState("completed");
                    SyncFlags.disableSync();
                    LoggerHolder.getLogger().getLogger().info(logTag +" bootstrapUser saving batch schedule");
                    SyncManager.saveUserSchedule(userid);

                    SyncManager.saveUserLanguages();
                    SyncFlags.disableSync();
                    // The flag is set before the service starts, so isBackgroundJobStarted already
                    // reports true while the service is being launched.
                    setBackgroundJobStarted(true);
                    ClientVariantFactory.getInstance().stopSync();
                    startBackgroundService();
                    String statusMessage = "Download key store success";
                    return buildStatusJson(statusMessage, "success");
                }
                String statusMessage = "Download key store failed";
                return buildStatusJson(statusMessage, "failed");

            } else{

                // Removes any database left by the failed download, so loadUser's isDatabaseReady
                // check does not find one from this attempt.
                DatabaseManager.getInstance().deleteDatabase();
                LoggerHolder.getLogger()
                        .getLogger()
                        .info(
                                "bootstrapUser Database is not initialized "
                        );
                String statusMessage = "Download user meta failed";
                return buildStatusJson(statusMessage, "failed");

            }

        } catch(Exception e) {
            Log.e(logTag, "Download Store Failed " + e.getStackTrace());
        }
        String statusMessage = "Download user meta failed";
        return buildStatusJson(statusMessage, "failed");
    }

    /**
     * Produces text such as {"bootstrap_status":"failed","bootstrap_message":"Input json is
     * empty"}. If the first puts throw, it writes failed and "unknown reason" instead.
     */
    public String buildStatusJson(String message, String status) {
        JSONObject json = new JSONObject();
        try {
            json.put("bootstrap_status", status);
            json.put("bootstrap_message", message);
        } catch (Exception e) {
            try {
                json.put("bootstrap_status", "failed");
                json.put("bootstrap_message", "unknown reason");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        return json.toString();
    }

    public void setLoggedIn(boolean flag) {
        loggedIn = flag;
    }

    /**
     * Returns whether the embedded server started. The order matters: config is loaded before
     * defaults overwrite it, and the document root is stored before startServer reads it. Cookies
     * and the cache are installed before the server runs. A missing config.txt or any other
     * exception returns false with no server started.
     */
    public boolean initialize(Context context) {
        try {
            appCntxt = context;
            CoreApplication.setAppContext(context);
            // A later call only refreshes the stored context. Config, port, cookies and cache are
            // not touched again while a server runs (CoreActivity.onDestroy stops it).
            if (server != null && server.isAlive()) {
                return true;
            }
            initServiceHelper();
            // Config is read from the APK assets, not from storage, so every start begins from the
            // bundled values.
            InputStream is = appCntxt.getAssets().open("config.txt");
            AppConfig.getInstance().load(is);
            configureDefaults();

            LocalKeyStore.isEmulator(appCntxt);

            String documentRoot = StoragePaths.getDefaultDirectory();
            FileUtils.ensureParentDirectory(documentRoot);
            setDocumentRoot(documentRoot);
            AssetCache.getInstance().init(appCntxt);

            // The port is only taken when the value is non-empty. Out-of-range or unparsable
            // values are handled below without stopping initialization.
            String portFromConfig = AppConfig.getInstance().getValue("application_port");
            if (portFromConfig != null && portFromConfig.length() > 0) {
                try {
                    int p = Integer.parseInt(portFromConfig);
                    port = p;
                    if (port < 0 || port > 65535) {
                        port = defaultPort;
                    }
                } catch (Exception ignored) {
                }
            }

            installHttpCache(appCntxt);
            setupCookies();

            boolean started = startServer();
            if (started) {
                storeLocalDomain();
            }

            storePrivateIp();

            // Copies use_https from config into the session store, so code reading user data sees
            // the bundled setting.
            String https = AppConfig.getInstance().getValue("use_https");
            LoggerHolder.getLogger().getSessionStore().setUserData("use_https", https);

            return started;
        } catch (Exception e) {
            LoggerHolder.getLogger()
                    .getLogger()
                    .info("Error occurred while initialize application"
                            + e.getMessage());
        }
        return false;
    }

    public void setStartInBackground(boolean flag) {
        startInBackground = flag;
    }

    /**
     * Loads the content keys into CryptoFactory when resource_encrypt parses as true, which
     * configureDefaults always sets. ObjectHandler.getKeyAndAlgo must return JSON with "key" and
     * "algo". Each is decrypted with the master key at 256 before use. It returns false when
     * disabled or on any exception, such as no stored key yet.
     */
    public boolean initResourceDecryption() {
        try {
            if ((AppConfig.getInstance().getValue("resource_encrypt") != null) && Boolean.parseBoolean(AppConfig.getInstance().getValue("resource_encrypt"))) {
                String result = ObjectHandler.getKeyAndAlgo();
                JSONObject key_algo = new JSONObject(result);
                String key = key_algo.getString("key");
                String algo = key_algo.getString("algo");
                CryptoFactory.setKeys(CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, key), CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, algo), "content");
                return true;
            }
        } catch (Exception e) {
            LoggerHolder.getLogger()
                    .getLogger()
                    .info("Error occurred while starting the server"
                            + e.getMessage());
        }
        return false;
    }

    /**
     * Later-start path for a user whose database already exists. It returns false for empty input
     * or a missing database. Otherwise it opens the database, runs the client sync, migrates the
     * schema 3 to 4 and runs the device and notification syncs. It then loads content keys,
     * applies a pending block and starts the background service, and only then checks the user.
     */
    public boolean loadUser(String userJSon) {
        try {
            if (userJSon.length() == 0) {
                return false;
            }
            boolean dbExists = isDatabaseReady();
            if(!dbExists)
            {
                return false;
            }
           // Called before the database is opened, with the current activity from CoreApplication.
           GroupSyncManager.getInstance().showBlockingUiIfSyncing(CoreApplication.getActivity());
            DatabaseManager.getInstance().openDatabase();
            ClientVariantFactory.getInstance().runSync();
            DatabaseSchema.migrate(3,4);
            SyncFlags.disableSync();

            DeviceSync.syncDevice();
            NotificationSync.updateShownFcmNotifications();
            // The result is not checked, so loading continues even when no content keys could be
            // set.
            initResourceDecryption();

            if(LoggerHolder.getLogger().getAppSettings().isUserBlocked())
            {
                blockUser(LoggerHolder.getLogger().getSessionStore().getUserId());
            }
            startBackgroundService();
            // The background service has already started even when this returns false for an
            // unknown user.
            return userExistsInDb(userJSon);
        } catch (Exception e) {
            LoggerHolder.getLogger()
                    .getLogger()
                    .info("Error occurred while saveUserObject"
                            + e.getMessage());
        }
        return false;
    }

    public String getDocumentRoot() {
        return AppConfig.getInstance().getValue("documentroot");
    }

    public void setBackgroundJobStarted(boolean flag) {
        backgroundJobStarted = flag;
    }

    /**
     * Expects getObjectsOfType("user") to return JSON shaped like {"user":[{"username":...}]}. It
     * returns true on the first case-insensitive username match, so "Alice" matches "alice". Empty
     * data, a missing username field or unparsable JSON all return false.
     */
    public boolean userExistsInDb(String userJson) {

        try {
            if (userJson.length() == 0) {
                LoggerHolder.getLogger()
                        .getLogger()
                        .info("isUserExistInDB json file is empty = " + userJson);
                return false;
            }

            JSONObject userJsonObject = new JSONObject(userJson);
            String userData = ObjectHandler.getObjectsOfType("user");

            if (userData.length() == 0) {
                LoggerHolder.getLogger()
                        .getLogger()
                        .info("There is no user record in DB");
                return false;
            }

            JSONObject json = new JSONObject(userData);
            // String.valueOf and reparsing accept the "user" value whether it is stored as an
            // array or as array text.
            JSONArray jsonArray = new JSONArray(String.valueOf(json.get("user")));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                if (object.getString("username").equalsIgnoreCase(
                        userJsonObject.getString("username"))) {

                    return true;
                }
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger()
                    .info(logTag + " isUserExistInDB " + e.getMessage());
        }

        return false;
    }

    public EmbeddedServer getServer() {
        return server;
    }

    /**
     * Throws NullPointerException if no server was created, for example before initialize or when
     * the document root was empty.
     */
    public int getServerPort() {
        return server.getPort();
    }

    /**
     * Builds a random key and a 16-character algo value from a second random key, then stores them
     * through verifyKeyAndAlgo. A generated key shorter than 16 characters makes substring throw,
     * which returns false.
     */
    public boolean verifyUserKey(String userName) {
        boolean keyDownloaded = false;

        try {

            String myKey = CryptoUtils.generateRandomKey();
            String myAlgo = CryptoUtils.generateRandomKey().substring(0, 16);

            keyDownloaded = verifyKeyAndAlgo(myKey, myAlgo);
        } catch (Exception e) {
            keyDownloaded = false;
        }
        return keyDownloaded;

    }

    /**
     * Sends an intent restricted to this app's package with the START_BACKGROUND_SERVICE action
     * through the application context. startService can throw, for example when the platform
     * refuses a background start. Such failures are only logged.
     */
    public void startBackgroundService() {
        try {
            Intent serviceIntent = new Intent(appCntxt.getPackageName() + ".ServiceClass");
            serviceIntent.setPackage(appCntxt.getPackageName());
            serviceIntent.setAction("com.elvonia.core.START_BACKGROUND_SERVICE");
            appCntxt.getApplicationContext().startService(serviceIntent);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info("startService" + e.getLocalizedMessage());
        }
    }

    /**
     * Fetches key material from the key_url value followed by "&uid=" and the user id. It returns
     * true only when the response decrypts, parses and is stored through verifyKeyAndAlgo. Any
     * other status, or any exception, returns false.
     */
    public boolean fetchAndVerifyKey(String userId) {
        boolean keyDownloaded = false;
        try {
            String url = AppConfig.getInstance().getValue("key_url") +"&uid="+userId;
            HttpHelper httpHelper = new HttpHelper();
            HttpResult result = HttpResult.empty();
            result = httpHelper.get(url);
            // 200, 206 and 302 are all treated as a usable body. Every other status leaves
            // keyDownloaded false.
            if ((result.getStatusCode() == HttpURLConnection.HTTP_OK) || (result.getStatusCode() == HttpURLConnection.HTTP_PARTIAL) || (result.getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
                // The response body is encrypted with the master key. The key and algo inside it
                // are then encrypted again with the master key by LocalKeyStore in
                // verifyKeyAndAlgo, as initResourceDecryption reads them.
                String decryptedData = CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, result.getBody());
                JSONObject json = new JSONObject(decryptedData);
                String privateKey = json.getString("key");
                String algo = json.getString("algo");
                keyDownloaded = verifyKeyAndAlgo(privateKey, algo);
            }
        } catch (Exception e) {
            keyDownloaded = false;
        }
        return keyDownloaded;
    }

    /**
     * Uses the same package, name and action as startBackgroundService so the stop request targets
     * that service.
     */
    public void stopBackgroundService() {
        try {
            Intent serviceIntent = new Intent(appCntxt.getPackageName() + ".ServiceClass");
            serviceIntent.setPackage(appCntxt.getPackageName());
            serviceIntent.setAction("com.elvonia.core.START_BACKGROUND_SERVICE");
            appCntxt.stopService(serviceIntent);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info("stopService" + e.getLocalizedMessage());
        }
    }

    public void setPendingUrl(String url) {
        pendingUrl = url;
    }

    /**
     * Deletes the external and internal cache directories, each only when the platform returns
     * one; the external one can be null when shared storage is unavailable. This also removes the
     * "http" folder used by the response cache installed in initialize.
     */
    public void clearCaches() {

        if (appCntxt.getApplicationContext().getExternalCacheDir() != null) {
            FileManager.deleteRecursively(
                    appCntxt.getApplicationContext().getExternalCacheDir().getAbsolutePath()
            );
        }

        if (appCntxt.getApplicationContext().getCacheDir() != null) {
            FileManager.deleteRecursively(
                    appCntxt.getApplicationContext().getCacheDir().getAbsolutePath()
            );
        }
    }

    /**
     * The blocked page path is the app folder name joined to the ERROR_PRODUCTEXPIRY config value.
     * The block is recorded through ObjectHandler first, then the page load is posted to the
     * WebView's thread. The shell activity must be a BrowserShell, and any failure is only logged.
     */
    public void blockUser(String userId) {
        try {
            String softAccessBlockedPage = StoragePaths.getAppFolderName() + AppConfig.getInstance().getValue("ERROR_PRODUCTEXPIRY");
            ObjectHandler.blockUser(userId, softAccessBlockedPage);
            Context ctx = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) ctx).getWebview().post(() -> {
                loadErrorPage(ctx, softAccessBlockedPage);
            });
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info(logTag + " blockUser " + e.getMessage());
        }
    }

    /**
     * Deletes the whole document root that the embedded server serves from, then the cache
     * directories. Callers must expect all downloaded content to be gone afterwards.
     */
    public void resetCaches() {
        FileManager.deleteRecursively(
                AppConfig.getInstance().getValue("documentroot")
        );
        clearCaches();
    }

    /**
     * Clears the block record, then on the WebView's thread clears its cache and reloads the
     * default URL so the blocked page is not shown from cache.
     */
    public void unblockUser(String userId) {
        try {
            ObjectHandler.unblockUser(userId);
            Context ctx = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) ctx).getWebview().post(new Runnable() {
                @Override
                public void run() {
                    ((BrowserShell) ctx).getWebview().clearCache(true);
                    ((BrowserShell) ctx).loadDefaultUrl("");
                }
            });
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info(logTag + " unblockUser " + e.getMessage());
        }
    }

    public void openDatabase() {
        DatabaseManager.getInstance().openDatabase();
    }

    public boolean isDatabaseReady() {
        return DatabaseManager.getInstance().databaseExists();
    }

    public void cleanCoreState() {
        CoreStarter.startFromCache();
    }

    /**
     * Formats the current year as "yyyy" and compares it numerically. An exception is only logged
     * and returns false.
     */
    public boolean isSystemClockInvalid() {

        boolean failedChecking = false;
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            int date = Integer.parseInt(sdf.format(cal.getTime()));

            // A year before 2015 means the device clock is wrong.
            if (date < 2015) {
                failedChecking = true;
            } else {
                failedChecking = false;
            }

        } catch (Exception e) {
            Log.e("Download Store ", e.getMessage());
        }
        return failedChecking;
    }

    /**
     * Checks expiry only when the sync config enables product_sync. Expiry and today are both
     * formatted as "yyyy-MM-dd", so time of day is dropped. A product whose expiry day equals
     * today already counts as expired. A null, empty or "null" expiry, or any exception, returns
     * false.
     */
    public boolean isProductExpired() {
        boolean isExpired = false;
        String productExpiry = "";
        try {
            if(AppConfig.getInstance().getJsonObject("sync").getBoolean("product_sync"))
            {
                productExpiry = ObjectHandler.getProductExpiry();
                // Comparing against the "null" literal first is safe for a null value, because
                // equalsIgnoreCase(null) just returns false.
                if(!("null".equalsIgnoreCase(productExpiry)) && (productExpiry != null) && productExpiry.length() > 0)
                {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String todayDate = sdf.format(cal.getTime());
                    Date d1 = sdf.parse(productExpiry);
                    Date d2 = sdf.parse(todayDate);
                    System.out.println(sdf.format(d1));
                    System.out.println(sdf.format(d2));
                    if(d2.equals(d1) || d2.after(d1))
                    {
                        isExpired = true;
                        LoggerHolder.getLogger().getLogger().info("ProductExpired");
                    }

                }
            }
        } catch (Exception e) {
            Log.e("isProductExpired", e.getMessage());
        }
        return isExpired;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    /**
     * Records that the service should run in the background, then starts it.
     */
    public void enableBackgroundAndStart() {
        setStartInBackground(true);
        startBackgroundService();
    }

    public void startBackgroundJob() {
        setBackgroundJobStarted(true);
        launchBackgroundJob();
    }

    /**
     * Acts on the shared instance from getInstance rather than this object. A startup failure is
     * only logged.
     */
    public void launchBackgroundJob() {
        try {
            getInstance().setBackgroundJobStarted(true);
            getInstance().startBackgroundService();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info("startBackGroundJOB ="+e.getMessage());
        }
    }

    public boolean isStartInBackground() {
        return startInBackground;
    }

    public boolean isBackgroundJobStarted() {
        return backgroundJobStarted;
    }

    /**
     * Does nothing before setupCookies has created a cookie manager.
     */
    public void clearCookies() {
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }

    }

    /**
     * Removes the current-user object with id "1" and resets the bootstrap state to STATE_READY.
     * It then reloads the default URL with a cleared WebView cache on its thread. Cookies, caches
     * and the database are left in place.
     */
    public void logOffUser() {
        try {
            LoggerHolder.getLogger().getLogger().info("Logging off User");
            ObjectHandler.removeObject("currentuser", "1");
            LoggerHolder.getLogger().getSessionStore().setBootstrapState(Constants.BootstrapStates.STATE_READY);
            LoggerHolder.getLogger().getLogger().info("Loading Default Url");
            Context ctx = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) ctx).getWebview().post(new Runnable() {
                @Override
                public void run() {
                    ((BrowserShell) ctx).getWebview().clearCache(true);
                    ((BrowserShell) ctx).loadDefaultUrl("");
                }
            });
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info(logTag + " logOffUser " + e.getMessage());
        }
    }

    /**
     * Full wipe of local user data. It stops the service, deletes the document root and caches,
     * resets core state and clears the default shared preferences. It then clears caches again,
     * empties cookies, cancels notifications and resets the WebView. It returns false when any
     * step throws, and steps after the failing one are skipped.
     */
    public boolean deleteUserData() {
        try {
            stopBackgroundService();
            this.getInstance().resetCaches();
            this.getInstance().cleanCoreState();
            // The push registration id survives clearing the preferences.
            String fcmid = LoggerHolder.getLogger().getSessionStore().getUserValue("fcmregid");
            PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext())
                    .edit()
                    .clear().apply();
            // Runs again after cleanCoreState so any cache files it recreated are removed too.
            this.getInstance().clearCaches();
            this.getInstance().clearCookies();
            NotificationManager notificationManager = (NotificationManager) appCntxt.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            Context ctx = BrowserShell.getBorwserShellActivity();
            ((BrowserShell) ctx).getWebview().post(new Runnable() {
                @Override
                public void run() {
                    ((BrowserShell) ctx).getWebview().clearCache(true);
                    ((BrowserShell) ctx).loadDefaultUrl("");
                }
            });
            LoggerHolder.getLogger().getSessionStore().setUserData("fcmregid",fcmid);

            return true;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info("deleteDatabase ="+e.getMessage());
            return false;
        }

    }
}
