/*
 * Fills the activity's track-info fields once track info arrives for one item, after removing
 * dialog 3 and clearing the pending item and metadata task, then shows dialog 2. Title and
 * description come from the item, while artist, album and year come from trackInfo.
 */
package com.gardedex.celinedionallsong;

final class Audio372348TrackInfoCallback implements TrackInfoCallback {
    final Audio372348 activity;
    final AudioItem audioItem;

    Audio372348TrackInfoCallback(Audio372348 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null trackInfo blanks artist, album and year so that values from an earlier item are
        // not left behind.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.metadataTask = null;
        activity.showDialog(2);
    }
}
