/*
 * Receives Firebase push messages, turns each into a JSON notification, then stores it, forwards
 * it or shows it as a system notification. The constructor and onNewToken both pass the current
 * registration token to updateRegistrationId. That method keeps the token under "fcmregid" in the
 * default shared preferences and calls DeviceSync.syncDevice when the token changes.
 * onMessageReceived drops every message until the "bootStrap" preference equals the completed
 * state, then runs parseMessage and handleNotification. With a LOCALDOMAIN config value, the
 * notification is stored and its display is handed to the app settings object. Without one, this
 * class builds the notification itself and appends a record to the "shown_fcm_notification"
 * preference array.
 */
package com.elvonia.core.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvonia.core.ResourceIds;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants.BootstrapStates;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.sync.SyncUtil;
import com.elvonia.sync2.DeviceSync;
import com.elvonia.sync2.NotificationSync;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {


  /**
   * Prefix for every Log and logger message written by this service.
   */
  private static String tag = FCMService.class.getSimpleName();

  /**
   * Asks for the current instance id each time the service object is built. The result arrives
   * later in handleInstanceIdResult, so the token may be saved after the constructor has returned.
   */
  public FCMService() {
    Log.d(tag, " constructor");
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
      @Override
      public void onComplete(Task<InstanceIdResult> task) {
        handleInstanceIdResult(task);
      }
    });
  }

  /**
   * Builds and posts one system notification on the calling thread. The title is messageBody, and
   * the text is the intent's "body" extra with tags stripped. A non-empty image URL is fetched
   * over the network before posting. image must not be null, because its length() is read.
   */
  private void showNotificationView(
          Context context,
          String applicationName,
          String messageBody,
          Intent intent,
          int templateId,
          String image
  ) {

    Notification.Builder notifBuilder = new Notification.Builder(context);
    NotificationManager mNotifManager =
            (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
    // An application class name ending in "MyApplication" is reduced to its third dot-separated
    // segment, so "a.b.c.MyApplication" gives "c". With fewer than three segments, index 2 throws,
    // the error is logged and the full name is kept.
    if (applicationName.endsWith("MyApplication")) {
      try{
        applicationName = applicationName.split("\\.")[2];
      } catch (Exception ex) {
        LoggerHolder.getLogger().getLogger().error(tag + " Error getting client name from context.");
      }
    }
    // The channel id and the channel name are both the application name, so all notifications from
    // this path share one channel.
    String mChannelId = applicationName;
    String mChannelName = applicationName;
    // Channels exist only from Android O. There the builder is rebuilt against the channel id, and
    // creating a channel whose id already exists does not add a second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int mChannelImportance = NotificationManager.IMPORTANCE_HIGH;
      notifBuilder = new Notification.Builder(context, mChannelId);
      NotificationChannel notificationChannel = new NotificationChannel(mChannelId, mChannelName, mChannelImportance);
      mNotifManager.createNotificationChannel(notificationChannel);
    }

    // The same random value is the notification id and the PendingIntent request code, so a new
    // notification normally sits beside earlier ones instead of replacing them.
    int notifId = new Random().nextInt();
    PendingIntent pendIntent = null;
    if(intent == null) {
      PackageManager pm = context.getPackageManager();
      // With no intent given, the app's launch intent is used instead, so intent is non-null below
      // unless the package has no launcher entry.
      intent = pm.getLaunchIntentForPackage(context.getPackageName());
      // The notification id is used as the request code, so each notification keeps its own
      // PendingIntent and extras.
      pendIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      pendIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    notifBuilder.setContentIntent(pendIntent);

    int smallIcon = ResourceIds.DrawableRes.ic_stat_notification;
    notifBuilder.setSmallIcon(smallIcon);
    notifBuilder.setAutoCancel(true);
    Resources resource = context.getResources();
    // The large icon is decoded from the resource id of the application's own icon.
    Bitmap largeImage = BitmapFactory.decodeResource(resource, context.getApplicationInfo().icon);
    notifBuilder.setLargeIcon(largeImage);

    // A non-empty image selects the big-picture layout. The download is synchronous, and on an
    // IOException bigPicture stays null: the error is logged and the style is still set, using
    // that null bitmap.
    if(image.length() > 0) {
      URL url = null;
      Bitmap bigPicture = null;
      InputStream in = null;
      try {
        url = new URL(image);
        in = url.openConnection().getInputStream();
        bigPicture = BitmapFactory.decodeStream(in);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // The stream is closed in finally whether decoding worked or not; a failure to close is
        // only printed.
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      if(bigPicture == null) {
        LoggerHolder.getLogger().getLogger().error("Notify. Error fetching image. " + image);
      }

      notifBuilder.setContentTitle(messageBody);

      if(intent != null) {
        String desc = intent.getStringExtra("body");
        if(desc != null && desc.length() > 0) {
          // The lazy pattern removes each tag separately, so "<p>Hi <b>all</b></p>" becomes "Hi
          // all". The text line is left unset when the extra is missing or empty.
          notifBuilder.setContentText(desc.replaceAll("\\<.*?>",""));
        }
      }

      Notification.BigPictureStyle notifStyle = new Notification.BigPictureStyle().bigPicture(bigPicture);
      notifBuilder.setStyle(notifStyle);
    } else {
      notifBuilder.setContentTitle(messageBody);
      if(intent != null) {
        String desc = intent.getStringExtra("body");
        if(desc != null && desc.length() > 0) {
          notifBuilder.setContentText(desc.replaceAll("\\<.*?>",""));
        }
      }
    }

    mNotifManager.notify(notifId, notifBuilder.build());
  }

  /**
   * A failed task is ignored. A null result gives a null token, which updateRegistrationId also
   * ignores.
   */
  private void handleInstanceIdResult(Task<InstanceIdResult> task) {
    if (!task.isSuccessful()){
        return;
    }
    InstanceIdResult result = task.getResult();
    String token = (result!=null)?result.getToken():null;
    updateRegistrationId(token);
  }

  /**
   * The launch intent carries the whole notification JSON as "NOTIFICATION_URL" and the cleaned
   * description as "body", so tapping the notification opens the app with both. CLEAR_TOP with
   * SINGLE_TOP reuses an instance already at the top. When the package has no launch intent,
   * nothing is shown.
   */
  private void showPushNotification(String msg, String url, String image, String description) {
    String package_name = getPackageName();
    PackageManager pm = getPackageManager();
    Intent appStartIntent = pm.getLaunchIntentForPackage(package_name);
    if(appStartIntent == null) {
      return;
    }
    appStartIntent.putExtra("NOTIFICATION_URL", url);
    appStartIntent.putExtra("body", description);
    appStartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    int templateId = image.length() > 0 ? 0 : 2;

    showNotificationView(this, this.getApplicationInfo().name, msg, appStartIntent, templateId, image);
  }

  /**
   * Any missing "nid", "title", "body" or "type" makes getString throw. The JSONException is
   * caught at the end and logged, so the message is neither stored nor shown. uid falls back to ""
   * when no "userid" preference exists.
   */
  private void handleNotification(JSONObject notification) {
    try{

      String uid = this.getPreference("userid", "");
      String nid = notification.getString("nid");
      String title = notification.getString("title");
      String serverTime = null;
      if(notification.has("modified")) {
        serverTime = notification.getString("modified");
      } else {
        // With no server "modified" value, the current time in whole seconds is used instead, so
        // 1700000000123 ms becomes "1700000000".
        Long tsLong = System.currentTimeMillis()/1000;
        serverTime = tsLong.toString();
      }
      boolean isactionset = false;
      boolean hasLocalDomain = false;
      // A local domain counts as configured whenever getValue returns without throwing, whatever
      // value it returns.
      try {
        AppConfig.getInstance().getValue("LOCALDOMAIN");
        hasLocalDomain = true;
      } catch (Exception ex) {
        // no local domain configured
      }

      String desc = notification.getString("body");
      String c_type = notification.getString("type");

      // These copies are added before the object goes to SyncUtil and to storage; the command
      // check below reads "description" back from them.
      notification.put("description", desc);
      notification.put("c_type", c_type);
      // Action handling runs only with a local domain; without one, isactionset stays false.
      if(hasLocalDomain) {
        isactionset = SyncUtil.handleNotificationActions(notification);
      }

      // action sets are not stored as user notifications
      if(hasLocalDomain && !isactionset) {
        // The notification is stored with the server time and "1", and then checked for commands.
        ObjectHandler.addOrUpdateUserNotification(uid, nid, notification.toString(), serverTime, "1");
        NotificationSync.checkForNotifCommands(nid, notification.getString("description"), uid);
      }

      String type = notification.getString("type");
      // Only "action" and "general" types, in any case, are displayed; other types may still have
      // been stored above.
      if(type.equalsIgnoreCase("action") || type.equalsIgnoreCase("general")) {

        // The image URL is taken from the raw HTML body, before any tags are stripped.
        String image = this.extractImageUrl(desc);

        Log.d(tag, "notification: " + notification.toString());
        if (hasLocalDomain) {
          if (image != null && image.length() > 0) {
            // The display text has its tags stripped, its HTML entities unescaped and its ends
            // trimmed, so "<p>Tom &amp; Jerry </p>" becomes "Tom & Jerry".
            LoggerHolder.getLogger().getAppSettings().showImageNotification(title, notification.toString(), image, org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(desc.replaceAll("\\<.*?>","")).trim());
          } else {
            LoggerHolder.getLogger().getAppSettings().showNotification(title, notification.toString(), org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(desc.replaceAll("\\<.*?>","")).trim());
          }
        } else if(!isactionset) {
          showPushNotification(title, notification.toString(), image, org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(desc.replaceAll("\\<.*?>","")).trim());
          // The record is appended to the shown list only after the notification has been posted.
          addNotification(uid, nid, notification.toString(), serverTime, "1");
        }
      }
    } catch (JSONException ex) {
      LoggerHolder.getLogger().getLogger().error(tag + " handleNotification " + ex.getMessage());
    }
  }

  /**
   * Copies the message's data keys into a new JSON object; a missing "group" becomes "". A missing
   * data value is put as null, which org.json treats as removing the key, so handleNotification's
   * getString fails on it. If "action_fields" is absent or malformed, the failure is printed and
   * the object is kept without action keys. The object is created before anything can throw, so
   * the method never returns null.
   */
  private JSONObject parseMessage(RemoteMessage remoteMessage) {
    JSONObject notification = null;
    try{
      notification = new JSONObject();

      Map<String, String> data = remoteMessage.getData();
      String title = data.get("title");
      String body = data.get("body");
      String nid = data.get("nid");
      String type = data.get("type");
      String group = data.containsKey("group")?data.get("group"):"";
      
      notification.put("title", title);
      notification.put("body", body);
      notification.put("nid", nid);
      notification.put("type", type);
      notification.put("group", group);
      notification.put("modified", data.get("modified"));

      try {
        JSONObject action_fields =  new JSONObject(data.get("action_fields"));
        notification.put("action_type",  action_fields.getString("action_type"));
        notification.put("action_data",  action_fields.getJSONObject("action_data"));
      } catch (org.json.JSONException exception) {
        exception.printStackTrace();
      }
      
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return notification;
  }

  /**
   * apply() writes asynchronously, so the value is visible at once to readers of the same
   * preferences, even before it reaches disk.
   */
  private void putPreference(String preference, String value) {
    SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(preference, value).apply();
  }

  /**
   * A null or empty token is ignored. The new token is always stored, but the device sync runs
   * only when no token was stored before or the token differs; an exception from the sync is only
   * printed.
   */
  private void updateRegistrationId(String registrationId){
    if(registrationId != null && registrationId.length() > 0) {
      String oldRegistrationId = this.getPreference("fcmregid", "");
      this.putPreference("fcmregid", registrationId);

      try {
        if(oldRegistrationId == null || oldRegistrationId.length() == 0
             || !oldRegistrationId.equals(registrationId)) {
          DeviceSync.syncDevice();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private String extractImageUrl(String strHTML) {
    String strImgURL = "";
    final String imgTagRegEx = "<img\\s[^>]*?src=\"([^\"]+)";

    Pattern imgPattern = Pattern.compile(imgTagRegEx);
    Matcher matchPattern = imgPattern.matcher(strHTML);

    if(matchPattern.find()) {
      String _strImgURL = strHTML.substring(matchPattern.start(), matchPattern.end());
      strImgURL = _strImgURL.substring(_strImgURL.indexOf("src=") + 5);
    }

    // A URL that does not start with "http" gets a scheme prepended, "https:" or "http:" depending
    // on the use_https preference.
    if(strImgURL.length() > 0 && !strImgURL.startsWith("http")) {
      strImgURL = (this.getBooleanPreference("use_https", false) ? "https:" : "http:") + strImgURL;
    }

    return strImgURL;
  }

  /**
   * Appends the record string to a JSON array kept as one preference string, starting from "[]"
   * when none exists. The array holds strings, not objects. If the stored text is not a valid
   * array, the error is logged and nothing is written.
   */
  private void markNotificationAsShown(String notification) {
    try{
      SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(this);
      String notificationArray = preferences.getString("shown_fcm_notification", "[]");
      JSONArray notificationObj = new JSONArray(notificationArray);
      notificationObj.put(notification);

      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("shown_fcm_notification", notificationObj.toString());
      editor.apply();
    } catch (JSONException ex) {
      LoggerHolder.getLogger().getLogger().error(tag + " markNotificationAsShown " + ex.getMessage());
    }
  }

  public String getPreference(String preference, String defaultValue){
    SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(this);
    return preferences.getString(preference, defaultValue);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    try {
      Log.d(tag, "FCMService: notification recieved. ");
      // The default is the ready state, so messages are dropped completely, neither stored nor
      // shown, until bootstrap has been saved as completed.
      String bootStrapStatus = this.getPreference("bootStrap", BootstrapStates.STATE_READY);
      if(bootStrapStatus == null || !bootStrapStatus.equals(BootstrapStates.STATE_COMPLETED)) {
        return;
      }
      // parseMessage never returns null, so toString below is safe to call.
      JSONObject notification = this.parseMessage(remoteMessage);
      Log.d(tag, "FCMService: notifcation data " + notification.toString());
      this.handleNotification(notification);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Wraps one notification as a record and appends it to the shown list; rowId is stored under
   * "isShown", and the caller passes "1".
   */
  public void addNotification(String uid, String nid, String value, String serverTime, String rowId) {
    try{
      JSONObject newNotifications = new JSONObject();
      newNotifications.put("uid", uid);
      newNotifications.put("nid", nid);
      newNotifications.put("value", value);
      newNotifications.put("serverTime", serverTime);
      newNotifications.put("isShown", rowId);

      this.markNotificationAsShown(newNotifications.toString());

    } catch (Exception ex) {
      LoggerHolder.getLogger().getLogger().error(tag + " addNotification " + ex.getMessage());
    }
  }

  /**
   * The value is stored as a string, so the default becomes "true" or "false". parseBoolean gives
   * true only for "true" in any case. A stored value of another type makes getString throw, and
   * the default is returned.
   */
  public boolean getBooleanPreference(String preference, boolean defaultValue){
    try{
      SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(this);
      return Boolean.parseBoolean(preferences.getString(preference, defaultValue + ""));
    } catch (Exception ex) {
      ex.printStackTrace();
      return defaultValue;
    }
  }

  /**
   * Called with each new token; it goes through the same store-and-sync path as the constructor's
   * lookup.
   */
  @Override
  public void onNewToken(String token) {
    this.updateRegistrationId(token);
  }
}
