/*
 * Smoke tests that the intro, login, partner, registration and ticket list screens open with their
 * views bound, and that the intro's done action opens the login screen.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import me.automove.partner.Ticket.ShowMyTicket;
import me.automove.partner.standin.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void introShowsThreeSlidesAndDoneOpensLogin() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The pager's id comes from the intro library's resources, not the app's.
        ViewPager pager = (ViewPager) intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());

        // The done handler does not use its argument, so null is enough here.
        intro.onDonePressed(null);

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginScreenOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.emailField);
        assertNotNull(main.passwordField);
        assertNotNull(main.findViewById(R.id.sign_in_button));
    }

    @Test
    public void partnerScreenOpensWithItsViewsBound() {
        // The partner screen needs the device set up before it is built.
        Device.setUp();
        LoginActivityAdditional partner = Robolectric.buildActivity(LoginActivityAdditional.class).setup().get();
        // The screen keeps its views in static fields; assertSame checks they hold the views of
        // this instance's layout.
        assertSame(partner.findViewById(R.id.available_button), LoginActivityAdditional.mAvailableButton);
        assertSame(partner.findViewById(R.id.close_ticket), LoginActivityAdditional.mCloseTicket);
        assertSame(partner.findViewById(R.id.TVServiceExtra), LoginActivityAdditional.mTVServiceExtra);
    }

    @Test
    public void registrationOpensWithTheLoginExtras() {
        // The registration screen fills name and email from the login extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterMyProfileActivity.class)
                .putExtra("token", "t1").putExtra("userid", "7")
                .putExtra("name", "Ana Souza").putExtra("email", "ana@example.com");
        RegisterMyProfileActivity register = Robolectric.buildActivity(RegisterMyProfileActivity.class, intent).setup().get();
        assertEquals("Ana Souza", register.editName.getText().toString());
        assertEquals("ana@example.com", register.editEmail.getText().toString());
        assertNotNull(register.buttonSave);
    }

    @Test
    public void myTicketsOpens() {
        ShowMyTicket tickets = Robolectric.buildActivity(ShowMyTicket.class).setup().get();
        assertNotNull(((ListView) tickets.findViewById(R.id.lvTickets)));
    }
}
