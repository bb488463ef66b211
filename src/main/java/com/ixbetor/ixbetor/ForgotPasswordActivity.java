/*
 * Recovers a forgotten password in two steps. A search posts the typed username to the server
 * through GetAccountInfoTask, fills accountInfo from the JSON reply and shows the stored secret
 * question. A submit then compares the typed answer with the stored one and, on a match, starts
 * SendEmailTask and closes the screen. The userFound flag links the steps: every new search clears
 * it and only a complete parse sets it, so a submit before a successful search just shows a
 * prompt.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity{

    TextView enterUserNameLabel;
    EditText enterUserNameTextBox;
    TextView secretQuestionLabel;
    EditText secretAnswerText;
    Button searchButton;
    AccountInfo accountInfo;
    boolean completed;
    private String USERNAME;
    private boolean userFound = false;
    String EMAIL;
    private boolean attemptFailed = false;
    Button submitButton;
    TextView secretQuestionTextView;
    TextView secretAnswerLabel;
    private String partialPassword;

//get user's password from db and send it to them by email

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        completed = false;
        USERNAME = "";
        searchButton = findViewById(R.id.userSearchButton);
        enterUserNameTextBox = findViewById(R.id.enterUserNameTextBox);
        enterUserNameLabel = findViewById(R.id.enterUserNameLabel);
        secretAnswerText = findViewById(R.id.secretAnswerText);
        secretQuestionTextView = findViewById(R.id.secretQuestionText);
        secretAnswerLabel = findViewById(R.id.secretAnswerLabel);
        submitButton = findViewById(R.id.submitSecretAnswerButton);
        secretQuestionLabel = findViewById(R.id.secretQuestionLabel);
    }

    /**
     * The answer must equal the secretAnswer from the last successful search exactly, case and
     * spaces included, so "Blue" does not match "blue" or "Blue ".
     */
    public void onSubmitSecretAnswerForPassword(View v) {
        if(userFound == true) {
            // accountInfo is read here only when userFound is true, and that flag is set only
            // after every field, secretAnswer included, was parsed.
            if (secretAnswerText.getText().toString().equals(accountInfo.secretAnswer)) {
                Toast.makeText(this, "Your password is being emailed to: " + accountInfo.email.toString(), Toast.LENGTH_LONG).show();
//send email
                new SendEmailTask().execute();
                // The email task already runs on its own thread, so closing the screen here does
                // not wait for the send to finish.
                this.finish();
            } else {
                Toast.makeText(this, "Incorrect response. Try again.", Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, "Locate user first", Toast.LENGTH_SHORT).show();

    }


    /**
     * Hides the soft keyboard, then either prompts for a username when the box is empty or starts
     * the lookup; an empty name never reaches the server.
     */
    public void onUserSearchButtonClick(View v){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // getCurrentFocus is null when no view has focus, so the check keeps getWindowToken from
        // being called on null.
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                        getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        USERNAME = enterUserNameTextBox.getText().toString();
        // Clearing the flag before the lookup stops an answer meant for a previous user from being
        // accepted while the new search is pending or after it fails.
        userFound = false;
        if(USERNAME.equals("")){
            Toast.makeText(this, "Enter your username", Toast.LENGTH_SHORT).show();
        }
        else {
            new GetAccountInfoTask(this).execute();
        }
    }

    /**
     * Mails the loaded account's password to the loaded email address off the main thread; any
     * exception is reported by a toast posted back to the UI thread, because doInBackground cannot
     * touch views.
     */
    class SendEmailTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // System.getProperty returns the second argument when mail.smtp.password is not
                // set.
                GMailSender sender = new GMailSender("sender@mail.example", System.getProperty("mail.smtp.password", "YOUR_EMAIL_PASSWORD"));
                sender.sendMail(
                        "Easy Date Password Reminder",
                        "Your password is: " + accountInfo.password,
                        "sender@mail.example",
                        accountInfo.email);
            } catch (Exception e) {
                e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgotPasswordActivity.this, "Error sending email", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * One lookup per search: onPreExecute gives a fresh AccountInfo, doInBackground posts the name
     * and parses the reply, and onPostExecute, back on the UI thread, shows the secret question if
     * the parse completed.
     */
    class GetAccountInfoTask extends AsyncTask<Void, Void, Void>{
        Activity activity;

        public GetAccountInfoTask(Context context){
            // The context must be an Activity, since the failure path posts its toast through
            // runOnUiThread.
            activity = (Activity)context;
            userFound = false;
        }

        @Override
        protected void onPreExecute() {
            accountInfo = null;
            // A new object per search means fields from an earlier user are not kept when this
            // lookup fails partway.
            accountInfo = new AccountInfo();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            String jSon = "";
            // Locking on the activity means two lookup tasks created with the same screen cannot
            // run this network exchange at the same time.
            synchronized(activity) {
                try {
                    URL url = new URL("http://server.example/ED/get_account_info.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // Sent form-encoded as username=<name>; URLEncoder escapes spaces and '&', so
                    // "a b" goes out as username=a+b.
                    String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");

                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines that are exactly the text null are dropped; a reply made only of
                        // such lines leaves jSon empty, the JSONObject constructor then throws,
                        // and the search ends as user not found.
                        if(line.equals("null") || line.equals(null))
                            continue;
                        jSon += line;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    conn.disconnect();

//parse json to array
                    JSONObject root = new JSONObject(jSon);
                    // Expects {"info":[{...}]} and reads only the first entry; an empty array or
                    // any missing key throws and is handled as user not found.
                    JSONArray info = root.getJSONArray("info");
                    JSONObject child = info.getJSONObject(0);
                    accountInfo.firstName = child.getString("firstName");
                    accountInfo.lastName = child.getString("lastName");
                    accountInfo.email = child.getString("email");
                    accountInfo.city = child.getString("city");
                    accountInfo.age = child.getString("age");
                    accountInfo.sex = child.getString("sex");
                    accountInfo.username = child.getString("username");
                    accountInfo.password = child.getString("password");
                    accountInfo.secretQuestion = child.getString("secretQuestion");
                    accountInfo.secretAnswer = child.getString("secretAnswer");
                    accountInfo.about = child.getString("about");
                    // Set last, so it becomes true only when every getString above succeeded.
                    userFound = true;
                } catch (Exception e1) {
                    e1.getMessage();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "User not found", Toast.LENGTH_SHORT).show();
                            userFound = false;
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is shown here on failure, because the not-found toast was already posted
            // from the background thread.
            if(userFound == true){
//display their secret question
                secretQuestionTextView.setText(accountInfo.secretQuestion.toString());
                Toast.makeText(activity, "User found", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
