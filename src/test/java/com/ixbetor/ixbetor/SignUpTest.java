/*
 * Covers account creation: the register form's handling of a taken username and of failing backend
 * calls, the step screens that carry name, email, city and postal code into that form, and the
 * secret-question screen that follows. filledForm and completeForm build a valid form for these
 * tests and for InputChecksTest. submitAndConfirm clicks submit and then the positive button of
 * the dialog that appears, and ProfileTest uses it for its edits too.
 */
package com.ixbetor.ixbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends AppTest {

    /** Fills what the step-by-step sign-up leaves to RegisterActivity's form. */
    static void completeForm(RegisterActivity form, String username) {
        // Spinner positions choose the values: age index 12 gives 30 and sex index 1 gives F, as
        // the stored account later shows.
        type(form, R.id.lastNameTextBox, "Lee");
        ((Spinner) form.findViewById(R.id.ageCombobox)).setSelection(12);
        ((Spinner) form.findViewById(R.id.sexCombobox)).setSelection(1);
        type(form, R.id.userNameTextBox, username);
        type(form, R.id.passwordTextBox, "secret1");
        type(form, R.id.reEnterPasswordTextBox, "secret1");
    }

    /**
     * Submitting brings up an AlertDialog, and the submit only goes on once its positive button is
     * pressed, so every submit needs both clicks.
     */
    static void submitAndConfirm(Activity form) {
        click(form, R.id.submitButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A form that passes every check; it serves as the valid baseline for InputChecksTest too.
     */
    static RegisterActivity filledForm() {
        RegisterActivity form = start(RegisterActivity.class);
        type(form, R.id.firstNameTextBox, "Ann");
        type(form, R.id.emailTextBox, "ann@mail.example");
        type(form, R.id.cityTextBox, "Springfield");
        type(form, R.id.zipTextBox, "12345");
        completeForm(form, "annlee");
        return form;
    }

    @Test
    public void registerRefusesTakenUsernameThenCreatesAccount() throws Exception {
        // An existing account makes the name "taken" unavailable.
        addUser("taken", "secret1", "M", "40", "t@mail.example");
        RegisterActivity form = filledForm();
        type(form, R.id.userNameTextBox, "taken");
        submitAndConfirm(form);
        waitForToast("This username is taken");

        type(form, R.id.userNameTextBox, "annlee");
        // While query_username fails, the form must report the check error before creating
        // anything.
        failing("query_username");
        submitAndConfirm(form);
        waitForToast("Error checking username");
        // Now the username check passes but add_user fails; the form must stay open and no account
        // may exist.
        failing("add_user");
        server.removeContext("/ED/query_username.php");
        submitAndConfirm(form);
        waitForToast("Error creating account");
        assertFalse(form.isFinishing());
        // An unknown username yields an empty info list.
        assertEquals("{\"info\":[]}", post("get_account_info", "username", "annlee"));

        // With both overrides gone, the submit succeeds: the form finishes and passes the username
        // on to the secret-question screen.
        server.removeContext("/ED/add_user.php");
        submitAndConfirm(form);
        waitFor(form::isFinishing);
        assertEquals("annlee", next(form, SecretQuestionActivity.class).getStringExtra("USERNAME"));
        // Account creation can complete after the screen finishes, so the test waits until the
        // stored age appears.
        waitFor(() -> post("get_account_info", "username", "annlee").contains("\"age\":\"30\""));
        String info = post("get_account_info", "username", "annlee");
        assertTrue(info, info.contains("\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"ann@mail.example\","
                + "\"city\":\"Springfield\",\"age\":\"30\",\"sex\":\"F\",\"username\":\"annlee\",\"password\":\"secret1\""));
        assertTrue(post("get_zip", "username", "annlee").contains("12345"));
    }

    @Test
    public void stepByStepSignUpFillsTheForm() throws Exception {
        EnterNameActivity name = start(EnterNameActivity.class);
        type(name, R.id.nameTextBox, "Ann");
        click(name, R.id.nextButton);
        // Each step is opened from the intent the previous one sent, so the values reach the form
        // only through those intents.
        EnterEmailActivity email = (EnterEmailActivity) open(next(name, EnterEmailActivity.class));
        type(email, R.id.emailTextBox, "ann@mail.example");
        click(email, R.id.nextButton);
        CityZipActivity cityZip = (CityZipActivity) open(next(email, CityZipActivity.class));
        type(cityZip, R.id.zipTextBox, "12345");
        // The city is left empty on purpose, to see this step refuse to advance.
        click(cityZip, R.id.nextButton);
        waitForToast("Please enter a city.");
        type(cityZip, R.id.cityTextBox, "Springfield");
        click(cityZip, R.id.nextButton);
        RegisterActivity form = (RegisterActivity) open(next(cityZip, RegisterActivity.class));

        // The register form must show the four values gathered by the steps.
        assertEquals("Ann", text(form.getWindow().getDecorView(), R.id.firstNameTextBox));
        assertEquals("ann@mail.example", text(form.getWindow().getDecorView(), R.id.emailTextBox));
        assertEquals("Springfield", text(form.getWindow().getDecorView(), R.id.cityTextBox));
        assertEquals("12345", text(form.getWindow().getDecorView(), R.id.zipTextBox));
        completeForm(form, "annlee");
        submitAndConfirm(form);
        waitFor(form::isFinishing);
        next(form, SecretQuestionActivity.class);
        waitFor(() -> post("get_account_info", "username", "annlee").contains("\"city\":\"Springfield\""));
    }

    @Test
    public void secretQuestionIsStoredThenMainMenuOpens() throws Exception {
        addUser("ann", "secret1", "F", "30", "ann@mail.example");
        SecretQuestionActivity question = start(SecretQuestionActivity.class, "USERNAME", "ann");
        // A submit with no question chosen is refused first; after the second option is picked, a
        // missing answer is refused.
        click(question, R.id.secretQuestionSubmitButton);
        waitForToast("Select a secret question from the choices listed");
        click(question, R.id.sQuestion2);
        click(question, R.id.secretQuestionSubmitButton);
        waitForToast("Please enter an answer to your secret question");
        type(question, R.id.secretAnswerTextBox, "Rex");
        click(question, R.id.secretQuestionSubmitButton);
        // Storing the answer finishes the screen and opens the main menu for the same user; the
        // second option is saved as "Name of first pet".
        waitFor(question::isFinishing);
        assertEquals("ann", next(question, MainActivity.class).getStringExtra("USERNAME"));
        String info = post("get_account_info", "username", "ann");
        assertTrue(info, info.contains("\"secretQuestion\":\"Name of first pet\",\"secretAnswer\":\"Rex\""));
    }
}
