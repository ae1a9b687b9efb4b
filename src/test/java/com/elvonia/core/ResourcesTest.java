package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.core.views.TouchImageView;
import com.google.android.gms.common.SignInButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Resources and manifest: every layout the code inflates, with each view it looks up there found
 * as the type it casts to (activity_browser_shell, whose CustomWebView needs the started app, through
 * MainActivity's start), the FileProvider, and the start of each of the app's activities.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Inflates layout and checks each (id, type) pair of views. */
    private void check(int layout, Object... idsAndTypes) {
        View root = LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            int id = (Integer) idsAndTypes[i];
            Class<?> type = (Class<?>) idsAndTypes[i + 1];
            String name = context.getResources().getResourceName(layout) + " / "
                    + context.getResources().getResourceEntryName(id);
            View view = root.findViewById(id);
            assertNotNull(name, view);
            assertTrue(name + " is " + view.getClass().getName(), type.isInstance(view));
        }
    }

    @Test
    public void inflatedLayoutsHoldTheViewsTheCodeLooksUp() {
        check(R.layout.splash_screen, R.id.ui_text, TextView.class, R.id.report_btn, Button.class);
        check(R.layout.settings, R.id.app, FrameLayout.class);
        check(R.layout.preference_setting, android.R.id.list, ListView.class);
        check(R.layout.notify_dialog_layout, R.id.notification_title_image, ImageView.class,
                R.id.notification_title_text, TextView.class, R.id.notification_context_text, TextView.class,
                R.id.close_button, View.class);
        check(R.layout.confirmation_alert_dialog, R.id.dialog_message, TextView.class,
                R.id.dialog_positive, TextView.class, R.id.dialog_negative, TextView.class);
        check(R.layout.google_login_activity, R.id.sign_in_button, SignInButton.class);
        check(R.layout.audiorecoder, R.id.play_stop, Button.class, R.id.record_stop, Button.class,
                R.id.cancel_done, Button.class, R.id.mic_image, ImageView.class, R.id.recordingText, TextView.class);
        check(R.layout.webviewactivity, R.id.webview_activity_webview, WebView.class,
                R.id.close_button, ImageView.class);
        check(R.layout.fragment_settings, R.id.settingsView_usersettings_recyclerview, RecyclerView.class,
                R.id.settingsView_systemsettings_recyclerview, RecyclerView.class,
                R.id.settingsView_systemsettings_layout, LinearLayout.class,
                R.id.id_settings_version, TextView.class, R.id.id_usersettings_text, TextView.class);
        check(R.layout.setting_item_view, R.id.setting_icon, ImageView.class, R.id.setting_name, TextView.class);
        check(R.layout.dialog_text_view, R.id.settingsView_password_input, EditText.class,
                R.id.setting_dialog_accept, TextView.class, R.id.setting_dialog_cancel, TextView.class);
        check(R.layout.camera_activity, R.id.camera_surface, SurfaceView.class);
        check(R.layout.croping_selector, R.id.img_icon, ImageView.class, R.id.txt_name, TextView.class);
        check(R.layout.qr_code_dialog, R.id.id_qr_code, ImageView.class);
        check(R.layout.progress_dialog_layout, R.id.progress_dialog_layout_gifview, ImageView.class);
        check(R.layout.device_alert_dialog_view, R.id.device_alert_dialog_message_tv, TextView.class,
                R.id.device_alert_dialog_close_tv, TextView.class);
        check(R.layout.permission_request_dialog, R.id.permission_dialog_image, ImageView.class,
                R.id.permission_dialog_text, TextView.class, R.id.permission_dialog_title, TextView.class,
                R.id.permission_dialog_accept, Button.class, R.id.permission_dialog_notnow, TextView.class);
        check(R.layout.image_dialog_view, R.id.image_dialog_close_btn, ImageView.class,
                R.id.image_dialog_touch_image_view, TouchImageView.class,
                R.id.image_dialog_view_holder, ConstraintLayout.class);
        check(R.layout.fileexplorerdialog, R.id.audioview, ImageView.class, R.id.videoview, ImageView.class,
                R.id.fileexplorerview, ImageView.class, R.id.galleryview, ImageView.class,
                R.id.audio_view_container, LinearLayout.class, R.id.video_view_container, LinearLayout.class,
                R.id.fileexplorer_view_container, LinearLayout.class, R.id.gallery_view_container, LinearLayout.class,
                R.id.videoviewtext, TextView.class, R.id.audioviewtext, TextView.class);
        check(R.layout.group_sync_progress_layout, R.id.group_sync_dialog_image_view, ImageView.class,
                R.id.getting_ready_text, TextView.class, R.id.run_in_background, TextView.class,
                R.id.sync_complete_count, TextView.class, R.id.continue_btn, TextView.class);
        check(R.layout.sync_dialog_view, R.id.sync_dialog_list_view, ListView.class,
                R.id.sync_dialog_title, TextView.class, R.id.sync_dialog_ok, Button.class,
                R.id.sync_dialog_group_sync_status, TextView.class);
        check(R.layout.sync_item_view, R.id.sync_item_view_name, TextView.class,
                R.id.sync_item_view_count, TextView.class);
    }

    /** The FileProvider under the package name (AppUtils, BrowserShell) shares app and card files. */
    @Test
    public void fileProviderServesAppAndExternalFiles() {
        Context app = RuntimeEnvironment.getApplication();
        for (File file : new File[] {new File(app.getFilesDir(), "upload/a.jpg"),
                new File(Environment.getExternalStorageDirectory(), "Elvonia/b.mp4")}) {
            Uri uri = FileProvider.getUriForFile(app, app.getPackageName(), file);
            assertEquals("com.elvonia.core", uri.getAuthority());
            assertTrue(uri.getPath(), uri.getPath().endsWith(file.getName()));
        }
    }

    /** Each of the app's activities in the manifest starts: its class, theme and layout resolve. */
    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        AppProcess.bootstrapped("u1", "{\"username\":\"user1\"}");
        Context app = RuntimeEnvironment.getApplication();
        File media = new File(app.getFilesDir(), "media/clip.mp4");
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        int started = 0;
        for (ActivityInfo info : activities) {
            if (!info.name.startsWith("com.elvonia."))
                continue; // stand-ins
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(app, type).putExtra("filepath", media.getPath())
                    .putExtra("file_path", media.getPath());
            assertNotNull(info.name, Robolectric.buildActivity(type, intent).setup().get());
            started++;
        }
        assertEquals(10, started);
    }
}
