/*
 * Passes a finished stream load for the chosen item to the parent's track-info display, and stores
 * the failing source on the parent for two specific error codes.
 */
package com.gardedex.celinedionallsong;

final class Audio372352StreamInfoCallback implements AudioCallbacks.AudioLoadCallback {
    final Audio372352 parent;
    final AudioItem selected;

    Audio372352StreamInfoCallback(Audio372352 parent, AudioItem selected) {
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        parent.showTrackInfo(selected, result);
    }

    @Override
    public final void onError(String source, int error) {
        // Any other error code leaves lastBadStreamUri as it was.
        if (error == -3 || error == -1) {
            // Remember the text of the failed load
            parent.lastBadStreamUri = source;
        }
    }
}
