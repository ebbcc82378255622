/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 * Since it shows a Toast, it must run on a thread with a Looper, such as the main thread.
 */
package com.gardedex.celinedionallsong;

import android.widget.Toast;

final class Audio372348TrackInfoFailure implements Runnable {
    final Audio372348 activity;

    Audio372348TrackInfoFailure(Audio372348 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
