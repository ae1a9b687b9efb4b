package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.core.activity.CoreActivity.JavascriptBridge;
import com.elvonia.core.camera.CameraActivity;
import com.elvonia.core.qrcode.QrCodeDialog;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Screens the running app opens from its web shell (MainActivity started as StartApp starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private MainActivity main;

    /** Robolectric keeps the app's statics between tests: start as a new process would. */
    @Before
    public void startApp() throws Exception {
        main = AppProcess.startedAnew();
    }

    @Test
    public void settingsClearCacheReloadsTheBootstrapPage() {
        // the page's call
        main.new JavascriptBridge().showSystemSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.getWebview().getVisibility());
        assertTrue(shadowOf(main.getWebview()).getLastLoadedUrl().startsWith("javascript:"));

        RecyclerView userList = main.findViewById(R.id.settingsView_usersettings_recyclerview);
        RecyclerView.ViewHolder clearCache = userList.findViewHolderForAdapterPosition(1);
        assertEquals("Clear Cache", ((TextView) clearCache.itemView.findViewById(R.id.setting_name)).getText().toString());
        clearCache.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(main.getWebview()).getLastLoadedUrl().contains("/html/bootstrap.html"));
        assertEquals(View.VISIBLE, main.getWebview().getVisibility());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void audioRecorderRecordsAndDoneClosesIt() {
        main.toggleAudioManager(AppConfig.getInstance().getValue("documentroot") + "/upload/note.3gp");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment recorder = (DialogFragment) main.getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX);
        assertTrue(recorder.getDialog().isShowing());

        Button record = recorder.getView().findViewById(R.id.record_stop);
        Button play = recorder.getView().findViewById(R.id.play_stop);
        record.performClick();
        assertEquals("Recording...", ((TextView) recorder.getView().findViewById(R.id.recordingText)).getText().toString());
        assertFalse(play.isEnabled());
        record.performClick();
        assertTrue(play.isEnabled());

        recorder.getView().findViewById(R.id.cancel_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.getDialog() != null && recorder.getDialog().isShowing());
    }

    @Test
    public void snapshotWithoutACameraAppTakesItOnTheCameraScreen() {
        main.takePicture("/upload/photo.jpg");

        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File picture = new File(AppConfig.getInstance().getValue("documentroot") + "/upload/photo_temp.jpg");
        assertEquals(picture.getPath(), camera.getStringExtra("file_path"));

        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        SurfaceView surface = screen.findViewById(R.id.camera_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        screen.takePicture(surface);

        assertTrue(picture.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pageShowsAQrCodeOfItsText() throws Exception {
        // as the page calls it: window.QrCode.showQrCodeDialog(text)
        QrCodeDialog qrCode = (QrCodeDialog) shadowOf(main.getWebview()).getJavascriptInterface("QrCode");
        qrCode.showQrCodeDialog("http://localhost:9999/app/demo/html/index.html");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.id_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("http://localhost:9999/app/demo/html/index.html", text);
    }
}
