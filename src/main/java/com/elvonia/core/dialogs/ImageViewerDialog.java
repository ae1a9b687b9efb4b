/*
 * Full-screen dialog that shows one image in a zoomable view. The context must be a BrowserShell:
 * while the dialog is open, the activity's orientation follows the sensor, and each rotation
 * resets the zoom to 1. dismiss restores the saved orientation and removes the rotate listener.
 * setImageSource downloads and decodes the image on the calling thread, and the dialog closes
 * itself if that fails.
 */
package com.elvonia.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.views.TouchImageView;
import com.elvonia.core.webshell.BrowserShell;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageViewerDialog extends Dialog {

    private TouchImageView imageView;
    private Context context;
    private ConstraintLayout container;
    private Dialog ownDialog;
    private int savedOrientation;
    private static final String TAG = "d";

    public ImageViewerDialog(Context context){
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        ownDialog = this;
        setupViews();
    }

    private void setupViews() {
        setContentView(AppResources.Layouts.image_dialog_view);

        ImageView closeButton = findViewById(AppResources.Ids.image_dialog_close_btn);
        imageView = findViewById(AppResources.Ids.image_dialog_touch_image_view);
        container = findViewById(AppResources.Ids.image_dialog_view_holder);

        closeButton.setOnClickListener(this::closeDialog);
        // The orientation is saved before it is changed, so dismiss can put back exactly what the
        // activity had.
        savedOrientation = ((BrowserShell)context).getRequestedOrientation();
        ((BrowserShell)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        ((BrowserShell)context).setOnRotateListner(this::resetImageScale);
    }

    private void resetImageScale(Configuration configuration) {
        imageView.setImageScale(1);
    }

    private void closeDialog(View view) {
        ownDialog.dismiss();
    }

    private static Bitmap fetchBitmap(String imageUrl) throws IOException {
        if(!imageUrl.startsWith("file://") && ! imageUrl.startsWith("http")) {
            imageUrl = "http:" + imageUrl;
        }
        URL url = new URL(imageUrl);
        // try-with-resources closes the stream after decoding, even when decoding throws.
        try (InputStream in = url.openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public void setImageSource(String source) {
        try {
            Bitmap bitmap = fetchBitmap(source);
            imageView.setImageBitmap(bitmap);
            container.invalidate();
        } catch (IOException e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " setImageSource " +
                    e.getMessage());
            // Closing on failure also runs the dismiss override, which restores the activity's
            // orientation.
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        ((BrowserShell)context).setRequestedOrientation(savedOrientation);
        ((BrowserShell)context).setOnRotateListner(null);
    }
}
