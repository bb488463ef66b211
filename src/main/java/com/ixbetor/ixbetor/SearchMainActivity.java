/*
 * Lets the user pick whether to search for men or women and an age range from two spinners, then
 * passes those choices with the username to SearchResultsActivity. onCreate only prepares the
 * widgets and their defaults. onSubmitSearchButtonClick reads the switch and spinners when tapped
 * and starts the results screen.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class SearchMainActivity extends Activity {

    String USERNAME;

    Switch targetSexToggleSwitch;
    TextView lookingForTextView;
    TextView sexTextview;
    TextView ageLabel;
    Spinner fromAge;
    Spinner toAge;
    ArrayAdapter<CharSequence> from_ageAdapter;
    ArrayAdapter<CharSequence> to_ageAdapter;

    Button submitButton;

    String sFrom_age;
    String sTo_age;
    String targetSex;
    String sex;



    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_search_main );

        // USERNAME comes from the launching intent and is only passed on; it is null if the extra
        // is missing.
        USERNAME = getIntent().getStringExtra( "USERNAME" );
        sTo_age = "";
        sFrom_age = "";
        targetSex = "";
        sex = "";




        targetSexToggleSwitch = findViewById( R.id.targetSexToggleSwitch );
        lookingForTextView = findViewById( R.id.lookingForTextView );
        sexTextview = findViewById( R.id.sexTextview );
        ageLabel = findViewById( R.id.ageLabel );
        fromAge = findViewById( R.id.fromAge );
        toAge = findViewById( R.id.toAge );
        submitButton = findViewById( R.id.submitSearch );


        // The switch shows Man when checked and Woman when not, and it starts checked, so the
        // default search is for men.
        targetSexToggleSwitch.setTextOn( "Man" );


        targetSexToggleSwitch.setTextOff("Woman");


        targetSexToggleSwitch.setChecked(true);


        // Both spinners use the ages resource through separate adapters. The lower bound starts at
        // the first entry and the upper bound at index 51, which is the 52nd entry.
        from_ageAdapter = ArrayAdapter.createFromResource( this, R.array.ages, android.R.layout.simple_spinner_item );
        from_ageAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        fromAge.setAdapter( from_ageAdapter );
        fromAge.setSelection( 0 );


        to_ageAdapter = ArrayAdapter.createFromResource( this, R.array.ages, android.R.layout.simple_spinner_item );
        to_ageAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        toAge.setAdapter(to_ageAdapter );
        toAge.setSelection( 51 );




    }




    public void onSubmitSearchButtonClick( View v ) {



        // Checked maps to M and unchecked to F, and these codes, not the Man/Woman labels, are
        // sent on.
        if( targetSexToggleSwitch.isChecked() ) {
            targetSex = "M";

        } else {
            targetSex = "F";

        }


        // Ages are passed as the text of the selected entries, exactly as they appear in the ages
        // resource.
        sFrom_age = fromAge.getSelectedItem().toString();
        sTo_age = toAge.getSelectedItem().toString();






        // SearchResultsActivity receives USERNAME, FROMAGE, TOAGE and TARGETSEX. This activity
        // does not finish, so it stays on the back stack.
        Intent searchResultsIntent = new Intent( SearchMainActivity.this, SearchResultsActivity.class );
        searchResultsIntent.putExtra( "USERNAME", USERNAME);
        searchResultsIntent.putExtra( "FROMAGE", sFrom_age);
        searchResultsIntent.putExtra( "TOAGE", sTo_age);
        searchResultsIntent.putExtra( "TARGETSEX", targetSex);
        startActivity( searchResultsIntent );


    }


}
