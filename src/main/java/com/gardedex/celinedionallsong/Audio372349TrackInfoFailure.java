/*
 * Removes dialog 3 from the screen and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.gardedex.celinedionallsong;

import android.widget.Toast;

final class Audio372349TrackInfoFailure implements Runnable
{
    final Audio372349 owner;

    Audio372349TrackInfoFailure(Audio372349 screen)
    {
        owner = screen;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
