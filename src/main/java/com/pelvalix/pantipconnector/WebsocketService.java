/*
 * Keeps a push websocket to the site open in the background and turns comment events into system
 * notifications. Each start request posts a message to a handler on a background HandlerThread,
 * which opens a socket with a new PushSocketListener. The listener re-checks the notification,
 * login and token settings on every text frame and answers protocol frames. On failure it waits
 * ten seconds and reconnects while notifications and login are still enabled. onDestroy quits the
 * looper and closes the most recent socket.
 */
package com.pelvalix.pantipconnector;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketService extends Service {
    /**
     * Looper of the background thread that runs ServiceHandler; quitting it ends that thread.
     */
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    /**
     * Most recently opened socket. Both the handler and the failure callback overwrite it, so
     * onDestroy closes only the latest one.
     */
    private WebSocket socket;

    @Override
    public void onCreate() {
        // Start up the thread running the service with background priority.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread has to be started before getLooper, which waits until the thread's looper is
        // ready.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting discards any start messages still queued, so they open no socket.
        serviceLooper.quit();
        // 1000 is the websocket normal-closure status. socket stays null if no start message has
        // run yet.
        if (socket != null) socket.close(1000, null);
        logMessage("service done");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logMessage("Pantip connector background service starting");

        // For each start request, send a message carrying the start ID to the handler
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    void logMessage(String logMessage) {
        Log.d("Websocket", logMessage);
    }

    private final class PushSocketListener extends okhttp3.WebSocketListener {
        /**
         * Login token captured when this connection opened; each later text frame compares the
         * stored token against it.
         */
        String token = "";
        String authKey = "";

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Read once per connection, so a token change after connecting makes onMessage throw.
            token = MyApplication.settings.getString("token", "");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Replies to the server's close with the normal status to finish the closing
            // handshake.
            webSocket.close(1000, null);
            logMessage("Pantip Connector Service Closing : " + code + " / " + reason);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            logMessage("Receiving : " + text);
            // Checked on every text frame before anything else. If notifications are off or the
            // user is logged out, the service stops itself and the callback then throws, so the
            // frame is not answered.
            if (!MyApplication.settings.getBoolean("turn_on_notification_pantip", false)) {
                logMessage("Notification turned off");
                WebsocketService.this.stopSelf();
                throw new RuntimeException("Notification turned off");
            }

            if (!MyApplication.settings.getBoolean("is_login", false)) {
                logMessage("Logged out");
                WebsocketService.this.stopSelf();
                throw new RuntimeException("Logged out");
            }

            // This mismatch check throws without stopping the service.
            String newToken = MyApplication.settings.getString("token", "");

            if (!newToken.equals(token)) {
                throw new RuntimeException("Token changed");
            }

            if (text.equals("")) {
                throw new RuntimeException("INVALID_AUTH_DATA");
            }

            // The frame is compared with fixed protocol texts in this order, and only the first
            // branch that matches sends a reply.
            if (text.equals("")) {
                webSocket.send("");
            } else if (text.equals("")) {
                // The reply embeds the token captured at open, which the check above has just
                // confirmed still equals the stored one.
                String sendText = "" + token +
                        "";
                webSocket.send(sendText);
                logMessage(sendText);
            } else if (text.contains("")) {
                Pattern p = Pattern.compile("");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    // This reply carries the user_id setting, read fresh at the time of sending.
                    webSocket.send("" + MyApplication.settings.getString("user_id", "") + "");
                }
            } else if (text.equals("")) {
                webSocket.send("");
            } else if (text.contains("")) {
                Pattern p = Pattern.compile("");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    String receivedJson = m.group(1);
                    try {
                        JSONObject response = new JSONObject(receivedJson);
                        // Only a payload with a noti_detail object of type comment produces a
                        // notification. Other payloads are ignored, and malformed JSON is only
                        // logged.
                        if (response.has("noti_detail")) {
                            JSONObject notiDetail = response.getJSONObject("noti_detail");
                            if (notiDetail.getString("type").equals("comment")) {
                                // The topic id becomes the notification id, so a newer comment on
                                // the same topic replaces that topic's earlier notification. The
                                // body is a fixed label plus the answer field, and a tap opens
                                // last_url.
                                showNotification(WebsocketService.this.getApplicationContext(), notiDetail.getString("topic_id"), notiDetail.getString("disp_topic"), String.format("ตอบโดย: %s", notiDetail.getString("answer")), notiDetail.getString("last_url"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged and never answered.
            logMessage("Receiving bytes : " + bytes.hex());
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            logMessage("Pantip Connector Service Error : " + t.getMessage());
            // Closes the failed socket with the normal status before any reconnect.
            webSocket.close(1000, "");
            // Reconnects only while both notifications and login are still enabled; otherwise no
            // new socket is opened.
            if (MyApplication.settings.getBoolean("turn_on_notification_pantip", false) &&
                    MyApplication.settings.getBoolean("is_login", false)) {
                try {
                    // Blocks the callback's thread for ten seconds, then connects with a new
                    // client and listener and replaces the stored socket.
                    Thread.sleep(10000);
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(MainActivity.toServerUrl("wss://pantip.com/deep/deepstream"));
                    Request request = requestBuilder.build();
                    okhttp3.WebSocketListener listener = new PushSocketListener();
                    OkHttpClient client = new OkHttpClient();
                    socket = client.newWebSocket(request, listener);
                } catch (InterruptedException e) {
                    // An interrupt during the wait skips the reconnect.
                    e.printStackTrace();
                }
            }
        }
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs once per start request on the background thread. Each run opens a new socket
            // with its own client and listener, and the stored reference is replaced.
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(MainActivity.toServerUrl("wss://pantip.com/deep/deepstream"));
            Request request = requestBuilder.build();
            okhttp3.WebSocketListener listener = new PushSocketListener();
            OkHttpClient client = new OkHttpClient();
            socket = client.newWebSocket(request, listener);
        }
    }

    /**
     * Posts a notification that opens url when tapped, with sound and vibration each controlled by
     * a setting that defaults to on.
     */
    private void showNotification(Context context, String notificationId, String title, String body, String url) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        // Notification channels exist only from Android O on. Creating a channel again with the
        // same id does not add a second one, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Pantip connector push notification",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("New comments from Pantip connector");
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent viewUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent actionIntent = PendingIntent.getActivity(context, 0, viewUrlIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.logo2);
        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        builder.setStyle(bigTextStyle);
        builder.setContentText(body);
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        builder.setContentIntent(actionIntent);

        if (MyApplication.settings.getBoolean("notification_sound", true)) {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(notificationSound);
        }

        if (MyApplication.settings.getBoolean("notification_vibrate", true)) {
            // The pattern is in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
            builder.setVibrate(new long[]{0, 100, 200, 300});
        }
        if (notificationManager != null) {
            // topic_id must parse as an int. A non-numeric id throws NumberFormatException, which
            // onMessage's JSONException catch does not cover.
            notificationManager.notify(Integer.parseInt(notificationId), builder.build());
        }
    }
}
