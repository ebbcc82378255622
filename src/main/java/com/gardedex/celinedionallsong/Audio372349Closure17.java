package com.gardedex.celinedionallsong;

final class Audio372349Closure17 implements TrackInfoCallback
{
    final Audio372349 owner;

    final AudioItem item;

    Audio372349Closure17(Audio372349 audio372349, AudioItem audioitem)
    {
        owner = audio372349;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo playlistinfo)
    {
        owner.removeDialog(3);
        Audio372349.access$4500(owner);
        owner.trackTitle = item.title;
        if (playlistinfo != null)
        {
            owner.trackArtist = playlistinfo.artist;
            owner.trackAlbum = playlistinfo.album;
            owner.trackGenre = playlistinfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.description;
        Audio372349.access$4300(owner);
        owner.trackInfoReady = true;
        Audio372349.access$4700(owner);
        owner.showDialog(2);
    }
}
