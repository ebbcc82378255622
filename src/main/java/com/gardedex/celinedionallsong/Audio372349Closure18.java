package com.gardedex.celinedionallsong;

final class Audio372349Closure18 implements Runnable
{
    final Audio372349 owner;

    final AudioItem item;

    Audio372349Closure18(Audio372349 audio372349, AudioItem audioitem)
    {
        owner = audio372349;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio372349.access$4500(owner);
        Audio372349.access$4700(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.description;
        Audio372349.access$4300(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
