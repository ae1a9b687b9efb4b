/*
 * Shows a settings screen with a user list of four actions and a system list of three. The system
 * list stays hidden until a password dialog, opened by long-pressing the user-settings label,
 * accepts the mail_db_password config value. onCreate builds both item lists and captures the
 * activity and URL parameters. onCreateView attaches a SettingsAdapter to each list and installs
 * click listeners that pick actions by row position or, for confirmed items, by title. The
 * bootstrap actions build a page URL, clear app and WebView caches, store the URL as pending in
 * the session store and start the background service. The host activity must be a BrowserShell,
 * since several paths cast it to one.
 */
package com.elvonia.core.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.CoreStarter;
import com.elvonia.core.ResourceIds;
import com.elvonia.core.activity.ConfirmationDialog;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.dialogs.ContentSyncDialog;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileZipper;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    /**
     * Items which are non dynamic and static only
     */
    private ArrayList<SettingItem> userItems;
    /**
     * Holds Bootstrap, Show Logs and Network Bootstrap in that order. The system click listener
     * relies on positions 0 to 2, and runBootstrap relies on these titles.
     */
    private ArrayList<SettingItem> systemItems;
    private SettingsAdapter userAdapter;
    private SettingsAdapter systemAdapter;

    private RecyclerView userSettingsList;
    private RecyclerView systemSettingsList;

    private static final String tag = "a";

    private LinearLayout systemSettingsLayout;
    private TextView userSettingsLabel;
    private TextView versionText;
    private Dialog passwordDialog;
    /**
     * Read once when the fragment object is created. If the config value is null, equals never
     * matches, so the system list cannot be unlocked.
     */
    private final String password = AppConfig.getInstance().getValue("mail_db_password");
    private ConfirmationDialog messageDialog;

    /**
     * Set from getActivity() in onCreate, so it is null until onCreate runs. The bootstrap and
     * Clear Cache paths cast it to BrowserShell.
     */
    protected Activity activity;
    private RecyclerView systemSettingsRecycler;
    private RecyclerView userSettingsRecycler;
    /**
     * Taken from AppUtils.getUrlParams in onCreate and appended after a "?" to every bootstrap URL
     * built here. When null, no query string is added.
     */
    private String queryParams;

    public SettingsFragment() {
    }

    /**
     * Dispatches on the item title, so the case labels must match the titles set in onCreate. Any
     * other title does nothing.
     */
    private void runBootstrap(String bootstrapType) {
        switch (bootstrapType) {
            case "Bootstrap":
                openBootstrap();
                break;
            case "Network Bootstrap":
                openNetworkBootstrap();
                break;
        }
    }

    /**
     * Copies the app's databases directory into a temporary folder under documentroot/files/upload
     * and zips that folder to client_name plus .zip in the same upload folder. It then mails the
     * zip to the test_mail_id address with an empty body, all on the calling thread. The temporary
     * folder is deleted in finally whether or not zipping succeeded. On failure the zip is deleted
     * before finally checks for it, so nothing is mailed.
     */
    public static void mailDatabase() {
        String databasedir = AppConfig.getInstance().getValue("datadir") + "/databases";
        String downloadDirectory = Constants.StoragePaths.getDownloadDirectory();
        // Example: documentroot "/d" and client_name "c" give a temporary folder
        // "/d/files/upload/c" and a zip path "/d/files/upload//c.zip", which the file system
        // resolves as "/d/files/upload/c.zip".
        String tmpdbfile = AppConfig.getInstance().getValue("documentroot") + "/files/upload/" + AppConfig.getInstance().getValue("client_name");
        String todir = AppConfig.getInstance().getValue("documentroot") + "/files/upload/";
        String zippedfile = AppConfig.getInstance().getValue("client_name") + ".zip";
        try {
            // A leftover temporary folder from an earlier run is removed so the copy starts empty.
            if (new File(tmpdbfile).exists()) {
                CommonUtils.deleteRecursively(tmpdbfile);
            }
            File srcfile = new File(databasedir);
            File targetdir = new File(todir + "/" + zippedfile);

            // Parent directories are created before createNewFile, which throws when the upload
            // folder is missing.
            FileUtils.ensureParentDirectory(tmpdbfile);
            boolean created = targetdir.createNewFile();

            FileUtils.copyFileOrDirectory(srcfile, new File(tmpdbfile));
            FileZipper fileZipper = new FileZipper();
            String sourceDirectory = tmpdbfile;
            String zipFile = todir + "/" + zippedfile;
            fileZipper.zipFile(sourceDirectory, zipFile);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " mailDatabase " + e.getMessage());
            new File(todir + "/" + zippedfile).delete();
        } finally {
            CommonUtils.deleteRecursively(tmpdbfile);
            File targetdir = new File(todir + "/" + zippedfile);
            // The zip's absolute path is the only attachment, and the single configured address is
            // the only recipient.
            if (targetdir.exists()) {
                String[] attachments = new String[1];
                attachments[0] = targetdir.getAbsolutePath();
                String[] recipients = new String[1];
                recipients[0] = AppConfig.getInstance().getValue("test_mail_id");
                AppUtils.sendEmailWithAttachments(recipients, " Database dump ", attachments, "");
            }
        }
    }

    /**
     * Switches the app offline, clears app and WebView caches, stores the bootstrap.html URL as
     * the pending URL and calls the shell's loadUrl(), then starts the background service.
     * loadUrl() takes no argument, so the pending URL is stored right before it.
     */
    private void openBootstrap() {
        String localdomain = LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl();
        String bootSplashUrl = "";
        // A non-empty local app folder URL keeps the page relative to the app folder, while an
        // empty one prefixes the LOCALDOMAIN config value. Example: empty local URL, LOCALDOMAIN
        // "D/", folder "app" and queryParams "x=1" give "D/app/html/bootstrap.html?x=1". A null
        // local URL also takes this first branch, because "".equalsIgnoreCase(null) is false.
        if (!"".equalsIgnoreCase(localdomain)) {
            bootSplashUrl = Constants.StoragePaths.getAppFolderName() + "/html/bootstrap.html" + (queryParams != null ? "?" + queryParams : "");
        } else {
            bootSplashUrl = (AppConfig.getInstance().getValue("LOCALDOMAIN")) + Constants.StoragePaths.getAppFolderName() + "/html/bootstrap.html" + (queryParams != null ? "?" + queryParams : "");
        }
        CoreStarter.startOffline();
        AppBootstrap.getInstance().clearCaches();
        ((BrowserShell) activity).getWebview().clearCache(true);
        LoggerHolder.getLogger().getSessionStore().setPendingUrl(bootSplashUrl);
        ((BrowserShell) activity).loadUrl();
        AppBootstrap.getInstance().startBackgroundService();
    }

    /**
     * Builds the networkbootstrap.html URL the same way as openBootstrap, but does more. It wipes
     * all default SharedPreferences and calls CoreStarter.startAndReady instead of startOffline.
     * Instead of calling loadUrl(), it pops the settings screen off the back stack and recreates
     * the activity, with the pending URL stored before the recreate.
     */
    private void openNetworkBootstrap() {
        String localdomain = LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl();
        String bootSplashUrl = "";
        if (!"".equalsIgnoreCase(localdomain)) {
            bootSplashUrl = Constants.StoragePaths.getAppFolderName() + "/html/networkbootstrap.html" + (queryParams != null ? "?" + queryParams : "");
        } else {
            bootSplashUrl = (AppConfig.getInstance().getValue("LOCALDOMAIN")) + Constants.StoragePaths.getAppFolderName() + "/html/networkbootstrap.html" + (queryParams != null ? "?" + queryParams : "");
        }

        SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process already see them empty.
        preferences1.edit().clear().apply();
        CoreStarter.startAndReady();
        AppBootstrap.getInstance().clearCaches();
        ((BrowserShell) activity).getWebview().clearCache(true);
        LoggerHolder.getLogger().getSessionStore().setPendingUrl(bootSplashUrl);
        // getFragmentManager() returns null once the fragment is detached, so it is checked before
        // popping.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
        activity.recreate();
        AppBootstrap.getInstance().startBackgroundService();
    }

    /**
     * Delegates to mailDatabase, which zips the whole databases directory. Like it, this runs on
     * the calling thread, which for the click handler is the main thread.
     */
    private void exportDatabase() {
        String databasePath = activity.getDatabasePath(AppConfig.getInstance().getValue("database_name")).getAbsolutePath();
        String defaultPath = Environment.getExternalStorageDirectory() + "/" + AppConfig.getInstance().getValue("database_name");
        mailDatabase();
    }

    /**
     * Class for defining items for each Setting entry
     */
    public class SettingItem {

        private String title;
        private String description;
        private int iconRes;
        /**
         * When true, a tap in the system list first opens the "Are you sure?" dialog and runs the
         * action by title only after the positive button is pressed.
         */
        private boolean requiresConfirm;

        public SettingItem(String title, String description, int iconRes) {
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
            requiresConfirm = false;
        }

        public SettingItem(String title, String description, int iconRes, boolean requiresConfirm) {
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
            this.requiresConfirm = requiresConfirm;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }

        boolean isRequiresConfirm() {
            return requiresConfirm;
        }

    }

    private void showSystemSettings() {
        systemSettingsLayout.setVisibility(View.VISIBLE);
    }

    private void hideSystemSettings() {
        systemSettingsLayout.setVisibility(View.GONE);
    }

    public void showPasswordDialog() {
        // Returns early while an earlier dialog is showing or the system list is already visible.
        // On the first call passwordDialog is null, so neither check runs and a dialog is shown.
        if (passwordDialog != null && (passwordDialog.isShowing() || (systemSettingsLayout.getVisibility() == View.VISIBLE))) {
            return;
        }
        // A new dialog is built on every call and replaces the old reference, so only the latest
        // one is tracked.
        passwordDialog = new Dialog(getActivity(), ResourceIds.StyleRes.AppTheme);
        passwordDialog.setContentView(ResourceIds.LayoutRes.dialog_text_view);
        EditText passwordText = (EditText) passwordDialog.findViewById(ResourceIds.IdRes.settingsView_password_input);
        TextView accept = (TextView) passwordDialog.findViewById(ResourceIds.IdRes.setting_dialog_accept);
        TextView cancel = (TextView) passwordDialog.findViewById(ResourceIds.IdRes.setting_dialog_cancel);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (passwordText.getText() != null) {
                    String enteredText = passwordText.getText().toString();
                    // Match is exact and rejects empty input. The dialog is dismissed whether
                    // the password was right or wrong.
                    if (enteredText != null && enteredText.length() > 0 && enteredText.equals(password)) {
                        showSystemSettings();
                    } else {
                        Toast.makeText(CoreApplication.getAppContext(), "Wrong password", Toast.LENGTH_SHORT).show();
                    }
                }
                // The dialog closes after either outcome, so a wrong entry needs another long
                // press on the label to retry.
                if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
            }
        });
        passwordDialog.show();
    }

    /**
     * Shows a confirmation with the given message. The negative button only dismisses, while the
     * positive one dismisses and then passes bootstrapType to runBootstrap. The dialog is kept in
     * a field so both listeners can reach it, and a later call replaces it.
     */
    public void showMessageDialog(String message, String bootstrapType) {
        messageDialog = new ConfirmationDialog(CoreApplication.getActivity(), ResourceIds.StyleRes.Theme_Dialog);
        messageDialog.setMessage(message);

        messageDialog.setNegativeListener(new ConfirmationDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
            }
        });

        messageDialog.setPositiveListener(new ConfirmationDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                runBootstrap(bootstrapType);
            }
        });
        messageDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userItems = new ArrayList<>();
        systemItems = new ArrayList<>();
        // The user click listener maps positions 0 to 3 to Force Sync, Clear Cache, Mail Database
        // and Sync Item Count, so reordering these lines changes which action a row runs.
        userItems.add(new SettingItem("Force Sync", null, ResourceIds.DrawableRes.sync_icon));
        userItems.add(new SettingItem("Clear Cache", "", ResourceIds.DrawableRes.clear_cache_icon));
        userItems.add(new SettingItem("Mail Database", "", ResourceIds.DrawableRes.mail_db_icon));
        userItems.add(new SettingItem("Sync Item Count", "", ResourceIds.DrawableRes.sync_icon));
        systemItems.add(new SettingItem("Bootstrap", null, ResourceIds.DrawableRes.network_bootstrap_user, true));
        systemItems.add(new SettingItem("Show Logs", "", ResourceIds.DrawableRes.logs_icon));
        systemItems.add(new SettingItem("Network Bootstrap", "", ResourceIds.DrawableRes.network_bootstrap_user, true));
        queryParams = AppUtils.getUrlParams();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutRes.fragment_settings, container, false);
        userSettingsRecycler = (RecyclerView) view.findViewById(ResourceIds.IdRes.settingsView_usersettings_recyclerview);
        systemSettingsRecycler = (RecyclerView) view.findViewById(ResourceIds.IdRes.settingsView_systemsettings_recyclerview);
        systemSettingsLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.settingsView_systemsettings_layout);
        userSettingsList = (RecyclerView) view.findViewById(ResourceIds.IdRes.settingsView_usersettings_recyclerview);
        systemSettingsList = (RecyclerView) view.findViewById(ResourceIds.IdRes.settingsView_systemsettings_recyclerview);
        versionText = (TextView) view.findViewById(ResourceIds.IdRes.id_settings_version);

        userAdapter = new SettingsAdapter(CoreApplication.getAppContext(), userItems);
        systemAdapter = new SettingsAdapter(CoreApplication.getAppContext(), systemItems);
        // Each list gets its own LinearLayoutManager, because one manager cannot be attached to
        // two RecyclerViews.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CoreApplication.getAppContext());
        userSettingsList.setLayoutManager(linearLayoutManager);
        userSettingsList.setItemAnimator(new DefaultItemAnimator());
        userSettingsList.setAdapter(userAdapter);
        LinearLayoutManager systemLayoutManager = new LinearLayoutManager(CoreApplication.getAppContext());
        systemSettingsList.setLayoutManager(systemLayoutManager);
        systemSettingsList.setItemAnimator(new DefaultItemAnimator());
        systemSettingsList.setAdapter(systemAdapter);
        // Example: app version "2.1" and AppUtils.getVersion() "45" show as "2.1 (45)".
        String version = AppUtils.getAppVersion(activity.getBaseContext()) + " (" + AppUtils.getVersion() + ")";
        if (version != null) {
            versionText.setText(version);
        }
        userSettingsLabel = (TextView) view.findViewById(ResourceIds.IdRes.id_usersettings_text);
        userSettingsLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPasswordDialog();
                // Returning false leaves the long click unconsumed, so the view's other long-click
                // handling still runs.
                return false;
            }
        });

        userAdapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        Toast.makeText(CoreApplication.getAppContext(), "Starting force sync", Toast.LENGTH_SHORT).show();
                        // Sets user_force_sync in the session store and marks the background job
                        // started before launching the service.
                        LoggerHolder.getLogger().getSessionStore().setUserData("user_force_sync", "true");
                        AppBootstrap.getInstance().setBackgroundJobStarted(true);
                        AppBootstrap.getInstance().startBackgroundService();
                        break;
                    case 1:
                        // Clear Cache builds the same bootstrap.html URL as openBootstrap, stores
                        // it, clears caches and reloads. Unlike openBootstrap, it does not switch
                        // offline or start the service.
                        String localdomain = LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl();
                        String bootSplashUrl = "";
                        if (!"".equalsIgnoreCase(localdomain)) {
                            bootSplashUrl = Constants.StoragePaths.getAppFolderName() + "/html/bootstrap.html" + (queryParams != null ? "?" + queryParams : "");
                        } else {
                            bootSplashUrl = (AppConfig.getInstance().getValue("LOCALDOMAIN")) + Constants.StoragePaths.getAppFolderName() + "/html/bootstrap.html" + (queryParams != null ? "?" + queryParams : "");
                        }
                        LoggerHolder.getLogger().getSessionStore().setPendingUrl(bootSplashUrl);
                        AppBootstrap.getInstance().clearCaches();

                        ((BrowserShell) activity).getWebview().clearCache(true);
                        ((BrowserShell) activity).loadUrl();

                        // When the settings screen is the only back-stack entry, it is popped and
                        // the WebView is made visible and redrawn.
                        if (getFragmentManager().getBackStackEntryCount() == 1) {
                            getFragmentManager().popBackStack();
                            ((BrowserShell) activity).getWebview().setVisibility(View.VISIBLE);
                            ((BrowserShell) activity).getWebview().invalidate();
                        }
                        break;
                    case 2:
                        exportDatabase();
                        break;
                    case 3:
                        ContentSyncDialog syncDialog = new ContentSyncDialog(CoreApplication.getActivity());
                        syncDialog.show();
                        break;
                }
            }
        });
        systemAdapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                SettingItem item = systemItems.get(position);
                // Items with requiresConfirm go through showMessageDialog, which later dispatches
                // by title. With the lists from onCreate, the position switch below is reached
                // only by Show Logs at position 1.
                if (item.isRequiresConfirm()) {
                    showMessageDialog("Are you sure?", item.getTitle());
                } else {
                    switch (position) {
                        case 0:
                            openBootstrap();
                            break;
                        case 1:
                            Intent intent = new Intent(getActivity(), LogActivity.class);
                            startActivity(intent);
                            break;
                        case 2:
                            openNetworkBootstrap();
                            break;
                    }
                }
            }
        });
        // The system list starts hidden each time the view is created, so it must be unlocked
        // again after a view rebuild.
        hideSystemSettings();
        return view;
    }

    /**
     * Receives the tapped row's position, which listeners map back to their item list by index.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
