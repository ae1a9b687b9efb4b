/*
 * Shows a full-screen list of content types with the number of items waiting to be updated, and
 * refreshes it every three seconds while the dialog is attached to a window. loadItems gathers
 * counts from Form.countForms, from the group sync manager's pending JSON and from the
 * ObjectHandler sync count JSON. The polling task sorts these by priorityOrder and swaps them into
 * the list the adapter already holds. Callers switch modes with showUpdateInProgress, showOkButton
 * or showNoNewContent, and the autoDismiss flag decides whether an empty result closes the dialog
 * and notifies the completion listener.
 */
package com.elvonia.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvonia.core.AppResources;
import com.elvonia.download2.Constants;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.sync.GroupSyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSyncDialog extends Dialog {
    /**
     * Sort order for rows: SyncItem.compareTo lowercases each row name and compares its position
     * in this list, so a row whose lowercased name equals an earlier entry is shown first.
     */
    private static List<String> priorityOrder = Arrays.asList(Constants.ContentTypes.groupObjectType,
            Constants.ContentTypes.categoryObjectType, Constants.ContentTypes.courseObjectType, Constants.ContentTypes.chapterObjectType,
            Constants.ContentTypes.videoObjectType, Constants.ContentTypes.supportDocsObjectType, Constants.ContentTypes.quizObjectType, Constants.ContentTypes.bookObjectType);
    private final Context context;
    private final String titleText = "Updated Content Status";
    private final String progressMessage = "Content Update in progress. Keep the App in foreground";
    private ListView listView;
    private TextView titleView;
    private SyncItemAdapter adapter;
    /**
     * The same list object is handed to the adapter, so refreshes must change its contents in
     * place rather than assign a new list.
     */
    private List<ContentSyncDialog.SyncItem> items;
    private Button okButton;
    /**
     * Read on every poll. When it is true and a poll finds no items, the dialog closes itself.
     * Only showOkButton sets it to true, and showUpdateInProgress sets it back to false.
     */
    private boolean autoDismiss;
    private ContentSyncDialog ownDialog;
    private Handler handler;
    private Runnable refreshTask;
    /**
     * Recomputed by each loadItems call from whether the group pending JSON has any keys. It
     * controls whether the group sync status view is visible.
     */
    private boolean hasRemoteContent = true;
    private TextView syncStatusView;
    /**
     * No setter appears in this class, so the null check before use matters.
     */
    private SyncCompletionListener completionListener;

    public ContentSyncDialog(Context context) {
        super(context, android.R.style.Theme_Material_Dialog_Alert);
        this.context = context;
        initViews();
    }

    private void onDoneClicked(View view) {
        ownDialog.dismiss();
    }

    private void onOkClicked(View v) {
        ownDialog.dismiss();
    }

    private void initViews(){
        ownDialog = this;
        setContentView(AppResources.Layouts.sync_dialog_view);
        // Widens the dialog to fill the screen; the alert theme alone would size it to its
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView = findViewById(AppResources.Ids.sync_dialog_list_view);
        titleView = findViewById(AppResources.Ids.sync_dialog_title);
        okButton = findViewById(AppResources.Ids.sync_dialog_ok);
        syncStatusView = findViewById(AppResources.Ids.sync_dialog_group_sync_status);

        okButton.setAllCaps(false);
        ownDialog.setTitle(titleText);
        okButton.setText("Done");
        okButton.setOnClickListener(this::onOkClicked);

        // The first load happens here, so the list already has rows before the first poll runs.
        items = loadItems();
        adapter = new SyncItemAdapter(context, items);
        listView.setAdapter(adapter);
        // Polling starts when the window is attached and stops when it is detached or on
        // dismiss.
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach creates a fresh handler and task. The previous task was removed on detach,
        // so only one polling loop runs at a time.
        startPolling();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    private void startPolling() {
        handler = new Handler(Looper.getMainLooper());
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // The list is cleared before the empty check. With autoDismiss false and no items,
                // the list shows empty and polling continues.
                items.clear();
                List<ContentSyncDialog.SyncItem> newItems = loadItems();
                syncStatusView.setVisibility(hasRemoteContent ? View.VISIBLE : View.GONE);
                // Closing happens only when both conditions hold. The dismiss override then
                // removes this task, and the early return skips re-posting it.
                if (newItems.size() == 0 && autoDismiss) {
                    ownDialog.dismiss();
                    Toast.makeText(context, "There is no new content available for updates",
                            Toast.LENGTH_LONG).show();
                    if (completionListener != null) {
                        completionListener.onSyncComplete();
                    }
                    return;
                }
                // Uses SyncItem.compareTo, which orders rows by their position in priorityOrder.
                Collections.sort(newItems);
                items.addAll(newItems);
                adapter.notifyDataSetChanged();
                listView.invalidate();
                // Re-posts itself, which gives the three-second refresh cycle. It stops only when
                // removeCallbacks runs in dismiss or onDetachedFromWindow.
                handler.postDelayed(this, 3000);
            }
        };
        handler.post(refreshTask);
    }

    /**
     * Builds a fresh list on each call. A forms row is added only when the count is positive.
     * Every key of the two JSON objects adds a row, even when its count is zero.
     */
    private List<SyncItem> loadItems() {
        List<ContentSyncDialog.SyncItem> items = new ArrayList<>();
        try {
            int count = Form.countForms();
            if (count > 0) {
                items.add(new ContentSyncDialog.SyncItem("Learning Material", count));
            }
            JSONObject groupJson = GroupSyncManager.getInstance().getPendingJson();
            for (Iterator<String> it = groupJson.keys(); it.hasNext(); ) {
                String key = it.next();
                int keyCount = groupJson.optInt(key);
                // Capitalizes only the first letter: a key "course" becomes "Course". optInt gives
                // 0 when the value is not numeric.
                key = key.substring(0, 1).toUpperCase() + key.substring(1);
                items.add(new ContentSyncDialog.SyncItem(key, keyCount));
            }
            hasRemoteContent = groupJson.length() > 0;

            // Only this parse can throw JSONException here. If it does, the rows already added and
            // the hasRemoteContent value are kept and returned.
            String json = ObjectHandler.getSyncItemCount();
            JSONObject syncJson = new JSONObject(json);
            for (Iterator<String> it = syncJson.keys(); it.hasNext(); ) {
                String key = it.next();
                int keyCount = syncJson.optInt(key);
                key = key.substring(0, 1).toUpperCase() + key.substring(1);
                items.add(new ContentSyncDialog.SyncItem(key, keyCount));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Used by the delayed close in showNoNewContent, so a dialog already dismissed by the user is
     * not dismissed again.
     */
    private void dismissIfShowing() {
        if (ownDialog != null) {
            if (ownDialog.isShowing()) {
                ownDialog.dismiss();
            }
        }
    }

    /**
     * Removes the click listener so the button no longer closes the dialog, and turns off
     * auto-dismiss while an update runs.
     */
    public void showUpdateInProgress() {
        autoDismiss = false;
        okButton.setOnClickListener(null);
        okButton.setText(progressMessage);
    }

    /**
     * Makes the dialog non-cancelable, so Back and outside touches no longer close it. The button
     * keeps whatever listener it already has.
     */
    public void showOkButton(boolean dismissOnOk) {
        autoDismiss = dismissOnOk;
        okButton.setVisibility(View.VISIBLE);
        this.setCancelable(false);
    }

    public void showNoNewContent() {
        okButton.setOnClickListener(this::onDoneClicked);
        okButton.setText("Done");
        titleView.setText("There is no new content available for updates");
        // The dialog closes itself five seconds later unless it has already been closed.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismissIfShowing, 5000);
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the polling loop. Without this, a dismissed dialog would keep reloading counts
        // every three seconds until it is detached.
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    /**
     * Inflates one row per item showing its name and count. Recycled views are reused, so only the
     * two texts are reset on each call.
     */
    private static class SyncItemAdapter extends ArrayAdapter {
        Context context;
        List<ContentSyncDialog.SyncItem> items;

        public SyncItemAdapter(Context context, List<ContentSyncDialog.SyncItem> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(AppResources.Layouts.sync_item_view, viewGroup, false);
            }

            ContentSyncDialog.SyncItem item = items.get(i);
            TextView nameView = view.findViewById(AppResources.Ids.sync_item_view_name);
            TextView countView = view.findViewById(AppResources.Ids.sync_item_view_count);

            nameView.setText(item.getName());
            countView.setText(Integer.toString(item.getCount()));


            return view;
        }
    }

    /**
     * One row of the list: a display name and a pending count.
     */
    private static class SyncItem implements Comparable {
        private String name;
        private int count;

        public SyncItem(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        @Override
        public int compareTo(Object o) {
            // Treats any object that is not a SyncItem as greater, so this row sorts before it.
            if (!(o instanceof ContentSyncDialog.SyncItem)) {
                return -1;
            }

            // Names missing from priorityOrder give index -1, so they sort ahead of every listed
            // type. For two listed types at positions 1 and 4 the result is -3, so the first one
            // is shown first.
            return priorityOrder.indexOf(name.toLowerCase()) - priorityOrder.indexOf(((ContentSyncDialog.SyncItem) o).getName().toLowerCase());
        }
    }

    /**
     * Called once when an empty poll closes the dialog in auto-dismiss mode.
     */
    public interface SyncCompletionListener {
        void onSyncComplete();
    }
}
