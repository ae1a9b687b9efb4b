package com.elvonia.core.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.aditya.filebrowser.FileChooser;
import com.elvonia.core.AppProcess;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.MainActivity;
import com.elvonia.core.R;
import com.elvonia.core.permission.PermissionManager;
import com.elvonia.core.security.SecurityChecker;
import com.elvonia.core.views.TouchImageView;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Dialogs opened the way their callers open them, each with one action taken on it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the config loads once per run, whichever test is first: the values are set over it
        AppProcess.configured("{\"database_name\":\"test.db\",\"database_version\":\"1\"}");
        AppConfig.getInstance().setValue("client_name", "demo");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        CoreApplication.setActivity(activity);
    }

    @Test
    public void deviceAlertShowsItsMessageAndCloseCallsBack() {
        boolean[] closed = {false};
        new SecurityChecker(activity).showDialog("USB debugging is on", v -> closed[0] = true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceAlertDialog && dialog.isShowing());
        TextView message = dialog.findViewById(R.id.device_alert_dialog_message_tv);
        assertEquals("USB debugging is on", message.getText().toString());
        dialog.findViewById(R.id.device_alert_dialog_close_tv).performClick();
        assertTrue(closed[0]);
    }

    @Test
    public void appPermissionsAreAskedAfterTheirExplanationIsAccepted() {
        PermissionManager.requestAppPermissions(activity);
        // those without an explanation are asked at once, in one request: Android cancels a
        // request sent while another is open
        assertArrayEquals(new String[]{Manifest.permission.READ_LOGS, Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // camera, storage and microphone each get an explanation first; the microphone one is on top
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionRequestDialog && dialog.isShowing());
        TextView title = dialog.findViewById(R.id.permission_dialog_title);
        assertEquals(activity.getString(R.string.microphone_permission).toUpperCase(), title.getText().toString());

        dialog.findViewById(R.id.permission_dialog_accept).performClick();
        assertFalse(dialog.isShowing());
        // both permissions of the item in one request
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void imageViewerShowsThePictureZoomsWithAPinchAndCloses() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BrowserShell shell = Robolectric.buildActivity(BrowserShell.class).get();
        ImageViewerDialog dialog = new ImageViewerDialog(shell);
        dialog.show();
        dialog.setImageSource("file://" + picture.getPath());
        shadowOf(Looper.getMainLooper()).idle();

        TouchImageView image = dialog.findViewById(R.id.image_dialog_touch_image_view);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        float before = scaleOf(image);
        // the pinch starts once the fingers are 250 apart; from there to 500 doubles the size
        pinch(image, 100, 200, 250, 500);
        assertEquals(2 * before, scaleOf(image), 0.01);

        dialog.findViewById(R.id.image_dialog_close_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mediaPickerForImagesOpensTheFileChooserForImageFiles() {
        MediaPickerDialog dialog = new MediaPickerDialog(activity, "image");
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.audio_view_container).getVisibility());

        dialog.findViewById(R.id.fileexplorerview).performClick();

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(13, chooser.requestCode);
        assertTrue(chooser.intent.getStringExtra("ALLOWED_FILE_EXTENSIONS").contains("png"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theAppWideLoaderShowsAndHides() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        ProgressDialogManager loader = ProgressDialogManager.getInstance();
        loader.setActivity(main);
        loader.setLayoutResId(R.drawable.loader);

        loader.showProgress("Loading...");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GifProgressDialog && dialog.isShowing());
        loader.hideProgress();
        assertFalse(dialog.isShowing());
    }

    private static float scaleOf(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on a horizontal line around x = centre, their distance going through the given spans. */
    private static void pinch(TouchImageView view, float y, float... spans) {
        float centre = 300;
        long time = 0;
        view.onTouchEvent(touch(time, MotionEvent.ACTION_DOWN, y, centre - spans[0] / 2));
        view.onTouchEvent(touch(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y,
                centre - spans[0] / 2, centre + spans[0] / 2));
        for (float span : spans) {
            time += 20;
            view.onTouchEvent(touch(time, MotionEvent.ACTION_MOVE, y, centre - span / 2, centre + span / 2));
        }
        float last = spans[spans.length - 1];
        view.onTouchEvent(touch(time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y,
                centre - last / 2, centre + last / 2));
        view.onTouchEvent(touch(time, MotionEvent.ACTION_UP, y, centre - last / 2));
    }

    private static MotionEvent touch(long time, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
