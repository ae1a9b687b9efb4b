/*
 * Records one microphone clip, can play it back, and returns its file path as the activity result.
 * Each button's label picks its action: Record/Stop drives startRecording and stopRecording, and
 * Play/Stop drives startPlayback and stopPlayback. Each mode disables the other buttons until it
 * ends. recordingPath is set when recording starts and cleared when that fails; doneButtonClick
 * and onBackPressed return it in the "filepath" extra. onDestroy releases any recorder or player
 * still held.
 */
package com.elvonia.core.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.ResourceIds;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceRecorder extends Activity implements
        MediaPlayer.OnCompletionListener, View.OnClickListener {

  private static Logger logger = LoggerHolder.getLogger().getLogger();
  /**
   * Non-null only while a recording is running; stopRecording and recordingFailed release it and
   * set it to null.
   */
  private MediaRecorder recorder = null;
  private MediaPlayer player = null;
  Button playButton;
  Button recordButton;
  Button doneButton;

  /**
   * Path of the latest recording, or null if none was made or the last attempt failed.
   */
  String recordingPath;
  public static int requestCode;

  private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
      // Shows the recorder's what and extra codes in a short toast.
      Toast.makeText(CoreApplication.getAppContext(),
              "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
    }
  };

  private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
      System.out.println(extra);
    }
  };

  /**
   * Sets up a stereo AAC recorder at 64000 bit/s and 16000 Hz. The audio source, output format and
   * encoder are set in that order, and every setter runs before prepare(), as MediaRecorder
   * requires; otherwise it throws IllegalStateException.
   */
  private void startRecording() {
    recordingPath = createOutputPath();
    recorder = new MediaRecorder();
    recorder.setAudioChannels(2);
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    recorder.setAudioEncodingBitRate(64000);
    recorder.setAudioSamplingRate(16000);

    recorder.setOutputFile(recordingPath);
    recorder.setOnErrorListener(errorListener);
    recorder.setOnInfoListener(infoListener);
    // The caller is a click handler on the UI thread, so runOnUiThread runs this block at once.
    // Prepare and start have therefore finished, or recordingFailed has cleared recorder, before
    // recordButtonClick checks recorder for null.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          recorder.prepare();
          recorder.start();
        } catch (IllegalStateException e) {
          recordingFailed(e);
        } catch (IOException e) {
          recordingFailed(e);
        }
      }
    });
  }

  /**
   * Releases the half-prepared recorder and clears both fields, so the caller sees the failure as
   * recorder == null and the result gets no path for a file that was never written.
   */
  private void recordingFailed(Exception e) {
    logger.error("Audio Recorder Audio Recorder Failed" + e.getMessage());
    recorder.release();
    recorder = null;
    recordingPath = null;
    Toast.makeText(this, "Recording failed", Toast.LENGTH_SHORT).show();
  }

  /**
   * Builds documentroot/VoiceRecorder/RECORDING_<stamp>.mp3. documentroot comes from AppConfig,
   * and the stamp is the current time down to milliseconds. Locale.US keeps the digits ASCII
   * whatever the device language.
   */
  private String createOutputPath() {
    checkStoragePermission();
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
    String documentRoot = AppConfig.getInstance().getValue("documentroot");
    String output = documentRoot + "/VoiceRecorder/RECORDING_" + df.format(new Date()) + ".mp3";
    FileUtils.ensureParentDirectory(output);
    return output;
  }

  private void stopRecording() {
    // Does nothing when no recording is running, so onDestroy can call it every time.
    if (null != recorder) {
      try {
        recorder.stop();
      } catch (RuntimeException stopException) {
        // Ignored; the recorder is released below.
      }
      recorder.release();
      recorder = null;
    }
  }

  private void startPlayback() {
    player = new MediaPlayer();
    // When playback ends, clicking the play button while it reads Stop runs its stop branch, which
    // restores the buttons and releases the player.
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        playButton.performClick();
      }
    });

    try {
      player.setDataSource(recordingPath);
      player.prepare();
      player.start();
    } catch (IOException e) {
      logger.error("Audio Recorder Audio Player Failed" + e.getMessage());
      Toast.makeText(this, "Playback failed", Toast.LENGTH_SHORT).show();
      // On failure the label already reads Stop, so this click resets the screen the same way.
      playButton.performClick();
    }
  }

  private void stopPlayback() {
    if (null != player) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(ResourceIds.LayoutRes.audiorecoder);
    setFinishOnTouchOutside(false);

    playButton = (Button) findViewById(ResourceIds.IdRes.play_stop);
    recordButton = (Button) findViewById(ResourceIds.IdRes.record_stop);
    doneButton = (Button) findViewById(ResourceIds.IdRes.cancel_done);

    // Requests microphone access up front with request code 1; recordButtonClick checks again
    // before each recording.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VoiceRecorder.this.playButtonClick(v);
      }
    });

    recordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VoiceRecorder.this.recordButtonClick(v);
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VoiceRecorder.this.doneButtonClick(v);
      }
    });
  }

  public void playButtonClick(View v) {
    Button playBtn = (Button) v;
    if (playBtn.getText().toString().contains("Play")) {
      ImageView micImage = (ImageView) findViewById(ResourceIds.IdRes.mic_image);
      micImage.setImageResource(ResourceIds.DrawableRes.speaker);
      TextView statusText = (TextView) findViewById(ResourceIds.IdRes.recordingText);
      statusText.setText("Playing ...");
      recordButton.setEnabled(false);
      // View.findViewById returns the view itself when the id matches, so this disables
      // doneButton.
      doneButton.findViewById(ResourceIds.IdRes.cancel_done).setEnabled(false);
      playBtn.setText("Stop");
      startPlayback();
    } else {
      ImageView micImage = (ImageView) findViewById(ResourceIds.IdRes.mic_image);
      micImage.setImageResource(ResourceIds.DrawableRes.audio_recording_stopped);
      TextView statusText = (TextView) findViewById(ResourceIds.IdRes.recordingText);
      statusText.setText("Playing Done");
      recordButton.setEnabled(true);
      doneButton.setEnabled(true);
      playBtn.setText("Play");
      stopPlayback();
    }
  }

  public void recordButtonClick(View v) {
    Button recordBtn = (Button) v;
    if (recordBtn.getText().toString().contains("Record")) {
      if (!checkRecordPermission()) {
        // checkRecordPermission has just requested the permission, so the user must tap Record
        // again after granting it.
        return;
      }
      playButton.setEnabled(false);
      doneButton.setText("Done");
      doneButton.setEnabled(false);
      startRecording();
      // Null here means recordingFailed ran inside startRecording. Done is enabled again, while
      // Play stays disabled and the label stays Record.
      if (recorder == null) {
        doneButton.setEnabled(true);
        return;
      }
      TextView statusText = (TextView) findViewById(ResourceIds.IdRes.recordingText);
      statusText.setText("Recording...");
      ImageView micImage = (ImageView) findViewById(ResourceIds.IdRes.mic_image);
      micImage.setImageResource(ResourceIds.DrawableRes.audio_recording_started);
      recordBtn.setText("Stop");

    } else {
      TextView statusText = (TextView) findViewById(ResourceIds.IdRes.recordingText);
      statusText.setText("Recording Done");
      // Releases the recorder but keeps recordingPath, which both playback and the result use.
      stopRecording();
      playButton.setEnabled(true);
      doneButton.setEnabled(true);
      ImageView micImage = (ImageView) findViewById(ResourceIds.IdRes.mic_image);
      micImage.setImageResource(ResourceIds.DrawableRes.audio_recording_stopped);
      recordBtn.setText("Record");
    }
  }

  private boolean checkRecordPermission() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      return false;
    }
    return true;
  }

  /**
   * Below API 23 (M), permissions are granted at install, so only newer devices are checked. If
   * the permission is missing, it is requested with code 1 and false is returned.
   */
  public boolean checkStoragePermission() {
    boolean result = true;
    int currentAPIVersion = Build.VERSION.SDK_INT;
    if (currentAPIVersion >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        return false;
      } else {
        return true;

      }
    } else {
      return true;
    }
  }

  public void doneButtonClick(View v) {
    Intent intent = getIntent();
    if (recordingPath != null) {
      intent.putExtra("filepath",recordingPath);
    }else{
      recordingPath=null;
    }
    // When this activity is embedded in a parent, the result is set on the parent instead.
    if (getParent() == null) {
      setResult(Activity.RESULT_OK, intent);
    } else {

      getParent().setResult(Activity.RESULT_OK, intent);
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    // Unlike doneButtonClick, this always sets filepath (null if nothing was recorded) and always
    // sets the result on this activity.
    Intent intent = getIntent();
    intent.putExtra("filepath", recordingPath);
    setResult(Activity.RESULT_OK, intent);
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Frees the recorder or player if the activity closes during recording or playback.
    stopRecording();
    stopPlayback();
    super.onDestroy();
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
  }

  @Override
  public void onClick(View view) {
  }
}
