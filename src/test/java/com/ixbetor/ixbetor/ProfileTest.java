/*
 * Tests user search, profile viewing with photos and music, and profile editing against the
 * backend stub, with GeocoderShadow supplying coordinates for postal codes. The search helper
 * fills SearchMainActivity's criteria and follows its intent into SearchResultsActivity. It
 * returns the usernames of the bound rows, or an empty list when the results screen finishes.
 * Photos are written straight into the stub's uploads folder with distinct widths, so each view's
 * bitmap width shows which image landed where.
 */
package com.ixbetor.ixbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.GeocoderShadow;

/**
 * Swaps in the geocoder shadow, so distance ordering depends only on the coordinates placed in
 * GeocoderShadow.PLACES.
 */
@Config(shadows = GeocoderShadow.class)
public class ProfileTest extends AppTest {

    /** Searches as SearchMainActivity does, from one age to another (indexes of the ages list), and lists the usernames found. */
    static List<String> search(boolean woman, int fromIndex, int toIndex) throws Exception {
        // Each call starts a fresh criteria screen. A checked toggle means men, so it is set to
        // the opposite of woman.
        SearchMainActivity criteria = start(SearchMainActivity.class, "USERNAME", "me");
        criteria.targetSexToggleSwitch.setChecked(!woman);
        ((Spinner) criteria.findViewById(R.id.fromAge)).setSelection(fromIndex);
        ((Spinner) criteria.findViewById(R.id.toAge)).setSelection(toIndex);
        click(criteria, R.id.submitSearch);
        // open() runs the results screen from the intent the criteria screen sent.
        SearchResultsActivity results = (SearchResultsActivity) open(next(criteria, SearchResultsActivity.class));
        RecyclerView list = results.findViewById(R.id.resultRecyclerview);
        // Either an adapter or a finishing screen ends the wait; a finishing screen contributes no
        // rows.
        waitFor(() -> list.getAdapter() != null || results.isFinishing());
        List<String> found = new ArrayList<>();
        for (View row : results.isFinishing() ? new ArrayList<View>() : rows(list)) {
            found.add(text(row, R.id.targetUsername));
        }
        return found;
    }

    @Test
    public void searchListsMatchesAndOpensAProfile() throws Exception {
        addUser("ann", "secret1", "F", "30", "ann@mail.example");
        addUser("bob", "secret1", "M", "30", "bob@mail.example");
        SearchMainActivity criteria = start(SearchMainActivity.class, "USERNAME", "me");
        // By default the search targets men across the whole age list, 18 to 69, as the intent
        // extras below confirm.
        assertTrue(criteria.targetSexToggleSwitch.isChecked());
        assertEquals("Man", criteria.targetSexToggleSwitch.getTextOn());
        click(criteria, R.id.submitSearch);
        Intent intent = next(criteria, SearchResultsActivity.class);
        assertEquals("18", intent.getStringExtra("FROMAGE"));
        assertEquals("69", intent.getStringExtra("TOAGE"));
        assertEquals("M", intent.getStringExtra("TARGETSEX"));
        SearchResultsActivity results = (SearchResultsActivity) open(intent);
        RecyclerView list = results.findViewById(R.id.resultRecyclerview);
        waitFor(() -> list.getAdapter() != null);
        List<View> rows = rows(list);
        assertEquals(1, rows.size());
        assertEquals("bob", text(rows.get(0), R.id.targetUsername));
        // The about text is empty because addUser sets none.
        assertEquals("30", text(rows.get(0), R.id.ageTextview));
        assertEquals("", text(rows.get(0), R.id.userabout));
        // Tapping a row opens that user's profile, with the searcher kept as USERNAME.
        rows.get(0).findViewById(R.id.parentLayout).performClick();
        Intent profile = next(results, ViewProfileActivity.class);
        assertEquals("me", profile.getStringExtra("USERNAME"));
        assertEquals("bob", profile.getStringExtra("TARGETUSER"));
    }

    @Test
    public void searchKeepsToAgeBoundsAndSex() throws Exception {
        addUser("f24", "secret1", "F", "24", "a@mail.example");
        addUser("f25", "secret1", "F", "25", "b@mail.example");
        addUser("f35", "secret1", "F", "35", "c@mail.example");
        addUser("f36", "secret1", "F", "36", "d@mail.example");
        addUser("m30", "secret1", "M", "30", "e@mail.example");
        // The age list starts at 18 with one entry per year, so index 7 is 25 and index 17 is 35.
        // Both bounds are inclusive: f25 and f35 match, while f24 and f36 fall just outside.
        List<String> women = search(true, 7, 17);
        assertEquals(2, women.size());
        assertTrue(women.contains("f25") && women.contains("f35"));
        assertEquals(List.of("m30"), search(false, 7, 17));
        // Index 13 is 31, so the 30-year-old man is excluded and nothing is found.
        assertEquals(List.of(), search(false, 13, 17));
    }

    @Test
    public void searchListsNearestFirstAndUsersWithoutPostalCodeLast() throws Exception {
        // PLACES is static and shared across tests, so it is cleared before this test's codes are
        // added.
        GeocoderShadow.PLACES.clear();
        GeocoderShadow.PLACES.put("10000", new double[] {0, 0});
        GeocoderShadow.PLACES.put("10001", new double[] {0, 1});
        GeocoderShadow.PLACES.put("10002", new double[] {0, 0.1});
        GeocoderShadow.PLACES.put("02345", new double[] {0, 2});
        // Distances from "me" at 10000 are 0.1 for near, 1 for far and 2 for farther. "farther" is
        // stored as 2345 but must sort as the 02345 entry, and the user with an empty code must
        // come last.
        String[][] users = {{"me", "10000"}, {"far", "10001"}, {"near", "10002"}, {"nozip", ""}, {"farther", "2345"}};
        for (String[] user : users) {
            // Only the fields the search reads are posted; no secret question is stored.
            post("add_user", "username", user[0], "zip", user[1], "sex", "F", "age", "30", "firstName", user[0]);
        }
        assertEquals(List.of("me", "near", "far", "farther", "nozip"), search(true, 0, 51));
    }

