/*
 * Runnable that removes dialog 3 on the owning Audio372346 and shows a long toast saying track
 * info could not be fetched.
 */
package com.gardedex.celinedionallsong;

import android.widget.Toast;

final class Audio372346TrackInfoFailure implements Runnable {
	final Audio372346 owner;
	
	Audio372346TrackInfoFailure(Audio372346 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
