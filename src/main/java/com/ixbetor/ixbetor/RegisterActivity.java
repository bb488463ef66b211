/*
 * Collects a new user's registration details, checks them on the device, asks the user to confirm,
 * then registers them with a web backend through three form-encoded HTTP POSTs. A submit tap runs
 * validateInputs. On confirmation a blocking progress dialog appears, and register copies every
 * widget value into the activity's string fields, which the background task and threads read
 * later. CheckUserNameTask asks the server whether the username exists, and only an empty answer
 * starts RegisterAction and RegisterForImagesAction together. A successful RegisterAction opens
 * SecretQuestionActivity with the username and closes this screen, while a failed username check
 * or a failed account creation dismisses the dialog and shows a toast.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Null until the user first confirms. It is dismissed by onPause, by the username-check
     * outcomes other than an empty answer, and by a failed account creation. On success, finish()
     * leads to onPause, which dismisses it.
     */
    private ProgressDialog progDialog;
    /**
     * Assigned inside the confirmation listener, where `this` would refer to the listener rather
     * than the activity.
     */
    Activity activity;

    ArrayAdapter<CharSequence> sexAdapter;
    Spinner sexCombobox;

    ArrayAdapter<CharSequence> ageAdapter;
    Spinner ageCombobox;

    EditText firstNameTextBox;
    EditText lastNameTextBox;
    EditText cityTextbox;
    EditText zipTextBox;
    EditText emailTextbox;
    EditText password1Textbox;
    EditText password2Textbox;
    EditText usernameTextbox;

    TextView firstNameLabel;
    TextView lastNameLabel;
    TextView emailLabel;
    TextView cityLabel;
    TextView zipLabel;
    TextView ageLabel;
    TextView sexLabel;
    TextView usernameLabel;
    TextView passwordLabel;
    TextView reEnterPasswordLabel;

    Button submitButton;

    /**
     * These fields are a snapshot of the form taken by register() on the UI thread.
     * CheckUserNameTask and the two worker threads read them later, so they must be filled before
     * the task starts.
     */
    String city;
    String lastName;
    String firstName;
    String zip;
    String age;
    String sex;
    String email;
    String username;
    /**
     * Filled from the username box in register(). All three requests and the extra passed to
     * SecretQuestionActivity read this field.
     */
    String USERNAME;
    String password;
    String password2;
    String deviceSerial;


    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;


    LocationManager locationManager ;
    String provider ;



    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_register );

        locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Passing false lets getBestProvider consider every provider, including disabled ones, and
        // the empty Criteria sets no requirements.
        provider = locationManager.getBestProvider( new Criteria(), false );



        firstNameLabel =  findViewById( R.id.firstNameLabel );
        lastNameLabel =  findViewById( R.id.lastNameLabel );
        emailLabel =  findViewById( R.id.emailLabel );
        cityLabel =  findViewById( R.id.cityLabel );
        zipLabel =  findViewById( R.id.zipLabel );
        ageLabel =  findViewById( R.id.ageLabel );
        sexLabel =  findViewById( R.id.sexLabel );
        usernameLabel =  findViewById( R.id.usernameLabel );
        passwordLabel =  findViewById( R.id.passwordLabel );
        reEnterPasswordLabel =  findViewById( R.id.reEnterPasswordLabel );

        submitButton = findViewById( R.id.submitButton );

        city = "";
        lastName = "";
        firstName = "";
        USERNAME  = "";
        deviceSerial = "";
        password2 = "";
        password = "";
        username ="";
        email ="";
        age ="";
        sex ="";

        firstNameTextBox = findViewById( R.id.firstNameTextBox );
        lastNameTextBox = findViewById( R.id.lastNameTextBox );
        cityTextbox = findViewById( R.id.cityTextBox );
        zipTextBox = findViewById( R.id.zipTextBox );
        sexCombobox = findViewById( R.id.sexCombobox );
        ageCombobox = findViewById( R.id.ageCombobox );
        emailTextbox = findViewById( R.id.emailTextBox );
        usernameTextbox = findViewById( R.id.userNameTextBox );
        password1Textbox = findViewById( R.id.passwordTextBox );
        password2Textbox = findViewById( R.id.reEnterPasswordTextBox );
        // Prefills four boxes from the launching intent's NAME, EMAIL, CITY and ZIP extras; last
        // name, username and both passwords are not prefilled here.
        firstNameTextBox.setText( getIntent().getStringExtra( "NAME" ) );
        emailTextbox.setText( getIntent().getStringExtra( "EMAIL" ) );
        cityTextbox.setText( getIntent().getStringExtra( "CITY" ) );
        zipTextBox.setText( getIntent().getStringExtra( "ZIP" ) );

        firstNameLabel.setText("First Name: ");
        lastNameLabel.setText("Last Name: ");
        emailLabel.setText("Email: ");
        cityLabel.setText( "City: " );
        ageLabel.setText( "Age: " );
        sexLabel.setText("Sex: ");
        zipLabel.setText( "Postal Code: " );
        usernameLabel.setText("Username: ");
        passwordLabel.setText("Password: ");
        password1Textbox.setHint( "alpha-num. no spaces" );
        reEnterPasswordLabel.setText("Password ");
        password2Textbox.setHint("Enter same password");
        submitButton.setText("SUBMIT");



        // Both spinners get their adapters from string-array resources and start on the first
        // entry of their array.
        ageCombobox = findViewById( R.id.ageCombobox );
        ageAdapter  = ArrayAdapter.createFromResource( this, R.array.ages, android.R.layout.simple_spinner_item );
        ageAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        ageCombobox.setAdapter( ageAdapter );
        ageCombobox.setSelection( 0 );


        sexCombobox = findViewById( R.id.sexCombobox );
        sexAdapter  = ArrayAdapter.createFromResource( this, R.array.sex, android.R.layout.simple_spinner_item );
        sexAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        sexCombobox.setAdapter( sexAdapter );
        sexCombobox.setSelection( 0 );


        // The listener ignores selection events; register() reads the chosen item directly with
        // getSelectedItem().
        sexCombobox.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {}

                    @Override
                    public void onNothingSelected( AdapterView<?> parent ) {}
                }
        );





    }



    @Override
    public void onPause() {
        // progDialog is null until the first confirmation, hence the check. Dismissing here
        // removes the dialog whenever the screen leaves the foreground, including after finish(),
        // while a request still in flight keeps running.
        if( progDialog != null ) {
            progDialog.dismiss();
        }
        super.onPause();
    }



    /**
     * When a check fails, validateInputs has already shown its toast and nothing else happens.
     * Otherwise a confirmation dialog opens; it cannot be cancelled by Back or an outside tap, so
     * only Yes or No closes it.
     */
    public void onSubmitButtonClick( View v ) {
        boolean valid = validateInputs();
        if( valid ) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();

                            activity = RegisterActivity.this;
                            // The non-cancelable progress dialog blocks further taps until a
                            // result handler or onPause dismisses it.
                            progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
                            progDialog.setCancelable(false);
                            // register() must run after progDialog is assigned, because the task's
                            // result handlers dismiss it.
                            register();

                            break;


                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( "Are you sure your information is correct?" ).setPositiveButton( "Yes", dialogClickListener )
                    .setNegativeButton( "No", dialogClickListener ).setCancelable( false ).show();
        }

    }








    /**
     * Runs the checks in a fixed order and returns false at the first failure, so one submit shows
     * exactly one toast naming the first bad field. The order is postal code, first name, last
     * name, city, email, both passwords, then username, and true means every check passed.
     */
    boolean validateInputs() {


        // Length is counted in characters of any kind, not only digits, so any text of 3 to 7
        // characters passes. For example "1234" is accepted while "12" and "12345678" are
        // rejected, and an empty box already fails the 3-character minimum.
        if( zipTextBox.getText().length() > 7 ) {
            Toast.makeText( this, "7 digit maximum", Toast.LENGTH_LONG ).show();
            return false;
        }

        if( zipTextBox.getText().length() < 3 ) {
            Toast.makeText( this, "3 digit minimum", Toast.LENGTH_LONG ).show();
            return false;
        }

        if( zipTextBox.getText().toString() == "" ) {
            Toast.makeText( this, "Please enter a postal code", Toast.LENGTH_LONG ).show();
            return false;
        }




        // First and last name must each be non-empty, at most 30 characters and free of
        // apostrophes, so "O'Neil" is rejected.
        if( firstNameTextBox.getText().toString().equals( "" )   ) {
            Toast.makeText( this, "Please enter a first name.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( firstNameTextBox.getText().toString() == null ) {
            Toast.makeText( this, "Please enter a first name.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( firstNameTextBox.getText().toString().length() >30 ) {
            Toast.makeText( this, "30 character max for first name.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( firstNameTextBox.getText().toString().contains( "'" )  ) {
            Toast.makeText( this, "No apostrophe allowed in first name.", Toast.LENGTH_LONG ).show();
            return false;
        }



        if( lastNameTextBox.getText().toString().equals( "" ) ) {
            Toast.makeText( this, "Please enter a last name.", Toast.LENGTH_LONG ).show();
            return false;
        }



        if( lastNameTextBox.getText().toString() == null ) {
            Toast.makeText( this, "Please enter a last name.", Toast.LENGTH_LONG ).show();
            return false;
        }




        if( lastNameTextBox.getText().toString().length() > 30 ) {
            Toast.makeText( this, "30 character max for last name.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( lastNameTextBox.getText().toString().contains( "'" )  ) {
            Toast.makeText( this, "No apostrophe allowed in last name.", Toast.LENGTH_LONG ).show();
            return false;
        }



        // City follows the same rules as the names but allows up to 50 characters.
        if( cityTextbox.getText().toString().equals(""))  {
            Toast.makeText( this, "Please enter a city.", Toast.LENGTH_LONG ).show();
            return false;
        }



        if( cityTextbox.getText().toString() == null ) {
            Toast.makeText( this, "Please enter a city.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( cityTextbox.getText().toString().length() > 50 ) {
            Toast.makeText( this, "50 character max for city.", Toast.LENGTH_LONG ).show();
            return false;
        }

        if( cityTextbox.getText().toString().contains( "'" )  ) {
            Toast.makeText( this, "No apostrophe allowed in city", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( emailTextbox.getText().toString().equals(""))   {
            Toast.makeText( this, "Please enter an email.", Toast.LENGTH_LONG  ).show();
            return false;
        }


        if( emailTextbox.getText().toString() == null ) {
            Toast.makeText( this, "Please enter an email.", Toast.LENGTH_LONG ).show();
            return false;
        }


        // The email needs only a dot and an @ somewhere, in any order, and no apostrophe. "a.b@c"
        // passes, while "a@b" fails the dot test and "a.b" fails the @ test, both with the same
        // message.
        if( !emailTextbox.getText().toString().contains( "." ) ) {
            Toast.makeText( this, "Invalid email.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( emailTextbox.getText().toString().contains( "'" )  ) {
            Toast.makeText( this, "No apostrophe allowed in email.", Toast.LENGTH_LONG ).show();
            return false;
        }

        if( !emailTextbox.getText().toString().contains( "@" ) ) {
            Toast.makeText( this, "Invalid email.", Toast.LENGTH_LONG ).show();
            return false;
        }



        // The first password must be 4 to 30 characters with no apostrophe. The emptiness test
        // runs first, so a blank box gets its own message rather than the minimum-length one.
        if( password1Textbox.getText().toString().equals(""))  {
            Toast.makeText( this, "Please enter a password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password1Textbox.getText().toString() == null ) {
            Toast.makeText( this, "Please enter a password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password1Textbox.getText().toString().length() > 30 ) {
            Toast.makeText( this, "30 character max for password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password1Textbox.getText().toString().contains( "'" )  ) {
            Toast.makeText( this, "No apostrophe allowed in password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password1Textbox.getText().toString().length() < 4 ) {
            Toast.makeText( this, "4 character minimum for password.", Toast.LENGTH_LONG ).show();
            return false;
        }        if( password2Textbox.getText().toString().equals(""))  {
            Toast.makeText( this, "Please enter a password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password2Textbox.getText().toString() == null ) {
            Toast.makeText( this, "Please enter a password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password2Textbox.getText().toString().length() > 30 ) {
            Toast.makeText( this, "30 character max for password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password2Textbox.getText().toString().contains( "'" )  ) {
            Toast.makeText( this, "No apostrophe allowed in password.", Toast.LENGTH_LONG ).show();
            return false;
        }


        if( password2Textbox.getText().toString().length() < 4 ) {
            Toast.makeText( this, "4 character minimum for password.", Toast.LENGTH_LONG ).show();
            return false;
        }

        // The second box has already passed the same length and apostrophe rules, so a short
        // re-entry reports those rules rather than a mismatch. The comparison is exact and
        // case-sensitive, so "abcd" and "ABCD" do not match.
        if( !password2Textbox.getText().toString().equals( password1Textbox.getText().toString() ) ) {
            Toast.makeText( this, "Passwords do not match.", Toast.LENGTH_LONG  ).show();
            return false;
        }




        // The username must be 4 to 30 characters with no apostrophe, '#' or space. These branches
        // also dismiss progDialog when one has been created.
        if( usernameTextbox.getText().toString().equals(""))  {
            Toast.makeText( this, "Please enter a username.", Toast.LENGTH_LONG ).show();
            if( progDialog != null ) progDialog.dismiss();
            return false;
        }


        if( usernameTextbox.getText().toString() == null ) {
            Toast.makeText( this, "Please enter a username.", Toast.LENGTH_LONG ).show();
            if( progDialog != null ) progDialog.dismiss();
            return false;
        }


        if( usernameTextbox.getText().toString().length() > 30 ) {
            Toast.makeText( this, "30 character max for username.", Toast.LENGTH_LONG ).show();
            if( progDialog != null ) progDialog.dismiss();
            return false;
        }


        if( usernameTextbox.getText().toString().contains( "'" )  ) {
            Toast.makeText( this, "No apostrophe allowed in username.", Toast.LENGTH_LONG ).show();
            if( progDialog != null ) progDialog.dismiss();
            return false;
        }

        if( usernameTextbox.getText().toString().contains( "#" )  ) {
            Toast.makeText( this, "No '#' symbol allowed in username.", Toast.LENGTH_LONG ).show();
            if( progDialog != null ) progDialog.dismiss();
            return false;
        }


        // Only the space character is tested here; tabs and other whitespace are not.
        if( usernameTextbox.getText().toString().contains( " " )  ) {
            Toast.makeText( this, "No spaces in username", Toast.LENGTH_LONG ).show();
            if( progDialog != null ) progDialog.dismiss();
            return false;
        }




        if( usernameTextbox.getText().toString().length() < 4 ) {
            Toast.makeText( this, "4 character minimum for username.", Toast.LENGTH_LONG ).show();
            if( progDialog != null ) progDialog.dismiss();
            return false;
        }




        return true;
    }







    /**
     * Copies the form into the string fields on the UI thread before any background work starts,
     * so the task and threads see the values as confirmed even if the boxes are edited afterwards.
     * sex and age are the text of the spinners' selected entries.
     */
    void register() {
        firstName = firstNameTextBox.getText().toString();
        lastName = lastNameTextBox.getText().toString();
        city = cityTextbox.getText().toString();
        zip = zipTextBox.getText().toString();
        sex = sexCombobox.getSelectedItem().toString();
        age = ageCombobox.getSelectedItem().toString();
        email = emailTextbox.getText().toString();
        password = password1Textbox.getText().toString();
        USERNAME = usernameTextbox.getText().toString();
        // Build.SERIAL is sent with the new account as deviceSerial.
        deviceSerial = Build.SERIAL;

        // Registration continues only through CheckUserNameTask's result, and this call returns at
        // once.
        new CheckUserNameTask().execute();
    }








    /**
     * Posts only the username to a second endpoint on a plain thread, reads the reply to its end,
     * then disconnects. Any exception ends the thread with no message to the user. It starts
     * together with RegisterAction, so the two requests may reach the server in either order.
     */
    class RegisterForImagesAction extends Thread {
        public void run() {


            try {

                HttpURLConnection httpConnection = ( HttpURLConnection ) ( new URL("http://backend.example/ED/register_image_types.php") ).openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                OutputStream out = httpConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out, "UTF-8"));
                // Each apostrophe is doubled before URL-encoding, so "a'b" becomes "a''b" and is
                // sent as a%27%27b. The body is a single username=value pair.
                writer.write(URLEncoder.encode( "username", "UTF-8") + "=" + URLEncoder.encode( USERNAME.replace( "'", "''" ) , "UTF-8"));
                writer.flush();
                writer.close();
                out.close();



                InputStream in = httpConnection.getInputStream();
                BufferedReader reader = new BufferedReader( new InputStreamReader( in, "iso-8859-1" ) );
                String sJSON = "";
                String sLine = "";
                while ((sLine = reader.readLine()) != null)
                    sJSON += sLine;
                reader.close();
                in.close();

                httpConnection.disconnect();

            } catch( Exception e ) {
                e.getMessage();
            }


        }}











    /**
     * Checks whether the username already exists. doInBackground leaves user as null, empty or the
     * name found, and onPostExecute picks one of three outcomes from that value.
     */
    class CheckUserNameTask extends AsyncTask <Void,Void,Void> {
        String user;





        @Override
        protected void onPreExecute() {
            // Reset to null so that a failed lookup reads as an error; null is the error signal
            // onPostExecute tests.
            user = null;
        }


        @Override
        protected Void doInBackground(Void... params) {


            try {

                HttpURLConnection httpConnection = ( HttpURLConnection ) ( new URL("http://backend.example/ED/query_username.php") ).openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                OutputStream out = httpConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out, "UTF-8"));
                writer.write(URLEncoder.encode( "username", "UTF-8") + "=" + URLEncoder.encode( USERNAME.replace( "'", "''" ) , "UTF-8"));
                writer.flush();
                writer.close();
                out.close();



                InputStream in = httpConnection.getInputStream();
                // The reply is decoded as ISO-8859-1, one char per byte, and readLine drops line
                // breaks, so the lines are joined with nothing between them.
                BufferedReader reader = new BufferedReader( new InputStreamReader( in, "iso-8859-1" ) );
                String sJSON = "";
                String sLine = "";
                while ((sLine = reader.readLine()) != null)
                    sJSON += sLine;
                reader.close();
                in.close();

                httpConnection.disconnect();

                // Expects an object whose username key holds an array of objects, each with its
                // own username field. For example, {"username":[{"username":"bob"}]} yields bob.
                JSONObject accountInformation = new JSONObject( sJSON );
                JSONArray accountInformationArr = accountInformation.getJSONArray( "username" );
                // user becomes empty before indexing. With an empty array, getJSONObject(0)
                // throws, the catch leaves user empty, and registration goes ahead. If the first
                // entry lacks a username field, getString throws and user likewise stays empty. A
                // network or parse failure before this line leaves user null instead.
                user = "";
                JSONObject accountInformationObj = accountInformationArr.getJSONObject( 0 );

                user = accountInformationObj.getString( "username" );

            } catch( Exception e ) {
                e.getMessage();
            }



            return null;
        }


        @Override
        protected void onPostExecute(Void v) {
            // An empty result means no existing account uses this username; no readable answer leaves user null
            if( user == null ) {
                // onPostExecute already runs on the UI thread, so runOnUiThread executes the
                // Runnable immediately.
                runOnUiThread( new Runnable() {
                    public void run() {
                        progDialog.dismiss();
                        Toast.makeText( RegisterActivity.this, "Error checking username", Toast.LENGTH_LONG ).show();
                    }

                });
            } else if( user.equals( "" ) ) {
                // Both threads start at once with no ordering between them, and progDialog stays
                // up until RegisterAction ends.
                new RegisterAction().start();
                new RegisterForImagesAction().start();


            } else {
                runOnUiThread( new Runnable() {
                    public void run() {
                        progDialog.dismiss();
                        Toast.makeText( RegisterActivity.this, "This username is taken", Toast.LENGTH_LONG ).show();
                    }

                });

            }

        }


    }




    /**
     * Posts the whole form to create the account. Because it runs on a plain thread, results reach
     * the UI through runOnUiThread. Any exception takes the error branch, including an HTTP error
     * status that makes getInputStream throw.
     */
    class RegisterAction extends Thread {
        public void run() {


            try {

                HttpURLConnection httpConnection = ( HttpURLConnection ) ( new URL("http://backend.example/ED/add_user.php") ).openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                OutputStream out = httpConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out, "UTF-8"));
                // Sends ten name=value pairs joined by &, with each side URL-encoded. Apostrophes
                // are doubled in every field except zip, sex and age, and a city of San Jose is
                // sent as city=San+Jose.
                writer.write(URLEncoder.encode( "firstName", "UTF-8") + "=" + URLEncoder.encode( firstName.replace( "'", "''" ) , "UTF-8") + "&"
                        + URLEncoder.encode("lastName","UTF-8") + "=" + URLEncoder.encode( lastName.replace( "'", "''" ), "UTF-8" ) + "&"
                        + URLEncoder.encode( "email", "UTF-8" ) + "=" + URLEncoder.encode( email.replace( "'", "''" ), "UTF-8" ) + "&"
                        + URLEncoder.encode( "city", "UTF-8" ) + "=" + URLEncoder.encode( city.replace( "'", "''" ), "UTF-8" ) + "&"
                        + URLEncoder.encode( "zip", "UTF-8" ) + "=" + URLEncoder.encode( zip, "UTF-8" ) + "&"
                        + URLEncoder.encode( "sex", "UTF-8" ) + "=" + URLEncoder.encode( sex, "UTF-8" ) + "&"
                        + URLEncoder.encode( "age", "UTF-8" ) + "=" + URLEncoder.encode( age, "UTF-8" ) + "&"
                        + URLEncoder.encode( "username", "UTF-8" ) + "=" + URLEncoder.encode( USERNAME.replace( "'", "''" ), "UTF-8" ) + "&"
                        + URLEncoder.encode( "password", "UTF-8" ) + "=" + URLEncoder.encode( password.replace( "'", "''" ), "UTF-8" ) + "&"
                        + URLEncoder.encode( "deviceSerial", "UTF-8" ) + "=" + URLEncoder.encode( deviceSerial.replace( "'", "''" ), "UTF-8" ));
                writer.flush();
                writer.close();
                out.close();



                InputStream in = httpConnection.getInputStream();
                BufferedReader reader = new BufferedReader( new InputStreamReader( in, "iso-8859-1" ) );
                String sJSON = "";
                String sLine = "";
                while ((sLine = reader.readLine()) != null)
                    sJSON += sLine;
                reader.close();
                in.close();

                httpConnection.disconnect();

                // Reaching this point without an exception is treated as success.
                runOnUiThread( new Runnable() {
                    public void run() {
                        Toast.makeText( RegisterActivity.this, "Account created", Toast.LENGTH_LONG ).show();

                        // finish() removes this screen so that Back from SecretQuestionActivity
                        // does not return to the filled form. Finishing also triggers onPause,
                        // which dismisses progDialog.
                        Intent intent = new Intent( RegisterActivity.this, SecretQuestionActivity.class );
                        intent.putExtra( "USERNAME", USERNAME );
                        startActivity( intent );
                        finish();
                    }

                });

            } catch( Exception e ) {
                e.getMessage();
                runOnUiThread( new Runnable() {
                    public void run() {
                        progDialog.dismiss();
                        Toast.makeText( RegisterActivity.this, "Error creating account", Toast.LENGTH_LONG ).show();
                    }

                });
            }


        }}

}
