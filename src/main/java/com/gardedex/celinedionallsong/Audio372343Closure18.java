package com.gardedex.celinedionallsong;

final class Audio372343Closure18 implements Runnable {
	final Audio372343 owner;
	final AudioItem item;
	
	Audio372343Closure18(Audio372343 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio372343.access$4500(owner);
		Audio372343.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio372343.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
