package com.gardedex.celinedionallsong;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the static helpers that have none.
 */
public class AudioApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context get()
    {
        return context;
    }
} // class AudioApplication
