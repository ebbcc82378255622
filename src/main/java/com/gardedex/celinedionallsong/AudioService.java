package com.gardedex.celinedionallsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio player service: plays the tracks of the playlist it holds with one MediaPlayer.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }
} // class AudioService
