/*
 * Dialog fragment that records microphone audio to the file path given in its arguments and plays
 * it back. Its button labels double as state: record toggles between "Record" and "Stop", play
 * between "Play" and "Stop", and while one runs, the other action and done are disabled. recorder
 * and player are non-null only while recording or playback is active, and dismissing the dialog
 * stops both. The host activity must be a BrowserShell, whose toggleAudioManager is called on
 * done, on pause, and when no path argument was supplied.
 */
package com.elvonia.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvonia.core.R;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.io.IOException;

public class AudioRecorderDialog extends DialogFragment{
    /**
     * Output file for the recorder and source for the player, set in onAttach from the "filePath"
     * argument.
     */
    String filePath;
    Button playButton;
    Button recordButton;
    Button doneButton;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private static Logger logger = LoggerHolder.getLogger().getLogger();

    /**
     * Shows the recorder's error codes in a toast; it neither stops nor releases the recorder.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Toast.makeText(getActivity(), "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {

        }
    };

    /**
     * Configures a new microphone recorder that writes to filePath, then prepares and starts it
     * through runOnUiThread. When called on the UI thread, as from a button click, that Runnable
     * runs at once, so recordButtonClick can check recorder for null right after this returns.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder requires the output format to be set before the encoder, and both before
        // prepare.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);

        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    recorder.prepare();
                    recorder.start();
                } catch (IllegalStateException e) {
                    logger.error( "Audio Recorder Audio Recorder Failed" + e.getMessage());
                    releaseFailedRecorder();
                } catch (IOException e) {
                    logger.error("Audio Recorder Audio Recorder Failed" + e.getMessage());
                    releaseFailedRecorder();
                }
            }
        });
    }

    /**
     * Runs after a failed prepare or start; setting recorder to null is how recordButtonClick
     * detects the failure.
     */
    private void releaseFailedRecorder() {
        recorder.release();
        recorder = null;
        Toast.makeText(getActivity(), "Audio recording failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * stop() throws when no valid audio was captured, for example when stopped right after
     * starting. The error is logged, and finally still releases and clears the recorder. Does
     * nothing when not recording.
     */
    private void stopRecording() {
        if (null != recorder) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                logger.error("Audio Recorder Audio Recorder Stop Failed" + e.getMessage());
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Plays filePath from the start. Both normal completion and a failed load simulate a click on
     * the play button, whose label is "Stop" by then, so playButtonClick restores the UI and
     * releases the player.
     */
    private void startPlayback() {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.performClick();
            }
        });
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            logger.error("Audio Recorder Audio Player Failed" + e.getMessage() );
            Toast.makeText(getActivity(), "Audio playback failed", Toast.LENGTH_SHORT).show();
            playButton.performClick();
        }
    }

    /**
     * Does nothing when no player exists, so onDismiss can call it unconditionally.
     */
    private void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
    /**
     * Passes the fixed tag "Remove_Dialog_Box" rather than this fragment's own tag.
     */
    public void doneButtonClick(View view){

        ((BrowserShell) getActivity()).toggleAudioManager("Remove_Dialog_Box");
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The fragment must be created with an arguments bundle, since getArguments() is used
        // without a null check. The parent directory is the text before the last '/', so the path
        // must contain one; a failed mkdirs is only logged. Without a "filePath" key, the host is
        // called with this fragment's tag.
        if(getArguments().containsKey("filePath")){
            filePath = getArguments().getString("filePath");
            if(filePath != null){
                String directory =filePath.substring(0, filePath.lastIndexOf("/"));
                File torDirctory = new File(directory);
                if(!torDirctory.exists()) {
                    torDirctory.mkdirs();
                    if(!torDirctory.exists() || !torDirctory.isDirectory()) {
                        logger.info("AudioRecorderDirectory creation failed path - "+ directory);
                    }

                }
            }

        }else{
            logger.info("file path for recording audio is null");
            ((BrowserShell) getActivity()).toggleAudioManager(getTag());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Uses the device-default dialog-when-large theme and turns off dismissal by touches outside
     * the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        dialog.setContentView(R.layout.audiorecoder);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    /**
     * The handlers read the image and status text through getView(), so they work only once this
     * view is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.audiorecoder, null);

        playButton = (Button) view.findViewById(R.id.play_stop);
        recordButton = (Button) view.findViewById(R.id.record_stop);
        doneButton = (Button) view.findViewById(R.id.cancel_done);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButtonClick(view);
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordButtonClick(view);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneButtonClick(view);
            }
        });

        return view;
    }
    /**
     * Ends any active recording or playback so neither keeps the microphone or file in use after
     * the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopRecording();
        stopPlayback();
    }
    /**
     * Leaving the activity calls the host with the same tag as the done button.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BrowserShell) getActivity()).toggleAudioManager("Remove_Dialog_Box");
    }
    /**
     * A label containing "Play" starts playback and locks record and done; any other label ends
     * it. For example, tapping Play sets the label to Stop and starts the player, and on
     * completion the simulated click sees Stop and restores Play.
     */
    public void playButtonClick(View view){
        Button button= (Button) view;
        if (button.getText().toString().contains("Play")) {
            ((ImageView) (getView().findViewById(R.id.mic_image)))
                    .setImageResource(R.drawable.speaker);
            ((TextView) (getView().findViewById(R.id.recordingText)))
                    .setText("Playing ...");
            recordButton.setEnabled(false);
            doneButton.findViewById(R.id.cancel_done).setEnabled(false);
            button.setText("Stop");
            startPlayback();
        } else {
            ((ImageView) (getView().findViewById(R.id.mic_image)))
                    .setImageResource(R.drawable.audio_recording_stopped);
            ((TextView) (getView().findViewById(R.id.recordingText)))
                    .setText("Playing Done");
            recordButton.setEnabled(true);
            doneButton.setEnabled(true);
            button.setText("Play");
            stopPlayback();
        }
    }
    /**
     * A label containing "Record" disables play and done and starts recording. If startRecording
     * left recorder null, the method returns early with done re-enabled and the label still
     * Record, so the user can try again. Otherwise the label becomes Stop, and the next tap stops
     * recording and re-enables play and done.
     */
    public void recordButtonClick(View view){
        Button button= (Button) view;
        if (button.getText().toString().contains("Record")) {
            playButton.setEnabled(false);
            doneButton.setText("Done");
            doneButton.setEnabled(false);
            startRecording();
            if (recorder == null) {
                doneButton.setEnabled(true);
                return;
            }
            ((TextView) (getView().findViewById(R.id.recordingText)))
                    .setText("Recording...");
            ((ImageView) (getView().findViewById(R.id.mic_image)))
                    .setImageResource(R.drawable.audio_recording_started);
            button.setText("Stop");
        } else {
            ((TextView) (getView().findViewById(R.id.recordingText)))
                    .setText("Recording Done");
            stopRecording();
            playButton.setEnabled(true);
            doneButton.setEnabled(true);
            ((ImageView) (getView().findViewById(R.id.mic_image)))
                    .setImageResource(R.drawable.audio_recording_stopped);
            button.setText("Record");
        }
    }
}
