package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.core.activity.ConfirmationDialog;
import com.elvonia.core.activity.CoreActivity.JavascriptBridge;
import com.elvonia.core.activity.GoogleLoginActivity;
import com.elvonia.core.activity.VoiceRecorder;
import com.elvonia.core.dialogs.ContentSyncDialog;
import com.elvonia.core.dialogs.MediaPickerDialog;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Screens the running app opens for its page, and what they hand back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    private MainActivity main;

    /** Robolectric keeps the app's statics between tests: start as a new process would. */
    @Before
    public void startApp() throws Exception {
        main = AppProcess.startedAnew();
    }

    @Test
    // a screen tall enough for all seven rows: a row off the screen gets no view
    @Config(qualifiers = "h800dp")
    public void settingsFromTheOptionsItemOpenSystemItemsOnlyWithThePasswordAndBootstrapOnlyWhenConfirmed() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("settings");
        View systemItems = settings.getView().findViewById(R.id.settingsView_systemsettings_layout);
        assertEquals(View.GONE, systemItems.getVisibility());

        enterPassword(settings, "not it");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, systemItems.getVisibility());
        // the configured password, in its own case only
        String password = AppConfig.getInstance().getValue("mail_db_password");
        enterPassword(settings, password.toLowerCase());
        assertEquals(View.GONE, systemItems.getVisibility());
        enterPassword(settings, password);
        assertEquals(View.VISIBLE, systemItems.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView systemList = settings.getView().findViewById(R.id.settingsView_systemsettings_recyclerview);
        systemList.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(LogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View networkBootstrap = systemList.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Network Bootstrap", ((TextView) networkBootstrap.findViewById(R.id.setting_name)).getText().toString());
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
        stored.edit().putString("PREMISSIONCALLBACK", "SOCIAL|google").apply();
        // "No" leaves everything as it is
        networkBootstrap.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmationDialog && confirm.isShowing());
        assertEquals("Are you sure?", ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        confirm.findViewById(R.id.dialog_negative).performClick();
        assertFalse(confirm.isShowing());
        assertEquals("SOCIAL|google", stored.getString("PREMISSIONCALLBACK", ""));

        // "Yes" starts over: stored values go, and the screen, made again, takes the network bootstrap page
        networkBootstrap.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertFalse(stored.contains("PREMISSIONCALLBACK"));
        assertTrue(LoggerHolder.getLogger().getSessionStore().getPendingUrl().endsWith("/html/networkbootstrap.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isDestroyed());
        assertEquals("", LoggerHolder.getLogger().getSessionStore().getPendingUrl());
    }

    @Test
    public void updateContentShowsProgressThenDoneClosesTheDialog() {
        IJavascript platform = AppProcess.platform(main);
        platform.updateContent();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ContentSyncDialog && dialog.isShowing());
        Button button = dialog.findViewById(R.id.sync_dialog_ok);
        assertEquals("Content Update in progress. Keep the App in foreground", button.getText().toString());

        // the sync ends (no content server here): the dialog says so and Done closes it
        for (int i = 0; i < 100 && !"Done".contentEquals(button.getText()); i++) {
            sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("There is no new content available for updates",
                ((TextView) dialog.findViewById(R.id.sync_dialog_title)).getText().toString());
        button.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPictureTakenOrPickedReachesThePageThroughTheCrop() throws Exception {
        main.takePicture("/upload/photo.jpg");
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // the crop gets the file the camera wrote (as content: Robolectric can't open that on this JVM)
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri source = crop.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
        assertEquals(AppUtils.getFileUri(camera.getStringExtra("file_path")), source);

        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), "png".getBytes(StandardCharsets.UTF_8));
        main.openFileExplorer();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("png", croppedPathGivenToThePage());
    }

    @Test
    public void voiceRecordingPathReachesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaPickerDialog picker = new MediaPickerDialog(main, "audio");
        picker.show();
        picker.findViewById(R.id.audioview).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BrowserShell.VOICE_RECORDER_RESULTCODE, started.requestCode);

        VoiceRecorder recorder = Robolectric.buildActivity(VoiceRecorder.class, started.intent).setup().get();
        Button record = recorder.findViewById(R.id.record_stop);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", record.getText().toString());
        record.performClick();
        recorder.findViewById(R.id.cancel_done).performClick();

        assertTrue(recorder.isFinishing());
        Intent result = shadowOf(recorder).getResultIntent();
        File recording = new File(result.getStringExtra("filepath"));
        assertEquals(new File(AppConfig.getInstance().getValue("documentroot"), "VoiceRecorder").getPath(), recording.getParent());
        assertTrue(recording.getParentFile().isDirectory());
        assertTrue(recording.getName().matches("RECORDING_\\d{8}_\\d{9}\\.mp3"));
        shadowOf(main).receiveResult(started.intent, shadowOf(recorder).getResultCode(), result);
        assertEquals("javascript:resultcallback(" + JSONObject.quote(recording.getPath()) + ")", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void googleSignInOnTheStandInTellsThePageItFailed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        IJavascript.loginToSocialNetwork("google");
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(GoogleLoginActivity.class.getName(), login.getComponent().getClassName());

        GoogleLoginActivity activity = Robolectric.buildActivity(GoogleLoginActivity.class, login).setup().get();
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());
        // no account service answers the sign-in
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertEquals("javascript:onSocialLoginFailed('Login cancelled')", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void pageGetsTheDevicesLocationInItsCallback() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        main.new JavascriptBridge().getLocation("app.geo.onFix");
        shadowOf(Looper.getMainLooper()).idle();
        // no fix known yet: the first one that comes is handed on
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(main.getWebview()).getLastEvaluatedJavascript();
        assertTrue(script, script.endsWith("(\"app.geo.onFix\",{\"latitude\":12.5,\"longitude\":77.25})"));
    }

    /** Long-press on the user label opens the password dialog; the text is entered and accepted. */
    private static void enterPassword(Fragment settings, String text) {
        settings.getView().findViewById(R.id.id_usersettings_text).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.settingsView_password_input)).setText(text);
        dialog.findViewById(R.id.setting_dialog_accept).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Runs the crop the app started and returns its result to the app; gives the content of the file the page got. */
    private String croppedPathGivenToThePage() throws Exception {
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String call = shadowOf(main.getWebview()).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:resultcallback('"));
        String path = call.substring("javascript:resultcallback('".length(), call.length() - 2);
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
