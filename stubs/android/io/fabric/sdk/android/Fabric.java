// Stand-in for Fabric (a crash-reporting service that is not served here): it keeps the kits the
// app starts; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    public final List<Kit> kits;

    private Fabric(Kit... kits) {
        this.kits = Arrays.asList(kits);
    }

    /**
     * Ignores the context and starts none of the kits, unlike Fabric.with, which initializes each
     * kit.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
