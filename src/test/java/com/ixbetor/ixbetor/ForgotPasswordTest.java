/*
 * Drives the password-recovery screen against the backend stub and a local SMTP server. It tries a
 * submit before any user is found, a lookup of an unknown name, then a lookup of an account made
 * by addUser, which shows its stored question. A wrong answer is refused; the right answer closes
 * the screen and mails the stored password. Every step waits for the screen's toast, because
 * requests return on background threads.
 */
package com.ixbetor.ixbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

public class ForgotPasswordTest extends AppTest {

    @Test
    public void secretAnswerSendsPasswordByMail() throws Exception {
        // Port 0 lets the system pick a free port, and the configured sender account holds the
        // same password that mail.smtp.password carries below.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@mail.example", "mail-secret"));
        mail.start();
        // The mail settings go into system properties pointing at the local server; the port must
        // be read after start, since it was chosen at random.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("mail.smtp.password", "mail-secret");
        try {
            addUser("ann", "secret1", "F", "30", "ann@mail.example");
            ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class);
            // An answer submitted before any user has been located must be refused with its own
            // message.
            click(forgot, R.id.submitSecretAnswerButton);
            waitForToast("Locate user first");
            type(forgot, R.id.enterUserNameTextBox, "nobody");
            click(forgot, R.id.userSearchButton);
            waitForToast("User not found");

            type(forgot, R.id.enterUserNameTextBox, "ann");
            click(forgot, R.id.userSearchButton);
            waitForToast("User found");
            // The question shown is the one addUser stored through add_secret_question.
            assertEquals("Favorite color", text(forgot.getWindow().getDecorView(), R.id.secretQuestionText));
            type(forgot, R.id.secretAnswerText, "red");
            click(forgot, R.id.submitSecretAnswerButton);
            waitForToast("Incorrect response. Try again.");

            type(forgot, R.id.secretAnswerText, "blue");
            click(forgot, R.id.submitSecretAnswerButton);
            waitForToast("Your password is being emailed to: ann@mail.example");
            assertTrue(forgot.isFinishing());
            // Delivery is asynchronous, so wait up to ten seconds for a message; exactly one must
            // arrive.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("Easy Date Password Reminder", sent.getSubject());
            assertEquals("ann@mail.example", sent.getAllRecipients()[0].toString());
            // The body carries the password that addUser registered for the account.
            assertEquals("Your password is: secret1", GreenMailUtil.getBody(sent).trim());
        } finally {
            // Stops the mail server even when an assertion fails, so its port and threads do not
            // outlive the test.
            mail.stop();
        }
    }
}
