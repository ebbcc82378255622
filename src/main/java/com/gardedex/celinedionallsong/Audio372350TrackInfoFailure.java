/*
 * Runnable that removes dialog 3 on outer and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.gardedex.celinedionallsong;

import android.widget.Toast;

final class Audio372350TrackInfoFailure implements Runnable {

	final Audio372350 outer;
	
	Audio372350TrackInfoFailure(Audio372350 outer) { 
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
