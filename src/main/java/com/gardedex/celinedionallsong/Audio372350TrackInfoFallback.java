/*
 * Runnable that opens dialog 2 for one item without any loaded track info: it removes dialog 3,
 * clears pendingItem and loadingTask, and fills only the title and description from the item,
 * leaving the other track-info fields empty.
 */
package com.gardedex.celinedionallsong;

final class Audio372350TrackInfoFallback implements Runnable {

	final Audio372350 outer;
	final AudioItem item;
	
	Audio372350TrackInfoFallback(Audio372350 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.loadingTask = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
