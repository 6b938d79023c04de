/*
 * Robolectric tests that drive MainActivity's login form against the local Backend. logIn fills
 * both fields, clicks the sign-in button and returns the next activity the screen started, null
 * when it started none; each test then checks where the user was sent and what the session or the
 * intent extras hold.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import me.automove.partner.standin.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final SessionManager session = new SessionManager();
    private MainActivity main;
    private Backend backend;

    @Before
    public void open() throws Exception {
        backend = Backend.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent logIn(String email, String password) {
        main.emailField.setText(email);
        main.passwordField.setText(password);
        main.findViewById(R.id.sign_in_button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void partnerLogsInAndOpensThePartnerScreen() {
        Intent next = logIn(Backend.PARTNER_EMAIL, Backend.PASSWORD);

        // A partner's login opens the partner screen and leaves status "1", the user id, a token,
        // the partner's name and the service list in the session.
        assertEquals(LoginActivityAdditional.class.getName(), next.getComponent().getClassName());
        assertEquals("1", session.getPreferences(main, "status"));
        assertEquals(Backend.PARTNER_ID, session.getPreferences(main, "userid"));
        assertFalse(session.getPreferences(main, "token").isEmpty());
        assertEquals("João Silva", session.getPreferences(main, "name_partner"));
        assertEquals("1,2", session.getPreferences(main, "service_list_partner"));
    }

    @Test
    public void userWithoutPartnerProfileIsSentToRegistration() {
        Intent next = logIn(Backend.NEW_USER_EMAIL, Backend.PASSWORD);

        // An account without a partner profile goes to registration, carrying its id, name, e-mail
        // and a token as extras.
        assertEquals(RegisterMyProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("8", next.getStringExtra("userid"));
        assertEquals("Maria Souza", next.getStringExtra("name"));
        assertEquals(Backend.NEW_USER_EMAIL, next.getStringExtra("email"));
        assertFalse(next.getStringExtra("token").isEmpty());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreShownOnTheFields() {
        // A refused password starts no activity and puts the error on the password field.
        assertEquals(null, logIn(Backend.PARTNER_EMAIL, "errada"));
        assertEquals(main.getString(R.string.error_incorrect_password), main.passwordField.getError().toString());

        logIn("", Backend.PASSWORD);
        assertEquals(main.getString(R.string.required), main.emailField.getError().toString());
        logIn(Backend.PARTNER_EMAIL, "");
        assertEquals(main.getString(R.string.required), main.passwordField.getError().toString());
        // Only the wrong-password login reached the backend: empty fields are stopped before any
        // request.
        assertEquals(1, backend.requests.size());
    }

    @Test
    public void storedStatusOpensThePartnerScreenAtOnce() {
        session.setPreferences(main, "status", "1");

        // With status "1" stored, a newly created MainActivity forwards to the partner screen
        // without showing the form.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(LoginActivityAdditional.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
