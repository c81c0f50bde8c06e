package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.Context;

public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string resource of the manifest's application label, or 0 when the label is plain text.
     */
    public static int getAppNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id; an id of 0 or less falls back to the label itself.
     */
    public static String getAppName(Context context, int appNameId)
    {
        if (appNameId > 0)
            return context.getString(appNameId);

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
