// Stand-in for Google Play services' place picker results (the Play services app is a host program
// this machine lacks): the result intent carries the place's "latitude" and "longitude" and the
// picker's "status" code.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    public static Place getPlace(Context context, final Intent intent) {
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(intent.getIntExtra("status", 0));
    }
}
