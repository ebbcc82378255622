/*
 * Shows loaded track info on the owning Audio372346: it removes dialog 3, clears pendingItem and
 * infoTask, fills the track-info fields from the item and the result, and then shows dialog 2.
 */
package com.gardedex.celinedionallsong;

final class Audio372346TrackInfoCallback implements TrackInfoCallback {
	final Audio372346 owner;
	final AudioItem item;
	
	Audio372346TrackInfoCallback(Audio372346 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo res) {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (res != null) {
			owner.trackInfoArtist = res.artist;
			owner.trackInfoAlbum = res.album;
			owner.trackInfoYear = res.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.infoTask = null;
		owner.showDialog(2);
	}
}
