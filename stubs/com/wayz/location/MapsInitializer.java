// Stand-in for the Wayz SDK's MapsInitializer: takes the privacy flags the app reports to it; there
// is no SDK to hand them on to.
package com.wayz.location;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() { }

    public static void updatePrivacyShow(Context context, boolean isShown, boolean isContained) { }

    public static void updatePrivacyAgree(Context context, boolean isAgreed) { }
}
