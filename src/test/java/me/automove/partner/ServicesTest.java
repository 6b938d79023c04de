package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.automove.partner.Services.SensorService;
import me.automove.partner.Services.SyncService;
import me.automove.partner.standin.Backend;
import me.automove.partner.standin.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncServiceTimesFollowsTheLocationAndRingsOnACall() {
        SyncService service = Device.setUp();

        SyncService.startTimer();
        assertTrue(SyncService.isTimerRunning());
        Partner.idle(1100);
        Device.moveTo(-22.9068, -43.1729);
        Partner.idle(100);
        assertEquals(-22.9068, LoginActivityAdditional.lat_part, 1e-6);

        LoginActivityAdditional.serverActive = true;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SyncService.RECEIVE_JSON).putExtra("json", "AFI#55#{}"));
        Partner.idle(100);
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        service.foreground();
        assertEquals("Veloxa Ativo", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        service.foregroundService();
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_INSISTENT) != 0);
        service.stopTimer();
        assertFalse(SyncService.isTimerRunning());
    }

    @Test
    public void sensorServiceGoesOnlineSendsItsLocationAndAsksToBeRestarted() throws Exception {
        Partner partner = new Partner();
        partner.logIn();

        ServiceController<SensorService> sensor = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        JSONObject location = new JSONObject(partner.awaitMessage(Backend.SERVER_CHANNEL, "LPS#").substring(4));
        assertEquals("Guincho", location.getString("service"));
        assertEquals(-23.5505, location.getDouble("lat"), 1e-6);
        // The next start's AVAW goes through the serial executor, which the sync loop leaves free.
        new CallAPI().execute("https://" + Backend.HOST + "/api/password/reset/", "AUPR", Backend.PARTNER_EMAIL).get(10, TimeUnit.SECONDS);

        shadowOf(app).clearStartedServices();
        sensor.destroy();
        Partner.idle(100);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sensorServiceRefusedLogsThePartnerOut() throws Exception {
        Partner partner = new Partner();
        partner.logIn();
        partner.backend.availabilityStatus = 0;

        Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        Intent login = Partner.until(() -> shadowOf(app).getNextStartedActivity());

        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("0", partner.session.getPreferences(app, "status"));
    }

    /** The phone's geocoder, which asks Google's geocoding: here it knows one address. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Praça da Sé, 1");
            address.setSubLocality("Sé");
            address.setLocality("São Paulo");
            return Collections.singletonList(address);
        }
    }

    private Object[] fetchAddress(Location location) {
        Object[] result = new Object[2];
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
                result[1] = resultData;
            }
        };
        Intent intent = new Intent(app, FetchAddressIntentService.class)
                .putExtra("me.automove.partner.apputils.RECEIVER", receiver)
                .putExtra("me.automove.partner.apputils.LOCATION_DATA_EXTRA", location);
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
        return result;
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void addressOfALocationIsSentToTheReceiver() {
        Object[] result = fetchAddress(new Location("gps"));

        assertEquals(0, result[0]);
        Bundle data = (Bundle) result[1];
        assertEquals("Praça da Sé, 1", data.getString("me.automove.partner.apputils.RESULT_DATA_KEY"));
        assertEquals("Sé", data.getString("me.automove.partner.apputils.LOCATION_DATA_AREA"));
        assertEquals("São Paulo", data.getString("me.automove.partner.apputils.LOCATION_DATA_CITY"));
    }

    @Test
    public void missingLocationOrAddressIsReported() {
        Object[] none = fetchAddress(null);
        assertEquals(1, none[0]);
        assertEquals(app.getString(R.string.no_location_data_provided), ((Bundle) none[1]).getString("me.automove.partner.apputils.RESULT_DATA_KEY"));

        Object[] nothing = fetchAddress(new Location("gps"));
        assertEquals(1, nothing[0]);
        assertEquals(app.getString(R.string.no_address_found), ((Bundle) nothing[1]).getString("me.automove.partner.apputils.RESULT_DATA_KEY"));
        assertNull(((Bundle) nothing[1]).getString("me.automove.partner.apputils.LOCATION_DATA_CITY"));
    }
}
