package com.elvalia.common_libs;

import android.content.Context;

/**
 * Helpers shared by the maker's apps.
 */
public class CommonLibrary {

    /** The purchase check: this app is the free one, so it is never pro. */
    public static boolean isAppPro(Context context) {
        return false;
    }
}
