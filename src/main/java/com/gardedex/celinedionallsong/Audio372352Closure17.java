package com.gardedex.celinedionallsong;

final class Audio372352Closure17 implements TrackInfoCallback {
    final Audio372352 parent;
    final AudioItem selected;

    Audio372352Closure17(Audio372352 parent,
                         AudioItem selected) {
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        parent.removeDialog(3);
        Audio372352.access$4500(parent);
        parent.trackInfoTitle = selected.title;
        if (trackInfo != null) {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = selected.description;
        Audio372352.access$4300(parent);
        parent.showingTrackInfo = true;
        Audio372352.access$4700(parent);
        parent.showDialog(2);
    }
}
