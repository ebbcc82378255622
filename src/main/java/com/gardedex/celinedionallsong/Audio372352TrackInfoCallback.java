/*
 * Fills the parent's track-info fields from loaded metadata for the chosen item, clears its
 * pending item and metadata task, and swaps dialog 3 for dialog 2.
 */
package com.gardedex.celinedionallsong;

final class Audio372352TrackInfoCallback implements TrackInfoCallback {
    final Audio372352 parent;
    final AudioItem selected;

    Audio372352TrackInfoCallback(Audio372352 parent,
                         AudioItem selected) {
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        parent.removeDialog(3);
        parent.pendingItem = null;
        parent.trackInfoTitle = selected.title;
        // A null result still opens the dialog, with artist, album and year left blank.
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
        // The scroll position starts again at zero for each newly shown item.
        parent.trackInfoScrollY = 0;
        parent.showingTrackInfo = true;
        parent.metadataTask = null;
        parent.showDialog(2);
    }
}
