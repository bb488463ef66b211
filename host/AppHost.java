// The app's host here (there is no device): a Robolectric run of the app from SplashActivity, with the
// backend stand-in (stubs/BackendStub) started and the JVM's HTTP proxy pointed at it, driven by text
// commands read from standard input. Start it with `bash run-app.sh [DATA_DIR]`. Commands (ID = a view
// id name from src/main/res/layout): show | type ID TEXT... | click ID | select ID INDEX | row N ID
// | dialog yes|no | wait SECONDS | back | quit.
package com.ixbetor.ixbetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;
import stubs.GeocoderShadow;

/**
 * Runs as a single Robolectric test so the whole app session lives inside one sandbox; the
 * GeocoderShadow replaces geocoding there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = GeocoderShadow.class)
public class AppHost {

    // After a command, the main looper is idled every POLL_MILLIS until nothing has changed for
    // QUIET_MILLIS (background HTTP calls land meanwhile), or for SETTLE_MILLIS at most.
    static final long POLL_MILLIS = 50, QUIET_MILLIS = 500, SETTLE_MILLIS = 3000;
    // A RecyclerView is laid out in this size before its rows are read, so that every row is bound.
    static final int ROWS_WIDTH = 1080, ROWS_HEIGHT = 100000;

    public static void main(String[] args) throws Exception {
        // Without an argument each run gets a fresh temporary data directory, so nothing persists
        // between runs.
        Path dataDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("ixbetor-data");
        Files.createDirectories(dataDir.resolve("uploads"));
        Files.createDirectories(dataDir.resolve("music"));
        // Port 0 lets the operating system pick a free port, which is read back from the bound
        // address.
        HttpServer backend = BackendStub.start(0, dataDir);
        int port = backend.getAddress().getPort();
        // system properties reach the session, which Robolectric runs in a class loader of its own
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.out.println("backend stand-in on 127.0.0.1:" + port + ", data in " + dataDir.toAbsolutePath());
        System.out.println("commands: show, type ID TEXT, click ID, select ID INDEX, row N ID, dialog yes|no,"
                + " wait SECONDS, back, quit");
        // Blocks until session() returns, i.e. after quit, end of input or the last screen
        // closing; test failures are printed and turn the exit code to 1.
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        backend.stop(0);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Back stack of open screens; the last element is the visible one, and each method that calls
     * top() assumes the deque is not empty.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Running services keyed by class name, so starting the same service twice reuses one
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts start commands so that each gets a new startId: 1, 2, 3 and so on.
     */
    private int serviceStarts;
    /**
     * Counts already printed, so printScreen reports only toasts and notification changes that are
     * new since the last print.
     */
    private int toastsPrinted;
    private int notificationsPrinted;

    @Test
    public void session() throws Exception {
        screens.addLast(Robolectric.buildActivity(SplashActivity.class).setup());
        printScreen();
        // Advances the main looper's clock three seconds so the splash screen's delayed work runs
        // before the first real screen is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        followScreens();
        printScreen();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (line.trim().equals("quit")) {
                return;
            }
            try {
                run(line.trim().split("\\s+", 3)); // the third word of `type` is the rest of the line
                settle();
            } catch (IllegalArgumentException e) {
                System.out.println("error: " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("error in the app: " + e);
            }
            if (screens.isEmpty()) {
                System.out.println("(no screen left)");
                return;
            }
            printScreen();
        }
    }

    private void run(String[] words) throws InterruptedException {
        // Counts include the command word itself, so "type name" passes with two words and clears
        // the field.
        int wordsNeeded = switch (words[0]) {
            case "show", "back" -> 1;
            case "type", "click", "dialog", "wait" -> 2;
            case "select", "row" -> 3;
            default -> throw new IllegalArgumentException("unknown command " + words[0]);
        };
        if (words.length < wordsNeeded) {
            throw new IllegalArgumentException(words[0] + " needs " + (wordsNeeded - 1) + " argument(s)");
        }
        // Views are looked up only under the top screen's content, never in other screens or in
        // dialogs.
        View content = top().findViewById(android.R.id.content);
        switch (words[0]) {
            case "type" -> find(content, words[1], EditText.class).setText(words.length > 2 ? words[2] : "");
            case "click" -> click(find(content, words[1], View.class));
            case "select" -> find(content, words[1], Spinner.class).setSelection(Integer.parseInt(words[2]));
            case "row" -> click(find(row(content, Integer.parseInt(words[1])), words[2], View.class));
            case "dialog" -> clickDialogButton(words[1]);
            case "wait" -> {
                // the clock runs on in small steps, giving background threads real time too
                for (long left = Math.round(Double.parseDouble(words[1]) * 1000); left > 0; left -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
                    Thread.sleep(5);
                }
            }
            // Only marks the screen finishing; the following settle() closes it and resumes the
            // one below.
            case "back" -> top().finish();
            default -> { } // show
        }
    }

    private static <T extends View> T find(View root, String idName, Class<T> type) {
        // getIdentifier returns 0 for an unknown name, and isInstance(null) is false, so both an
        // unknown id and a view of the wrong type give the same error.
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (!type.isInstance(view)) {
            throw new IllegalArgumentException("no " + type.getSimpleName() + " " + idName + " here");
        }
        return type.cast(view);
    }

    private static void click(View view) {
        // Disabled views are refused with a command error instead of being clicked.
        if (!view.isEnabled()) {
            throw new IllegalArgumentException("that view is disabled");
        }
        view.performClick();
    }

    private static View row(View content, int position) {
        List<RecyclerView> lists = findAll(content, RecyclerView.class);
        // Only the first RecyclerView in tree order is used; with none on screen every row number
        // is out of range.
        List<View> rows = lists.isEmpty() ? List.of() : boundRows(lists.get(0));
        if (position < 0 || position >= rows.size()) {
            throw new IllegalArgumentException("no row " + position);
        }
        return rows.get(position);
    }

    private void clickDialogButton(String answer) {
        Dialog dialog = currentDialog();
        // Only "yes" picks the positive button; any other answer, not just "no", picks the
        // negative one.
        int which = answer.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        Button button = null;
        // The support-library AlertDialog is not a subclass of the platform one, so each is tested
        // separately.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            button = ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        } else if (dialog instanceof AlertDialog) {
            button = ((AlertDialog) dialog).getButton(which);
        }
        if (button == null) {
            throw new IllegalArgumentException("no dialog with a " + answer + " button");
        }
        button.performClick();
    }

    private void settle() throws InterruptedException, ClassNotFoundException {
        long start = System.currentTimeMillis();
        long lastChange = start;
        String state = "";
        while (System.currentTimeMillis() - lastChange < QUIET_MILLIS
                && System.currentTimeMillis() - start < SETTLE_MILLIS && !screens.isEmpty()) {
            // A snapshot of what the user could see (screen, its text, toast and notification
            // counts, current dialog); any difference between polls counts as a change.
            String now = top() + screenText() + ShadowToast.shownToastCount() + notifications().size() + currentDialog();
            // The first poll always differs from the empty start value, so settling takes at least
            // QUIET_MILLIS; a change at 1.2 s keeps it polling to about 1.7 s, and nothing settles
            // past 3 s.
            if (!now.equals(state)) {
                state = now;
                lastChange = System.currentTimeMillis();
            }
            Thread.sleep(POLL_MILLIS);
            shadowOf(Looper.getMainLooper()).idle();
            followScreens();
            followServices();
        }
    }

    /** Stops the services that the app stopped and runs the ones it started, as the system would. */
    private void followServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Stops are handled before starts, so a stop followed by a start in one poll destroys the
        // old instance and builds a new one; stops for services not running here are ignored.
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            if (running == null) {
                // The service is created once, on its first start; later starts only deliver
                // another start command.
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, running);
            }
            running.withIntent(intent).startCommand(0, ++serviceStarts);
        }
    }

    /** Opens the screens that were started and closes the ones that finished, as a stack. */
    private void followScreens() throws ClassNotFoundException {
        boolean moved = true;
        while (moved && !screens.isEmpty()) {
            // Only activities started by the top screen are picked up.
            Intent intent = shadowOf(top()).getNextStartedActivity();
            ActivityController<? extends Activity> finished =
                    screens.stream().filter(screen -> screen.get().isFinishing()).findFirst().orElse(null);
            // Each pass handles one event, opening before closing, and the loop repeats until a
            // pass finds neither, so chains such as a splash screen that starts another and
            // finishes are followed to the end.
            moved = intent != null || finished != null;
            if (intent != null) {
                open(intent);
            } else if (finished != null) {
                close(finished);
            }
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            // An intent with no component is only printed, not opened.
            System.out.println("started outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The old top is paused and stopped before the new screen is set up, matching the order a
        // device would use.
        screens.getLast().pause().stop();
        screens.addLast(Robolectric.buildActivity(type, intent).setup());
    }

    private void close(ActivityController<? extends Activity> screen) {
        // A finishing screen below the top was already stopped when it was covered, so it is only
        // destroyed.
        boolean wasTop = screen == screens.getLast();
        screens.remove(screen);
        if (wasTop) {
            screen.pause().stop();
        }
        screen.destroy();
        if (wasTop && !screens.isEmpty()) {
            // The screen underneath becomes visible again, so it is restarted and resumed.
            screens.getLast().restart().resume();
        }
    }

    private Activity top() {
        return screens.getLast().get();
    }

    private void printScreen() {
        System.out.println("== " + top().getClass().getSimpleName() + " ==");
        System.out.print(screenText());
        if (ShadowToast.shownToastCount() != toastsPrinted) {
            toastsPrinted = ShadowToast.shownToastCount();
            // Only the latest toast's text is shown, even if several appeared since the last
            // print.
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = currentDialog();
        if (dialog != null) {
            String message = "";
            // A dialog's message is taken from the last non-empty TextView with the platform
            // message id; it prints as empty when there is none.
            for (TextView text : findAll(dialog.getWindow().getDecorView(), TextView.class)) {
                if (text.getId() == android.R.id.message && text.length() > 0) {
                    message = text.getText().toString(); // a ProgressDialog has two: the alert's, empty, and its own
                }
            }
            System.out.println("dialog: " + message);
        }
        List<Notification> notifications = notifications();
        // The whole list is printed again whenever the count differs from the last print.
        if (notifications.size() != notificationsPrinted) {
            notificationsPrinted = notifications.size();
            System.out.println("notifications: " + notifications.size());
            for (Notification notification : notifications) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** The latest dialog, if it is showing on the current screen (not left over from a closed one). */
    private Dialog currentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null || !dialog.isShowing() ? null : dialog.getContext();
        // Dialog contexts may be wrappers such as a themed context around the activity; unwrapping
        // finds the owning activity so a dialog from a closed screen is not shown as current.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner != null && owner == top() ? dialog : null;
    }

    private static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private String screenText() {
        StringBuilder text = new StringBuilder();
        ViewGroup content = top().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            describe(content.getChildAt(i), 0, text);
        }
        return text.toString();
    }

    /** One line for each view with an id, indented by how many such views hold it. */
    private static void describe(View view, int depth, StringBuilder text) {
        if (view.getId() != View.NO_ID) {
            text.append("  ".repeat(depth++)).append(describeView(view)).append('\n');
        }
        if (view instanceof RecyclerView) {
            List<View> rows = boundRows((RecyclerView) view);
            for (int i = 0; i < rows.size(); i++) {
                text.append("  ".repeat(depth)).append("row ").append(i).append(":\n");
                describe(rows.get(i), depth + 1, text);
            }
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), depth, text);
            }
        }
    }

    private static String describeView(View view) {
        String line;
        try {
            line = view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // Ids with no resource entry, such as ones made at runtime, are shown in hex instead.
            line = "0x" + Integer.toHexString(view.getId());
        }
        line += " (" + view.getClass().getSimpleName() + ")";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            line += ": \"" + textView.getText().toString().replace("\n", "\\n") + "\"";
            // The hint is shown only when the field is empty, in brackets after the empty text.
            line += textView.length() == 0 && textView.getHint() != null ? " [" + textView.getHint() + "]" : "";
            line += view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " [checked]" : "";
        } else if (view instanceof Spinner) {
            line += " selected=" + ((Spinner) view).getSelectedItem();
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            line += bitmap == null ? "" : " image " + bitmap.getWidth() + "x" + bitmap.getHeight();
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            line += " " + (adapter == null ? 0 : adapter.getItemCount()) + " items";
        }
        return view.isEnabled() ? line : line + " (disabled)";
    }

    /** Lays the list out tall enough to bind every row, and returns its row views in order. */
    private static List<View> boundRows(RecyclerView list) {
        // An exact 1080 by 100000 layout is tall enough for the list to bind all its rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(ROWS_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ROWS_HEIGHT, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, ROWS_WIDTH, ROWS_HEIGHT);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Child order need not match adapter order after layout, so rows are sorted by adapter
        // position to make "row N" mean item N.
        rows.sort((a, b) -> Integer.compare(list.getChildAdapterPosition(a), list.getChildAdapterPosition(b)));
        return rows;
    }

    /** The views of that type in the tree under root, in tree order. */
    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // Depth-first, each parent before its children, so the result is in tree order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
