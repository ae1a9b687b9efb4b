/*
 * Bottom-anchored chooser for attaching media to a web upload. It shows options filtered by a
 * media type string, then starts the recorder, camera, file browser or system picker for a result
 * on the hosting activity and closes itself. The context must be an Activity because results are
 * requested through startActivityForResult. Backing out reports a cancelled result and clears the
 * web view's pending upload callbacks.
 */
package com.elvonia.core.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.elvonia.core.AppResources;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.activity.VoiceRecorder;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.CustomWebView;

public class MediaPickerDialog extends Dialog {
    private final Context context;
    private String mediaType;
    private ImageView audioView, videoView, fileExplorerView, galleryView;

    public MediaPickerDialog(Context context, String mediaType) {
        super(context, android.R.style.Theme_Material_Dialog_Alert);
        this.context = context;
        this.mediaType = mediaType;
        initViews();
    }

    private void initViews(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.Layouts.fileexplorerdialog);

        audioView = findViewById(AppResources.Ids.audioview);
        videoView = findViewById(AppResources.Ids.videoview);
        fileExplorerView =findViewById(AppResources.Ids.fileexplorerview);
        galleryView=findViewById(AppResources.Ids.galleryview);


        LinearLayout mAudioViewContainer       = (LinearLayout)findViewById(AppResources.Ids.audio_view_container);
        LinearLayout mVideoViewContainer       = (LinearLayout)findViewById(AppResources.Ids.video_view_container);
        LinearLayout mFileExplorerViewContainer= (LinearLayout)findViewById(AppResources.Ids.fileexplorer_view_container);
        LinearLayout mGalleryViewContainer     = (LinearLayout)findViewById(AppResources.Ids.gallery_view_container);

        TextView videoViewText                 = findViewById(AppResources.Ids.videoviewtext);
        TextView audioViewText                 = findViewById(AppResources.Ids.audioviewtext);


        // Matching here is case-sensitive, while openFilePicker ignores case. Any other type
        // leaves all four options visible.
        if(mediaType.equals("audio")){
            mVideoViewContainer.setVisibility(View.GONE);
            mGalleryViewContainer.setVisibility(View.GONE);
        }

        if(mediaType.equals("video")){
            mAudioViewContainer.setVisibility(View.GONE);
            mGalleryViewContainer.setVisibility(View.GONE);
        }

        if(mediaType.equals("image")){
            mAudioViewContainer.setVisibility(View.GONE);
            mVideoViewContainer.setVisibility(View.GONE);

        }


        setCanceledOnTouchOutside(false);


        audioView.setOnClickListener(this::openAudioRecorder);
        videoView.setOnClickListener(this::openCamera);
        fileExplorerView.setOnClickListener(MediaPickerDialog.this::openFilePicker);
        // The gallery option listens on its container, while the other three options listen on
        // their icons.
        mGalleryViewContainer.setOnClickListener(v -> openGallery(v));



        Window window = MediaPickerDialog.this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        // Clears only the dim flag and keeps every other window flag, so the page behind stays
        // undimmed.
        wlp.flags = wlp.flags &~ WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes(wlp);
    }




    private void openGallery(View v) {
        Intent intent = new Intent();
        // Accepts any MIME type. The result comes back under the same code the image file picker
        // uses.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity)context).startActivityForResult(Intent.createChooser(intent,"Select Picture"), BrowserShell.FILECHOOSER_RESULTCODE);

        if (isShowing()) {
            dismiss();
        }
    }




    public void openAudioRecorder(View view) {
        System.out.println("test");
        Intent intent = new Intent(context, VoiceRecorder.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((Activity) context).startActivityForResult(intent, BrowserShell.VOICE_RECORDER_RESULTCODE);
        if (isShowing()) {
            dismiss();
        }
    }

    public void openCamera(View v) {
        System.out.println("test");
        // Without camera permission, this only requests it with request code 1 and leaves the
        // dialog open. The user must tap again after granting it to start recording.
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ((Activity) context).startActivityForResult(intent, BrowserShell.VIDEO_RECORDER_RESULTCODE);
            if (isShowing()) {
                dismiss();
            }
        }
    }

    /**
     * Every branch uses single selection and differs only in the extension filter and the result
     * code. Types other than audio, video and image get no extension filter.
     */
    public void openFilePicker(View view) {
        Intent i = new Intent(context, FileChooser.class);

        // request codes: 16 audio, 17 video, 13 images and other files
        if (mediaType.equalsIgnoreCase("audio")) {
            i.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
            // Allowed extensions are one semicolon-separated string. The audio and video lists
            // both include mp4.
            i.putExtra("ALLOWED_FILE_EXTENSIONS", "ra;aif;aiff;aifc;wav;au;snd;mp3;mp2;mp4;aac;m4a");
            ((Activity) context).startActivityForResult(i, BrowserShell.VOICE_RECORDER_RESULTCODE);
        } else if (mediaType.equalsIgnoreCase("video")) {
            i.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
            i.putExtra("ALLOWED_FILE_EXTENSIONS", "m1v;mpeg;mov;qt;mpa;mpg;mpe;avi;movie;mp4");
            ((Activity) context).startActivityForResult(i, BrowserShell.VIDEO_RECORDER_RESULTCODE);
        }else if(mediaType.equalsIgnoreCase("image")){
            i.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
            i.putExtra("ALLOWED_FILE_EXTENSIONS", "ras;xwd;bmp;jpe;jpg;jpeg;xpm;ief;pbm;tif;gif;ppm;xbm;tiff;rgb;pgm;png;pnm");
            ((Activity) context).startActivityForResult(i, BrowserShell.FILECHOOSER_RESULTCODE);
        }else {
            i.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
            ((Activity) context).startActivityForResult(i, BrowserShell.FILECHOOSER_RESULTCODE);
        }

        if (isShowing()) {
            dismiss();
        }
    }


    // override the onBackPressed method
    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED on the current activity, or on its parent when it is embedded in
        // one.
        Intent intent = new Intent();

        if (CoreApplication.getActivity().getParent() == null) {
            CoreApplication.getActivity().setResult(Activity.RESULT_CANCELED, intent);
        } else {
            CoreApplication.getActivity().getParent().setResult(Activity.RESULT_CANCELED, intent);
        }

        // Passes null to the pending upload callback and clears both static references, so the
        // next picker starts with no leftover callback.
        if (CustomWebView.mUploadMessageArray != null) {
            CustomWebView.mUploadMessageArray.onReceiveValue(null);

            CustomWebView.mUploadMessageArray = null;
            CustomWebView.mUploadMessage = null;
        }

        super.onBackPressed();
    }
}
