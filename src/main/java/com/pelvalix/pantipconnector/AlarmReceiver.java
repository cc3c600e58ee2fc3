/*
 * Polls the site on a repeating alarm for new private messages and new comments on stored topics,
 * then updates the badge and may post a notification. scheduleAlarm sets the repeating broadcast
 * and enables the boot receiver, and cancelAlarm undoes both. onReceive hands each broadcast to
 * FetchNotificationsTask. Its background step reads up to 100 rows of notification_table, fetches
 * the message count and each topic's comment count, and compares the total with the last known
 * total. Its main-thread step sets the badge, shows the notification and completes the wakeful
 * intent.
 */
package com.pelvalix.pantipconnector;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

public class AlarmReceiver extends android.support.v4.content.WakefulBroadcastReceiver {
    /**
     * These fields are static so that cancelAlarm, called on any instance, can cancel what
     * scheduleAlarm set. They stay null until scheduleAlarm has run once, and then cancelAlarm
     * only disables the boot receiver.
     */
    private static AlarmManager alarmManager;
    private static PendingIntent pendingIntent;

    public AlarmReceiver() {
    }

    public void scheduleAlarm(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 0 with no flags, so a later call with the same intent gets a matching
        // PendingIntent, which is the token cancelAlarm hands to cancel.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        Long time = 60 * 1000L;
        // The interval defaults to fifteen minutes when notify_freq is unset. setInexactRepeating
        // lets the system shift and batch the wake-ups.
        Long frequency = MyApplication.settings.getLong("notify_freq", AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, frequency, pendingIntent);

        // Enabled here and disabled in cancelAlarm, so the boot receiver is active only while the
        // alarm is scheduled.
        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The network and database work runs in the task, off the main thread.
        new FetchNotificationsTask(context, intent).execute();
    }

    private void showNotification(Context context, String str) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating channel c1 again on a later call
        // keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "New messages & comments";
            String description = "New messages & comments";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("c1", name, importance);
            mChannel.setDescription(description);
            if (notificationManager != null) notificationManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification brings MainActivity forward, clearing activities above it or
        // reusing it when it is already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "c1");
        builder.setSmallIcon(R.drawable.logo2)
                .setContentTitle("คุณมีข้อความใหม่")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(str))
                .setContentText(str)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (MyApplication.settings.getBoolean("notification_sound", true)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (MyApplication.settings.getBoolean("notification_vibrate", true)) {
            // The pattern is a 0 ms delay, a 100 ms buzz, a 200 ms pause and a 300 ms buzz.
            builder.setVibrate(new long[]{0, 100, 200, 300});
        }

        // A fixed id of 1, so each new notification replaces the previous one instead of stacking.
        if (notificationManager != null) notificationManager.notify(1, builder.build());
    }

    public void cancelAlarm(Context context) {
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    class FetchNotificationsTask extends AsyncTask<String, String, String> {
        Context context;
        Intent intent;
        /**
         * -1 means no total was computed, and onPostExecute then leaves the badge untouched.
         */
        int notificationCount = -1;

        public FetchNotificationsTask(Context context, Intent intent) {
            super();
            this.context = context;
            this.intent = intent;

            android.util.Log.d("Alarm", "Pantip Connector: checking...");
        }

        protected String doInBackground(String... str) {
            // These indexes follow the column order of the SELECT below: topic_id, then count1.
            int topicIdColumn = 0;
            int storedCountColumn = 1;

            String selectTemplate = "SELECT %s, %s FROM %s LIMIT 100";
            String query = String.format(selectTemplate, "topic_id", "count1", "notification_table");
            Cursor cursor = MyApplication.database.rawQuery(query, null);
            try {
                String response = MainActivity.fetchUrl("https://pantip.com/message/private_message/get_notification?mid=" + MyApplication.settings.getString("user_id", ""));
                JSONObject jsonObject = new JSONObject(response);
                int messageCount = 0;
                // Only a positive msg value is stored, so a zero or missing count leaves
                // new_message_count as it was, while messageCount stays 0.
                if (jsonObject.has("msg") && jsonObject.optInt("msg", 0) > 0) {
                    messageCount = jsonObject.getInt("msg");
                    MyApplication.settingsEditor.putInt("new_message_count", messageCount);
                    MyApplication.settingsEditor.apply();
                }

                int commentCount = 0;
                String topicId;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        try {
                            topicId = cursor.getString(topicIdColumn);
                            String url = String.format("https://pantip.com/forum/topic/render_comments?tid=%s&param=&type=3&time=0.11323687876574695&_=%s", topicId, MainActivity.generateUniqueId());
                            jsonObject = new JSONObject(MainActivity.fetchUrl(url));
                            int count = jsonObject.optInt("count", 0);
                            // Topics with a zero or missing server count are skipped, and their
                            // count2 is not updated.
                            if (count < 1) {
                                cursor.moveToNext();
                                continue;
                            }

                            // update counter
                            String updateSql = String.format("UPDATE %s SET %s = ? WHERE %s = ?", "notification_table", "count2", "topic_id");
                            MyApplication.database.execSQL(updateSql, new Object[]{count, cursor.getString(topicIdColumn)});

                            // New comments are the server count minus the stored count1. For
                            // example, count1 3 and a server count of 7 add 4. A server count
                            // below count1 lowers the sum.
                            commentCount = commentCount + (count - cursor.getInt(storedCountColumn));

                        } catch (Exception e) {
                            // A failure on one topic is logged and the loop still advances to the
                            // next row.
                            e.printStackTrace();
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
                // Set to null so the finally block does not close the cursor a second time.
                cursor = null;

                MyApplication.settingsEditor.putInt("new_topic_count", commentCount);
                MyApplication.settingsEditor.commit();

                notificationCount = messageCount + commentCount;
                int count = MyApplication.settings.getInt("known_notification_count", 0);
                // A notification is raised only when the total exceeds the last known total. With
                // a known total of 5, two messages and four comments give 6, which is stored and
                // reported. If the total later drops to 3, nothing is shown and the known total
                // stays 6.
                if (notificationCount > count) {
                    MyApplication.settingsEditor.putInt("known_notification_count", notificationCount);
                    MyApplication.settingsEditor.commit();
                    return String.format("%s ข้อความใหม่, %s ความเห็นใหม่", messageCount, commentCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // onProgressUpdate only calls super, so the error text is not shown to the user.
                publishProgress(e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }

            // An empty string tells onPostExecute to post no notification.
            return "";
        }

        protected void onProgressUpdate(String... progressValues) {
            super.onProgressUpdate(progressValues);
        }

        protected void onPostExecute(String message) {
            // The badge uses notificationCount, which stays -1 if the run failed before the sum was
            // taken, and the badge is then left as it is.
            if (notificationCount >= 0) MyApplication.setBadgeCount(context.getApplicationContext(), notificationCount);
            if (!message.equals("")) {
                AlarmReceiver.this.showNotification(context, message);
            }
            android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);

            android.util.Log.d("Alarm", "Pantip Connector: finish...");
        }
    }
}
