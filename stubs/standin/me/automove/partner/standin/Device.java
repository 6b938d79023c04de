// The host's part of a phone for the app under Robolectric, the Android host here: the location
// permissions a partner grants, a location fix, Google Play services installed, sound that plays,
// and SyncService created and bound as Android does when the partner screen binds it.
package me.automove.partner.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.GoogleApiAvailability;

import me.automove.partner.Services.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Device {

    public static final double LATITUDE = -23.5505;
    public static final double LONGITUDE = -46.6333;

    private static ServiceController<SyncService> service;

    public static SyncService setUp() {
        if (service != null) {
            // the service of an earlier phone; it would still hear the app's broadcasts
            service.destroy();
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(playServices);

        // Every sound reports a 500 ms length and no preparation delay, whatever its data source,
        // where on a phone both come from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));

        service = Robolectric.buildService(SyncService.class).create();
        Intent intent = new Intent(app, SyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));

        moveTo(LATITUDE, LONGITUDE);
        return service.get();
    }

    public static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }
}
