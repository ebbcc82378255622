/*
 * Loads and shows interstitial ads through the AppLovin SDK and plugs them into the
 * InterstitialHelperBase lifecycle. loadAd creates a dialog, registers this object as its load and
 * display listener and requests the next interstitial; the result arrives later in adReceived or
 * failedToReceiveAd. showAd asks the audio service to pause, using static state shared in the base
 * class, and then renders the stored ad. adHidden clears the ad, asks the service to resume any
 * paused item and calls onAdClosed. The static initSdk and setConsent work without an instance.
 */
package com.gardedex.celinedionallsong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase
    implements AppLovinAdDisplayListener, AppLovinAdLoadListener
{
    private String appKey = null;
    /**
     * Together with loadedAd this is non-null only between a successful load and the ad being
     * hidden; failure, hiding and reset all set both back to null.
     */
    private AppLovinInterstitialAdDialog dialog;
    private AppLovinAd loadedAd;

    public AppLovinInterstitialHelper(final String appKey)
    {
        this.appKey = appKey;
    }

    @Override
    protected final int getAdType()
    {
        return AdType.APPLOVIN;
    }

    static void initSdk(final Context context)
    {
        // A null context is ignored silently, so the SDK stays uninitialised.
        if (context == null)
        {
            return;
        }

        AppLovinSdk.initializeSdk(context);
    }

    /**
     * Passes consent to the SDK only when it differs from the last stored value. For example,
     * stored true and called with false sets needToChangeConsent to true, so the SDK is updated
     * and false is stored; called again with false, nothing happens. With no stored value it
     * always passes consent on.
     */
    static void setConsent(final Context context, final boolean userConsents)
    {
        if (context == null)
        {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean needToChangeConsent = true;
        if (prefs.contains("applovin_consent"))
        {
            // The default is never used because contains was checked first.
            needToChangeConsent = prefs.getBoolean("applovin_consent", true) != userConsents;
        }
        if (needToChangeConsent)
        {
            // User hasn't specified consent yet or there was a change to their consent.
            AppLovinPrivacySettings.setHasUserConsent(userConsents, context);

            // Store the consent value so that later calls can tell whether it changed.
            PreferenceManager.getDefaultSharedPreferences(context)
                             .edit()
                             .putBoolean("applovin_consent", userConsents)
                             .apply();
        }
    }

    @Override
    protected final boolean isLoaded()
    {
        return this.dialog != null && this.loadedAd != null;
    }

    /**
     * Returns true once the request is issued, not when an ad arrives. With a null activity the
     * result reflects whatever dialog an earlier load left behind.
     */
    @Override
    protected final boolean loadAd(final Activity activity)
    {
        if (activity != null)
        {
            final AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(activity);
            // Each call replaces any earlier dialog, so a late callback from an older request
            // still lands on this object.
            this.dialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
            if (this.dialog != null)
            {
                this.dialog.setAdLoadListener(this);
                this.dialog.setAdDisplayListener(this);
                appLovinSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            }
        }
        return this.dialog != null;
    }

    @Override
    protected final boolean showAd(final Activity activity)
    {
        // Both the dialog and a received ad are required; otherwise it logs and returns false
        // without touching the audio state.
        if (this.dialog != null)
        {
            if (this.loadedAd != null)
            {
                // These statics let adHidden find the context and receiver again after the ad
                // closes.
                InterstitialHelperBase.localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                InterstitialHelperBase.hostContext = activity;
                InterstitialHelperBase.registerAudioReceiver();
                InterstitialHelperBase.adShowing = true;
                // Ask the audio service to pause playback while the ad is shown.
                InterstitialHelperBase.audioServiceExists =
                        activity.startService(new Intent("com.gardedex.celinedionallsong.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
                // startService returns null when no matching service is found. The pause setup is
                // then undone, but the ad is still shown.
                if (!InterstitialHelperBase.audioServiceExists)
                {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    InterstitialHelperBase.hostContext = null;
                    InterstitialHelperBase.adShowing = false;
                    InterstitialHelperBase.unregisterAudioReceiver();
                }

                this.dialog.showAndRender(this.loadedAd);
                return true;
            }
            else
            {
                Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
            }
        }
        else
        {
            Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
        }
        return false;
    }

    @Override
    protected final void release()
    {
        this.reset();
    }

    @Override
    protected final void reset()
    {
        this.dialog = null;
        this.loadedAd = null;
    }

    @Override
    public final void adReceived(final AppLovinAd ad)
    {
        // The dialog from loadAd is kept, so isLoaded becomes true only now.
        this.loadedAd = ad;
        this.validateAppKey();
    }

    @Override
    public final void failedToReceiveAd(final int errorCode)
    {
        this.validateAppKey();
        // Clearing both fields keeps isLoaded false before the base class is told about the
        // failure.
        this.dialog = null;
        this.loadedAd = null;
        onAdFailedToLoad();
    }

    /**
     * Audio was already paused in showAd, so nothing is needed here.
     */
    @Override
    public final void adDisplayed(final AppLovinAd ad)
    {
    }

    @Override
    public final void adHidden(final AppLovinAd ad)
    {
        // Cleared first so that isLoaded is false and a new load can start.
        this.dialog = null;
        this.loadedAd = null;

        // Resume the audio that was paused for the ad, if any.
        final Context ctx = InterstitialHelperBase.hostContext;
        // Runs only when showAd kept the receiver registered, that is, when the audio service was
        // found.
        if (ctx != null && InterstitialHelperBase.audioServiceExists)
        {
            InterstitialHelperBase.unregisterAudioReceiver();
            // If an item was recorded as paused, it is sent back with PLAY_IF_PAUSED and then
            // forgotten. Otherwise adShowing is just cleared.
            if (InterstitialHelperBase.pausedAudioItem != null)
            {
                final Intent intent = new Intent("com.gardedex.celinedionallsong.audio.action.PLAY_IF_PAUSED", null, ctx, AudioService.class);
                intent.putExtra("com.gardedex.celinedionallsong.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                ctx.startService(intent);
                InterstitialHelperBase.pausedAudioItem = null;
            }
            else
            {
                InterstitialHelperBase.adShowing = false;
            }
        }
        // Cleared on every path, so a later showAd must set it again.
        InterstitialHelperBase.hostContext = null;
        onAdClosed();
    }

    @Override
    protected final boolean isEnabled()
    {
        return true;
    }

    private void validateAppKey()
    {
        if ("".equals(this.appKey))
        {
            return;
        }
    }
}
