/*
 * Base activity for an app whose screens run in the web view returned by getWebview(); it starts
 * the platform, shows and removes splash overlays, decides whether the product may run, and routes
 * intents, activity results and permission results into page JavaScript. initializePlatform
 * inflates the splash, registers a connectivity and screen receiver and runs AppBootstrap, keeping
 * its embedded server in httpd so onDestroy can stop it. doPostPlatformInitActions uses lpd, which
 * onCreate sets, and fills the static config that onNewIntent and isProductValid read later. The
 * inner JavascriptBridge lets page script drive the overlay through handleMessageDialoag, which
 * switches on four private int codes on the UI thread. State such as appLoaded, PREMISSIONCALLBACK
 * and the bootstrap state is shared through the LoggerHolder session store.
 */
package com.elvonia.core.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.elvonia.core.AppResources;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.CoreBroadCastReciever;
import com.elvonia.core.LocationHelper;
import com.elvonia.core.LogRecorder;
import com.elvonia.core.analytics.AnalyticsBridge;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.dialogs.ProgressDialogManager;
import com.elvonia.core.report.IssueReportSender;
import com.elvonia.core.security.SecurityChecker;
import com.elvonia.core.settings.SettingsFragment;
import com.elvonia.core.storage.SdCardDetector;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.core.webshell.WebviewLoadCallback;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.EmbeddedServer;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.sync.GroupSyncManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public abstract class CoreActivity extends BrowserShell implements WebviewLoadCallback {

	/**
	 * Action codes for handleMessageDialoag; as final ints with constant initialisers they are
	 * constant variables, which lets them serve as switch case labels.
	 */
	private final int showDialog = 0, appendMessage = 1, removeDialog = 2, launchApp = 3;

	private static final String ACCOUNTS_PERMISSION = Manifest.permission.GET_ACCOUNTS;
	private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
	private static final String CALL_PERMISSION = Manifest.permission.CALL_PHONE;
	/**
	 * Delay in milliseconds before initReportIssueBTN checks the bootstrap state: 10000 ms, or 10
	 * seconds.
	 */
	private static final int SPLASH_TIME_OUT = 10000;
	AppBootstrap appBootstrap;
	String TAG = CoreActivity.class.getSimpleName();
	private AlertDialog locationServiceDialog;



	/**
	 * Id of the report-issue button, looked up by initReportIssueBTN.
	 */
	protected int report_btn;
	protected int ui_text;
	/**
	 * Tag set on loaderView by onloadStart and searched for by onloadComplete.
	 */
	protected int splash_tag;
	/**
	 * Layout resource inflated for both the splash overlay and the per-load loader overlay.
	 */
	protected int splashScreen;
	protected int loaderResourceDrawable;
	private Logger log;
	/**
	 * Static, and null until doPostPlatformInitActions assigns it; the SDCARDPATH branch of
	 * onNewIntent and the device check in isProductValid read it.
	 */
	private static AppConfig config;
	private LocationHelper locationService;
	private ProgressDialogManager lpd;
	/**
	 * Server taken from AppBootstrap in initializePlatform and stopped in onDestroy when present.
	 */
	EmbeddedServer httpd;




	private void gotoPlayStore(String package_name) {
		Uri uri = null;
		uri = Uri.parse("market://details?id=" + package_name);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(uri).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
		} catch (ActivityNotFoundException e) {
			// No app store is installed to handle the link.
		}
	}

	/**
	 * When there is no web view, the answer comes from the persisted "appLoaded" session value:
	 * null or empty gives false, and otherwise Boolean.parseBoolean gives true only for "true" in
	 * any case. When the web view exists, its isShown() is the answer.
	 */
	private boolean isWebviewloaded(){

		if(getWebview() == null){
			
			String gotLoaded = LoggerHolder.getLogger().getSessionStore().getUserValue("appLoaded");

			if(gotLoaded == null || gotLoaded.length()<=0)
			return false;


			boolean isLoaded = Boolean.parseBoolean(gotLoaded);

			return isLoaded;

		}

		return getWebview().isShown();

	}


	/**
	 * Installs or updates the platform security provider through Play Services. A repairable
	 * failure shows the Play Services error dialog on callingActivity with request code 0; an
	 * unavailable service is only logged.
	 */
	private void updateAndroidSecurityProvider(Activity callingActivity) {
		try {

			ProviderInstaller.installIfNeeded(this);

		} catch (GooglePlayServicesRepairableException e) {
			// Thrown when Google Play Services requires an update
			GooglePlayServicesUtil.showErrorDialogFragment(e.getConnectionStatusCode(), callingActivity, 0);

		} catch (GooglePlayServicesNotAvailableException e) {
			Log.e("SecurityException",

					"Google Play Services not available.");
		}
	}



	/**
	 * Must run after onCreate, because lpd is set there. It replays the launch intent through
	 * onNewIntent once config exists, so that an SDCARDPATH extra can be written into config.
	 */
	public void doPostPlatformInitActions() {


	                  lpd.setLayoutResId(loaderResourceDrawable);

		config = AppConfig.getInstance();

		log = LoggerHolder.getLogger().getLogger();

		setCustomHistoryBack(true);

		onNewIntent(getIntent());

		// isProductValid returns true once it has loaded an error page, so the normal page loads
		// only when it returns false.
		if(!isProductValid())
		loadUrl();

		Map<String, File> externalLocations = SdCardDetector.getSdCardPaths();
		
		CoreApplication.setActivity(this);

		if (externalLocations.containsKey("externalSdCard")) {

			File externalFilesDir = externalLocations.get("externalSdCard");

			// If the detector maps "externalSdCard" to null, the root is stored as an empty
			// string.
			String path = "";

			if(externalFilesDir != null){
				
				// For example /storage/ABCD with package p.q gives /storage/ABCD/p.q/Application.
				path = externalFilesDir.getAbsolutePath() + File.separator + getApplicationContext().getPackageName() + File.separator + "Application";
			}


			config.setValue("sdcarddocumentroot",path);


		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			// The selection string this script returns is passed to a callback that ignores it.
			webview.evaluateJavascript("(function(){return window.getSelection().toString()})()",
			value -> {
			});
		}

		CoreApplication.setActivity(this);

	}

	/**
	 * FirebaseApp must be initialised before the instance-id token is read. Only a non-null,
	 * non-empty token is stored under "fcmregid", and any exception is printed without being
	 * rethrown.
	 */
	protected void fcmInitialize() {

		com.google.firebase.FirebaseApp.initializeApp(CoreApplication.getAppContext());

		try {

			String token = FirebaseInstanceId.getInstance().getToken();

			if(token != null && token.length() > 0){

				LoggerHolder.getLogger().getSessionStore().setUserData("fcmregid",token);
			}




			Log.d("FCM", "Token: " + token);

		} catch (Exception e) {

			e.printStackTrace();

		}
	}


	   
	 /**
	  * Looks up a fixed package name, not necessarily this app's, together with its signatures. It
	  * returns the Base64 (NO_WRAP) "SHA" digest of the first signature whose digest succeeds, or
	  * null when there is no such signature. NameNotFoundException propagates when that package is
	  * not installed.
	  */
	 public String getKeyHash(final Context context) throws PackageManager.NameNotFoundException {

		PackageInfo packageInfo = getPackageManager().getPackageInfo("com.elvonia.learning1", PackageManager.GET_SIGNATURES);
		if(packageInfo == null){
			return null;

		}

		for(Signature signature : packageInfo.signatures){
			try {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String key = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				return key;
			}catch (NoSuchAlgorithmException e) {
				Log.w(TAG,"Unable to get MessageDigest. signature=" + signature, e);
			}
		}

		return null;
	 }


	 /**
	  * The theme and requestWindowFeature come before super.onCreate, because a window feature
	  * only takes effect before content is set. The analytics bridge becomes visible to page
	  * script as window.FirebaseAnalytics.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {

		setTheme(AppResources.StyleRes.AppTheme);


		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		CoreApplication.setActivity(this);

		lpd = ProgressDialogManager.getInstance();

		lpd.setActivity(this);

		updateAndroidSecurityProvider(this);



		getWebview().addJavascriptInterface(new AnalyticsBridge(this), "FirebaseAnalytics");





	}


	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 return true;
	 }

	 /**
	  * The page receives resultcallback('') before teardown. appLoaded is reset to "false" so that
	  * isWebviewloaded reports an unloaded app once the web view is gone.
	  */
	 @Override
	 protected void onDestroy() {

		getWebview().loadUrl("javascript:resultcallback('')");

		try {

			LoggerHolder.getLogger().getSessionStore().setUserData("appLoaded","false");

		}catch (Exception e){

			e.printStackTrace();

		}

		if(httpd != null){

			httpd.stop();

		}



		super.onDestroy();

	 }

	 /**
	  * Each call replaces locationService with a new LocationHelper, and onResume and the bridge
	  * depend on it existing. Nothing happens when isProductValid loaded an error page or the user
	  * is blocked. NOTIFICATION_URL takes priority over SDCARDPATH when both extras are present.
	  * Every exception, including a JSON parse failure, is only logged by message.
	  */
	 @Override
	 public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		setTheme(android.R.style.Theme_NoTitleBar);

		locationService = new LocationHelper(this);

		try {

			if (!isProductValid() && !LoggerHolder.getLogger().getAppSettings().isUserBlocked()) {

				Bundle extras = intent.getExtras();

				if (extras != null) {

					if (extras.containsKey("NOTIFICATION_URL")) {

						String notificationData = extras.getString("NOTIFICATION_URL");

						if (notificationData == null || notificationData.length() == 0) {
							getWebview().loadUrl("javascript:handleAndroidNotificationClick('')");
							return;
						}

						// Malformed JSON throws, and the catch below logs it.
						JSONObject notification = new JSONObject(notificationData);

						// A notification carrying "nid" is remembered in the session and marked
						// with status "1" for the current user.
						if (notification.has("nid")) {

							String nid = notification.getString("nid");

							LoggerHolder.getLogger().getSessionStore().setUserData("notification", nid);

							ObjectHandler.updateNotificationStatus(LoggerHolder.getLogger().getSessionStore().getUserId(), nid, "1");
						}

						// When the web view is not loaded, the raw payload is also saved as
						// pendingNotification; the page call below is still made.
						if (!isWebviewloaded()) {

							LoggerHolder.getLogger().getLogger().error("WebView not loaded");

							LoggerHolder.getLogger().getSessionStore().setUserData("pendingNotification", notificationData);

							Log.d("notification", "WebView not loaded");
						}

						// the parsed object is passed on so that only valid JSON reaches the page
						getWebview().loadUrl("javascript:handleAndroidNotificationClick(" + notification.toString() + ")");

					} else if (extras.containsKey("SDCARDPATH")) {

						// Uses the same path rule as doPostPlatformInitActions, for example
						// base/pkg/Application.
						String path = extras.getString("SDCARDPATH") + File.separator + getApplicationContext().getPackageName() + File.separator + "Application";

						config.setValue("sdcarddocumentroot", path);
					}
				}

			} else {

				Log.d("Notification", "invalid product");
			}

		} catch (Exception ex) {

			LoggerHolder.getLogger().getLogger().error(ex.getMessage());
		}
	 }

	
    /**
     * The shared data is stored under "shareddata" before the page is notified, so
     * onLaunchAppByURL can read it from the session.
     */
    protected void handleShareIntent(String data) {
		
		LoggerHolder.getLogger().getSessionStore().setUserData("shareddata", data);
        getWebview().loadUrl("javascript:onLaunchAppByURL()");

	}

	 FrameLayout layout;
	 /**
	  * Assigned in initializePlatform, and the showDialog case of handleMessageDialoag
	  * dereferences it, so initializePlatform must run before that case.
	  */
	 LayoutInflater inflater;
	 /**
	  * The current splash overlay; the removeDialog case sets it back to null.
	  */
	 View splashLayout;

	 /**
	  * Each call posts a new check 10 seconds later on the looper of the calling thread. The
	  * button is shown and wired only if the bootstrap state then equals "completed", ignoring
	  * case. A failed report is logged through log, which doPostPlatformInitActions sets.
	  */
	 public void initReportIssueBTN() {

		 new Handler().postDelayed(() -> {

			 if (LoggerHolder.getLogger().getSessionStore().getBootstrapState().equalsIgnoreCase("completed")) {

			 Button btn = findViewById(report_btn);

			 if (null != btn) {

				 btn.setVisibility(View.VISIBLE);
				 btn.setOnClickListener(v -> {

					 try {

						 IssueReportSender issueReportSender = new IssueReportSender();

						 issueReportSender.sendReport();

					 } catch (Exception e) {
						               log.error(e.getMessage());

					 }


				 });

			 	    }
			       }

		 }, SPLASH_TIME_OUT);
	 }


   /**
    * layout is looked up on the calling thread, and all view work then runs through runOnUiThread,
    * because the bridge methods that call this are not on the UI thread.
    */
   public void handleMessageDialoag(final int type, final String message) {

		layout = (FrameLayout) findViewById(AppResources.Ids.framelayout);

	 	 runOnUiThread(() -> {

			switch (type) {

				case showDialog:
					
					// The ui_text check stops a second splash overlay from being added while one
					// is already in place.
					if (layout.findViewById(AppResources.Ids.ui_text) == null) {

						splashLayout = inflater.inflate(splashScreen, null);
						layout.addView(splashLayout);

						initReportIssueBTN();

					}

					break;

				case appendMessage:

					if (layout != null && layout.findViewById(AppResources.Ids.ui_text) != null) {

						TextView textView = (TextView) layout.findViewById(AppResources.Ids.ui_text);
						textView.setText(message);
						layout.findViewById(AppResources.Ids.ui_text).invalidate();
					}

					break;

				// Whether or not an overlay was present, the sync manager may then show its
				// blocking UI, and splashLayout is cleared.
				case removeDialog:

						if(layout != null && splashLayout != null) {

							layout.removeView(splashLayout);

						layout.invalidate();

					}

					///show synced data progress
					GroupSyncManager.getInstance().showBlockingUiIfSyncing(this);
					splashLayout = null;

					break;

				case launchApp:

					if (message.startsWith("app:")) {
						// Splits on ':' and takes the second part, so "app:com.x.y" gives
						// "com.x.y".
						String package_name = message.split(":")[1];

						try {

						// An uninstalled package yields a null launch intent; the resulting
						// exception sends the user to the store page instead.
						startActivity(getPackageManager().getLaunchIntentForPackage(package_name));

						} catch (Exception e) {

							gotoPlayStore(package_name);
						}


					}

					break;

				default:

					break;


			}
		});

	}

	/**
	 * A successful crop clears the pending URL and passes the file path to resultcallback inside
	 * single quotes. A crop error passes ''. A cancelled crop sends nothing. Request 100 shows
	 * recognised speech as a toast, and request 200 is forwarded to locationService.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {


				Uri resultUri = result.getUri();
				String path = resultUri.getPath();

				LoggerHolder.getLogger().getSessionStore().setPendingUrl("");

				 getWebview().loadUrl("javascript:resultcallback(" + "'" + path + "'" + ")");


			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				result.getError();
				getWebview().loadUrl("javascript:resultcallback(" + "'" + "'" + ")");
			}
		}
		else{
			switch (requestCode) {

				case 100: {

					if (resultCode == RESULT_OK && data != null) {

						ArrayList texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						Toast.makeText(this, texts.toString(), Toast.LENGTH_SHORT).show();
					}

					break;

				}


			}

		}

		if (200 == requestCode) {
			locationService.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Exactly one back-stack entry means the settings fragment is open. Popping it and showing the
	 * web view again undoes showSettingsFragment.
	 */
	@Override
	public void onBackPressed() {

		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

			getSupportFragmentManager().popBackStack();

			webview.setVisibility(View.VISIBLE);

			webview.invalidate();

			return;
		}

		super.onBackPressed();
	}

 	/**
 	 * The splash is added only while the bootstrap state is not "completed" and no ui_text view
 	 * exists yet. Each call registers a new receiver for connectivity, Wi-Fi and screen events.
 	 * The result is AppBootstrap.initialize's result, and any exception is logged and returns
 	 * false.
 	 */
 	public boolean initializePlatform() {
		try {
		
		inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = (FrameLayout) findViewById(AppResources.Ids.framelayout);

		if (!LoggerHolder.getLogger().getSessionStore().getBootstrapState().equalsIgnoreCase("completed")) {

			
			splashLayout = inflater.inflate(splashScreen, null);

			if (layout.findViewById(AppResources.Ids.ui_text) == null)
				layout.addView(splashLayout);
		}
		
		fcmInitialize();

		IntentFilter filter = new IntentFilter();

		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		registerReceiver( new CoreBroadCastReciever(), filter);

		appBootstrap = AppBootstrap.getInstance();
		
		 boolean initialized = appBootstrap.initialize(this);

		httpd = appBootstrap.getServer();

		getWebview().clearCache(true);

		appBootstrap.clearCaches();

		return initialized;
		
		}catch (Exception ex){
		LoggerHolder.getLogger().getLogger().error(TAG  + " initializePlatform " + ex.getMessage());

		return false;

		}

	}

	/**
	 * Returns true when it has loaded an error page. The checks run in order and the first match
	 * wins: a changed system date, product expiry (which also clears video folders), a sync block,
	 * then a device record.
	 */
	public boolean isProductValid() {

		if (ObjectHandler.isSystemDateChanged()) {

			String message = Constants.StoragePaths.getAppFolderName() + "/html/invaliddate.html";

			loadErrorURL(message);

			
			return true;
		}

		if (AppBootstrap.getInstance().isProductExpired()) {

			String message = Constants.StoragePaths.getAppFolderName() + "/html/productexpiry.html";

			loadErrorURL(message);

			FileManager.clearVideoFolders();

			return true;

		} 
		
		if (ObjectHandler.shouldBlockSync()) {


			// The stored error URL is cleared right after being read, so it is shown once.
			String message = LoggerHolder.getLogger().getAppSettings().getErrorUrl();

			LoggerHolder.getLogger().getAppSettings().setErrorUrl("");

			loadErrorURL(message);
			
			return true;

		} else {

			String device_id = LoggerHolder.getLogger().getAppSettings().getDeviceId();

			// With no device id the product counts as valid and false is returned.
			if (device_id ==null)
				return false;



			String device = ObjectHandler.getObjectProperty("device", device_id, "content");

			// Any non-empty content stored for this device id loads the ERROR_DEVICE page.
			if (device.length() > 0 ) {



				loadErrorURL(Constants.StoragePaths.getAppFolderName() +config.getValue("ERROR_DEVICE"));

				
				return true;
			}
		}


		return false;
	}
	 


	

	public class JavascriptBridge {

		Activity activity;
		Context context;
		ProgressDialog progressDialog;

		public JavascriptBridge() {
			this(CoreActivity.this);
		}

		JavascriptBridge(Context context) {
			this.context = context;
			// The cast means a context that is not a CoreActivity throws ClassCastException.
			activity = (CoreActivity) context;
			progressDialog = new ProgressDialog(activity, AppResources.StyleRes.MyTheme);
		}



		@JavascriptInterface
		public void showDialog() {

			handleMessageDialoag(showDialog, null);
		}

		@JavascriptInterface
		public void showMessage(final String message) {

			handleMessageDialoag(appendMessage, message);
		}
		@JavascriptInterface
		public void getLocation(final String callback_method) {
			try {
				// invokeLocationCallback clears the listener, so each getLocation request delivers
				// at most one location.
				locationService.setListener(location -> {
					invokeLocationCallback(callback_method, location);
				});
				locationService.checkAndStart();

			}catch (Exception ex) {
				LoggerHolder.getLogger().getLogger().error(TAG + " launchWebinar " + ex.getLocalizedMessage());
			}
		}

		private void invokeLocationCallback(String callback_method,
											LocationHelper.LocationData location) {
			locationService.setListener(null);
			// The script walks a dotted name from window and calls the last part with its parent
			// as this. For example, "app.geo.onFix" calls window.app.geo.onFix with the location.
			// JSONObject.quote turns the name into a JS string literal, and location is inserted
			// through its string form.
			final String gpsData = "(function(p,d){var o=window,s=String(p).split('.');"
					+ "for(var i=0;i<s.length-1;i++){o=o[s[i]];}"
					+ "o[s[s.length-1]].call(o,d);})("
					+ JSONObject.quote(callback_method) + "," + location + ")";
			getWebview().evaluateJavascript(gpsData, null);
		}


		@JavascriptInterface
		public void showProgressBar(final String message) {

			ProgressDialogManager.getInstance().showProgress(message);

		}

		@JavascriptInterface
		public void closeProgressBar() {

			ProgressDialogManager.getInstance().hideProgress();


		}

		/**
		 * Does something only when the "use_appstore" config value parses as true; it then opens
		 * this app's store page.
		 */
		@JavascriptInterface
		public void installApplication() {

			if(Boolean.parseBoolean(AppConfig.getInstance().getValue("use_appstore")))
			 {
				String packageName = AppUtils.getAppPackageName();

				 gotoPlayStore(packageName);
			 }


		}




		@JavascriptInterface
		public void launchApplication(String uri){

			LogRecorder.logMessage("launch application uri "+uri);

			handleMessageDialoag(launchApp,uri);

		}

		/**
		 * Hides the web view and puts the settings fragment in the frame under the back-stack name
		 * "settings", which onBackPressed pops to bring the web view back.
		 */
		private void showSettingsFragment(){

			try{


				webview.setVisibility(View.GONE);

				SettingsFragment settingsFragment = new SettingsFragment();

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

				transaction.replace(AppResources.Ids.framelayout, settingsFragment,"settings");

				transaction.addToBackStack("settings");

				transaction.commit();


			}catch (Exception ex){
				LoggerHolder.getLogger().getLogger().error(ex.getMessage());

			}
		}

		@JavascriptInterface
		public void showSystemSettings(){
			runOnUiThread(this::showSettingsFragment);
		}


		/**
		 * Null or empty URLs are ignored. The URL opens in one specific browser package, and
		 * showalert offers to install it when there is no launch intent for that package.
		 */
		@JavascriptInterface
		public void openUrlInActivity(String url) {
			if(url != null && url.length()!=0){
				try{

					Intent intent  = getPackageManager().getLaunchIntentForPackage("com.android.chrome");

					if(intent != null){

						intent.setData(Uri.parse(url));
						startActivity(intent);

					}
					else{
						
						showalert();

					}



				}catch(Exception ex){

					ex.printStackTrace();

				}

			}
		}


		@JavascriptInterface
		public void removeDialog() {

			handleMessageDialoag(removeDialog, null);

		}

	
	}

	/**
	 * The install button opens the store page for that browser package, and failures to start it
	 * or build the dialog are swallowed.
	 */
	public void showalert(){
		try {

			new AlertDialog.Builder(this,AppResources.StyleRes.AlertAppTheme)
			.setTitle("Alert!")
			.setMessage("Latest version of chrome browser is required to take the test. Click the button to install")
			.setPositiveButton(AppResources.Strings.install, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="+"com.android.chrome"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app store is installed to handle the link.
					}

				}
			})
			.setNegativeButton(android.R.string.no, null)
			.setIcon(android.R.drawable.ic_dialog_alert).show();
			}catch(Exception c){
			c.printStackTrace();
		}
		
	}




	/**
	 * Runs the same fragment transaction as showSettingsFragment but without hiding the web view.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == AppResources.Ids.action_settings){

			SettingsFragment settingsFragment = new SettingsFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(AppResources.Ids.framelayout, settingsFragment,"settings");
			transaction.addToBackStack("settings");
			transaction.commit();


		}


		return super.onOptionsItemSelected(item);
	}

	/**
	 * isProductValid is called for its effect of loading an error page, and its result is ignored.
	 * locationService is dereferenced here, so onNewIntent must already have run. super.onResume
	 * comes last, after the session flags are set, the page is notified, the background service
	 * starts and SecurityChecker runs.
	 */
	@Override
	protected void onResume() {

		isProductValid();

		LoggerHolder.getLogger().getSessionStore().setUserData("isAppMinimized","false");

		getWebview().invalidate();

		getWebview().loadUrl("javascript:onAppResume()");

		Constants.SyncFlags.disableSync();

		if(locationService.isLocationEnabled()){
			locationService.start();
		}

	
		LoggerHolder.getLogger().getSessionStore().setUserData("startcontentsync", "true");

		AppBootstrap.getInstance().startBackgroundService();

		SecurityChecker checker = new SecurityChecker(CoreActivity.this);

		checker.check();



			super.onResume();
	}


 

    @Override
    protected void onPause() {
 
        LoggerHolder.getLogger().getSessionStore().setUserData("isAppMinimized","true");
 
        getWebview().invalidate();
 
        super.onPause();
        
    }
    
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu)
    {
        // Hides the options panel while the framework fragment manager holds exactly one
        // back-stack entry.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
    	
            super.onStart();

            setCustomHistoryBack(true);


            String token =  LoggerHolder.getLogger().getSessionStore().getBootstrapState();


		// A state containing "force_bootstrap" is reset to "started", and bootstrap.html is set as
		// the pending URL before loadUrl is called.
		if (token.contains("force_bootstrap")) {

			LoggerHolder.getLogger().getSessionStore().setBootstrapState("started");

			String redirect_url = Constants.StoragePaths.getAppFolderName() + "/html/bootstrap.html";

			LoggerHolder.getLogger().getSessionStore().setPendingUrl(redirect_url);

			loadUrl();

					}
		


    }

	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Pending group sync data is saved each time the activity stops.
		GroupSyncManager.getInstance().savePending();
	}


	
 

 	@Override
 	protected void onSaveInstanceState(Bundle savedInstanceState) {
 		super.onSaveInstanceState(savedInstanceState);
 	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		
		// Only the exact TRIM_MEMORY_BACKGROUND level clears the web view cache, including its
		// disk files.
		if (level == TRIM_MEMORY_BACKGROUND) {
			
			getWebview().destroyDrawingCache();
			getWebview().clearCache(true);
		}
		

	}

	View loaderView;

	@Override
	public void onloadComplete() {

		// Only when a view tagged splash_tag is found is loaderView removed from the web view at
		// once and from layout after 1000 ms.
		if(layout != null) {

			View tag = null;


			tag = layout.findViewWithTag(splash_tag);


			if (tag != null) {

				getWebview().removeView(loaderView);

				layout.postDelayed(() -> layout.removeView(loaderView), 1000L);
			}

					}
	}

	@Override
	public void onloadStart() {

		// Each load inflates a new overlay and replaces the loaderView reference; it is tagged so
		// onloadComplete can find it, and it covers the web view at full size.
		loaderView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(splashScreen, null);
		loaderView.setTag(splash_tag);
		initReportIssueBTN();
		getWebview().addView(loaderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}


	/**
	 * Request 1 uses the PREMISSIONCALLBACK value "FUNC|arg", for example "CAMERA|cb" runs
	 * takePhoto("cb"). After a granted permission the value is cleared. A value that is missing or
	 * has no '|' throws; the outer catch prints it. Request 2 goes to the location helper.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			if (requestCode == 1)
			{

				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];

					switch (permission) {

						case CAMERA_PERMISSION:


							if (grantResults[i] == PackageManager.PERMISSION_GRANTED ) {

								String pendingFunc = LoggerHolder.getLogger().getSessionStore().getUserValue("PREMISSIONCALLBACK");
								String func = pendingFunc.split("\\|")[0];

								if(func.equalsIgnoreCase("CAMERA"))
									IJavascript.takePhoto(pendingFunc.split("\\|")[1]);
								else if (func.equalsIgnoreCase("QRREADER")) {
									// no call back .. directly return result;
								}

								LoggerHolder.getLogger().getSessionStore().setUserData("PREMISSIONCALLBACK","");
							}


							break;

						case ACCOUNTS_PERMISSION:

							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

								String pendingFunc = LoggerHolder.getLogger().getSessionStore().getUserValue("PREMISSIONCALLBACK");
								String func = pendingFunc.split("\\|")[0];

								// Any function name containing GOOGLEACC reads the account; every
								// other name is treated as a social login with the argument after
								// '|'.
								if (func.contains("GOOGLEACC"))
									IJavascript.getGoogleAccount();
								else
									IJavascript.loginToSocialNetwork(pendingFunc.split("\\|")[1]);

								LoggerHolder.getLogger().getSessionStore().setUserData("PREMISSIONCALLBACK","");
							}

							break;

						case CALL_PERMISSION:

							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

								String pendingFunc = LoggerHolder.getLogger().getSessionStore().getUserValue("PREMISSIONCALLBACK");

								IJavascript.makeCall(pendingFunc.split("\\|")[1]);

								LoggerHolder.getLogger().getSessionStore().setUserData("PREMISSIONCALLBACK","");
							}

							break;
					}
				}

				}
			if (requestCode == 2)	{

				locationService.onRequestPermissionsResult(requestCode,permissions,grantResults);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

}
