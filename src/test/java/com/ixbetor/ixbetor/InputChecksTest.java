/*
 * Checks each form's validation rules one bad value at a time through checkInputs. Every case sets
 * one field, submits, and expects exactly one new toast with the exact message and no screen
 * opened; then it restores the good value. PROFILE_CASES holds the rules that the sign-up form and
 * the profile editor share, and it is replayed on both. The username field and the three
 * step-by-step sign-up screens get their own case lists. Each screen is first made fully valid, so
 * the only error a case can trigger is the one it types.
 */
package com.ixbetor.ixbetor;

import org.junit.Test;

public class InputChecksTest extends AppTest {
    /**
     * Thirty-one characters, one over the 30-character limit, so it is the shortest value the
     * length rule must refuse.
     */
    static final String LONG_30 = "x".repeat(31);
    /**
     * Fifty-one characters, one over the 50-character city limit.
     */
    static final String LONG_50 = "x".repeat(51);
    /** The rules that the sign-up form and the profile editor share, in the order they check them. */
    static final Object[] PROFILE_CASES = {
        R.id.zipTextBox, "12345678", "7 digit maximum",
        R.id.zipTextBox, "12", "3 digit minimum",
        R.id.firstNameTextBox, "", "Please enter a first name.",
        R.id.firstNameTextBox, LONG_30, "30 character max for first name.",
        R.id.firstNameTextBox, "A'n", "No apostrophe allowed in first name.",
        R.id.lastNameTextBox, "", "Please enter a last name.",
        R.id.lastNameTextBox, LONG_30, "30 character max for last name.",
        R.id.lastNameTextBox, "O'Lee", "No apostrophe allowed in last name.",
        R.id.cityTextBox, "", "Please enter a city.",
        R.id.cityTextBox, LONG_50, "50 character max for city.",
        R.id.cityTextBox, "Coeur d'Alene", "No apostrophe allowed in city",
        R.id.emailTextBox, "", "Please enter an email.",
        R.id.emailTextBox, "ann@mail", "Invalid email.",
        R.id.emailTextBox, "a'nn@mail.example", "No apostrophe allowed in email.",
        R.id.emailTextBox, "ann.mail.example", "Invalid email.",
        R.id.passwordTextBox, "", "Please enter a password.",
        R.id.passwordTextBox, LONG_30, "30 character max for password.",
        R.id.passwordTextBox, "se'cret", "No apostrophe allowed in password.",
        R.id.passwordTextBox, "abc", "4 character minimum for password.",
        R.id.reEnterPasswordTextBox, "", "Please enter a password.",
        R.id.reEnterPasswordTextBox, LONG_30, "30 character max for password.",
        R.id.reEnterPasswordTextBox, "se'cret", "No apostrophe allowed in password.",
        R.id.reEnterPasswordTextBox, "abc", "4 character minimum for password.",
        R.id.reEnterPasswordTextBox, "secret2", "Passwords do not match."
    };

    @Test
    public void registerFormRefusesEachBadInput() {
        // filledForm returns a form that passes every rule, which checkInputs needs so that only
        // the typed value can be wrong.
        RegisterActivity form = SignUpTest.filledForm();
        checkInputs(form, R.id.submitButton, PROFILE_CASES);
        // The username rules exist only on the sign-up form, so they run as a second list; "ann"
        // is three characters, one short of the four-character minimum.
        checkInputs(form, R.id.submitButton,
                R.id.userNameTextBox, "", "Please enter a username.",
                R.id.userNameTextBox, LONG_30, "30 character max for username.",
                R.id.userNameTextBox, "an'n", "No apostrophe allowed in username.",
                R.id.userNameTextBox, "an#n", "No '#' symbol allowed in username.",
                R.id.userNameTextBox, "an n", "No spaces in username",
                R.id.userNameTextBox, "ann", "4 character minimum for username.");
    }

    @Test
    public void editProfileRefusesEachBadInput() {
        // No account is added here, so the fields are typed in to make the form valid; these are
        // the good values that checkInputs restores after each case.
        EditProfileActivity form = start(EditProfileActivity.class, "USERNAME", "ann");
        type(form, R.id.firstNameTextBox, "Ann");
        type(form, R.id.lastNameTextBox, "Lee");
        type(form, R.id.emailTextBox, "ann@mail.example");
        type(form, R.id.cityTextBox, "Springfield");
        type(form, R.id.zipTextBox, "12345");
        type(form, R.id.passwordTextBox, "secret1");
        type(form, R.id.reEnterPasswordTextBox, "secret1");
        checkInputs(form, R.id.submitButton, PROFILE_CASES);
    }

    @Test
    public void nameStepRefusesEachBadInput() {
        // The name step is the first screen, so it needs no extras; besides the shared length and
        // apostrophe rules, it also refuses '#' and '*'.
        EnterNameActivity step = start(EnterNameActivity.class);
        type(step, R.id.nameTextBox, "Ann");
        checkInputs(step, R.id.nextButton,
                R.id.nameTextBox, "", "Please enter a name.",
                R.id.nameTextBox, LONG_30, "30 character max for name.",
                R.id.nameTextBox, "A'n", "No apostrophe allowed in name.",
                R.id.nameTextBox, "A#n", "No '#' allowed in name.",
                R.id.nameTextBox, "A*n", "No '*' allowed in name.");
    }

    @Test
    public void emailStepRefusesEachBadInput() {
        // Started with a NAME extra, as when it is reached from the name step.
        EnterEmailActivity step = start(EnterEmailActivity.class, "NAME", "Ann");
        type(step, R.id.emailTextBox, "ann@mail.example");
        checkInputs(step, R.id.nextButton,
                R.id.emailTextBox, "", "Please enter an email.",
                R.id.emailTextBox, "ann@mail", "Invalid email.",
                R.id.emailTextBox, "a'nn@mail.example", "No apostrophe allowed in email.",
                R.id.emailTextBox, "ann.mail.example", "Invalid email.");
    }

    @Test
    public void cityZipStepRefusesEachBadInput() {
        // Gets both earlier values as extras. Its cases repeat the shared zip and city rules:
        // "12345678" has eight digits, over the seven-digit maximum, and "12" is under the
        // three-digit minimum.
        CityZipActivity step = start(CityZipActivity.class, "NAME", "Ann", "EMAIL", "ann@mail.example");
        type(step, R.id.cityTextBox, "Springfield");
        type(step, R.id.zipTextBox, "12345");
        checkInputs(step, R.id.nextButton,
                R.id.zipTextBox, "12345678", "7 digit maximum",
                R.id.zipTextBox, "12", "3 digit minimum",
                R.id.cityTextBox, "", "Please enter a city.",
                R.id.cityTextBox, LONG_50, "50 character max for city.",
                R.id.cityTextBox, "Coeur d'Alene", "No apostrophe allowed in city");
    }
}
