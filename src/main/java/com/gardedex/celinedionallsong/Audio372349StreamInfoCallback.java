/*
 * Load callback for one track on an Audio372349 screen: a result is passed to showTrackInfo, error
 * codes -1 and -3 record the stream URI on the screen, and -2 or any other code is ignored.
 */
package com.gardedex.celinedionallsong;

final class Audio372349StreamInfoCallback implements AudioCallbacks.AudioLoadCallback
{
    final Audio372349 owner;

    final AudioItem item;

    Audio372349StreamInfoCallback(Audio372349 screen, AudioItem track)
    {
        owner = screen;
        item = track;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        switch (errorCode)
        {
        case -3:
        case -1:
            owner.streamUriWithoutStatus = streamUri;
            break;

        case -2:
        default:
            break;
        }
    }
}
