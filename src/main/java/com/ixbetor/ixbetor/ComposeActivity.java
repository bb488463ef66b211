/*
 * Lets a user write one message to a recipient and post it to the server: the sender and recipient
 * usernames come from the launching intent, onSendButtonClick rejects blank text and starts
 * SendMessageTask, and the task posts the form in the background. The task and the activity share
 * the success flag and the send button: the button stays disabled while a send is in flight, and
 * afterwards the screen either closes or re-enables it.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class ComposeActivity extends Activity {

    String USERNAME, RECIPIENT, messageText;
    TextView recipientTextview;
    EditText messageTextBox;
    Button sendButton;
    /**
     * Written by the task's background step and read in onPostExecute; the AsyncTask ordering
     * makes the write visible before the read.
     */
    boolean success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);
        USERNAME = getIntent().getStringExtra("USERNAME");
        RECIPIENT = getIntent().getStringExtra("RECIPIENT");
        recipientTextview = findViewById(R.id.recipientTextview);
        messageTextBox = findViewById(R.id.messageTextBox);
        sendButton = findViewById(R.id.sendButton);
        recipientTextview.setText("To: " + RECIPIENT);
    }

    public void onSendButtonClick(View view) {
        messageText = messageTextBox.getText().toString();
        // Trimming makes whitespace-only text count as empty, but the untrimmed text is what gets
        // sent.
        if (messageText.trim().equals("")) {
            Toast.makeText(ComposeActivity.this, "Please enter a message.", Toast.LENGTH_LONG).show();
            return;
        }
        // Disabling the button before executing keeps a second tap from starting another send;
        // only the failure path turns it back on.
        sendButton.setEnabled(false);
        new SendMessageTask().execute();
    }

    /**
     * Posts the form on a background thread and reports on the main thread; any exception in the
     * background leaves success false.
     */
    class SendMessageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Reset on every run so a failed send after an earlier success is reported as a
            // failure.
            success = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL("http://server.example/ED/send_message.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // A URL-encoded form body with fields originator, recipient and messageText, e.g.
                // "originator=a&recipient=b&messageText=hi+there".
                String post_data = URLEncoder.encode("originator", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8")
                        + "&" + URLEncoder.encode("recipient", "UTF-8") + "=" + URLEncoder.encode(RECIPIENT, "UTF-8")
                        + "&" + URLEncoder.encode("messageText", "UTF-8") + "=" + URLEncoder.encode(messageText, "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // HttpURLConnection.getInputStream throws for error statuses such as 404 or 500,
                // so those land in the catch and count as a failed send.
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String result = "";
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                connection.disconnect();
                // Set only after the whole response has been read, so a failure anywhere above
                // leaves it false.
                success = true;
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (success) {
                Toast.makeText(ComposeActivity.this, "Message sent.", Toast.LENGTH_LONG).show();
                // On success the activity closes itself, returning to the screen that opened it.
                finish();
            } else {
                Toast.makeText(ComposeActivity.this, "Error sending message", Toast.LENGTH_LONG).show();
                sendButton.setEnabled(true);
            }
        }
    }
}
