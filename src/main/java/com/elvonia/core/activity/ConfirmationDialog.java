/*
 * Shows a dialog with a message and two buttons; each button runs its own optional callback and
 * then closes the dialog. Callers set the message and listeners before showing it. onCreate reads
 * the message only once, when show() first creates the dialog, so a message set later never
 * reaches the text view.
 */
package com.elvonia.core.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvonia.core.ResourceIds;

public class ConfirmationDialog extends AlertDialog {
  private ConfirmListener positiveListener;
  private ConfirmListener negativeListener;
  private TextView positiveButton;
  private TextView negativeButton;
  private TextView messageView;
  private String message;

  public interface ConfirmListener {
    void onConfirm();
  }

  public ConfirmationDialog(Context context, int themeResId) {
    super(context, themeResId);
  }

  /**
   * Null is ignored rather than stored, so this setter cannot clear a listener once it is set;
   * setMessage and setNegativeListener behave the same way.
   */
  public void setPositiveListener(ConfirmListener positiveListener) {
    if (null != positiveListener) {
      this.positiveListener = positiveListener;
    }
  }

  public void setMessage(String message) {
    if (null != message) {
      this.message = message;
    }
  }

  public void setNegativeListener(ConfirmListener negativeListener) {
    if (null != negativeListener) {
      this.negativeListener = negativeListener;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ResourceIds.LayoutRes.confirmation_alert_dialog);
    getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    messageView = findViewById(ResourceIds.IdRes.dialog_message);
    positiveButton = findViewById(ResourceIds.IdRes.dialog_positive);
    negativeButton = findViewById(ResourceIds.IdRes.dialog_negative);
    // If setMessage never received a non-null value, message is still null and the text view shows
    // empty text.
    messageView.setText(message);

    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (positiveListener != null) {
          positiveListener.onConfirm();
        }
        // The dialog is dismissed only while it is still showing, for example when the listener
        // has not already closed it.
        if (isShowing()) {
          dismiss();
        }
      }
    });

    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The negative button also calls onConfirm, on its own listener.
        if (negativeListener != null) {
          negativeListener.onConfirm();
        }
        if (isShowing()) {
          dismiss();
        }
      }
    });
  }

  @Override
  public void show() {
    super.show();
  }

}
