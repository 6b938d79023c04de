/*
 * Robolectric tests of the partner being online: Partner.open signs in and brings up the partner
 * screen, which reports the partner's position on the server channel and joins a messaging topic;
 * the tests then follow going offline and what trackExperience records in Mixpanel.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.messaging.FirebaseMessaging;

import me.automove.partner.standin.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    @Test
    public void partnerGoesOnlineThenOffline() throws Exception {
        Partner partner = new Partner().open();

        // The first LPS message is the code and "#", then JSON with the service list and position;
        // substring(4) drops that four-character prefix.
        JSONObject location = new JSONObject(partner.awaitMessage(Backend.SERVER_CHANNEL, "LPS#").substring(4));
        assertEquals("1,2", location.getString("service_list"));
        assertEquals(-23.5505, location.getDouble("lat"), 1e-6);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("partner_news_7"));
        Partner.idle(200);
        assertEquals("Conectado há 0 min", ((android.widget.TextView) partner.screen.findViewById(R.id.timer_text_view)).getText().toString());

        // Clicking the availability button takes the partner offline: the server channel closes,
        // the topic is left and conectCOunt is reset to "0".
        LoginActivityAdditional.mAvailableButton.performClick();

        Partner.until(() -> !partner.backend.connected(Backend.SERVER_CHANNEL));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("partner_news_7"));
        assertEquals("0", partner.session.getPreferences(partner.screen, "conectCOunt"));
        partner.close();
    }

    @Test
    public void actionsAreTrackedForThePartner() throws Exception {
        Partner partner = new Partner().open();
        partner.awaitMessage(Backend.SERVER_CHANNEL, "LPS#");

        LoginActivityAdditional.trackExperience("Parceiro Principal", "Teste");

        // trackExperience identifies the Mixpanel user by the partner id and queues an event whose
        // data holds "7 - Teste"; Mixpanel keeps queued events in its local "mixpanel" database,
        // polled here until that row appears.
        assertEquals(Backend.PARTNER_ID, BaseActivity.mMixpanel.getDistinctId());
        String event = Partner.until(() -> {
            try (Cursor rows = SQLiteDatabase.openDatabase(partner.screen.getDatabasePath("mixpanel").getPath(), null,
                    SQLiteDatabase.OPEN_READONLY).rawQuery("SELECT data FROM events", null)) {
                while (rows.moveToNext()) {
                    if (rows.getString(0).contains("7 - Teste")) {
                        return rows.getString(0);
                    }
                }
            }
            return null;
        });
        // The first argument of trackExperience ends up as the event's screen property.
        assertEquals("Parceiro Principal", new JSONObject(event).getJSONObject("properties").getString("screen"));
        partner.close();
    }
}
