// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): no
// cropping. It picks an image (unless one was given), copies it into the cache folder and
// returns that file's Uri; a failed copy returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the
// error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) setTitle(title);
        if (savedInstanceState != null) return;
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            finishWith(source);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            finishWith(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void finishWith(Uri picked) {
        Intent result = new Intent();
        String type = getContentResolver().getType(picked);
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
                : MimeTypeMap.getFileExtensionFromUrl(picked.toString());
        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + "."
                + (extension == null || extension.isEmpty() ? "jpg" : extension));
        try (InputStream in = getContentResolver().openInputStream(picked);
             OutputStream copy = new FileOutputStream(out)) {
            if (in == null) throw new IOException("cannot open " + picked);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) copy.write(buffer, 0, n);
            setResult(RESULT_OK, result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out)));
        } catch (IOException | RuntimeException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        }
        finish();
    }
}
