package com.gardedex.celinedionallsong;

final class Audio372348TrackInfoCallback implements TrackInfoCallback {
    final Audio372348 activity;
    final AudioItem audioItem;

    Audio372348TrackInfoCallback(Audio372348 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo streamInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        if (streamInfo != null) {
            activity.trackInfoArtist = streamInfo.artist;
            activity.trackInfoAlbum = streamInfo.album;
            activity.trackInfoYear = streamInfo.year;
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
