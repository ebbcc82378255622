package com.gardedex.celinedionallsong;

final class Audio372350Closure16 implements Loader.LoadListener {

	final Audio372350 outer;
	final AudioItem item;
	
	Audio372350Closure16(Audio372350 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audio372350.access$2900(outer, item, result);
	}

	@Override
	public final void onResponse(String content, int responseCode) {
		if (( responseCode == -3 ) || ( responseCode == -1 )) {
			outer.lastBadHtml = content;
		}
	}
	
}
