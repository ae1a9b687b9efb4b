/*
 * Process-wide holder for one blocking progress dialog shown on a CoreActivity. setActivity must
 * be called before showProgress or hideProgress, because both post their work to that activity's
 * UI thread. The dialog is built on the first show and then reused. It is a GIF dialog when
 * layoutResId is non-zero and a plain ProgressDialog otherwise. Later changes to layoutResId or
 * activity do not replace a dialog that already exists.
 */
package com.elvonia.core.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.activity.CoreActivity;

public class ProgressDialogManager {
    private static ProgressDialogManager instance = null;
    public int layoutResId;
    private Dialog dialog;
    public CoreActivity activity;


    private ProgressDialogManager() {

    }

    /**
     * Double-checked creation, so concurrent first calls share one instance.
     */
    public static ProgressDialogManager getInstance() {
        if (instance == null) {
            synchronized (ProgressDialogManager.class) {
                if (instance == null) {
                    instance = new ProgressDialogManager();
                }
            }
        }

        return instance;
    }


    private void showDialog(String s) {
        try {
            if (dialog == null) {
                if (layoutResId != 0) {
                    // layoutResId is passed as the GIF resource that GifProgressDialog loads.
                    dialog = createGifDialog(activity, layoutResId);
                } else {
                    dialog = createProgressDialog(activity, s);
                }
            }
            // Only a ProgressDialog can show the message, so the text passed to a GIF dialog is
            // ignored.
            if (dialog instanceof ProgressDialog) {
                ((ProgressDialog) dialog).setMessage(s);
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }

    }

    private void hideDialog() {
        try {
            // Safe to call repeatedly: when nothing is showing, it does nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("hideDialog " +
                    e.getMessage());
        }
    }

    public Dialog createGifDialog(Context context, int layoutResId) {
        return new GifProgressDialog(context, layoutResId);

    }

    public Dialog createProgressDialog(Context c, String msg) {
        ProgressDialog progress = new ProgressDialog(c, AppResources.StyleRes.MyTheme);
        progress.setMessage(msg);
        progress.setCancelable(false);

        return progress;
    }

    public void setLayoutResId(int lresId) {
        layoutResId = lresId;
    }

    public void setActivity(CoreActivity c) {
        activity = c;
    }

    public void showProgress(String msg) {
        activity.runOnUiThread(()->showDialog(msg));
    }

    public void hideProgress() {
        activity.runOnUiThread(()->hideDialog());
    }


}
