/*
 * Encodes a string as a 500 by 500 QR bitmap with ZXing and shows it in a cancelable, untitled
 * AlertDialog; the dialog method is exposed to WebView JavaScript. The dialog field keeps a second
 * call from stacking another dialog over a visible one.
 */
package com.elvonia.core.qrcode;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.ResourceIds;

public class QrCodeDialog {

    public QrCodeDialog()
    {

    }

    /**
     * Returns null when encoding throws, after printing the stack trace.
     */
    public Bitmap generateQrCode(String text) {

        Bitmap bitmap = null;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 500, 500);
            int[] pixels = new int[500 * 500];
            // Fills the pixels row by row: index i is column i % 500 and row i / 500, so i = 501
            // is the module at (1, 1).
            for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 500, i / 500) ? Color.BLACK : Color.WHITE;
            bitmap = Bitmap.createBitmap(pixels, 500, 500, Bitmap.Config.ARGB_8888);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    private AlertDialog dialog;

    @JavascriptInterface
    public void showQrCodeDialog(String url)
    {
        // Any error while building or showing is printed, and the call returns without a dialog.
        try {
            if(dialog != null && dialog.isShowing()) {
                return;
            }

            View dialogView = CoreApplication.getActivity().getLayoutInflater().inflate(ResourceIds.LayoutRes.qr_code_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(CoreApplication.getActivity()).setView(dialogView);
            dialog = builder.create();
            ImageView imgBarcode = dialogView.findViewById(ResourceIds.IdRes.id_qr_code);
            QrCodeDialog code = new QrCodeDialog();
            imgBarcode.setImageBitmap(code.generateQrCode(url));
            dialog.setCancelable(true);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
