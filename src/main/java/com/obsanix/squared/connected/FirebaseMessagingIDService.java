/*
 * Turns each incoming Firebase Cloud Messaging message into one system notification that opens
 * MainActivity, and stores each new registration token through DataBaseManager. onMessageReceived
 * hands the message to sendNotification, which also raises the static
 * DataBaseManager.updateRequested flag before posting.
 */
package com.obsanix.squared.connected;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obsanix.squared.connected.utils.DataBaseManager;

public class FirebaseMessagingIDService extends FirebaseMessagingService {

   /**
    * Every notification is posted under this one ID, so a new message replaces the one still
    * showing rather than stacking beside it.
    */
   private static final int NOTIFICATION_ID     = 1;

   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      super.onMessageReceived(remoteMessage);
      sendNotification(remoteMessage);
   }

   @Override
   public void onNewToken(String token) {
      super.onNewToken(token);
      // The token is stored as soon as Firebase issues it; onNewToken runs on first registration
      // and whenever the token is rotated.
      DataBaseManager.getInstance(getApplicationContext()).StoreID(token);
   }

   private void sendNotification(RemoteMessage remoteMessage) {
      // Title and body stay empty when the message carries only a data payload, so such messages
      // still post a notification with blank text.
      String title = "";
      String msgText = "";

      if (remoteMessage.getNotification() != null) {
         msgText = remoteMessage.getNotification().getBody();
         title = remoteMessage.getNotification().getTitle();
      }
      // Set for every message, whether or not it has a notification payload.
      DataBaseManager.updateRequested=true;

      NotificationManager notificationManager =
              (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      String channelId = getString(R.string.default_notification_channel_id);

      // Channels exist only from Android 8.0, and creating one that already exists under the same
      // ID does nothing, so this can run for every message.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel(channelId,
                 "Channel human readable title",
                 NotificationManager.IMPORTANCE_HIGH);
         notificationManager.createNotificationChannel(channel);
      }

      Intent intent = new Intent(this, MainActivity.class);
      // With these flags, a MainActivity already at the top of the task is reused, and any
      // activities above it are closed.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
      Uri defaultSoundUri = (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

      NotificationCompat.Builder notificationBuilder =
              new NotificationCompat.Builder(this, channelId)
                      .setContentTitle(title)
                      .setContentText(msgText)
                      .setSubText("Click to view.")
                      .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                      .setSmallIcon(R.drawable.bell)
                      .setColor(Color.BLACK)
                      .setLights(Color.BLUE, 1, 1)
                      .setSound(defaultSoundUri)
                      .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText));

      notificationBuilder.setContentIntent(pendingIntent);
      notificationBuilder.setAutoCancel(true);
      notificationBuilder.setOnlyAlertOnce(true);
      notificationBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });
      // Replaces the 1 ms on/off light timing set in the chain above with 3 s on and 3 s off.
      notificationBuilder.setLights(Color.BLUE, 3000, 3000);

      notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
   }
}
