/*
 * Opens the parent's track-info dialog with only the item's own title and description, blanks the
 * artist, album, year and Shoutcast fields, and clears the pending item and metadata task.
 */
package com.gardedex.celinedionallsong;

final class Audio372352TrackInfoFallback implements Runnable {
    final Audio372352 parent;
    final AudioItem selected;

    Audio372352TrackInfoFallback(Audio372352 parent, AudioItem selected) {
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, in the same order used when metadata does
        // load.
        parent.removeDialog(3);
        parent.pendingItem = null;
        parent.metadataTask = null;
        parent.trackInfoTitle = selected.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = selected.description;
        parent.trackInfoScrollY = 0;
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }
}
