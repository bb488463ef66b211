/*
 * Shows another user's profile: it fetches the account details and the image file types for
 * TARGETUSER from a server, then downloads up to five pictures into one main view and four
 * thumbnails. Tapping a thumbnail swaps its picture with the main one. While the screen is in the
 * foreground, a background thread streams the user's music track and stops it on pause. A blocking
 * progress dialog opened in onCreate stays up until the account details have been shown.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewProfileActivity extends Activity {

	// Main Model
	AccountInfo accountInfo;
	
	// Users
	String USERNAME;
	/**
	 * Owner of the profile being viewed; used in every request URL or form. USERNAME is the viewer
	 * and is only passed on to the compose screen.
	 */
	String TARGETUSER;
	
	// Misc
	private ProgressDialog progDialog;
	Activity activity;
	MediaPlayer mediaPlayer;
	/**
	 * Written on the UI thread in onPause and onResume and read by the music thread after prepare,
	 * hence volatile.
	 */
	volatile boolean paused;
	
	// About
	String about;
	
	// Views
	ImageView mainImg;
	ImageView img1;
	ImageView img2;
	ImageView img3;
	ImageView img4;
	TextView aboutTextview;
	TextView firstName;
	TextView lastName;
	TextView city;
	TextView age;
	TextView nameLabel;
	TextView ageLabel;
	TextView cityLabel;
	TextView aboutLabel;
	Button messageButton;
	
	// Images To Load
	List<String> imagesToLoad;
	
	// Image Types
	String type1;
	/**
	 * Image types from the server. They start as empty strings in onCreate, so the equals checks
	 * in GetImageTypesTask.onPostExecute never run on null even if the request fails.
	 */
	String type2;
	String type3;
	String type4;
	String type5;
	
	// Images
	Bitmap bitmap1;
	/**
	 * Only handed to DownloadImageAction as the starting value of its own bmp field; the decoded
	 * image is stored there, not back in these fields.
	 */
	Bitmap bitmap2;
	Bitmap bitmap3;
	Bitmap bitmap4;
	Bitmap bitmap5;
	
	/**
	 * Scratch holders for a swap: both bitmaps are read before either view is changed.
	 */
	Bitmap tempBmp1;
	Bitmap tempBmp2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_profile);
		
		TARGETUSER = "";
		USERNAME = "";
		
		// getStringExtra returns null when the extra is absent, replacing the empty defaults set
		// just above.
		USERNAME = getIntent().getStringExtra("USERNAME");
		TARGETUSER =  getIntent().getStringExtra("TARGETUSER");
		mainImg = findViewById(R.id.mainPicImageView);
		img1 = findViewById(R.id.viewProfileImg1);
		img2 = findViewById(R.id.viewProfileImg2);
		img3 = findViewById(R.id.viewProfileImg3);
		img4 = findViewById(R.id.viewProfileImg4);
		aboutTextview = findViewById(R.id.aboutTextview);
		firstName = findViewById(R.id.nameTextview);
		city = findViewById(R.id.cityTextview);
		age = findViewById(R.id.ageTextview);
		nameLabel = findViewById(R.id.nameLabel);
		ageLabel = findViewById(R.id.ageLabel);
		cityLabel = findViewById(R.id.cityLabel);
		aboutLabel = findViewById(R.id.aboutLabel);
		messageButton = findViewById(R.id.messageButton);
		
		imagesToLoad = new ArrayList<String>();
		type5 = "";
		type4 = "";
		type3 = "";
		type2 = "";
		type1 = "";
		
		activity = this;
		// Not cancelable; the only dismiss is in LoadAccountInfoTask's UI runnable after the
		// details are filled in.
		progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
        progDialog.setCancelable(false);
        
        // Tapping a thumbnail swaps it with the main picture
        img1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img1.invalidate();
				BitmapDrawable drawable = (BitmapDrawable) img1.getDrawable();
				tempBmp1 = null;
				tempBmp1 = drawable.getBitmap();
				
				// The main picture's bitmap must be taken before mainImg is given the thumbnail's,
				// otherwise both views would end up with the same image.
				drawable = (BitmapDrawable) mainImg.getDrawable();
				tempBmp2 = null;
				tempBmp2 = drawable.getBitmap();
				
				mainImg.setImageBitmap(tempBmp1);
				img1.setImageBitmap(tempBmp2);
			}
		});
        
        img2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img2.invalidate();
				BitmapDrawable drawable = (BitmapDrawable) img2.getDrawable();
				tempBmp1 = null;
				tempBmp1 = drawable.getBitmap();
				
				drawable = (BitmapDrawable) mainImg.getDrawable();
				tempBmp2 = null;
				tempBmp2 = drawable.getBitmap();
				
				mainImg.setImageBitmap(tempBmp1);
				img2.setImageBitmap(tempBmp2);
			}
		});
        
        img3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img3.invalidate();
				BitmapDrawable drawable = (BitmapDrawable) img3.getDrawable();
				tempBmp1 = null;
				tempBmp1 = drawable.getBitmap();
				
				drawable = (BitmapDrawable) mainImg.getDrawable();
				tempBmp2 = null;
				tempBmp2 = drawable.getBitmap();
				
				mainImg.setImageBitmap(tempBmp1);
				img3.setImageBitmap(tempBmp2);
			}
		});
        
        img4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img4.invalidate();
				BitmapDrawable drawable = (BitmapDrawable) img4.getDrawable();
				tempBmp1 = null;
				tempBmp1 = drawable.getBitmap();
				
				drawable = (BitmapDrawable) mainImg.getDrawable();
				tempBmp2 = null;
				tempBmp2 = drawable.getBitmap();
				
				mainImg.setImageBitmap(tempBmp1);
				img4.setImageBitmap(tempBmp2);
			}
		});
        
        // Both tasks are started here, and GetImageTypesTask launches the image downloads from its
        // onPostExecute.
        new LoadAccountInfoTask().execute();
        new GetImageTypesTask().execute();
        nameLabel.setText("Name: ");
        ageLabel.setText("Age: ");
        cityLabel.setText("City: ");
        aboutLabel.setText("About Me: ");
        messageButton.setText("MESSAGE");
	}
	
    @Override
    public void onResume() {
       paused = false;
       // Each resume starts a new thread that builds a fresh player for TARGETUSER's track.
       new PlayBackgroundMusic(TARGETUSER).start();
       super.onResume();
    }
    
    
    @Override
    public void onPause() {
    	// paused is set before the player is killed, so a thread still inside prepare sees it
    	// afterwards and releases the player it just created.
    	paused = true;
    	killMediaPlayer();
    	super.onPause();
    }
    
    public void onMessageButtonClick(View view) {
    	Intent i = new Intent(this, ComposeActivity.class);
    	// The viewer stays the sender and the profile owner becomes the recipient.
    	i.putExtra("USERNAME", USERNAME);
    	i.putExtra("RECIPIENT", TARGETUSER);
    	startActivity(i);
    }

	
	//-----------------------------------------------
    // Name: LoadAccountInfoTask
	//-----------------------------------------------
	class LoadAccountInfoTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			// A fresh AccountInfo is created on the UI thread before the background step fills it,
			// so each run starts from empty fields.
			accountInfo = new AccountInfo();
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			try { 

				// Open Connection
				HttpURLConnection c = (HttpURLConnection)
						(new URL("http://media-host.example/ED/get_account_info.php")).openConnection();
				
				// Set Connection Type
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setDoInput(true);
				
				// Write Out Data
				OutputStream os = c.getOutputStream();
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				
				// Builds a single form field; single quotes are doubled before URL-encoding, so
				// O'Neil is sent as username=O%27%27Neil.
				String query = URLEncoder.encode("username", "UTF-8") + "=" + 
						URLEncoder.encode(TARGETUSER.replace("'", "''"), "UTF-8");
				
				bw.write(query);
				bw.flush();
				bw.close();
				os.close();
				
				// Read In Response
				InputStream is = c.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
				
				String line = "";
				String result = "";
				
				// readLine drops line breaks, so multi-line JSON is joined into one string, which
				// still parses.
				while ((line = r.readLine()) != null) {
				    result += line;
				}
				
				r.close();
				is.close();
				c.disconnect();
				
				// Parse Query
				JSONObject root = new JSONObject(result);
				// Expects {"info":[{...}]} and reads only the first element; any missing key
				// throws and skips every field after it.
				JSONArray info = root.getJSONArray("info");

				JSONObject child = info.getJSONObject(0);
				
				accountInfo.firstName = child.getString("firstName");
				accountInfo.lastName = child.getString("lastName");
				accountInfo.email = child.getString("email");
				accountInfo.city = child.getString("city");
				accountInfo.age = child.getString("age");
				accountInfo.sex = child.getString("sex");
				accountInfo.username = child.getString("username");
				accountInfo.password = child.getString("password");
				accountInfo.secretQuestion = child.getString("secretQuestion");
				accountInfo.secretAnswer = child.getString("secretAnswer");	
				accountInfo.about = child.getString("about");

			}
			catch(Exception e) {
				// Any network or parse failure is swallowed, and the task continues to
				// onPostExecute with whatever fields were set.
				e.getMessage();
			}
	      
			return null;
		}
		
		protected void onPostExecute(Void result) {
			
			// onPostExecute already runs on the UI thread, so this runnable executes at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
	   					// org.json's getString turns a JSON null into the text "null", which is
	   					// shown as an empty About box.
	   					if (!accountInfo.about.equals("null")) {
	   						aboutTextview.setText(accountInfo.about);
	   					} else {
	   						aboutTextview.setText("");
	   					}
	   					
						firstName.setText(accountInfo.firstName);
						city.setText(accountInfo.city);
						age.setText(accountInfo.age);

	   					progDialog.dismiss();
	   				}
	   				catch(Exception e) {
	   					e.getMessage();
	   				}
				}
			});
		}
		
	}
	
	
	//-----------------------------------------------
	// Name: DownloadImageAction
	//-----------------------------------------------
	class DownloadImageAction extends Thread {
		ImageView img;
		String type;
		String position;
		Bitmap bmp;
		
		/**
		 * bmp only seeds the field; run replaces it with the decoded image, and img is the view
		 * that receives it.
		 */
		public DownloadImageAction(Bitmap bmp, ImageView img, String type, String position) {
			this.bmp = bmp;
			this.img = img;
			this.type = type;
			this.position = position;
		}

		public void run() {
			try {
				// The path is position, a dash, the user name, then type appended with no
				// separator; for position "3", user u1 and type ".png" it ends in
				// uploads/3-u1.png.
				URL url = new URL("http://www.media-host.example/ED/uploads/" + position + "-" + 
						TARGETUSER + type);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// decodeStream returns null for data it cannot decode, and the bmp != null check
				// below leaves the view unchanged in that case.
				bmp = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();

				runOnUiThread(new Runnable() {
		           public void run() {
		              try {
		            	  if (bmp != null) {
		            		  img.setImageBitmap(bmp);
		            	  }
		              }
		              catch (Exception e) {
		            	  e.getMessage(); 
		              }
		           }
				});
			} catch (Exception e) {}
		}
	}

	//-----------------------------------------------
	// Name: GetImageTypesTask
	//-----------------------------------------------
	class GetImageTypesTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			try { 

				HttpURLConnection c = (HttpURLConnection) (new URL("http://media-host.example/ED/get_image_types.php")).openConnection();
				
				// Set Connection Type
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setDoInput(true);
				
				// Write Out Data
				OutputStream os = c.getOutputStream();
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				
				String query = URLEncoder.encode("username", "UTF-8") + "=" + 
						URLEncoder.encode(TARGETUSER.replace("'", "''"), "UTF-8");
				
				bw.write(query);
				bw.flush();
				bw.close();
				os.close();
				
				// Read In Response
				InputStream is = c.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
				
				String line = "";
				String result = "";
				
				while ((line = r.readLine()) != null) {
				    result += line;
				}
				
				r.close();
				is.close();
				c.disconnect();
				
				// Parse Query
				JSONObject root = new JSONObject(result);
				// Expects {"imageTypes":[{"image1":...,"image5":...}]}; only the first element is
				// used.
				JSONArray info = root.getJSONArray("imageTypes");

				JSONObject child = info.getJSONObject(0);
				
				type1 = child.getString("image1");
				type2 = child.getString("image2");
				type3 = child.getString("image3");
				type4 = child.getString("image4");
				type5 = child.getString("image5");
			}
			catch(Exception e) {
				e.getMessage();
			}
	      
			return null;
		}
		
		protected void onPostExecute(Void result) {
			// File Type 1
			if (!type1.equals("null")) {
				// Picture 1 goes to the main view and pictures 2 to 5 go to thumbnails img1 to
				// img4. A type of "null" means that slot is skipped.
				new DownloadImageAction(bitmap1, mainImg, type1, "1").start();
			}
			
			// File Type 2
			if (!type2.equals("null")) {
				new DownloadImageAction(bitmap2, img1, type2, "2").start();
			}
				
			// File Type 3
			if (!type3.equals("null")) {
				new DownloadImageAction(bitmap3, img2, type3, "3").start();
			}
						
			// File Type 4
			if (!type4.equals("null")) {
				new DownloadImageAction(bitmap4, img3, type4, "4").start();
			}

			// File Type 5
			if (!type5.equals("null")) {
				new DownloadImageAction(bitmap5, img4, type5, "5").start();
			}
		}
		
	}
	
    class PlayBackgroundMusic extends Thread {
    	String targetUser;
    	
    	public PlayBackgroundMusic(String aTargetUser) {
    		targetUser = aTargetUser;
    	}
       
    	public void run() {
       
    		try {
    			// The track URL is the user name plus .mp3; any exception from building or
    			// preparing the player is ignored.
    			String url = "http://www.media-host.example/ED/music/" + targetUser + ".mp3";
    			playAudio(url);
    		}
    		catch(Exception e) {
    			e.getMessage();
    		}
    	}
    }

    
    private void playAudio(String url)
            throws Exception {
        // Stops any earlier player before the field is replaced, so two tracks do not play at
        // once.
        killMediaPlayer();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        // prepare blocks this worker thread until the stream is ready, which is why the paused
        // flag is checked right after.
        mediaPlayer.prepare(); // might take long! (for buffering, etc)
        if (paused) { // the screen was left meanwhile
            killMediaPlayer();
            return;
        }
        mediaPlayer.start();
    }

    /**
     * Called from both the UI thread (onPause) and the music thread (playAudio). It is a no-op
     * when no player exists.
     */
    private void killMediaPlayer() {
        if (mediaPlayer != null) {
        	
            try {
            	mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even if stop or release threw, so the next call starts from a clean state.
            mediaPlayer = null;
        }
    }
}
