/*
 * Turns Firebase push messages into badge counts and a local notification. A topic message carries
 * a new comment count for one topic: it is written to notification_table, and then the positive
 * count2 minus count1 differences of all rows are summed. Any other message carries the unread
 * message count. Both paths store their part in settings and set the badge to the sum of both
 * counts. They call showNotification only when that sum exceeds the stored
 * known_notification_count, which then takes the new sum.
 */
package com.pelvalix.pantipconnector;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Builds one notification that opens MainActivity and shows the count text expanded with
     * BigTextStyle. Sound and vibration follow their settings, both on by default.
     */
    private void showNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once. CLEAR_TOP brings an existing
        // MainActivity forward by clearing the activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "c1")
                        .setSmallIcon(R.drawable.logo2)
                        .setContentTitle("คุณมีข้อความใหม่")
                        .setContentText(message);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        if (MyApplication.settings.getBoolean("notification_sound", true)) {
            notificationBuilder.setSound(defaultSoundUri);
        }
        if (MyApplication.settings.getBoolean("notification_vibrate", true)) {
            // Android reads the pattern as alternating off and on times: wait 0 ms, vibrate 100,
            // pause 200, vibrate 300.
            long[] pattern = {0,100,200,300};
            notificationBuilder.setVibrate(pattern);
        }

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; "c1" is the one AlarmReceiver posts the
        // same counts on, and creating it again keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("c1", "New messages & comments", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("New messages & comments");
            notificationManager.createNotificationChannel(channel);
        }

        // The id is always 0, so each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map data = remoteMessage.getData();

        if (from == null || data == null)
            return;

        if (from.startsWith("/topics/")) {

            Cursor cursor = null;
            int newCommentTotal = 0;
            try {

                // A sender of "/topics/123" splits into "", "topics" and "123", so tokens[2] is
                // the topic id.
                String[] tokens = from.split("/");
                String topic_id = tokens[2];

                // Topic pushes are dropped when notifications are off or notify_freq is positive.
                // Returning here still runs the finally block, with cursor still null.
                if (!MyApplication.settings.getBoolean("turn_on_notification", false))
                    return;

                if (MyApplication.settings.getLong("notify_freq", 0) > 0)
                    return;

                String count2 = (String) data.get("count");

                // Only the row with this topic_id takes the new count; a topic with no row changes
                // nothing.
                MyApplication.database.execSQL(
                        String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                            "notification_table",
                            "count2",
                            "topic_id"
                        ),
                        new Object[]{count2, topic_id}
                );

                // The sum covers every row, not just this topic. Differences of 4, -1 and 2 give
                // 6, because negative differences are skipped.
                String query = String.format("SELECT (%s - %s) FROM %s",
                        "count2",
                        "count1",
                        "notification_table"
                );

                cursor = MyApplication.database.rawQuery(query, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        int diff = cursor.getInt(0);
                        if (diff > 0) {
                            newCommentTotal += diff;
                        }
                        cursor.moveToNext();
                    }
                }

                MyApplication.settingsEditor.putInt("new_topic_count", newCommentTotal);
                // commit writes synchronously, before the badge and notification steps read the
                // counts.
                MyApplication.settingsEditor.commit();

                int total = newCommentTotal + MyApplication.settings.getInt("new_message_count", 0);

                MyApplication.setBadgeCount(getApplication(), total);

                int known = MyApplication.settings.getInt("known_notification_count", 0);

                // With known at 3 and a total of 5, the notification shows and known becomes 5. A
                // later total of 4 shows nothing and known stays 5.
                if (total > known) {
                    MyApplication.settingsEditor.putInt("known_notification_count", total);
                    MyApplication.settingsEditor.commit();
                    String message = String.format("%s ข้อความใหม่, %s ความเห็นใหม่",
                            MyApplication.settings.getInt("new_message_count", 0),
                            newCommentTotal
                    );
                    showNotification(message);
                }

            } catch (Exception e) {
                // A failure is only printed, so no badge update or notification follows for this
                // message.
                e.printStackTrace();
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

        } else {
            if (data.containsKey("msg")) {
                // The value may arrive as text or as a number
                int count = Integer.parseInt(String.valueOf(data.get("msg")));
                // The total pairs the pushed message count with the last stored topic count.
                int total = MyApplication.settings.getInt("new_topic_count",0) + count;

                // The pushed value replaces the stored message count rather than adding to it.
                MyApplication.settingsEditor.putInt("new_message_count", count);
                MyApplication.settingsEditor.apply();

                // apply updates the in-memory values at once, so this read returns the count just
                // stored.
                count = MyApplication.settings.getInt("new_message_count",0);

                MyApplication.setBadgeCount(getApplication(), total);
                int known = MyApplication.settings.getInt("known_notification_count", 0);

                if (total > known) {
                    MyApplication.settingsEditor.putInt("known_notification_count", total);
                    MyApplication.settingsEditor.commit();

                    String message = String.format("%s ข้อความใหม่, %s ความเห็นใหม่",
                            count,
                            MyApplication.settings.getInt("new_topic_count",0)
                    );
                    showNotification(message);
                }
            }
        }
    }
}
