/*
 * Bottom sheet that shows a fixed message and cannot be closed with Back or an outside touch. The
 * caller supplies the close action through setCloseListener.
 */
package com.elvonia.core.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.elvonia.core.AppResources;

public class DeviceAlertDialog extends BottomSheetDialog {

    private final String message;
    private final Context context;

    private TextView messageText;
    private TextView closeText;

    public DeviceAlertDialog(Context c, String msg) {
        super(c);
        context = c;
        message = msg;
        initViews();
    }

    private void initViews() {
        setContentView(AppResources.Layouts.device_alert_dialog_view);

        messageText = findViewById(AppResources.Ids.device_alert_dialog_message_tv);
        closeText = findViewById(AppResources.Ids.device_alert_dialog_close_tv);
        messageText.setText(message);

        setCancelable(false);
    }

    /**
     * A null listener is ignored, so any listener set earlier stays attached to the close text.
     */
    public void setCloseListener(View.OnClickListener listener) {
        if (listener != null) {
            closeText.setOnClickListener(listener);
        }
    }

}
