/*
 * Shows dialog 2 for a track without loaded metadata. It clears the pending item and task, takes
 * title and description from the AudioItem, and blanks the other fields, as the track info
 * callback does for null info.
 */
package com.gardedex.celinedionallsong;

final class Audio372349TrackInfoFallback implements Runnable
{
    final Audio372349 owner;

    final AudioItem item;

    Audio372349TrackInfoFallback(Audio372349 screen, AudioItem track)
    {
        owner = screen;
        item = track;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.metadataTask = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackStreamInfo = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
