/*
 * Reverse-geocodes a Location passed in an Intent and reports through the ResultReceiver carried
 * in the same intent. Result code 0 carries the address lines joined by the system line separator,
 * plus area, city and first-line street extras. Code 1 carries only an error message. If the
 * intent has no receiver, nothing is geocoded and nothing is sent.
 */
package me.automove.partner;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Replaced on each intent; IntentService handles intents one at a time, so deliverResult
     * always uses the receiver of the current request.
     */
    protected ResultReceiver mReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String errorMessage = "";

        // Get the location passed to this service through an extra.
        mReceiver = intent.getParcelableExtra(
                "me.automove.partner.apputils.RECEIVER");

        // With no receiver there is nowhere to report, so the request is dropped silently.
        if (!(mReceiver == null)) {

            Location location = intent.getParcelableExtra(
                    "me.automove.partner.apputils.LOCATION_DATA_EXTRA");


            if (location == null) {
                // Nothing is geocoded; the error goes back with code 1.
                errorMessage = getString(R.string.no_location_data_provided);
                deliverResult(1, errorMessage, null);
            } else {

                Geocoder geocoder =
                        new Geocoder(this, Locale.getDefault());

                List<Address> addresses = null;

                try {
                    // A max result count of 1 means only addresses.get(0) is ever used.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            // Get just a single address.
                            1);
                } catch (IOException ioException) {
                    // Catch network or other I/O problems.
                    errorMessage = getString(R.string.service_not_available);

                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                    errorMessage = getString(R.string.invalid_lat_long_used);

                }

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    // An error set by one of the catch blocks is kept. Only an empty message,
                    // meaning no exception and no match, becomes the generic no-address text.
                    if (errorMessage.isEmpty()) {
                        errorMessage = getString(R.string.no_address_found);

                    }

                    deliverResult(1, errorMessage, null);

                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();

                    // Fetch the address lines using getAddressLine,
                    // join them, and send them to the receiver.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));

                    }


                    deliverResult(0,
                            TextUtils.join(System.getProperty("line.separator"),
                                    addressFragments), address);
                }
            }
        }
    }

    /**
     * Packs the message, plus address parts when present, into a Bundle and sends it with the
     * given result code.
     */
    private void deliverResult(int resultCode, String message, Address address) {

        try {
            // Stores the message and address parts in a bundle and sends them to the receiver
            Bundle bundle = new Bundle();
            bundle.putString("me.automove.partner.apputils.RESULT_DATA_KEY",
                    message);
            // Only successful lookups add the area, city and street extras; an error result
            // carries just the message.
            if (address != null) {
                bundle.putString(
                        "me.automove.partner.apputils.LOCATION_DATA_AREA",
                        address.getSubLocality());
                bundle.putString(
                        "me.automove.partner.apputils.LOCATION_DATA_CITY",
                        address.getLocality());
                bundle.putString(
                        "me.automove.partner.apputils.LOCATION_DATA_STREET",
                        address.getAddressLine(0));
            }

            mReceiver.send(resultCode, bundle);

        } catch (Exception bdex) {

            bdex.printStackTrace();
        }
    }
}
