/*
 * Second screen of a data-entry chain: it takes the NAME passed in the intent, checks the typed
 * email, and opens CityZipActivity with NAME and EMAIL as extras. A failed check shows one toast
 * and the screen stays open.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class EnterEmailActivity extends Activity {
    EditText emailTextbox;
    String NAME, EMAIL;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_email);
        Intent i = getIntent();
        NAME = i.getStringExtra("NAME");
        emailTextbox = findViewById(R.id.emailTextBox);
    }
    public void onNextButtonClick(View view) {
        if (emailTextbox.getText().toString().equals("")) {
            Toast.makeText(EnterEmailActivity.this, "Please enter an email.", Toast.LENGTH_LONG).show();
            return;
        }
        if (emailTextbox.getText().toString() == null) {
            Toast.makeText(EnterEmailActivity.this, "Please enter an email.", Toast.LENGTH_LONG).show();
            return;
        }
        if (emailTextbox.getText().toString().contains(".") == false) {
            Toast.makeText(EnterEmailActivity.this, "Invalid email.", Toast.LENGTH_LONG).show();
            return;
        }
        if (emailTextbox.getText().toString().contains("'")) {
            Toast.makeText(EnterEmailActivity.this, "No apostrophe allowed in email.", Toast.LENGTH_LONG).show();
            return;
        }
        if (emailTextbox.getText().toString().contains("@") == false) {
            Toast.makeText(EnterEmailActivity.this, "Invalid email.", Toast.LENGTH_LONG).show();
            return;
        }
        // Only text that contains both "." and "@" and no apostrophe reaches this point; NAME is
        // passed on unchanged.
        EMAIL = emailTextbox.getText().toString();
        Intent i = new Intent(EnterEmailActivity.this, CityZipActivity.class);
        i.putExtra("NAME", NAME);
        i.putExtra("EMAIL", EMAIL);
        startActivity(i);
    }
}
