package com.gardedex.celinedionallsong;

/**
 * Ad network codes the ad helpers report from getAdType().
 */
public final class AdType
{
    public static final int NONE = 0;
    public static final int APPLOVIN = 1;

    private AdType()
    {
    }
} // class AdType
