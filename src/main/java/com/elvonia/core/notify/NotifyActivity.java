/*
 * Dialog screen that NotificationHelper's template 1 starts. It fills the icon, title and text
 * views from the "notification_title_image", "notification_title_text" and
 * "notification_context_text" intent extras, and finishes when the close button is tapped. A
 * missing icon extra gives resource id 0.
 */
package com.elvonia.core.notify;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.core.ResourceIds;

public class NotifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.notify_dialog_layout);

        ((ImageView) findViewById(ResourceIds.IdRes.notification_title_image))
                .setImageResource(getIntent().getIntExtra("notification_title_image", 0));

        ((TextView) findViewById(ResourceIds.IdRes.notification_title_text))
                .setText(getIntent().getStringExtra("notification_title_text"));

        TextView notificationContext = (TextView) findViewById(ResourceIds.IdRes.notification_context_text);
        notificationContext.setText(getIntent().getStringExtra("notification_context_text"));
        // Lets the text view scroll its own content, so long text stays readable inside the fixed
        // dialog layout.
        notificationContext.setMovementMethod(new ScrollingMovementMethod());

        findViewById(ResourceIds.IdRes.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
