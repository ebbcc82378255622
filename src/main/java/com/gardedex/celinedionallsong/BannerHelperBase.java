package com.gardedex.celinedionallsong;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner ad helpers: attaches a banner to a screen's ad layout.
 */
public abstract class BannerHelperBase
{
    public abstract boolean attachBanner(Activity activity, ViewGroup bannerLayout, int adFrameLayoutId);

    protected abstract boolean isEnabled();

    protected abstract int getAdType();

    protected abstract boolean loadBanner(Activity activity, View loadingView);
} // class BannerHelperBase
