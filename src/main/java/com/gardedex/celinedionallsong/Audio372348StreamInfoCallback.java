/*
 * Callback for loading one audio item's stream. A successful result is handed, with the item, to
 * the activity's showTrackInfo. An error with code -3 or -1 stores the failing source in
 * lastBadStreamUri, and other error codes are ignored.
 */
package com.gardedex.celinedionallsong;

final class Audio372348StreamInfoCallback implements AudioCallbacks.AudioLoadCallback {
    final Audio372348 activity;
    final AudioItem audioItem;

    Audio372348StreamInfoCallback(Audio372348 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String source, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadStreamUri = source;
        }
    }
}
