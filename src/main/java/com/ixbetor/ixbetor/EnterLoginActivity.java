/*
 * Login screen that checks both boxes are filled, then runs a LoginTask. The task posts the
 * username and password to a query endpoint, reads back a JSON user record, and compares its
 * username and password with the typed ones. A match opens MainActivity with the USERNAME extra,
 * starts TrackLoginAction to post the username and a timestamp, and finishes this screen; anything
 * else shows "Invalid login information". The fields loginName and password are set on the UI
 * thread before the task starts and are read by both background workers. The STARTUP extra decides
 * in onResume whether the logged-out message appears.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterLoginActivity extends Activity {
    EditText loginNameTextBox, passwordTextBox;
    TextView loginNameLabel, loginPasswordLabel;
    Button loginSubmitButton, forgotPasswordButton;
    public static boolean success;
    /**
     * loginName and password hold the values read at the last login click; they are cleared after
     * a failed attempt.
     */
    String loginName, password, USERNAME = "";
    boolean userExists, passwordMatch;
    Activity activity;
    private ProgressDialog progDialog;
    /**
     * Read from the launching intent; only the value "startup" stops onResume from showing the
     * logged-out message.
     */
    String STARTUP = "";
    Button translateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_login);

        Intent i = getIntent();
        STARTUP = i.getStringExtra("STARTUP");

        loginSubmitButton = findViewById(R.id.loginSubmitButton);
        forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        loginNameTextBox = findViewById(R.id.loginNameTextBox);
        passwordTextBox = findViewById(R.id.loginPasswordTextBox);
        loginNameLabel = findViewById(R.id.loginNameLabel);
        loginPasswordLabel = findViewById(R.id.loginPasswordLabel);

        loginNameTextBox.setMaxLines(1);
        passwordTextBox.setMaxLines(1);

        // While a box has focus its label is tinted colorPrimaryDark, and when the box loses focus
        // the label goes back to black.
        loginNameTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    loginNameLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }
                else{
                    loginNameLabel.setTextColor(Color.BLACK);
                }
            }
        });
        passwordTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    loginPasswordLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }
                else{
                    loginPasswordLabel.setTextColor(Color.BLACK);
                }
            }
        });
    }

    public void forgotPasswordButtonClick(View view) {
        Intent i = new Intent(EnterLoginActivity.this, ForgotPasswordActivity.class);
        startActivity(i);
    }

    /**
     * super.onResume() runs first inside the try. Any STARTUP other than "startup" shows "You are
     * logged out." and empties both boxes. A null STARTUP, from a missing extra, throws at equals;
     * the exception is caught, no message appears and the boxes keep their text.
     */
    protected void onResume() {
        loginSubmitButton.setEnabled(true);
        try {
            super.onResume();
            if (!STARTUP.equals("startup")) {
                Toast.makeText(EnterLoginActivity.this, "You are logged out.", Toast.LENGTH_LONG).show();
                loginNameTextBox.setText("");
                passwordTextBox.setText("");
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void onLoginClick(View view) {
        activity = this;
        // The progress dialog appears before validation, so each early return below must dismiss
        // it; setCancelable(false) means only code can close it.
        progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
        progDialog.setCancelable(false);

        loginName = loginNameTextBox.getText().toString();
        password = passwordTextBox.getText().toString();
        // An empty username or password stops here with a short toast, and no request is sent.
        if (loginName.equals(null) || loginName.equals("")) {
            Toast.makeText(EnterLoginActivity.this, "Please input username", Toast.LENGTH_SHORT).show();
            progDialog.dismiss();
            return;
        }
        if (password.equals(null) || password.equals("")) {
            Toast.makeText(EnterLoginActivity.this, "Please input password", Toast.LENGTH_SHORT).show();
            progDialog.dismiss();
            return;
        }
        // The request runs off the UI thread, and the dialog stays up until onPostExecute handles
        // the result.
        new LoginTask(EnterLoginActivity.this).execute();

    }

    /**
     * Thread started after a match that posts the logged-in username and a local timestamp in
     * yyyy.MM.dd.HH.mm.ss form, using the 24-hour clock and the device time zone. Any exception is
     * caught and ignored, and nothing is shown to the user.
     */
    class TrackLoginAction extends Thread {
        public void run() {
            Date dateStr = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            String timeStamp = sdf.format(dateStr);
            try {
                URL url = new URL("http://server.example/ED/track_login.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // loginName still holds the name that just matched, because it is cleared only on
                // failure. Apostrophes are doubled and each part is URL-encoded, so o'x is sent as
                // o%27%27x.
                String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(loginName.replace("'","''"), "UTF-8")
                        + "&" + URLEncoder.encode("timeStamp", "UTF-8") + "=" + URLEncoder.encode(timeStamp.replace("'","''"), "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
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
            }
            catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * uName and pWord hold the username and password returned by the server. onPreExecute resets
     * them to empty, so a failed or partial reply can never match, since onLoginClick already
     * rejected empty input.
     */
    class LoginTask extends AsyncTask<Void, Void, Void> {
        String uName, pWord;
        Activity activity;
        public LoginTask(Context ctx) {
            activity = (Activity) ctx;
        }
        @Override
        protected void onPreExecute() {
            pWord = ""; uName = "";
        }
        @Override
        protected Void doInBackground(Void... params) {
            synchronized(this) {
                try {
                    URL url = new URL("http://server.example/ED/query_user.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // Uses the same form encoding as the other requests: apostrophes doubled, then
                    // URL-encoded as UTF-8.
                    String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(loginName.replace("'", "''"), "UTF-8")
                            + "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password.replace("'","''"), "UTF-8");
                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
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
                    // Expects a body such as {"user":[{"username":...,"password":...}]} and uses
                    // only the first element. An empty array or a missing key throws; because
                    // uName is assigned before pWord, a reply without a password key leaves pWord
                    // empty.
                    JSONObject root = new JSONObject(result);
                    JSONArray jsonArray = root.getJSONArray("user");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    uName = jsonObject.getString("username");
                    pWord = jsonObject.getString("password");
                }
                catch (Exception e) {
                    // Network, HTTP-status and JSON errors all end here, and the empty values left
                    // behind make onPostExecute reject the login.
                    e.getMessage();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try {
                // Runs on the UI thread. Both values must equal the typed ones exactly, case
                // included, so typing Ann against a returned ann fails.
                if (uName.equals(loginName) && pWord.equals(password)) {
                    Intent i = new Intent(EnterLoginActivity.this,
                            MainActivity.class);
                    i.putExtra("USERNAME", uName);
                    EnterLoginActivity.this.STARTUP = "";
                    startActivity(i);
                    // TrackLoginAction runs on its own thread, so recording the login does not
                    // hold up dismissing the dialog or finish().
                    new TrackLoginAction().start();
                    progDialog.dismiss();
                    finish();
                } else {
                    // Clearing these fields leaves the text boxes as they are; the next click
                    // reads them again.
                    password = "";
                    loginName = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(EnterLoginActivity.this,
                                    "Invalid login information", Toast.LENGTH_LONG);
                            toast.show();
                            progDialog.dismiss();
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception thrown in the branches above ends with the same invalid-login
                // message.
                password = "";
                loginName = "";
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(EnterLoginActivity.this,
                                "Invalid login information", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
    }
}
