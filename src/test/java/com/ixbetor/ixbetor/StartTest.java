/*
 * Drives the app's opening screens under Robolectric: the timed splash, the choice between logging
 * in and signing up, the password check and the main menu. Each test acts on one activity and then
 * asserts which activity was started next and what extras its intent carries.
 */
package com.ixbetor.ixbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void splashOpensLoginOrSignUpChoice() {
        // The time is read before setup because building the splash already advances the clock, so
        // the idle below is measured from this moment.
        long shown = SystemClock.uptimeMillis();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // the fade-in animation has already moved the clock on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 2900 - SystemClock.uptimeMillis()));
        // At 2900 ms after the splash was built nothing has started yet; after 200 ms more, at
        // 3100 ms, the choice screen has started, so the splash delay falls between those two
        // times.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        next(splash.get(), LoginRegisterActivity.class);
        assertTrue(splash.get().isFinishing());

        LoginRegisterActivity choice = start(LoginRegisterActivity.class);
        click(choice, R.id.loginButton);
        // The login path marks itself with STARTUP = "startup", which the login test below passes
        // in the same way.
        assertEquals("startup", next(choice, EnterLoginActivity.class).getStringExtra("STARTUP"));
        click(choice, R.id.signUpButton);
        next(choice, EnterNameActivity.class);
    }

    @Test
    public void loginChecksPasswordThenOpensMainMenu() throws Exception {
        // The account must exist before the login screen is started so that both attempts below
        // check against it.
        addUser("ann", "secret1", "F", "30", "ann@mail.example");
        EnterLoginActivity login = start(EnterLoginActivity.class, "STARTUP", "startup");
        type(login, R.id.loginNameTextBox, "ann");
        type(login, R.id.loginPasswordTextBox, "wrong");
        click(login, R.id.loginSubmitButton);
        waitForToast("Invalid login information");
        // A wrong password shows the toast and leaves the login screen open for another try.
        assertFalse(login.isFinishing());

        type(login, R.id.loginNameTextBox, "ann");
        type(login, R.id.loginPasswordTextBox, "secret1");
        click(login, R.id.loginSubmitButton);
        // The test waits until login finishes instead of asserting at once, and only then reads
        // the started intent.
        waitFor(login::isFinishing);
        assertEquals("ann", next(login, MainActivity.class).getStringExtra("USERNAME"));
    }

    @Test
    public void mainMenuStartsServiceAndOpensEachScreen() {
        MainActivity menu = start(MainActivity.class, "USERNAME", "ann");
        // Opening the menu also starts MessagingService, and the username is passed to it.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessagingService.class.getName(), service.getComponent().getClassName());
        assertEquals("ann", service.getStringExtra("USERNAME"));

        // Each menu button passes the same USERNAME extra on to the screen it opens.
        click(menu, R.id.messagesButton);
        assertEquals("ann", next(menu, InboxActivity.class).getStringExtra("USERNAME"));
        click(menu, R.id.myProfileButton);
        assertEquals("ann", next(menu, EditProfileActivity.class).getStringExtra("USERNAME"));
        click(menu, R.id.searchButton);
        assertEquals("ann", next(menu, SearchMainActivity.class).getStringExtra("USERNAME"));
    }
}
