/*
 * When track info cannot be fetched, closes dialog 3 and shows a long toast on the parent instead
 * of opening the info dialog.
 */
package com.gardedex.celinedionallsong;

import android.widget.Toast;

final class Audio372352TrackInfoFailure implements Runnable {
    final Audio372352 parent;

    Audio372352TrackInfoFailure(Audio372352 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.removeDialog(3);
        Toast.makeText(parent, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
