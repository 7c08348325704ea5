// Stand-in for Fabric: with() starts no kits and sends nothing; it only keeps the call valid.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
