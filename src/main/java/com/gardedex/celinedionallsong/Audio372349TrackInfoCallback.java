/*
 * Fills the detail fields of an Audio372349 screen for one track, then replaces dialog 3 with
 * dialog 2. Title and description come from the AudioItem. Artist, album and genre come from the
 * loaded info, or become empty strings when it is null.
 */
package com.gardedex.celinedionallsong;

final class Audio372349TrackInfoCallback implements TrackInfoCallback
{
    final Audio372349 owner;

    final AudioItem item;

    Audio372349TrackInfoCallback(Audio372349 screen, AudioItem track)
    {
        owner = screen;
        item = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackStreamInfo = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set after every field is filled and before dialog 2 is shown, so the dialog never finds
        // partial data.
        owner.trackInfoReady = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
