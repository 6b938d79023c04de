/*
 * Checks rules the partner screen computes from stored preferences: cancel tax, separator count
 * and ring volume. The screen is only created, not started, so these run without going online.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final SessionManager session = new SessionManager();
    private LoginActivityAdditional screen;

    @Before
    public void create() {
        // Only onCreate runs, which is enough for these methods and opens no connection.
        screen = Robolectric.buildActivity(LoginActivityAdditional.class).create().get();
    }

    @Test
    public void cancelTaxIsHalfOrAllOfTheBaseTaxAnd35WithoutATicket() {
        // With no stored ticket both cancel taxes fall back to 35.00.
        assertEquals("35.00", screen.getCurrentCancelTaxDefault());
        assertEquals("35.00", screen.getCurrentCancelTaxCommaAfter10());

        session.setPreferences(screen, "DATA", "{\"base_tax\":\"45.25\"}");
        // Half of 45.25 is 22.625, shown rounded up to 22.63.
        assertEquals("22.63", screen.getCurrentCancelTaxDefault());
        assertEquals("45.25", screen.getCurrentCancelTaxCommaAfter10());
    }

    @Test
    public void callMessagesAreCountedByTheirSeparators() {
        // "AFI#55#{}" holds two '#'; an empty string gives 0.
        assertEquals(Integer.valueOf(2), screen.numCharacters("AFI#55#{}", '#'));
        assertEquals(Integer.valueOf(0), screen.numCharacters("", '#'));
    }

    @Test
    public void ringVolumeIsTheStoredShareOfTheMaximum() {
        // With nothing stored the share defaults to 80 and is saved: 15 × 80 / 100 = 12.
        assertEquals(Integer.valueOf(12), screen.getDefinedVolume(15));
        assertEquals("80", session.getPreferences(screen, "AUDIO_VOLUME"));

        session.setPreferences(screen, "AUDIO_VOLUME", "50");
        // 15 × 50 / 100 = 7.5, cut down to 7.
        assertEquals(Integer.valueOf(7), screen.getDefinedVolume(15));
    }
}
