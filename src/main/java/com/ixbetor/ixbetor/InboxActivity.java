/*
 * Shows the logged-in user's inbox. onCreate takes USERNAME from the starting intent, shows a
 * progress dialog and starts GetMessagesTask, which posts the name to the server and parses the
 * reply into messageList. A non-empty list goes to an InboxAdapter on the RecyclerView, after
 * which a SetOpenedAction thread posts the name to the set_opened endpoint. An empty list or a
 * download error closes the dialog and finishes the screen. onCreate also cancels this app's
 * notifications.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    Activity activity;
    private ProgressDialog progDialog;
    ArrayList<Message> messageList;
    String USERNAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        USERNAME = getIntent().getStringExtra("USERNAME");
        recyclerView = findViewById(R.id.inboxRecyclerview);
        activity = this;
        // setCancelable(false) means the back key cannot close the dialog, so the empty, loaded
        // and failed outcomes of GetMessagesTask each call dismiss.
        progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
        progDialog.setCancelable(false);
        new GetMessagesTask(this).execute();

        try {
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted; a failure here is caught
            // so it cannot stop the inbox from loading.
            nm.cancelAll();
        }catch(Exception e){
            e.getMessage();
        }
    }

    /**
     * Runs on a plain thread because network calls are not allowed on the main thread; its errors
     * are caught and nothing is shown to the user either way.
     */
    class SetOpenedAction extends Thread{
        @Override
        public void run() {
            try{
                OutputStream OS;
                URL url = new URL("http://server.example/ED/set_opened.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OS = conn.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                // The form key here is userName, spelled differently from the username key that
                // GetMessagesTask sends.
                String post_data = URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                // Opening the input stream sends the request and waits for the response; the
                // collected lines are not used afterwards.
                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String line = "";
                String result = "";
                while ((line = rd.readLine()) != null) {
                    if (line.contains("null") || line.equals(null))
                        continue;
                    result += line;
                }
                rd.close();
                is.close();
                conn.disconnect();

            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    class GetMessagesTask extends AsyncTask<Void, Void, Void>{
        Activity activity;

        public GetMessagesTask(Context context){
            activity = (Activity)context;
        }

        @Override
        protected void onPreExecute() {
            // A fresh list per run, created on the UI thread before the background work fills it.
            messageList = new ArrayList<Message>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String jSon = "";
            // Locking on the activity keeps two download tasks created with this screen from
            // running the exchange at once.
            synchronized(activity) {
                try {
                    URL url = new URL("http://server.example/ED/get_messages.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");

                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        if(line.equals("null") || line.equals(null))
                            continue;
                        jSon += line;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    conn.disconnect();

//parse json to array
                    if(!jSon.equals(null) && !jSon.equals("")) {
                        JSONObject root = new JSONObject(jSon);
                        // Expects {"messages":[{...}]}; a missing key in any entry throws and
                        // sends the whole download to the error path.
                        JSONArray messages = root.getJSONArray("messages");
                        for (int j = 0; j < messages.length(); j++) {
                            Message message = new Message();
                            JSONObject child = messages.getJSONObject(j);
                            message.id = child.getString("messageId");
                            message.originator = child.getString("originator");
                            message.messageText = child.getString("messageText");
                            // opened and deleted arrive as strings; Boolean.parseBoolean gives
                            // true only for "true" in any case, so "1" or "yes" becomes false.
                            message.opened = Boolean.parseBoolean(child.getString("opened"));
                            message.deleted = Boolean.parseBoolean(child.getString("deleted"));
                            message.date_time = child.getString("date_time");
                            messageList.add(message);

                        }
                    }
                } catch (Exception e1) {
                    e1.getMessage();
                    // The error handling touches the dialog and finishes the screen, so it is
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error downloading messages", Toast.LENGTH_SHORT).show();
                            progDialog.dismiss();
                            finish();
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(isFinishing()) // the download failed and the error was shown
                return;
            try {
                if(messageList.size() == 0){
                    Toast.makeText(InboxActivity.this, "No messages in inbox.", Toast.LENGTH_SHORT).show();
                    progDialog.dismiss();
                    finish();
                }
                else {

                    // The adapter keeps this same list object, so messages it deletes are removed
                    // from messageList as well.
                    InboxAdapter adapter = new InboxAdapter(InboxActivity.this, messageList, USERNAME);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(InboxActivity.this));
                    progDialog.dismiss();
                    Toast.makeText(InboxActivity.this, "Click message text to reply", Toast.LENGTH_LONG).show();
                    // The set_opened request is sent only once at least one message has been put
                    // on screen.
                    new SetOpenedAction().start();
                }
            }catch(Exception e1){
                    e1.getMessage();
                }
        }
    }
}
