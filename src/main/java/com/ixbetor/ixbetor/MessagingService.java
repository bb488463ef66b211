/*
 * Runs in the background, polling the server for a user's messages and posting one notification
 * when any is unopened. onStartCommand records the username, saving it to shared preferences so
 * that a sticky restart with a null intent can recover it, and starts a single loop on a
 * main-thread Handler that runs checkMessages every 30 seconds. Each run starts a
 * CheckMessagesAction thread for the network call, and that thread posts showNotification back
 * through the same handler. onDestroy removes the pending loop and sends a broadcast to
 * RestartMessageServiceReceiver.
 */
package com.ixbetor.ixbetor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingService extends Service {

    static final String CHANNEL_ID = "messages";
    static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between checks, i.e. 30 seconds.
     */
    static final long CHECK_INTERVAL = 30000;

    String USERNAME;
    Handler handler;

    /**
     * Reads USERNAME on every run, so a later start with a new username takes effect on the next
     * check without restarting the loop.
     */
    Runnable checkMessages = new Runnable() {
        @Override
        public void run() {
            new CheckMessagesAction(USERNAME).start();
            // Re-posting itself is what keeps the loop going; removing this callback in onDestroy
            // stops it.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("MessagingService", Context.MODE_PRIVATE);
        // An intent without a USERNAME extra, or the null intent of a sticky restart, falls back
        // to the saved name, which is null if none was ever stored.
        if (intent != null && intent.getStringExtra("USERNAME") != null) {
            USERNAME = intent.getStringExtra("USERNAME");
            prefs.edit().putString("USERNAME", USERNAME).apply();
        } else {
            USERNAME = prefs.getString("USERNAME", null);
        }
        // The null check makes later start commands only update USERNAME; without it each start
        // would add another polling loop.
        if (handler == null) {
            // Created inside onStartCommand, which runs on the main thread, so the handler posts
            // to the main looper.
            handler = new Handler();
            handler.post(checkMessages);
        }
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // handler is null if the service is destroyed before any start command.
            handler.removeCallbacks(checkMessages);
        }
        sendBroadcast(new Intent(this, RestartMessageServiceReceiver.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void showNotification(String username) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; creating one with an existing id again leaves
            // it in place.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, InboxActivity.class);
        intent.putExtra("USERNAME", username);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // tapping opens the inbox for the latest username.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("New message")
                .setContentText("You have a new message.")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The fixed NOTIFICATION_ID makes each new notification replace the previous one rather
        // than stack.
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Does the network check off the main thread; the username is captured when the thread is
     * built, so a later change does not affect a check already started.
     */
    class CheckMessagesAction extends Thread {
        String username;

        public CheckMessagesAction(String aUsername) {
            username = aUsername;
        }

        @Override
        public void run() {
            // Without a username there is nothing to ask for, so the check ends before any
            // request.
            if (username == null) {
                return;
            }
            try {
                URL url = new URL("http://server.example/ED/get_messages.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The form body is a single field, e.g. "username=alice".
                String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String jSon = "";
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    jSon += line;
                }
                bufferedReader.close();
                inputStream.close();
                conn.disconnect();

                // Expects an object whose "messages" array holds entries with an "opened" value; a
                // missing key or invalid JSON throws into the catch and no notification is shown.
                JSONArray messages = new JSONObject(jSon).getJSONArray("messages");
                for (int j = 0; j < messages.length(); j++) {
                    // Boolean.parseBoolean is true only for "true" in any letter case, so any
                    // other value, including "1", counts as unopened; the loop stops at the first
                    // one, giving at most one notification per check.
                    if (!Boolean.parseBoolean(messages.getJSONObject(j).getString("opened"))) {
                        // showNotification is posted to the main handler rather than called from
                        // this background thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showNotification(username);
                            }
                        });
                        return;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
