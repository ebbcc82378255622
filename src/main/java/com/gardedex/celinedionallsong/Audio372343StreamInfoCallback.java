/*
 * Passes a stream-load result for one AudioItem on to the owning Audio372343's fetchTrackInfo, and
 * for error codes -3 or -1 stores the URI in the owner's lastBadStreamUri, ignoring other codes.
 */
package com.gardedex.celinedionallsong;

final class Audio372343StreamInfoCallback implements AudioCallbacks.AudioLoadCallback {
	final Audio372343 owner;
	final AudioItem item;
	
	Audio372343StreamInfoCallback(Audio372343 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult res) {
		owner.fetchTrackInfo(item, res);
	}

	@Override
	public final void onError(String uri, int reason) {
		if (reason == -3 || reason == -1) {
			owner.lastBadStreamUri = uri;
		}
	}
}
