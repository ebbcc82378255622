package com.gardedex.celinedionallsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: resource ids, colours and the control colours of a themed context.
 */
public final class ThemeAttrs
{
    private static final int SECONDARY_ALPHA = 0x8A;

    private ThemeAttrs()
    {
    }

    /** The resource a theme attribute points to, 0 if the theme does not set it. */
    public static int resolveResourceId(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(final Context context, final int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getControlColor(final Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, else the primary colour dimmed. */
    public static int getSecondaryControlColor(final Context themed, final int primary)
    {
        final TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try
        {
            if (values.hasValue(0))
            {
                return values.getColor(0, primary);
            }
            return (primary & 0x00FFFFFF) | (SECONDARY_ALPHA << 24);
        }
        finally
        {
            values.recycle();
        }
    }

    /** The colour of a theme attribute, 0 if the theme does not set it. */
    public static int resolveColor(final Context context, final int attr)
    {
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getColor(0, 0);
        }
        finally
        {
            values.recycle();
        }
    }
} // class ThemeAttrs
