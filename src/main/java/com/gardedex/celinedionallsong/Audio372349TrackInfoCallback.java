package com.gardedex.celinedionallsong;

final class Audio372349TrackInfoCallback implements TrackInfoCallback
{
    final Audio372349 owner;

    final AudioItem item;

    Audio372349TrackInfoCallback(Audio372349 audio372349, AudioItem audioitem)
    {
        owner = audio372349;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo playlistinfo)
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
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
        owner.trackStreamInfo = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
