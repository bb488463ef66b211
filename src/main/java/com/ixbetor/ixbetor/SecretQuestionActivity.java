/*
 * Lets a user pick one of seven fixed secret questions and type an answer. The username, question
 * text and answer are then posted to the server, and the screen moves on to MainActivity. onCreate
 * sets all labels in code. The submit handler checks the choice and the answer, then starts
 * AddSecretQuestionTask, which shares the completed and success flags with the activity.
 * onPostExecute leaves the screen once completed is set, without looking at success.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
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

public class SecretQuestionActivity extends AppCompatActivity {

    /**
     * USERNAME comes from the intent. secretQuestion and secretAnswer are filled by the submit
     * handler just before the task reads them.
     */
    String USERNAME, secretQuestion, secretAnswer, deviceSerial;
    Button secretQuestionSubmitButton, translateButton;
    TextView secretQuestionTitle, secretAnswerTitle;
    EditText answerBox;
    /**
     * The task writes these on its worker thread or in a runnable posted to the main thread, and
     * onPostExecute reads completed.
     */
    boolean completed = false, success = false;
    RadioButton opt1, opt2, opt3, opt4, opt5, opt6, opt7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_question);

        USERNAME = getIntent().getStringExtra("USERNAME");

        secretQuestionTitle = findViewById(R.id.secretQuestionTitle);
        secretAnswerTitle = findViewById(R.id.secretAnswerTitle);
        answerBox = findViewById(R.id.secretAnswerTextBox);

        opt1 = findViewById(R.id.sQuestion1);
        opt2 = findViewById(R.id.sQuestion2);
        opt3 = findViewById(R.id.sQuestion3);
        opt4 = findViewById(R.id.sQuestion4);
        opt5 = findViewById(R.id.sQuestion5);
        opt6 = findViewById(R.id.sQuestion6);
        opt7 = findViewById(R.id.sQuestion7);

        secretQuestionSubmitButton = findViewById(R.id.secretQuestionSubmitButton);

        // Each option's text here matches the question string that the submit handler sends for
        // it.
        secretQuestionSubmitButton.setText("SUBMIT"); //default text
        secretQuestionTitle.setText("Secret Question"); //default title
        opt1.setText("City of birth");
        opt2.setText("Name of first pet");
        opt3.setText("Make of first vehicle");
        opt4.setText("Favorite food");
        opt5.setText("First name of grandmother");
        opt6.setText("Favorite sport");
        opt7.setText("Favorite color");
        secretAnswerTitle.setText("Secret Answer");
        answerBox.setHint("Enter your response");

    }

    public void onSubmitSecretQuestionButtonClick(View view) {

        // The first checked option, in order from 1 to 7, decides the question. With none checked,
        // a message is shown and nothing is sent.
        if (opt1.isChecked()) {
            secretQuestion = "City of birth";
        } else if (opt2.isChecked()) {
            secretQuestion = "Name of first pet";

        } else if (opt3.isChecked()) {
            secretQuestion = "Make of first vehicle";

        } else if (opt4.isChecked()) {
            secretQuestion = "Favorite food";

        } else if (opt5.isChecked()) {
            secretQuestion = "First name of grandmother";

        } else if (opt6.isChecked()) {
            secretQuestion = "Favorite sport";

        } else if (opt7.isChecked()) {
            secretQuestion = "Favorite color";
        } else {
            Toast.makeText(SecretQuestionActivity.this, "Select a secret question from the choices listed", Toast.LENGTH_LONG).show();
            return;
        }

        // An empty answer is refused with a message. Any other text, spaces included, is sent
        // exactly as typed.
        secretAnswer = answerBox.getText().toString();

        if (!secretAnswer.equals(null) && !secretAnswer.equals("")) {

            new AddSecretQuestionTask(SecretQuestionActivity.this).execute();

            // The button is disabled once the upload starts and is never re-enabled here, so a
            // second tap cannot start a second upload.
            secretQuestionSubmitButton.setEnabled(false);

        } else {
            Toast.makeText(this, "Please enter an answer to your secret question", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the chosen question and answer. It holds the launching activity so it can lock on it
     * and post work to the UI.
     */
    class AddSecretQuestionTask extends AsyncTask<Void, Void, Void> {

        Activity activity;

        public AddSecretQuestionTask(Context context) {
            this.activity = (Activity) context;
        }

        @Override
        protected void onPreExecute() {
            // success is reset for each run, but completed is not, so once set it stays set.
            success = false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The upload holds the activity's monitor, so two of these tasks would upload one
            // after the other.
            synchronized (activity) {

                try {

                    HttpURLConnection httpURLConnection;
                    URL url = new URL("http://api.example/ED/add_secret_question.php");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    // The question is sent as its display text rather than as an option index.
                    String post_data = URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8") + "&" +
                            URLEncoder.encode("secretQuestion", "UTF-8") + "=" + URLEncoder.encode(secretQuestion, "UTF-8") + "&" +
                            URLEncoder.encode("secretAnswer", "UTF-8") + "=" + URLEncoder.encode(secretAnswer, "UTF-8");

                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                    String line = "";
                    String result = "";
                    while ((line = bufferedReader.readLine()) != null) {

                        if (!line.equals(null)) {
                            result += line;
                        }
                    }

                    bufferedReader.close();
                    inputStream.close();
                    httpURLConnection.disconnect();

                    // Both flags are set once the reply has been read, whatever the reply
                    // contains.
                    completed = true;
                    success = true;

                } catch (final Exception err) {
                    err.getMessage();
                    // On failure, the message and the flags are handled on the main thread, and
                    // completed still becomes true.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SecretQuestionActivity.this, "Error uploading secret question and answer", Toast.LENGTH_SHORT).show();
                            completed = true;
                            success = false;
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Only completed is checked. When it is true, MainActivity opens with USERNAME and
            // this screen finishes, so Back does not return here.
            if (completed) {
                Intent intent = new Intent(SecretQuestionActivity.this, MainActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                startActivity(intent);
                finish();
            }
        }
    }
}
