package com.gardedex.celinedionallsong;

/**
 * A running metadata task, as the screens hold it: they can only cancel it.
 */
public interface MetadataTask
{
    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass needs no extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
