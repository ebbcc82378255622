package com.gardedex.celinedionallsong;

final class Audio372348Closure17 implements TrackInfoCallback {
    final Audio372348 activity;
    final AudioItem audioItem;

    Audio372348Closure17(Audio372348 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo streamInfo) {
        activity.removeDialog(3);
        Audio372348.access$4500(activity);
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
        Audio372348.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio372348.access$4700(activity);
        activity.showDialog(2);
    }
}
