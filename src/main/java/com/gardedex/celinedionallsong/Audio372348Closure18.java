package com.gardedex.celinedionallsong;

final class Audio372348Closure18 implements Runnable {
    final Audio372348 activity;
    final AudioItem audioItem;

    Audio372348Closure18(Audio372348 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio372348.access$4500(activity);
        Audio372348.access$4700(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio372348.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
