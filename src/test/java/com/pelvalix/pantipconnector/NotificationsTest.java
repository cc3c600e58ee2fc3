/*
 * Robolectric tests for topic-follow notifications. They cover following a topic and then listing,
 * opening and removing it on the notification screen, and how the settings page switches between
 * repeating alarms with the boot receiver and the websocket service. They also check how polling
 * through AlarmReceiver and Firebase pushes update count2 in notification_table and post one
 * notification. Rows are seeded directly into MyApplication.database with follow and read back
 * with count2, while shown turns the single posted notification into one comparable string. Each
 * step that reaches the forum is followed by StubForum.idle() before its result is asserted.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * A JUnit rule field, so it wraps every test; tests log in through it and idle it after each
     * step.
     */
    @Rule public StubForum forum = new StubForum();

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so these shadows are fresh each time; they come from
     * the same application context the code under test posts through, so its alarms and
     * notifications appear here.
     */
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * The title is fixed at "t". The counts are what later polls and pushes compare against, so a
     * test can store a count below the server's total (7 against 9) or equal to it.
     */
    static void follow(String topicId, int count1, int count2) {
        MyApplication.database.execSQL("INSERT INTO notification_table (topic_id, title, count1, count2) VALUES (?, ?, ?, ?)",
                new Object[]{topicId, "t", count1, count2});
    }

    /**
     * Reads the first matching row; with no row for topicId, moveToFirst returns false and getInt
     * throws.
     */
    static int count2(String topicId) {
        Cursor c = MyApplication.database.rawQuery("SELECT count2 FROM notification_table WHERE topic_id = ?", new String[]{topicId});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The one notification shown: its text and channel, and the screen a tap opens. */
    String shown() {
        // Exactly one notification must exist, so get(0) is it.
        assertEquals(1, notifications.size());
        android.app.Notification n = notifications.getAllNotifications().get(0);
        // getShortClassName drops the package and yields ".MainActivity" for the app's main
        // activity.
        return n.extras.getString(android.app.Notification.EXTRA_TEXT) + " @" + n.getChannelId()
                + " -> " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
    }

    /**
     * Only an explicit ENABLED counts, so the manifest default state reads as off.
     */
    boolean bootReceiverOn() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SampleBootReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    static String topicName(ListView list) {
        // Builds row 0 fresh from the adapter instead of reading a laid-out child, so it works
        // before the list is measured.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.topic_name)).getText().toString();
    }

    @Test
    public void followedTopicIsListedOpenedAndRemoved() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        Display d = Robolectric.buildActivity(Display.class, new Intent(app, Display.class).putExtra("topic_id", "40100001")).setup().get();
        StubForum.idle();
        d.onClick_options(d.findViewById(android.R.id.content));
        StubForum.idle();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_follow)).setSelection(0);
        StubForum.idle();

        Notification n = Robolectric.buildActivity(Notification.class).setup().get();
        ListView list = n.findViewById(R.id.lv_notification);
        assertEquals("ต้มยำกุ้งน้ำข้น ทำอย่างไรให้อร่อย", topicName(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(n).getNextStartedActivity();
        // The scroll anchor "comment9" matches the 9 comments the server reports for this topic.
        assertEquals("40100001 comment9 ต้มยำกุ้งน้ำข้น ทำอย่างไรให้อร่อย", opened.getStringExtra("topic_id") + " "
                + opened.getStringExtra("scroll") + " " + opened.getStringExtra("title"));

        // RoboMenuItem carries no menu info by itself, so the override supplies row 0, as a long
        // press on the first row would; afterwards the list shows only the "ไม่มี" row.
        assertTrue(n.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, 0, 0);
            }
        }));
        assertEquals("ไม่มี", topicName(list));
    }

    @Test
    public void settingsSchedulePollingOrPush() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        MyApplication.playServicesInstalled = true; // a device with Google Play services
        Notification n = Robolectric.buildActivity(Notification.class).setup().get();
        n.viewPager.setCurrentItem(1);
        StubForum.idle();
        CompoundButton pantip = n.findViewById(R.id.switch_turn_on_pantip);
        assertFalse(pantip.isChecked());   // unset, it is off as the service reads it
        pantip.performClick();

        n.findViewById(R.id.switch_turn_on).performClick();
        // 900000 ms is 15 minutes, the interval set when the switch is turned on; the fiveminutes
        // radio reschedules at 300000 ms.
        assertEquals(900000, alarms.peekNextScheduledAlarm().interval);
        n.findViewById(R.id.fiveminutes).performClick();
        assertEquals(300000, alarms.peekNextScheduledAlarm().interval);
        assertTrue(bootReceiverOn());
        // With every alarm wiped, the 300000 ms alarm that follows proves the boot receiver
        // rebuilt it from the saved frequency.
        ShadowAlarmManager.reset(); // a reboot clears the alarms
        new SampleBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(300000, alarms.peekNextScheduledAlarm().interval);

        // Choosing push removes every alarm and disables the boot receiver, and the websocket
        // service is started instead.
        n.findViewById(R.id.push).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(bootReceiverOn());
        assertEquals(WebsocketService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesPushIsOffered15Minutes() throws Exception {
        MyApplication.playServicesInstalled = false;
        // A notify_freq of 0 selects push. Without Play services the screen disables push, checks
        // the 15-minute radio and writes 900000 back to settings.
        MyApplication.settingsEditor.putLong("notify_freq", 0).commit();
        ActivityController<Notification> screen = Robolectric.buildActivity(Notification.class).setup();
        Notification n = screen.get();
        n.viewPager.setCurrentItem(1);
        StubForum.idle();
        assertFalse(n.findViewById(R.id.push).isEnabled());
        assertTrue(((RadioButton) n.findViewById(R.id.fifthteenminutes)).isChecked());
        assertEquals(900000, MyApplication.settings.getLong("notify_freq", -1));

        n = screen.recreate().get(); // the system brings the screen back on its settings page
        assertEquals("OPTIONS", ((TextView) n.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pollingNotifiesOnlyWhenTheTotalRises() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        // Stored 7 against the server's 9 gives "2" new comments (9 − 7).
        follow("40100001", 7, 7); // the topic has 9 comments on the server
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        StubForum.idle();
        assertEquals("1 ข้อความใหม่, 2 ความเห็นใหม่ @c1 -> .MainActivity", shown());
        // count2 is raised to the server total, so the next poll sees no rise.
        assertEquals(9, count2("40100001"));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // the same total again stays silent
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        StubForum.idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushCountsTopicAndMessageMessages() throws Exception {
        follow("40100001", 9, 9);
        // The first push arrives while notify_freq is 900000, so polling is in charge and count2
        // stays at 9.
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        MyApplication.settingsEditor.putBoolean("turn_on_notification", true).putLong("notify_freq", 900000).commit();
        fcm.onMessageReceived(new RemoteMessage("/topics/40100001", Map.of("count", "12")));
        assertEquals(9, count2("40100001")); // polling, not push

        MyApplication.settingsEditor.putLong("notify_freq", 0).commit();
        fcm.onMessageReceived(new RemoteMessage("/topics/40100001", Map.of("count", "12")));
        // With notify_freq 0 the push is applied: count2 becomes 12 and the notification shows 12
        // − 9 = 3 new comments.
        assertEquals(12, count2("40100001"));
        assertEquals("0 ข้อความใหม่, 3 ความเห็นใหม่ @c1 -> .MainActivity", shown());
        // A push on the app topic carries the message count; the notification is replaced rather
        // than added, so shown still finds exactly one, now with 2 messages and the same 3
        // comments.
        fcm.onMessageReceived(new RemoteMessage("/app", Map.of("msg", "2")));
        assertEquals("2 ข้อความใหม่, 3 ความเห็นใหม่ @c1 -> .MainActivity", shown());

        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertNotNull(MyApplication.firebaseToken);
    }

    @Test
    public void websocketServiceConnectsToTheForum() throws Exception {
        forum.login("somchai", "somchai1234", "1001");
        MyApplication.settingsEditor.putBoolean("turn_on_notification_pantip", true).putLong("notify_freq", 0).commit();
        // With the pantip switch on and notify_freq 0, scheduling starts WebsocketService instead
        // of setting an alarm; its intent is reused below.
        MyApplication.scheduleNotificationAlarm(app);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(WebsocketService.class, started).create().startCommand(0, 1);
        // The service connects on its own thread, so the test waits for the connection attempt to
        // happen before reading the log.
        Thread.sleep(1500);
        // a refused connection or handshake logs "Pantip Connector Service Error" at once
        assertEquals("[Pantip connector background service starting]", ShadowLog.getLogsForTag("Websocket").stream().map(l -> l.msg).toList().toString());
        MyApplication.settingsEditor.putBoolean("is_login", false).commit(); // no reconnecting once the stub stops
    }
}
