// Stand-in for Google Play services' place (the Play services app is a host program this machine
// lacks).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
