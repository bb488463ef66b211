package com.ixbetor.ixbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

/** Starts the backend stand-in for each test, with the JVM's proxy pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    HttpServer server;
    Path data;

    @Before
    public void startBackend() throws Exception {
        data = Files.createTempDirectory("backend");
        Files.createDirectories(data.resolve("uploads"));
        server = BackendStub.start(0, data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopBackend() {
        server.stop(0);
        // Glide outlives the test's app: a load whose answer the main looper's reset dropped would hold its key forever
        Glide.tearDown();
    }

    /** Makes the backend answer NAME.php with a server error, until the context is removed or the test ends. */
    void failing(String endpoint) {
        server.createContext("/ED/" + endpoint + ".php", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
    }

    /** Posts form fields (name, value, ...) to the backend, as the app does, and returns its reply. */
    static String post(String endpoint, String... fields) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://server.example/ED/" + endpoint + ".php").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An account as add_user stores it, with its secret question. */
    static void addUser(String username, String password, String sex, String age, String email) {
        post("add_user", "firstName", "First" + username, "lastName", "Last", "email", email, "city", "Springfield",
                "zip", "12345", "sex", sex, "age", age, "username", username, "password", password, "deviceSerial", "x");
        post("add_secret_question", "userName", username, "secretQuestion", "Favorite color", "secretAnswer", "blue");
    }

    /** Runs the main looper until the condition holds: background requests return on their own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the screen that an intent names, as the system would. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen that the activity opened, checked by class. */
    static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("no screen opened", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    /** The rows of a list screen, laid out so that every row is bound. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * On a form that is valid otherwise, types each bad value in turn (view id, value, expected message),
     * submits, and checks that the screen says so and opens nothing; then restores the good value.
     */
    static void checkInputs(Activity screen, int submitId, Object... cases) {
        for (int i = 0; i < cases.length; i += 3) {
            TextView box = screen.findViewById((Integer) cases[i]);
            CharSequence good = box.getText().toString();
            box.setText((String) cases[i + 1]);
            int toasts = ShadowToast.shownToastCount();
            click(screen, submitId);
            assertEquals(cases[i + 2], ShadowToast.getTextOfLatestToast());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertNull(shadowOf(screen).getNextStartedActivity());
            box.setText(good);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
