/*
 * Covers messaging against the backend stub: composing an empty message and then a real one, and
 * the inbox list with avatars, opened marking, reply, sender profile and delete. It also covers
 * the empty inbox and the background service that notifies of an unread message and is started
 * again after being destroyed. Outcomes are checked both on screen and by querying get_messages
 * directly.
 */
package com.ixbetor.ixbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class MessagesTest extends AppTest {

    /**
     * Waits until the inbox has either bound an adapter or finished, as an empty inbox does, then
     * lays the list out so that every row view exists.
     */
    static List<View> inboxRows(InboxActivity inbox) throws InterruptedException {
        RecyclerView list = inbox.findViewById(R.id.inboxRecyclerview);
        waitFor(() -> list.getAdapter() != null || inbox.isFinishing());
        return rows(list);
    }

    @Test
    public void composeRefusesEmptyMessageThenSends() throws Exception {
        ComposeActivity compose = start(ComposeActivity.class, "USERNAME", "ann", "RECIPIENT", "bob");
        click(compose, R.id.sendButton);
        waitForToast("Please enter a message.");
        assertFalse(compose.isFinishing());
        // The refused message must not have reached the recipient's stored messages.
        assertFalse(post("get_messages", "username", "bob").contains("ann"));

        type(compose, R.id.messageTextBox, "Hello Bob");
        click(compose, R.id.sendButton);
        waitForToast("Message sent.");
        assertTrue(compose.isFinishing());
        String inbox = post("get_messages", "username", "bob");
        // The stored message must record the sender and text and start out unopened.
        assertTrue(inbox, inbox.contains("\"originator\":\"ann\",\"messageText\":\"Hello Bob\",\"opened\":\"false\""));
    }

    @Test
    public void inboxListsMarksOpenedRepliesOpensSenderAndDeletes() throws Exception {
        post("send_message", "originator", "bob", "recipient", "ann", "messageText", "Hi Ann");
        post("send_message", "originator", "cid", "recipient", "ann", "messageText", "Spam, null and void");
        // Writes a 10×7 image into the uploads folder under the first-photo name of the first
        // message's sender, so that sender's avatar has something to load.
        ProfileTest.photo(data, "1-bob.png", 10, 7);
        InboxActivity inbox = start(InboxActivity.class, "USERNAME", "ann");
        List<View> rows = inboxRows(inbox);
        assertEquals(2, rows.size());
        assertEquals("bob", text(rows.get(0), R.id.inboxItemOriginator));
        assertEquals("Hi Ann", text(rows.get(0), R.id.inboxMessage));
        assertEquals("Spam, null and void", text(rows.get(1), R.id.inboxMessage));
        ImageView avatar = rows.get(0).findViewById(R.id.inboxImage);
        // The avatar loads asynchronously, so the test waits until the view holds a bitmap.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        // The date column must read as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(rows.get(0), R.id.inboxItemDateTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Showing the inbox marks its messages opened on the backend, and that happens in the
        // background.
        waitFor(() -> !post("get_messages", "username", "ann").contains("\"opened\":\"false\""));

        // Tapping the avatar opens the sender's profile, with the viewer passed along as USERNAME.
        rows.get(0).findViewById(R.id.inboxImage).performClick();
        Intent profile = next(inbox, ViewProfileActivity.class);
        assertEquals("bob", profile.getStringExtra("TARGETUSER"));
        assertEquals("ann", profile.getStringExtra("USERNAME"));

        // Tapping the message text opens a reply screen, which open() actually runs so that the
        // reply is really sent.
        rows.get(0).findViewById(R.id.inboxMessage).performClick();
        ComposeActivity reply = (ComposeActivity) open(next(inbox, ComposeActivity.class));
        type(reply, R.id.messageTextBox, "Hi Bob");
        click(reply, R.id.sendButton);
        waitForToast("Message sent.");
        assertTrue(post("get_messages", "username", "bob").contains("\"originator\":\"ann\",\"messageText\":\"Hi Bob\""));

        // Deleting the second row must remove it from the backend and from the live adapter; a
        // fresh inbox then confirms that only the first message is left.
        rows.get(1).findViewById(R.id.deleteInboxMessageButton).performClick();
        waitForToast("Messages deleted");
        assertFalse(post("get_messages", "username", "ann").contains("Spam"));
        assertEquals(1, ((RecyclerView) inbox.findViewById(R.id.inboxRecyclerview)).getAdapter().getItemCount());
        List<View> left = inboxRows(start(InboxActivity.class, "USERNAME", "ann"));
        assertEquals(1, left.size());
        assertEquals("Hi Ann", text(left.get(0), R.id.inboxMessage));
    }

    @Test
    public void emptyInboxSaysSoAndCloses() throws Exception {
        InboxActivity inbox = start(InboxActivity.class, "USERNAME", "ann");
        // An empty inbox shows a toast and finishes instead of showing an empty list.
        waitForToast("No messages in inbox.");
        assertTrue(inbox.isFinishing());
    }

    @Test
    public void newMessageIsNotifiedAndServiceRestartsForSameUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent login = new Intent(app, MessagingService.class).putExtra("USERNAME", "ann");
        post("send_message", "originator", "bob", "recipient", "ann", "messageText", "Hi Ann");
        // The service is started with the login intent while a message is already waiting, so one
        // notification is expected.
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, login).create().startCommand(0, 1);
        waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        // The notification's PendingIntent is opened as a tap would open it; the inbox it starts
        // must carry the same username and must clear the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        InboxActivity inbox = (InboxActivity) open(tap);
        assertEquals("ann", inbox.USERNAME);
        assertEquals(0, notifications.size());
        waitFor(() -> !post("get_messages", "username", "ann").contains("\"opened\":\"false\""));

        // Destroying the service must ask for the same service to be started again.
        service.destroy();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MessagingService.class.getName(), restart.getComponent().getClassName());
        // The restarted service gets a new message; moving the main looper on by 30 seconds lets
        // any delayed work run, after which a notification must appear again.
        Robolectric.buildService(MessagingService.class, restart).create().startCommand(0, 1);
        post("send_message", "originator", "cid", "recipient", "ann", "messageText", "Hello again");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> notifications.size() == 1);
    }
}
