/*
 * Collects profile fields from a form, checks them, asks the user to confirm, then posts them to
 * an update endpoint on a background thread. The profile is sent with the device serial and the
 * USERNAME passed in the launching intent. The submit handler runs validateInputs, and only the
 * dialog's Yes button reaches update(). update() copies the form into String fields and then
 * starts UpdateAction, which reads only those fields off the main thread and reports back through
 * runOnUiThread. On success the screen shows a toast and finishes; on any exception it shows an
 * error toast and stays open.
 */
package com.ixbetor.ixbetor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

public class EditProfileActivity extends AppCompatActivity {
    EditText firstNameTextBox, lastNameTextBox, cityTextbox, zipTextbox, emailTextbox, password1Textbox, password2Textbox;
    Spinner ageCombobox, sexCombobox;
    Button submitButton;
    TextView firstNameLabel, lastNameLabel, emailLabel, cityLabel, zipLabel, ageLabel, passwordLabel, reEnterPasswordLabel;
    ArrayAdapter<CharSequence> ageAdapter;
    /**
     * Snapshot of the form that update() fills and UpdateAction sends; onCreate starts each as an
     * empty string.
     */
    String firstName, lastName, email, city, zip, age, username, password, password2, sex, deviceSerial, LANGUAGE;
    /**
     * Read from the launching intent's USERNAME extra and posted as the username field; it is null
     * if the extra is missing, which makes UpdateAction throw and show its error toast.
     */
    String USERNAME;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Intent i = getIntent();
        USERNAME = i.getStringExtra("USERNAME");
        firstName = ""; lastName = ""; email = ""; city = ""; zip = ""; age = ""; sex = "";
        password = ""; password2 = ""; deviceSerial = "";
        firstNameTextBox = findViewById(R.id.firstNameTextBox);
        lastNameTextBox = findViewById(R.id.lastNameTextBox);
        cityTextbox = findViewById(R.id.cityTextBox);
        zipTextbox = findViewById(R.id.zipTextBox);
        ageCombobox = findViewById(R.id.ageCombobox);
        emailTextbox = findViewById(R.id.emailTextBox);
        password1Textbox = findViewById(R.id.passwordTextBox);
        password2Textbox = findViewById(R.id.reEnterPasswordTextBox);
        firstNameLabel = findViewById(R.id.firstNameLabel);
        lastNameLabel = findViewById(R.id.lastNameLabel);
        emailLabel = findViewById(R.id.emailLabel);
        cityLabel = findViewById(R.id.cityLabel);
        zipLabel = findViewById(R.id.zipLabel);
        ageLabel = findViewById(R.id.ageLabel);
        passwordLabel = findViewById(R.id.passwordLabel);
        reEnterPasswordLabel = findViewById(R.id.reEnterPasswordLabel);
        submitButton = findViewById(R.id.submitButton);
        ageCombobox = findViewById(R.id.ageCombobox);
        // The age spinner lists the string array R.array.ages using the stock spinner item and
        // dropdown layouts; selecting index 0 means that, for a non-empty array, update() reads
        // the first age unless the user picks another.
        ageAdapter = ArrayAdapter.createFromResource(this, R.array.ages, android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageCombobox.setAdapter(ageAdapter);
        ageCombobox.setSelection(0);
    }
    /**
     * A failed check has already shown its own toast, so nothing more happens here; only when
     * every check passes does the Yes/No dialog appear, and only Yes leads to update().
     */
    public void onSubmitButtonClick(View view) {
        if (validateInputs()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // update() only starts the network thread and returns at once, so the
                            // dialog closes before the request finishes.
                            update();
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
            // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
            // it closes only through Yes or No.
            builder.setMessage("Are you sure your information is correct?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).setCancelable(false).show();
        }
    }
    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one toast for it
     * and returning false; true means every check passed. The order is postal code, first name,
     * last name, city, email, then both passwords, and the age spinner is not checked. For
     * example, first name Ann with last name O'Neil passes the first-name checks and fails with
     * "No apostrophe allowed in last name."
     */
    boolean validateInputs() {
        // The postal code must be 3 to 7 characters long, and any characters count, not only
        // digits: "AB1 2CD" has 7 and passes.
        if (zipTextbox.getText().length() > 7) {
            Toast.makeText(this, "7 digit maximum", Toast.LENGTH_LONG).show();
            return false;
        }
        // An empty postal code has length 0 and stops here with the minimum message.
        if (zipTextbox.getText().length() < 3) {
            Toast.makeText(this, "3 digit minimum", Toast.LENGTH_LONG).show();
            return false;
        }
        if (zipTextbox.getText().toString() == "") {
            Toast.makeText(this, "Please enter a postal code", Toast.LENGTH_LONG).show();
            return false;
        }
        // Only this empty-first-name message picks a language; every other toast in this method is
        // English only.
        if (firstNameTextBox.getText().toString().equals("")) {
            // LANGUAGE is never set here, so fall back to English
            if(LANGUAGE == null || LANGUAGE.equals("ENGLISH"))
                Toast.makeText(EditProfileActivity.this, "Please enter a first name.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(EditProfileActivity.this, "Escribes tu nombre por favor.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (firstNameTextBox.getText().toString() == null) {
            Toast.makeText(EditProfileActivity.this, "Please enter a first name.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Each name allows 1 to 30 characters, so a 31-character first name fails here.
        if (firstNameTextBox.getText().toString().length() > 30) {
            Toast.makeText(EditProfileActivity.this, "30 character max for first name.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (firstNameTextBox.getText().toString().contains("'")) {
            Toast.makeText(EditProfileActivity.this, "No apostrophe allowed in first name.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (lastNameTextBox.getText().toString().equals("")) {
            Toast.makeText(EditProfileActivity.this, "Please enter a last name.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (lastNameTextBox.getText().toString() == null) {
            Toast.makeText(EditProfileActivity.this, "Please enter a last name.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (lastNameTextBox.getText().toString().length() > 30) {
            Toast.makeText(EditProfileActivity.this, "30 character max for last name.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (lastNameTextBox.getText().toString().contains("'")) {
            Toast.makeText(EditProfileActivity.this, "No apostrophe allowed in last name.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (cityTextbox.getText().toString().equals("")) {
            Toast.makeText(EditProfileActivity.this, "Please enter a city.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (cityTextbox.getText().toString() == null) {
            Toast.makeText(EditProfileActivity.this, "Please enter a city.", Toast.LENGTH_LONG).show();
            return false;
        }
        // City allows up to 50 characters, more than the 30 allowed for names and passwords.
        if (cityTextbox.getText().toString().length() > 50) {
            Toast.makeText(EditProfileActivity.this, "50 character max for city.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (cityTextbox.getText().toString().contains("'")) {
            Toast.makeText(EditProfileActivity.this, "No apostrophe allowed in city", Toast.LENGTH_LONG).show();
            return false;
        }
        if (emailTextbox.getText().toString().equals("")) {
            Toast.makeText(EditProfileActivity.this, "Please enter an email.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (emailTextbox.getText().toString() == null) {
            Toast.makeText(EditProfileActivity.this, "Please enter an email.", Toast.LENGTH_LONG).show();
            return false;
        }
        // The email only has to contain a "." and an "@" somewhere, in either order: "a.b@c"
        // passes, while "ann@mail" fails at this dot check with "Invalid email."
        if (emailTextbox.getText().toString().contains(".") == false) {
            Toast.makeText(EditProfileActivity.this, "Invalid email.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (emailTextbox.getText().toString().contains("'")) {
            Toast.makeText(EditProfileActivity.this, "No apostrophe allowed in email.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (emailTextbox.getText().toString().contains("@") == false) {
            Toast.makeText(EditProfileActivity.this, "Invalid email.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password1Textbox.getText().toString().equals("")) {
            Toast.makeText(EditProfileActivity.this, "Please enter a password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password1Textbox.getText().toString() == null) {
            Toast.makeText(EditProfileActivity.this, "Please enter a password.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Each password must be 4 to 30 characters, with the apostrophe check between the two
        // length checks, so "ab'" (3 characters) reports the apostrophe, not the minimum.
        if (password1Textbox.getText().toString().length() > 30) {
            Toast.makeText(EditProfileActivity.this, "30 character max for password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password1Textbox.getText().toString().contains("'")) {
            Toast.makeText(EditProfileActivity.this, "No apostrophe allowed in password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password1Textbox.getText().toString().length() < 4) {
            Toast.makeText(EditProfileActivity.this, "4 character minimum for password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password2Textbox.getText().toString().equals("")) {
            Toast.makeText(EditProfileActivity.this, "Please enter a password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password2Textbox.getText().toString() == null) {
            Toast.makeText(EditProfileActivity.this, "Please enter a password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password2Textbox.getText().toString().length() > 30) {
            Toast.makeText(EditProfileActivity.this, "30 character max for password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password2Textbox.getText().toString().contains("'")) {
            Toast.makeText(EditProfileActivity.this, "No apostrophe allowed in password.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (password2Textbox.getText().toString().length() < 4) {
            Toast.makeText(EditProfileActivity.this, "4 character minimum for password.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Both boxes have passed the same rules before this exact, case-sensitive comparison, so
        // "Abcd" and "abcd" fail with the mismatch message.
        if (!(password2Textbox.getText().toString().equals(password1Textbox.getText().toString()))) {
            Toast.makeText(EditProfileActivity.this, "Passwords do not match.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    /**
     * Runs on the main thread. Thread.start makes these field writes visible to the new thread,
     * which never touches the widgets itself.
     */
    void update() {
        firstName = firstNameTextBox.getText().toString();
        lastName = lastNameTextBox.getText().toString();
        city = cityTextbox.getText().toString();
        zip = zipTextbox.getText().toString();
        age = ageCombobox.getSelectedItem().toString();
        email = emailTextbox.getText().toString();
        password = password1Textbox.getText().toString();
        // Build.SERIAL is the serial number the platform reports for the device; it is sent as
        // deviceSerial.
        deviceSerial = Build.SERIAL;
        new UpdateAction().start();
    }
    /**
     * Each Yes click starts a new one of these threads. It posts the snapshot as a form-encoded
     * body and reports the outcome on the UI thread.
     */
    class UpdateAction extends Thread {
        public void run() {
            try {
                URL url = new URL("http://server.example/ED/update_user.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // setDoOutput(true) must be set before getOutputStream can be used to write the
                // POST body.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Builds name=value pairs joined by "&", each URL-encoded as UTF-8. Apostrophes
                // are doubled before encoding in every value except zip and age, so a username o'x
                // is sent as o%27%27x. Spaces become "+", so the city San Jose is sent as
                // San+Jose.
                String post_data = URLEncoder.encode("firstName", "UTF-8") + "=" + URLEncoder.encode(firstName.replace("'","''"), "UTF-8")
                        + "&" + URLEncoder.encode("lastName", "UTF-8") + "=" + URLEncoder.encode(lastName.replace("'","''"), "UTF-8")
                        + "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email.replace("'","''"), "UTF-8")
                        + "&" + URLEncoder.encode("city", "UTF-8") + "=" + URLEncoder.encode(city.replace("'","''"), "UTF-8")
                        + "&" + URLEncoder.encode("zip", "UTF-8") + "=" + URLEncoder.encode(zip, "UTF-8")
                        + "&" + URLEncoder.encode("age", "UTF-8") + "=" + URLEncoder.encode(age, "UTF-8")
                        + "&" + URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'","''"), "UTF-8")
                        + "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password.replace("'","''"), "UTF-8")
                        + "&" + URLEncoder.encode("deviceSerial", "UTF-8") + "=" + URLEncoder.encode(deviceSerial.replace("'","''"), "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                // Closing the writer ends the request body; the response is asked for only after
                // that.
                bufferedWriter.close();
                outputStream.close();
                // getInputStream throws for an HTTP error status of 400 or above, so a rejected
                // request lands in the catch block and not on the success toast.
                InputStream inputStream = connection.getInputStream();
                // The reply is read to its end as ISO-8859-1 with the line breaks dropped; getting
                // through the read without an exception is what counts as success.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String result = "";
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                connection.disconnect();
                // Toasts and finish() must run on the UI thread; finish() closes this screen only
                // after a successful exchange.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(EditProfileActivity.this, "Profile Updated.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
            catch (Exception e) {
                // Any failure ends here, whether from a null USERNAME, encoding, connecting or
                // reading, and the form stays open with its values so the user can try again.
                e.getMessage();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(EditProfileActivity.this, "Error updating profile.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
