package com.gardedex.celinedionallsong;

import android.content.Context;
import android.content.res.Resources;

/**
 * The fallback title the screens share when no track is playing.
 */
public final class AppTitles
{
    private AppTitles()
    {
    }

    /** The string id of the fallback share title. */
    public static int getDefaultTitleRes(final Context context)
    {
        return R.string.app_name;
    }

    /** The string with that id, "" if the id is not a string. */
    public static String getTitle(final Context context, final int resId)
    {
        // getResourceTypeName throws NotFoundException for an id that is no resource, so that case
        // falls through to the empty result below.
        try
        {
            // The type is checked first so that getString is never called with the id of a layout,
            // array or other non-string resource.
            if ("string".equals(context.getResources().getResourceTypeName(resId)))
            {
                return context.getString(resId);
            }
        }
        catch (final Resources.NotFoundException ex)
        {
            // not a resource id
        }
        // Returned both for ids of other resource types and for ids that are not resources at all.
        return "";
    }
} // class AppTitles
