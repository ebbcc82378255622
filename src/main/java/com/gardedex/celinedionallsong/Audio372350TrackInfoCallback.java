/*
 * Track-info callback bound to one item that removes dialog 3 on outer, fills outer's track-info
 * fields and shows dialog 2, clearing pendingItem and loadingTask along the way.
 */
package com.gardedex.celinedionallsong;

final class Audio372350TrackInfoCallback implements TrackInfoCallback {

	final Audio372350 outer;
	final AudioItem item;
	
	Audio372350TrackInfoCallback(Audio372350 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year and the
		// item's own title and description.
		if ( trackInfo != null ) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.loadingTask = null;
		outer.showDialog(2);
	}
	
}
