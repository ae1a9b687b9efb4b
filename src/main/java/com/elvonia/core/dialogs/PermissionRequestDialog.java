/*
 * Explains one permission before it is requested, showing the item's title in upper case, its icon
 * and its description. Accept closes the dialog and then calls the optional listener. Not now only
 * closes it.
 */
package com.elvonia.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.core.AppResources;
import com.elvonia.core.permission.PermissionItem;

public class PermissionRequestDialog extends Dialog {
    private final Activity activity;
    private final PermissionItem permission;
    private PermissionListener listener;

    public PermissionRequestDialog(Activity a, PermissionItem item) {
        super(a, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        activity = a;
        permission = item;
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.Layouts.permission_request_dialog);

        ImageView imageView = findViewById(AppResources.Ids.permission_dialog_image);
        TextView textView = findViewById(AppResources.Ids.permission_dialog_text);
        TextView titleView = findViewById(AppResources.Ids.permission_dialog_title);
        Button acceptButton = findViewById(AppResources.Ids.permission_dialog_accept);
        TextView notNowView = findViewById(AppResources.Ids.permission_dialog_notnow);

        // Upper-casing uses the default locale's rules.
        titleView.setText(permission.getTitle().toUpperCase());

        imageView.setImageDrawable(activity.getDrawable(permission.getIconRes()));
        textView.setText(permission.getDescription());

        acceptButton.setOnClickListener(this::onAcceptClicked);
        notNowView.setOnClickListener(this::onNotNowClicked);

    }

    private void onNotNowClicked(View view) {
        dismiss();
    }

    /**
     * The dialog closes before the listener runs, so a listener that opens the system permission
     * prompt does not have this dialog on top.
     */
    private void onAcceptClicked(View view) {
        dismiss();

        if (listener != null ){
            listener.onPermissionAccept();
        }
    }

    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    public interface PermissionListener {
        void onPermissionAccept();
    }
}
