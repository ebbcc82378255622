/*
 * Runnable that opens dialog 2 with track info built only from the item's title and description,
 * leaving artist, album, year and shoutcast empty. It leaves the activity in the same state as
 * Audio372348TrackInfoCallback does when given a null trackInfo.
 */
package com.gardedex.celinedionallsong;

final class Audio372348TrackInfoFallback implements Runnable {
    final Audio372348 activity;
    final AudioItem audioItem;

    Audio372348TrackInfoFallback(Audio372348 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.metadataTask = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
