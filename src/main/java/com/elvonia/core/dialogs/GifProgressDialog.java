/*
 * Full-screen translucent dialog that plays an animated GIF, loaded with Glide, as a loading
 * indicator. The resource id passed in is the GIF itself, not a layout. The dialog cannot be
 * cancelled by the user, and any error while building it is logged instead of thrown.
 */
package com.elvonia.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.core.AppResources;

public class GifProgressDialog extends Dialog {
    private static final String TAG = "c";
    private final int gifResId;
    private Context context;

    public GifProgressDialog(Context c, int resId) {
        super(c, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        context = c;
        gifResId = resId;


        loadGif();
    }

    private void loadGif() {

        try {

            setContentView(AppResources.Layouts.progress_dialog_layout);

            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Replaces the transparent drawable set on the line above with the app's loading
            // background color.
            window.setBackgroundDrawableResource(AppResources.ColorRes.loading_dialog_background);
            ImageView iview = findViewById(AppResources.Ids.progress_dialog_layout_gifview);
            Glide.with(context).asGif().load(gifResId)
                    .into(iview);

            setCancelable(false);
        } catch (Exception e) {

            // On failure the dialog object still exists and can be shown, but its content may be
            // incomplete.
            LoggerHolder.getLogger().getLogger().error(TAG + " init " +
                    e.getMessage());

        }
    }
}
