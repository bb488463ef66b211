/*
 * Shows people who match the age range and sex passed in by the launching screen, ordered by
 * distance from the searching user. onCreate reads the search criteria from the intent, shows a
 * blocking progress dialog and starts GetZipTask, which posts the username to the server and
 * stores the user's zip in ZIP. GetSearchResultsTask runs only after that task finishes, and it
 * fills the shared users list from a second POST. Its onPostExecute passes the list through
 * SortUsers, which geocodes ZIP and each user's zip, then hands the ordered list to a
 * SearchResultsAdapter and closes the dialog.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsActivity extends Activity {

    /**
     * The search criteria come from the intent. ZIP starts empty and is filled by GetZipTask
     * before any sorting reads it.
     */
    String USERNAME, TARGETSEX, FROMAGE, TOAGE, ZIP;
    RecyclerView recyclerView;
    /**
     * GetSearchResultsTask replaces and fills this list, and the list SortUsers returns replaces
     * it again.
     */
    ArrayList<AccountInfo> users;
    Activity activity;
    private ProgressDialog progDialog;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_search_results);
        } catch (Exception err) {
            String errx = err.getCause().toString();
            String erry = err.getLocalizedMessage();
            String errz = err.getStackTrace().toString();
        }

        recyclerView = findViewById(R.id.resultRecyclerview);

        // Each extra is null if the launcher did not supply it. USERNAME is posted to the server,
        // and FROMAGE, TOAGE and TARGETSEX go into the search request.
        USERNAME = getIntent().getStringExtra("USERNAME");
        FROMAGE = getIntent().getStringExtra("FROMAGE");
        TOAGE = getIntent().getStringExtra("TOAGE");
        TARGETSEX = getIntent().getStringExtra("TARGETSEX");

        activity = SearchResultsActivity.this;
        // The dialog cannot be cancelled, so the screen stays blocked until GetSearchResultsTask
        // dismisses it or the activity finishes.
        progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
        progDialog.setCancelable(false);

        // The two tasks run one after the other: this task's onPostExecute starts the search, so
        // ZIP is settled before sorting.
        new GetZipTask().execute();
    }

    /**
     * Returns a new list ordered by increasing straight-line distance in meters from the searching
     * user's zip, and stores each distance in its entry. Any exception thrown while geocoding or
     * sorting makes it return the input list unchanged.
     */
    ArrayList<AccountInfo> SortUsers(ArrayList<AccountInfo> input) {

        ArrayList<AccountInfo> output = new ArrayList<>();
        geocoder = new Geocoder(this);
        try {

            // If the searching user's zip gives no geocoder match, the base stays at 0.0, 0.0 and
            // every distance is measured from there.
            double baseLatitude = 0.0;
            double baseLongitude = 0.0;

            List<Address> addresses = geocoder.getFromLocationName(ZIP, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                baseLatitude = address.getLatitude();
                baseLongitude = address.getLongitude();
            }

            // There is one slot per user, filled in input order. count stops at the last index, so
            // writes never run past the array.
            Double[] distances = new Double[input.size()];
            int count = 0;
            for (AccountInfo info : input) {

                // Example: a stored zip of "2134" becomes "02134" before it is geocoded.
                if (info.zip.length() == 4) { //Restore the leading zero missing from 4-digit zip codes
                    info.zip = "0".concat(info.zip);
                }
                // An empty value and the literal text "null" or "NULL" all count as no zip, and no
                // geocoding is done for them.
                if (info.zip.equals("") || info.zip.equals("null") || info.zip.equals("NULL")) {
                    info.distance = 804672.0; //Users without a zip code are placed 500 miles away
                    distances[count] = info.distance;
                    if (count < distances.length - 1) {
                        count++;
                    }
                    continue;
                }

                List<Address> userAddresses;
                // If the lookup throws or returns no address, the fixed zip below is geocoded
                // instead, so each user still gets a distance.
                try {
                    userAddresses = geocoder.getFromLocationName(info.zip, 1);
                } catch (Exception e) {

                    userAddresses = geocoder.getFromLocationName("99501", 1);
                }
                Address userAddress;
                try {
                    userAddress = userAddresses.get(0);
                } catch (Exception e) {
                    userAddress = geocoder.getFromLocationName("99501", 1).get(0);
                }
                double latitude = userAddress.getLatitude();
                double longitude = userAddress.getLongitude();

                Location startPoint = new Location("");
                Location endPoint = new Location("");
                startPoint.setLatitude(baseLatitude); //Searching user's location
                startPoint.setLongitude(baseLongitude); //Searching user's location
                endPoint.setLatitude(latitude);
                endPoint.setLongitude(longitude);
                info.distance = startPoint.distanceTo(endPoint); //Distance between locations in meters
                distances[count] = info.distance;
                if (count < distances.length - 1) {
                    count++;
                }
            }
            // The bare distances are sorted, then each is matched back to its users. Example: A, B
            // and C at 5, 5 and 9 give the sorted list 5, 5, 9. The first 5 adds A and B, the
            // second adds nothing because of the contains check, and 9 adds C.
            Arrays.sort(distances);

            for (Double distance : distances) {
                for (AccountInfo info : input) {
                    if (distance == info.distance) {
                        if (!output.contains(info)) {
                            output.add(info);
                        }
                    }
                }
            }
        } catch (Exception err) {
            err.getMessage();
            return input;
        }
        return output;
    }

    /**
     * Fetches the searching user's zip from the server into ZIP, then starts the search.
     */
    class GetZipTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // ZIP is cleared here, so a failed request leaves it empty rather than holding an
            // older value.
            ZIP = "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection httpURLConnection;
            try {
                URL url = new URL("http://api.example/ED/get_zip.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The username is sent as a single form field, with each apostrophe doubled before
                // URL encoding.
                String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();
                // The reply is read as ISO-8859-1, and its lines are joined without separators
                // before JSON parsing.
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
                // Expects an object whose "zip" array holds objects with a "zip" key. With several
                // entries, ZIP ends up holding the last one's value.
                if (!result.equals(null) && !result.equals("")) {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("zip");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        ZIP = object.getString("zip");
                    }
                }
            } catch (Exception err) {
                err.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Starting the search here means it runs only after ZIP has been set or left empty.
            new GetSearchResultsTask().execute();
        }
    }

    /**
     * Posts the age range and target sex, turns each returned user object into an AccountInfo,
     * then shows the sorted list.
     */
    class GetSearchResultsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // A fresh list is made for each run, so results never pile up from an earlier search.
            users = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection httpURLConnection;
            try {
                URL url = new URL("http://api.example/ED/get_search_results.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // The three form fields are joined with '&'. Each value is URL-encoded on its own,
                // so an '&' inside a value cannot split the fields.
                String post_data = URLEncoder.encode("fromAge", "UTF-8") + "=" + URLEncoder.encode(FROMAGE, "UTF-8") + "&" +
                        URLEncoder.encode("toAge", "UTF-8") + "=" + URLEncoder.encode(TOAGE, "UTF-8") + "&" +
                        URLEncoder.encode("targetSex", "UTF-8") + "=" + URLEncoder.encode(TARGETSEX, "UTF-8");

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

                // Each element of the "users" array needs all eight keys. getString throws on a
                // missing one, which ends parsing and goes to the error path, though users added
                // before it stay in the list.
                if (!result.equals(null) && !result.equals("")) {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("users");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        AccountInfo info = new AccountInfo();
                        JSONObject object = jsonArray.getJSONObject(i);
                        info.username = object.getString("username");
                        info.firstName = object.getString("firstName");
                        info.city = object.getString("city");
                        info.age = object.getString("age");
                        info.sex = object.getString("sex");
                        info.about = object.getString("about");
                        info.mainImagetype = object.getString("mainImageType");
                        info.zip = object.getString("zip");

                        users.add(info);
                    }
                }
            } catch (final Exception err) {
                err.getMessage();
                // Toast and finish must run on the main thread, and onPostExecute still runs after
                // this.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchResultsActivity.this, "Error getting users.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // An empty list, whether it comes from an empty reply or an early failure, closes
                // the screen after a short message.
                if (users.size() == 0) {
                    Toast.makeText(SearchResultsActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    progDialog.dismiss();
                    finish();
                } else {
                    // SortUsers geocodes each user's zip and reads the ZIP that the first task
                    // set.
                    users = SortUsers(users);

                    progDialog.dismiss();
                    // The adapter also receives USERNAME, so a tapped row can open that profile
                    // for the searching user.
                    SearchResultsAdapter adapter = new SearchResultsAdapter(SearchResultsActivity.this, users, USERNAME);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(SearchResultsActivity.this));
                    progDialog.dismiss();
                }
            } catch (Exception err) {
                err.getMessage();
            }
        }
    }
}
