/*
 * Runnable that opens dialog 2 for an AudioItem without fetched metadata: it removes dialog 3,
 * clears the pending item and metadata task, and keeps only title and description with the other
 * fields empty.
 */
package com.gardedex.celinedionallsong;

final class Audio372343TrackInfoFallback implements Runnable {
	final Audio372343 owner;
	final AudioItem item;
	
	Audio372343TrackInfoFallback(Audio372343 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
