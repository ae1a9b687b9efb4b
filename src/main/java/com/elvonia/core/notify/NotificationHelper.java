/*
 * Static helper that either posts a system notification or opens a dialog activity, choosing the
 * form by templateId. Template 0 is a plain notification that switches to big-text style past 50
 * characters, 1 starts NotifyActivity, and 2 is a big-picture notification with an image
 * downloaded from image. The channel id and name come from the "client_name" config value, read
 * once when the class is first loaded. The shared notificationId counter is the PendingIntent
 * request code and rises after every call, while posted notifications get random ids.
 */
package com.elvonia.core.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.ResourceIds;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class NotificationHelper {

  /**
   * Uses CoreApplication's notification icon when it is non-zero, otherwise the bundled default.
   */
  private static int getNotificationIcon() {
    int notifIcon = CoreApplication.getNotifIcon();
    return notifIcon!=0? notifIcon : ResourceIds.DrawableRes.ic_stat_notification;
  }

  /**
   * Draws the drawable onto a new ARGB bitmap of its intrinsic size. A drawable with no intrinsic
   * size reports -1, and createBitmap throws for a width or height below 1.
   */
  private static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap = null;
    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * Blocks the calling thread while downloading. A malformed URL, including an empty one, is an
   * IOException, so it is printed and null is returned, just as for a network or decode failure.
   */
  private static Bitmap downloadBitmap(String url) {
    Bitmap bitmap = null;
    try {
      URL _url = new URL(url);
      // try-with-resources closes the stream even when decoding throws.
      try (InputStream in = _url.openConnection().getInputStream()) {
        bitmap = BitmapFactory.decodeStream(in);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return bitmap;
  }

  public static int notificationId = 0;
  /**
   * Static initialisers run on first use of the class, so AppConfig must already hold
   * "client_name" by then; "shop" gives channel id "shop-01" and channel name "shop".
   */
  private static String channelId = AppConfig.getInstance().getValue("client_name") + "-01";
  private static String channelName = AppConfig.getInstance().getValue("client_name");
  private static int channelImportance = NotificationManager.IMPORTANCE_HIGH;

  public static void showNotification(
          Context context,
          String contentTitle,
          String contentText,
          Intent intent,
          int templateId,
          String image
  ) {

    // Tags are stripped once for all templates; null or empty text is left as it is.
    if(contentText != null && contentText.length() > 0) {
      contentText = contentText.replaceAll("<.*?>","");
    }

    switch (templateId) {
      case 0: {
        Notification.Builder notifBuilder = new Notification.Builder(context);
        NotificationManager mNotifManager =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          notifBuilder = new Notification.Builder(context, channelId);
          NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
          mNotifManager.createNotificationChannel(notificationChannel);
        }
        notifBuilder.setContentTitle(contentTitle);
        // Text of up to 50 characters goes on the single content line; at 51 or more, only the
        // big-text style carries it and no content text is set.
        if(contentText == null || contentText.length() <= 50) {
          notifBuilder.setContentText(contentText);
        } else {
          Notification.BigTextStyle notifStyle = new Notification.BigTextStyle().bigText(contentText);
          notifBuilder.setStyle(notifStyle);
        }
        PendingIntent pendIntent = null;
        if(intent == null) {
          PackageManager pm = context.getPackageManager();
          intent = pm.getLaunchIntentForPackage(context.getPackageName());
          // FLAG_UPDATE_CURRENT replaces the extras of any pending intent with the same request
          // code, and the counter makes that code differ on each call.
          pendIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
          pendIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notifBuilder.setContentIntent(pendIntent);
        Drawable defaultIcon = ContextCompat.getDrawable(context, context.getApplicationInfo().icon);
        if(defaultIcon != null) {
          notifBuilder.setLargeIcon(drawableToBitmap(defaultIcon));
        }
        notifBuilder.setSmallIcon(getNotificationIcon());
        notifBuilder.setAutoCancel(true);
        // getNotification() is the older name for build() and gives the same Notification.
        mNotifManager.notify(new Random().nextInt(), notifBuilder.getNotification());
      } break;
      // Template 1 posts no system notification; it opens the dialog directly with the app icon's
      // resource id, the title and the text.
      case 1: {
        Intent dialogIntent = new Intent(context.getApplicationContext(), NotifyActivity.class);

        dialogIntent.putExtra("notification_title_image", context.getApplicationInfo().icon);

        dialogIntent.putExtra("notification_title_text", contentTitle);
        dialogIntent.putExtra("notification_context_text", contentText);

        // NO_HISTORY keeps the dialog out of the back stack once the user leaves it.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        context.startActivity(dialogIntent);

      } break;
      case 2: {

        Notification.Builder notifBuilder = new Notification.Builder(context);
        NotificationManager mNotifManager =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          notifBuilder = new Notification.Builder(context, channelId);
          NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
          mNotifManager.createNotificationChannel(notificationChannel);
        }

        PendingIntent pendingIntent = null;
        if(intent == null) {
          PackageManager pm = context.getPackageManager();
          intent = pm.getLaunchIntentForPackage(context.getPackageName());
          pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
          pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // An empty image URL is only logged, and the download is still attempted, giving null.
        if(image == null || image.length() == 0) {
          LoggerHolder.getLogger().getLogger().error("Error building notification. Empty image Url.");
        }

        Bitmap bigPicture = downloadBitmap(image);
        if(bigPicture == null) {
          LoggerHolder.getLogger().getLogger().error("Notify. Error fetching image. " + image);
        }

        if(contentText != null && contentText.length() > 0) {
          contentText = contentText.replaceAll("<.*?>","");
        }

        //set large icon
        int defaultIconId;
        // The large icon is the app's launcher icon when CoreApplication provides one, otherwise
        // the bundled mipmap.
        defaultIconId = CoreApplication.getLauncherIcon() == 0 ? ResourceIds.MipmapRes.ic_launcher : CoreApplication.getLauncherIcon();
        Drawable defaultIcon = ContextCompat.getDrawable(context, defaultIconId);
        if(defaultIcon != null) {
          notifBuilder.setLargeIcon(drawableToBitmap(defaultIcon));
        }

        Notification notification = notifBuilder.setContentTitle(contentTitle)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .setContentText(contentText)
                .setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture)).build();

        mNotifManager.notify(new Random().nextInt(), notification);

      } break;
    }

    // The counter rises after every call, whatever the templateId, including 1 and values that
    // match no case.
    notificationId++;
  }
}
