/*
 * Offers the first choice between logging in, which opens EnterLoginActivity with a STARTUP extra,
 * and signing up, which opens EnterNameActivity.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class LoginRegisterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
    }

    public void onLoginButtonClick(View view) {
        Intent i = new Intent(LoginRegisterActivity.this, EnterLoginActivity.class);
        i.putExtra("STARTUP", "startup");
        startActivity(i);
    }

    public void onSignUpButtonClick(View view) {
        Intent i = new Intent(LoginRegisterActivity.this, EnterNameActivity.class);
        startActivity(i);
    }
}
