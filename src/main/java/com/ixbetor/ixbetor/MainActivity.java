/*
 * Main menu after login: reads USERNAME from the starting intent, restarts MessagingService with
 * that name, and passes the same name on to the inbox, profile editor or search screen chosen by
 * its buttons.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class MainActivity extends AppCompatActivity {


    String USERNAME;
    String LANGUAGE;
    ImageView mainMenuImageView;
    Button messagesButton;
    Button myProfileButton;
    Button searchButton;
    Activity activity;
    private ProgressDialog progDialog;
    String type1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        mainMenuImageView = findViewById(R.id.mainMenuImageView);
        messagesButton = findViewById(R.id.messagesButton);
        myProfileButton = findViewById(R.id.myProfileButton);
        searchButton = findViewById(R.id.searchButton);

        //if service is running, stop it
        try {
            // Stopping before starting ends any running instance so the new start carries the
            // current USERNAME; stopService on a service that is not running just returns false.
            Intent intent = new Intent(MainActivity.this, MessagingService.class);
            intent.putExtra("USERNAME", USERNAME);
            stopService(intent);
        }catch(Exception e){
            e.getMessage();
        }

//start the service (or restart it)
        Intent intent = new Intent(MainActivity.this, MessagingService.class);
        intent.putExtra("USERNAME", USERNAME);
        startService(intent);
    }

    public void onMessagesButtonClick(View view) {
        Intent i = new Intent(MainActivity.this, InboxActivity.class);
        // InboxActivity reads this USERNAME extra in onCreate to decide whose messages to
        // download.
        i.putExtra("USERNAME", USERNAME);
        startActivity(i);
    }

    public void onMyProfileButtonClick(View view) {
        Intent i = new Intent(MainActivity.this, EditProfileActivity.class);
        i.putExtra("USERNAME", USERNAME);
        startActivity(i);
    }

    public void onSearchButtonClick(View view) {
        Intent i = new Intent(MainActivity.this, SearchMainActivity.class);
        i.putExtra("USERNAME", USERNAME);
        startActivity(i);
    }
}
