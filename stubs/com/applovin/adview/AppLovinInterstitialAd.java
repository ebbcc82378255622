// Stand-in for the AppLovin SDK (the ad network library cannot be had here): only what
// AppLovinInterstitialHelper calls; every request is filled with one blank ad.
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd
{
    private AppLovinInterstitialAd()
    {
    }

    public static AppLovinInterstitialAdDialog create(final AppLovinSdk sdk, final Context context)
    {
        // The sdk argument is ignored here, unlike the real SDK.
        return new AdDialog(context);
    }

    /** Shows the ad as a blank full-screen dialog that the user closes (back key). */
    private static final class AdDialog implements AppLovinInterstitialAdDialog
    {
        private final Context context;
        private AppLovinAdLoadListener loadListener;
        private AppLovinAdDisplayListener displayListener;

        AdDialog(final Context context)
        {
            this.context = context;
        }

        @Override
        public void setAdLoadListener(final AppLovinAdLoadListener listener)
        {
            this.loadListener = listener;
        }

        @Override
        public void setAdDisplayListener(final AppLovinAdDisplayListener listener)
        {
            this.displayListener = listener;
        }

        @Override
        public void showAndRender(final AppLovinAd ad)
        {
            // Shows an empty view instead of rendering the ad, and never calls the load listener.
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(new View(context));
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(final DialogInterface d)
                {
                    displayListener.adDisplayed(ad);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(final DialogInterface d)
                {
                    displayListener.adHidden(ad);
                }
            });
            dialog.show();
        }
    }
}
