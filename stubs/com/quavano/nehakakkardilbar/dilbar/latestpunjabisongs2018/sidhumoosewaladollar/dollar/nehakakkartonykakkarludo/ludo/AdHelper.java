/*
 * Stand-in: ads are not part of this build. The screen calls AdHelper to fill its ad strip and to
 * refresh it on restart; this plain stand-in does neither, so the strip stays empty.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void attach(Activity activity, LinearLayout adLayout)
    {
    }

    public static void refresh()
    {
    }
}
