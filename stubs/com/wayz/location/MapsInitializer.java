// Stand-in for the Wayz SDK's MapsInitializer: keeps the privacy flags the app reports to it.
package com.wayz.location;

import android.content.Context;

public final class MapsInitializer {
    private static boolean privacyShown;
    private static boolean privacyContained;
    private static boolean privacyAgreed;

    private MapsInitializer() { }

    public static void updatePrivacyShow(Context context, boolean isShown, boolean isContained) {
        privacyShown = isShown;
        privacyContained = isContained;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgreed) { privacyAgreed = isAgreed; }

    public static boolean isPrivacyShown() { return privacyShown; }

    public static boolean isPrivacyContained() { return privacyContained; }

    public static boolean isPrivacyAgreed() { return privacyAgreed; }
}
