// Stand-in for the ad network the screens call (content ads in R.id.contentAdLayout). It is not the real
// ad SDK: it loads nothing and shows nothing, so the screens' ad calls run without a network or an account.
package com.mivorio.dev455392.app938495;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into container; the stand-in leaves the container empty. */
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads on screen; the stand-in has none. */
    public static void refresh() {
    }
}
