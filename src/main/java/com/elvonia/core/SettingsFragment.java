/*
 * Builds a settings screen from the user_settings and system_settings objects of the setting_menu
 * config and runs the matching action when an item is tapped. The system category is created
 * disabled, and onPreferenceChange enables it only after a configured password is entered.
 * onPreferenceClick dispatches on the item key to cache clearing, background sync, offline or
 * network bootstrap, mailing the database or meta report, the log viewer, content deletion or the
 * Wi-Fi picker. Several actions cast the host to BrowserShell, so the fragment must be attached to
 * one.
 */
package com.elvonia.core;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.report.MetaReportBuilder;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.Logger;
import com.elvonia.download2.CommonUtils;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Static, so it is shared by all instances; each onCreate assigns it again.
	 */
	private static AppConfig config;
	/**
	 * Set in onAttach before onCreate, which needs it to build every preference.
	 */
	protected Activity activity;
	/**
	 * Kept so that onPreferenceChange can later enable it and add the dump item.
	 */
	PreferenceCategory systemCategory;
	private Logger logger;

	/**
	 * Copies the database file to filePath with a channel transfer, zips the copy into an internal
	 * file named after client_name, and mails that zip to test_mail_id. Any exception only logs a
	 * fixed message.
	 */
	private void exportDatabase(String databasePath, String filePath) {

		try {

			FileInputStream src = new FileInputStream(databasePath);
			FileOutputStream dst = new FileOutputStream(filePath);
			// Transfer bytes from in to out
			FileChannel src_channel = src.getChannel();
			FileChannel dst_channel = dst.getChannel();
			dst_channel.transferFrom(src_channel, 0, src_channel.size());
			src_channel.close();
			dst_channel.close();
			src.close();
			dst.close();

			
			String zipPath = CommonUtils.resolveInternalPath(AppConfig.getInstance().getValue("client_name") + ".zip");

			// Removes any zip left by an earlier export before writing the new one.
			CommonUtils.deleteRecursively(zipPath);
			FileOutputStream fos = new FileOutputStream(zipPath);
			ZipOutputStream zos = new ZipOutputStream(fos);

			FileUtils.addFileToZip(filePath, zos);
			zos.close();
			fos.close();

			String to[] = { AppConfig.getInstance().getValue("test_mail_id") };
			String subject = " Database dump ";
			String addFiles[] = { zipPath };
			AppUtils.sendEmailWithAttachments(to, subject, addFiles ,"");
		} catch (Exception e) {
			logger.error("database Dump creation Fialed");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.logger = LoggerHolder.getLogger().getLogger();
		this.config = AppConfig.getInstance();
		// Items are added to a fresh screen that setPreferenceScreen installs at the end, even
		// when reading the config fails part way.
		PreferenceScreen settingScreen = getPreferenceManager()
				.createPreferenceScreen(this.activity);

		JSONObject userSettings;
		JSONObject systemSettings;

		try {

			// Both objects must exist; a missing one throws JSONException before any category is
			// added, so the screen is empty.
			userSettings = config.getJsonObject("setting_menu").getJSONObject(
					"user_settings");
			systemSettings = config.getJsonObject("setting_menu")
					.getJSONObject("system_settings");

			PreferenceCategory usersCategory = new PreferenceCategory(
					this.activity);
			usersCategory.setTitle("User Settings "+AppUtils.getAppVersion(activity.getBaseContext()));
			settingScreen.addPreference(usersCategory);

			systemCategory = new PreferenceCategory(this.activity);
			systemCategory.setTitle("System Settings");
			systemCategory.setKey("system_settings");
			systemCategory.setEnabled(false);
			settingScreen.addPreference(systemCategory);

			// Optional entries are checked with has before reading; clear_cache and
			// enable_system_settings below are read without it.
			if (userSettings.has("force_sync")) {
				if( userSettings.getBoolean("force_sync")){
				Preference forceSync = new Preference(this.activity);
				forceSync.setKey("force_sync");
				forceSync.setTitle("Force Sync");
				forceSync.setOnPreferenceClickListener(this);
				forceSync.setDefaultValue(0);
				usersCategory.addPreference(forceSync);
				}
			}

			// BootStrap and Mail Database always go into the system category, whatever the config
			// says.
			Preference boot_strap = new Preference(this.activity);
			boot_strap.setKey("boot_strap");
			boot_strap.setTitle("BootStrap");
			boot_strap.setDefaultValue(0);
			boot_strap.setOnPreferenceClickListener(this);
			systemCategory.addPreference(boot_strap);

			Preference mailDb = new Preference(this.activity);
			mailDb.setKey("mail_db");
			mailDb.setTitle("Mail Database");
			mailDb.setOnPreferenceClickListener(this);
			systemCategory.addPreference(mailDb);

			if (systemSettings.has("mail_meta")) {
				if (systemSettings.getBoolean("mail_meta")) {
					Preference mailMeta = new Preference(this.activity);
					mailMeta.setKey("mail_meta");
					mailMeta.setTitle("Mail Meta");
					mailMeta.setDefaultValue(0);
					systemCategory.addPreference(mailMeta);
					mailMeta.setOnPreferenceClickListener(this);
				}
			}
			
			if (systemSettings.has("network_boot_strap")) {
				if (systemSettings.getBoolean("network_boot_strap")) {
					Preference mailMeta = new Preference(this.activity);
					mailMeta.setKey("network_boot_strap");
					mailMeta.setTitle("Network Bootstrap");
					mailMeta.setDefaultValue(0);
					systemCategory.addPreference(mailMeta);
					mailMeta.setOnPreferenceClickListener(this);
				}
			}
			
			if (systemSettings.has("show_log")) {
				if (systemSettings.getBoolean("show_log")) {
					Preference mailMeta = new Preference(this.activity);
					mailMeta.setKey("show_log");
					mailMeta.setTitle("Show Log");
					mailMeta.setDefaultValue(0);
					systemCategory.addPreference(mailMeta);
					mailMeta.setOnPreferenceClickListener(this);
				}
			}
			

			// Read without has: a missing clear_cache throws JSONException, which skips this and
			// every later user item.
			if( userSettings.getBoolean("clear_cache")){
				Preference boot_strap1 = new Preference(this.activity);
				boot_strap1.setKey("clear_cache");
				boot_strap1.setTitle("Clear Cache");
				boot_strap1.setDefaultValue(0);
				usersCategory.addPreference(boot_strap1);
				boot_strap1.setOnPreferenceClickListener(this);
			}
			
			// show_log can be on in both categories; both items share the key and open the same
			// log screen.
			if (userSettings.has("show_log")) {
				if (userSettings.getBoolean("show_log")) {
					Preference mailMeta = new Preference(this.activity);
					mailMeta.setKey("show_log");
					mailMeta.setTitle("Show Log");
					mailMeta.setDefaultValue(0);
					usersCategory.addPreference(mailMeta);
					mailMeta.setOnPreferenceClickListener(this);
				}
			}
			
			if (userSettings.has("delete_content")) {
				if( userSettings.getBoolean("delete_content")){
				Preference deleteDir = new Preference(this.activity);
				deleteDir.setKey("delete_content");
				deleteDir.setTitle("Delete Content");
				deleteDir.setDefaultValue(0);
				usersCategory.addPreference(deleteDir);
				deleteDir.setOnPreferenceClickListener(this);
				}
			}
			
			if (userSettings.has("wifi_settings")) {
				if( userSettings.getBoolean("wifi_settings")){
				Preference deleteDir = new Preference(this.activity);
				deleteDir.setKey("wifi_settings");
				deleteDir.setTitle("WiFi Settings");
				deleteDir.setDefaultValue(0);
				usersCategory.addPreference(deleteDir);
				deleteDir.setOnPreferenceClickListener(this);
				}
			}

			// Also read without has. The entered text goes to onPreferenceChange, which never lets
			// it be stored.
			if (userSettings.getBoolean("enable_system_settings")) {

				EditTextPreference servicePassword = new EditTextPreference(
						this.activity);
				servicePassword.setKey("enable_system_settings");
				servicePassword.setTitle("Enable System Settings");
				servicePassword
						.setDialogMessage("please provide password enable system settings");
				servicePassword.setDialogTitle("Enable System Settings");
				servicePassword.setOnPreferenceChangeListener(this);
				servicePassword.getEditText().setInputType(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				usersCategory.addPreference(servicePassword);
			}

		} catch (JSONException e) {
			logger.error("settints" + e.getMessage());
		}
		

		setPreferenceScreen(settingScreen);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view comes from a custom layout inflated without a parent.
		return inflater.inflate(ResourceIds.LayoutRes.preference_setting, null);
	}

	/**
	 * The entered password must match exactly. mail_db_password only enables the
	 * system category. dump_db_password also adds a Dump Database item. Returning false keeps the
	 * entered text out of shared preferences.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// mail_db_password is compared first, so when both passwords are equal only the category
		// is enabled; any other text changes nothing.
		if (preference.getKey().contains("enable_system_settings")) {
			String string1 = (String) newValue;

			if (this.config.getValue("mail_db_password").equals(
					string1)) {
				this.systemCategory.setEnabled(true);
			} else if (this.config.getValue("dump_db_password")
					.equals(string1)) {
				// Each entry of the dump password adds another Dump Database item.
				Preference mailDb = new Preference(this.activity);
				mailDb.setKey("db_dump");
				mailDb.setTitle("Dump Database");
				mailDb.setOnPreferenceClickListener(this);
				this.systemCategory.addPreference(mailDb);
				this.systemCategory.setEnabled(true);
			}
		}

		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		
		String urlParams = AppUtils.getUrlParams();
		String pendingUrl = LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl();
		String newURL="";
		
		// newURL is built before the key is examined and is used by clear_cache, boot_strap and
		// delete_content. With a non-empty local app folder URL it is relative: for app folder
		// "app" and params "a=1" it is "app/html/bootstrap.html?a=1"; otherwise LOCALDOMAIN is
		// prefixed. Null params add no query.
		if(!"".equalsIgnoreCase(pendingUrl)){
			newURL = Constants.StoragePaths.getAppFolderName()+"/html/bootstrap.html"+(urlParams!=null?("?"+urlParams):"");
		}else{
			newURL= config.getValue("LOCALDOMAIN")+Constants.StoragePaths.getAppFolderName()+"/html/bootstrap.html"+(urlParams!=null?("?"+urlParams):"");
		}
	 
		// Most keys match with contains, but boot_strap uses equalsIgnoreCase, so
		// network_boot_strap does not fall into that branch.
		String key = preference.getKey();

		// Clear cache and delete content do not return early; they fall through to the loadUrl at
		// the end, so the page reloads.
		if (key.contains("clear_cache")) {

			LoggerHolder.getLogger().getSessionStore().setPendingUrl(newURL);
			AppBootstrap.getInstance().clearCaches();
			((BrowserShell) activity).getWebview().clearCache(true);
			
		} else if (key.contains("force_sync")) {

			// Sets the started flag before launching the service; this branch does not reload the
			// page.
			AppBootstrap.getInstance().setBackgroundJobStarted(true);
			AppBootstrap.getInstance().startBackgroundService();
			return true;

		} else if (key.equalsIgnoreCase("boot_strap")) {

			CoreStarter.startOffline();
			AppBootstrap.getInstance().clearCaches();
			((BrowserShell) activity).getWebview().clearCache(true);
			LoggerHolder.getLogger().getSessionStore().setPendingUrl(newURL);
			((BrowserShell) activity).loadUrl();
			AppBootstrap.getInstance().startBackgroundService();
			return true;
			
		} else if (key.equalsIgnoreCase("network_boot_strap")) {

			// Same choice as for newURL above, but pointing at networkbootstrap.html.
			if(!"".equalsIgnoreCase(pendingUrl)){
				newURL = Constants.StoragePaths.getAppFolderName()+"/html/networkbootstrap.html"+(urlParams!=null?("?"+urlParams):"");
			}else{
				newURL= config.getValue("LOCALDOMAIN")+Constants.StoragePaths.getAppFolderName()+"/html/networkbootstrap.html"+(urlParams!=null?("?"+urlParams):"");
			}
			
			// Clears all default shared preferences before the network start.
			android.preference.PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext())
		    .edit().clear().apply();
			
			CoreStarter.startAndReady();
			AppBootstrap.getInstance().clearCaches();
			((BrowserShell) activity).getWebview().clearCache(true);
			LoggerHolder.getLogger().getSessionStore().setPendingUrl(newURL);
			// Pops the settings screen and recreates the activity instead of calling loadUrl.
			this.getFragmentManager().popBackStack();
			this.activity.recreate();
			AppBootstrap.getInstance().startBackgroundService();
			return true;
			
		} else if (key.contains("mail_db") || key.contains("db_dump")) {

			String dbPath = activity.getDatabasePath(
					config.getValue("database_name")).getAbsolutePath();
			// The copy goes to the app cache directory under the database name.
			// exportDatabase then zips and mails it.
			String dstPath = activity.getCacheDir() + "/"
					+ config.getValue("database_name");

			this.exportDatabase(dbPath, dstPath);
			return true;
		} else if (key.contains("mail_meta")) {

			String to[] = { AppConfig.getInstance().getValue("test_mail_id") };
			String subject = " Meta Data ";
			// generateReport runs before the mail is sent with meta.csv from the download
			// directory attached.
			String addFiles[] = { Constants.StoragePaths.getDownloadDirectory() + "/meta.csv" };

			MetaReportBuilder reportHelper = new MetaReportBuilder();
			reportHelper.generateReport();

			AppUtils.sendEmailWithAttachments(to, subject, addFiles ,"");
			return true;

		} else if (key.contains("show_log")) {
			Intent intent = new Intent(this.activity, LogActivity.class);
			startActivity(intent);
			return true;
		} else if (key.contains("delete_content")) {
			// Deletes the documentroot directory tree, then clears caches and pops this screen
			// before the reload at the end.
			FileManager
					.deleteRecursively(AppConfig.getInstance().getValue(
							"documentroot"));
			AppBootstrap.getInstance().clearCaches();
			((BrowserShell) activity).getWebview().clearCache(true);
			LoggerHolder.getLogger().getSessionStore().setPendingUrl(newURL);
			this.getFragmentManager().popBackStack();
		} else if (key.contains("wifi_settings")) {
			// Opens the system Wi-Fi picker with request code 1; the extras ask for access points
			// only, a button bar, and moving on once connected.
			Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
			intent.putExtra("only_access_points", true);

			intent.putExtra("extra_prefs_show_button_bar", true);
			intent.putExtra("wifi_enable_next_on_connect", true);

			this.startActivityForResult(intent, 1);
			return true;
		} else {
			return true;
		}
		
		((BrowserShell) activity).loadUrl();
		
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
