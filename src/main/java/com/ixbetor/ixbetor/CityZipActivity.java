/*
 * Collects city and zip code during sign-up: onCreate reads NAME and EMAIL from the launching
 * intent and binds both text boxes, and onNextButtonClick checks the entered values, then starts
 * RegisterActivity carrying all four values as extras.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class CityZipActivity extends Activity {
    EditText cityTextbox, zipTextbox;
    String NAME, EMAIL, CITY, ZIP;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_zip);
        Intent i = getIntent();
        NAME = i.getStringExtra("NAME");
        EMAIL = i.getStringExtra("EMAIL");
        cityTextbox = findViewById(R.id.cityTextBox);
        zipTextbox = findViewById(R.id.zipTextBox);
    }
    public void onNextButtonClick(View view) {
        // The zip checks count characters, not digits, so any 3 to 7 characters pass; for example
        // "12" gets "3 digit minimum" and "12345678" gets "7 digit maximum".
        if (zipTextbox.getText().length() > 7) {
            Toast.makeText(CityZipActivity.this, "7 digit maximum", Toast.LENGTH_LONG).show();
            return;
        }
        if (zipTextbox.getText().length() < 3) {
            Toast.makeText(CityZipActivity.this, "3 digit minimum", Toast.LENGTH_LONG).show();
            return;
        }
        // The city checks run in order (empty, longer than 50, contains an apostrophe), and the
        // first that fails shows its toast and returns, so at most one message appears per click.
        if (cityTextbox.getText().toString().equals("")) {
            Toast.makeText(CityZipActivity.this, "Please enter a city.", Toast.LENGTH_LONG).show();
            return;
        }
        if (cityTextbox.getText().toString().length() > 50) {
            Toast.makeText(CityZipActivity.this, "50 character max for city.", Toast.LENGTH_LONG).show();
            return;
        }
        if (cityTextbox.getText().toString().contains("'")) {
            Toast.makeText(CityZipActivity.this, "No apostrophe allowed in city", Toast.LENGTH_LONG).show();
            return;
        }
        // CITY and ZIP are assigned only once every check has passed, so they stay null until a
        // valid Next.
        CITY = cityTextbox.getText().toString();
        ZIP = zipTextbox.getText().toString();
        Intent i = new Intent(CityZipActivity.this, RegisterActivity.class);
        i.putExtra("NAME", NAME);
        i.putExtra("EMAIL", EMAIL);
        i.putExtra("CITY", CITY);
        i.putExtra("ZIP", ZIP);
        startActivity(i);
    }
}