    /**
     * Writes a black PNG of the given size into the stub's uploads folder; callers tell images
     * apart by width.
     */
    static void photo(java.nio.file.Path data, String name, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", data.resolve("uploads").resolve(name).toFile());
    }

    static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void profileShowsDetailsAndPhotosSwapsThemAndOpensMessage() throws Exception {
        addUser("ann", "secret1", "F", "30", "ann@mail.example");
        // Two photos, 10 and 5 pixels wide, are stored as the account's first and second images.
        photo(data, "1-ann.png", 10, 7);
        photo(data, "2-ann.png", 5, 5);
        ViewProfileActivity profile = start(ViewProfileActivity.class, "USERNAME", "me", "TARGETUSER", "ann");
        ImageView main = profile.findViewById(R.id.mainPicImageView);
        ImageView second = profile.findViewById(R.id.viewProfileImg1);
        // The images and the account details load in the background, so the test waits for all of
        // them in one condition.
        waitFor(() -> width(main) == 10 && width(second) == 5 && text(main.getRootView(), R.id.nameTextview).equals("Firstann"));
        assertEquals("30", text(main.getRootView(), R.id.ageTextview));
        assertEquals("Springfield", text(main.getRootView(), R.id.cityTextview));
        assertEquals("", text(main.getRootView(), R.id.aboutTextview));
        // No third photo is uploaded, yet the third view must hold an image 96 pixels wide.
        assertEquals(96, width(profile.findViewById(R.id.viewProfileImg2)));

        // Tapping the second image swaps it with the main one, as the exchanged widths show.
        second.performClick();
        assertEquals(5, width(main));
        assertEquals(10, width(second));

        click(profile, R.id.messageButton);
        Intent compose = next(profile, ComposeActivity.class);
        assertEquals("me", compose.getStringExtra("USERNAME"));
        assertEquals("ann", compose.getStringExtra("RECIPIENT"));
    }

    static ShadowMediaPlayer.State state(MediaPlayer player) {
        return ((ShadowMediaPlayer) Shadow.extract(player)).getState();
    }

    @Test
    public void musicLeftWhilePreparingStaysOffAndPlaysOnReturn() throws Exception {
        // Registers a 60-second track for the profile's music URL, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.media-host.example/ED/music/ann.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        CountDownLatch left = new CountDownLatch(1);
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // The listener records each player and then blocks on the latch, holding the first one
        // mid-creation while the screen is paused.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("USERNAME", "me").putExtra("TARGETUSER", "ann");
        ActivityController<ViewProfileActivity> profile = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup();
        waitFor(() -> players.size() == 1); // the music's player is being made
        profile.pause();
        left.countDown();
        // Once released, the player ends up either started or ended; pausing during preparation
        // must leave it ended, never playing.
        waitFor(() -> state(players.get(0)) == ShadowMediaPlayer.State.STARTED || state(players.get(0)) == ShadowMediaPlayer.State.END);
        assertEquals(ShadowMediaPlayer.State.END, state(players.get(0)));

        // The latch is already open, so the second player is not held. Resuming must build and
        // start a new player, and pausing must end it at once.
        profile.resume();
        waitFor(() -> players.size() == 2 && state(players.get(1)) == ShadowMediaPlayer.State.STARTED);
        profile.pause();
        assertEquals(ShadowMediaPlayer.State.END, state(players.get(1)));
    }

    @Test
    public void editProfileSendsTheNewValues() throws Exception {
        addUser("ann", "secret1", "F", "30", "ann@mail.example");
        EditProfileActivity form = start(EditProfileActivity.class, "USERNAME", "ann");
        type(form, R.id.firstNameTextBox, "Anna");
        type(form, R.id.lastNameTextBox, "Berg");
        type(form, R.id.emailTextBox, "anna@mail.example");
        type(form, R.id.cityTextBox, "Shelbyville");
        type(form, R.id.zipTextBox, "54321");
        ((Spinner) form.findViewById(R.id.ageCombobox)).setSelection(13);
        type(form, R.id.passwordTextBox, "secret2");
        type(form, R.id.reEnterPasswordTextBox, "secret2");
        // update_user answers 500, so the first submit must show the error and leave the form
        // open.
        failing("update_user");
        SignUpTest.submitAndConfirm(form);
        waitForToast("Error updating profile.");
        assertFalse(form.isFinishing());

        // Removing the override lets the stub's normal handler answer again.
        server.removeContext("/ED/update_user.php");
        SignUpTest.submitAndConfirm(form);
        waitForToast("Profile Updated.");
        assertTrue(form.isFinishing());
        // The update is stored in the background, so the test waits for the new city. The age
        // reads 31 from spinner index 13, and the postal code is read separately through get_zip.
        waitFor(() -> post("get_account_info", "username", "ann").contains("Shelbyville"));
        String info = post("get_account_info", "username", "ann");
        assertTrue(info, info.contains("\"firstName\":\"Anna\",\"lastName\":\"Berg\",\"email\":\"anna@mail.example\","
                + "\"city\":\"Shelbyville\",\"age\":\"31\",\"sex\":\"F\",\"username\":\"ann\",\"password\":\"secret2\""));
        assertTrue(post("get_zip", "username", "ann").contains("54321"));
    }
}
