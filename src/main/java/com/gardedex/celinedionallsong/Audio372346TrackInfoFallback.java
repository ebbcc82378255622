/*
 * Runnable that opens dialog 2 for an AudioItem without fetched metadata: it removes dialog 3,
 * clears pendingItem and infoTask, and keeps only title and description with the other fields
 * empty.
 */
package com.gardedex.celinedionallsong;

final class Audio372346TrackInfoFallback implements Runnable {
	final Audio372346 owner;
	final AudioItem item;
	
	Audio372346TrackInfoFallback(Audio372346 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
