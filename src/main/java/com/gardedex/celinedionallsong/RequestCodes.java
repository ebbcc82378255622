package com.gardedex.celinedionallsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes.
 */
public final class RequestCodes
{
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return LAST.incrementAndGet();
    }
} // class RequestCodes
