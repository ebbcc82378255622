/*
 * Passes a stream-load result for one AudioItem on to the owning Audio372346's showTrackInfo, and
 * for error codes -3 or -1 stores the source in the owner's lastBadStreamUri, ignoring other
 * codes.
 */
package com.gardedex.celinedionallsong;

final class Audio372346StreamInfoCallback implements AudioCallbacks.AudioLoadCallback {
	final Audio372346 owner;
	final AudioItem item;
	
	Audio372346StreamInfoCallback(Audio372346 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult res) {
		owner.showTrackInfo(item, res);
	}

	@Override
	public final void onError(String source, int reason) {
		if (reason == -3 || reason == -1) {
			owner.lastBadStreamUri = source;
		}
	}
}
