/*
 * Full-screen, non-cancelable screen shown while group content syncs. It plays a GIF, shows a
 * localized "getting ready" message, and updates a count line every three seconds from the group
 * sync manager's pending count. The refresh loop starts in the constructor, independent of show.
 * The only place this class removes it is the Continue handler, which also dismisses the dialog
 * and marks group sync as suspended.
 */
package com.elvonia.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.core.AppResources;
import com.elvonia.core.update.ContentStore;
import com.elvonia.sync.GroupSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSyncProgressDialog extends Dialog {
    private static final String TAG = GifProgressDialog.class.getSimpleName();
    private Context context;
    private Dialog ownDialog;
    private TextView syncCountView;
    private Handler handler;
    private Runnable refreshTask;

    public GroupSyncProgressDialog(Context c) {
        super(c, AppResources.StyleRes.Theme_AppCompat_Light_NoActionBar);
        context = c;
        ownDialog = this;
        initViews();
    }

    private void initViews() {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(AppResources.Layouts.group_sync_progress_layout);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            ImageView imageView = findViewById(AppResources.Ids.group_sync_dialog_image_view);
            TextView gettingReadyText = findViewById(AppResources.Ids.getting_ready_text);
            TextView runInBackground = findViewById(AppResources.Ids.run_in_background);
            syncCountView = findViewById(AppResources.Ids.sync_complete_count);
            TextView continueBtn = findViewById(AppResources.Ids.continue_btn);


            Glide.with(context).asGif().load(AppResources.DrawableRes.group_sync_progress)
                    .into(imageView);

            gettingReadyText.setText(getLocalizedText());

            // Continue hides the screen and suspends group sync. It then removes the refresh task
            // so the count stops being re-posted.
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ownDialog.dismiss();
                    GroupSyncManager.getInstance().setSuspended(true);
                    if (handler != null && refreshTask != null) {
                        handler.removeCallbacks(refreshTask);
                    }
                }
            });
            setCancelable(false);
            startRefresh();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " init " + e.getMessage());
        }
    }

    private void startRefresh() {
        handler = new Handler(Looper.getMainLooper());
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Shows the current value of getPendingCount, read again on each tick.
                syncCountView.setText("Item synced so far:"+
                        String.valueOf(GroupSyncManager.getInstance().getPendingCount()));
                handler.postDelayed(this, 3000);
            }
        };
        handler.post(refreshTask);
    }

    /**
     * Looks up localized_text, then getting_ready, then the user's language code in the stored
     * content JSON. If any level is missing or the JSON cannot be parsed, it falls back to the app
     * string resource.
     */
    private String getLocalizedText() {

        try {
            String content = ContentStore.getInstance().getContentJson();

            JSONObject json = new JSONObject(content);
            // getJSONObject throws when the key is absent, and that exception leads to the
            // resource fallback.
            json = json.getJSONObject("localized_text");
            if (json.has("getting_ready")) {
                String lang = getLanguage();
                json = json.getJSONObject("getting_ready");
                if (json.has(lang)) {
                    return json.getString(lang);
                }
            }
        } catch (JSONException e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " getLocalizedText " + e.getMessage());
        }

        return context.getResources().getString(AppResources.StringRes.getting_ready);
    }

    private String getLanguage() {
        // The language code is the session's stored user value for "lang". It picks which
        // translation is used.
        return LoggerHolder.getLogger().getSessionStore().getUserValue("lang");
    }

    @Override
    public void show() {
        super.show();

    }
}
