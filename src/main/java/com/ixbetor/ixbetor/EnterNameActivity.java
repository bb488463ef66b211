/*
 * First screen of the chain: it checks the typed name and opens EnterEmailActivity with it as the
 * NAME extra. A failed check shows one toast and the screen stays open.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class EnterNameActivity extends Activity {
    EditText nameTextbox;
    String name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_name);
        nameTextbox = findViewById(R.id.nameTextBox);
        name = "";
    }
    public void onNextButtonClick(View view){
        // An accepted name is 1 to 30 characters with no apostrophe, "#" or "*". The checks run in
        // that order, so "Ann#*" reports the "#". Nothing is trimmed, so a single space passes.
        if(nameTextbox.getText().toString().equals("")){
            Toast.makeText(EnterNameActivity.this, "Please enter a name.", Toast.LENGTH_LONG).show();
            return;
        }
        if(nameTextbox.getText().toString() == null){
            Toast.makeText(EnterNameActivity.this, "Please enter a name.", Toast.LENGTH_LONG).show();
            return;
        }
        if(nameTextbox.getText().toString().length() > 30){
            Toast.makeText(EnterNameActivity.this, "30 character max for name.", Toast.LENGTH_LONG).show();
            return;
        }
        if(nameTextbox.getText().toString().contains("'")) {
            Toast.makeText(EnterNameActivity.this, "No apostrophe allowed in name.", Toast.LENGTH_LONG).show();
            return;
        }
        if(nameTextbox.getText().toString().contains("#")) {
            Toast.makeText(EnterNameActivity.this, "No '#' allowed in name.", Toast.LENGTH_LONG).show();
            return;
        }
        if(nameTextbox.getText().toString().contains("*")) {
            Toast.makeText(EnterNameActivity.this, "No '*' allowed in name.", Toast.LENGTH_LONG).show();
            return;
        }
        // name is set only after every check passes; because this screen is not finished, it stays
        // on the back stack under the email screen.
        name = nameTextbox.getText().toString();
        Intent i = new Intent(EnterNameActivity.this, EnterEmailActivity.class);
        i.putExtra("NAME", name);
        startActivity(i);
        return;
    }
}
