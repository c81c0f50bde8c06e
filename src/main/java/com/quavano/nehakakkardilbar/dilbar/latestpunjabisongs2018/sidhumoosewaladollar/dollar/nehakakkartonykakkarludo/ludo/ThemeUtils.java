package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The color the context's theme gives the attribute, 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The style resource the context's theme names in the attribute, 0 when it names none.
     */
    public static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;

        return value.resourceId;
    }

    /**
     * The context's theme with the style laid over it, as android:theme lays an overlay over a
     * view's theme.
     */
    public static Resources.Theme resolveTheme(Context context, int themeId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text color; black when it has none.
     */
    public static int getPrimaryColor(Resources.Theme theme)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /**
     * The color faded by the theme's disabled alpha, for controls that are switched off.
     */
    public static int applyTheme(Resources.Theme theme, int color)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 1f);
        values.recycle();
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
