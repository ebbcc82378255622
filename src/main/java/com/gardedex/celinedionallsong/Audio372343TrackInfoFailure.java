/*
 * Runnable that removes dialog 3 on the owning Audio372343 and shows a long toast saying track
 * info could not be fetched.
 */
package com.gardedex.celinedionallsong;

import android.widget.Toast;

final class Audio372343TrackInfoFailure implements Runnable {
	final Audio372343 owner;
	
	Audio372343TrackInfoFailure(Audio372343 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
