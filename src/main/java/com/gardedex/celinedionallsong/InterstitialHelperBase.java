/*
 * Base of the interstitial ad helpers, with package-wide static state shared by every helper.
 * While an ad is showing, the receiver registered by registerAudioReceiver stores the AudioItem
 * carried by each PAUSED broadcast in pausedAudioItem. Subclasses load and show ads, and the
 * default failure and close handlers both call reset().
 */
package com.gardedex.celinedionallsong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial ad helpers; its static state remembers the track AudioService paused
 * for the ad being shown, so that it can be resumed when the ad closes.
 */
public abstract class InterstitialHelperBase
{
    static LocalBroadcastManager localBroadcastManager;
    static Context hostContext;
    static boolean adShowing;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;

    private static BroadcastReceiver audioReceiver;

    /**
     * A second call keeps the existing receiver; localBroadcastManager must be set before the
     * first call.
     */
    static void registerAudioReceiver()
    {
        if (audioReceiver != null)
        {
            return;
        }
        audioReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // Pauses outside an ad are ignored, so pausedAudioItem only takes an item paused
                // while adShowing is true.
                if (adShowing)
                {
                    pausedAudioItem = intent.getParcelableExtra("com.gardedex.celinedionallsong.extra.AUDIO_ITEM");
                }
            }
        };
        final IntentFilter filter = new IntentFilter("com.gardedex.celinedionallsong.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    static void unregisterAudioReceiver()
    {
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            // Clearing the field lets a later registerAudioReceiver register a fresh receiver.
            audioReceiver = null;
        }
    }

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract boolean isLoaded();

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean showAd(Activity activity);

    protected abstract void release();

    /**
     * No-op by default; both onAdFailedToLoad and onAdClosed go through it.
     */
    protected void reset()
    {
    }

    protected void onAdFailedToLoad()
    {
        reset();
    }

    protected void onAdClosed()
    {
        reset();
    }
} // class InterstitialHelperBase
