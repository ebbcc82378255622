/*
 * Load callback bound to one item: on success it passes the item and result to showTrackInfo on
 * outer; on error codes -3 or -1 it records the source in lastBadStreamUri, and any other code is
 * ignored.
 */
package com.gardedex.celinedionallsong;

final class Audio372350StreamInfoCallback implements AudioCallbacks.AudioLoadCallback {

	final Audio372350 outer;
	final AudioItem item;
	
	Audio372350StreamInfoCallback(Audio372350 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String source, int errorCode) {
		if (( errorCode == -3 ) || ( errorCode == -1 )) {
			outer.lastBadStreamUri = source;
		}
	}
	
}
