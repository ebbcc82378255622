package com.gardedex.celinedionallsong;

final class Audio372350Closure17 implements TrackInfoCallback {

	final Audio372350 outer;
	final AudioItem item;
	
	Audio372350Closure17(Audio372350 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio372350.access$4500(outer);
		outer.trackInfoTitle = item.title;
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
		Audio372350.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio372350.access$4700(outer);
		outer.showDialog(2);
	}
	
}
