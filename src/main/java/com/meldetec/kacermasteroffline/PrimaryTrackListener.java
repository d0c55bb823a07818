package com.meldetec.kacermasteroffline;

/**
 * Passes metadata-loading results for one item back to the player.
 */
final class PrimaryTrackListener implements TrackLoadListener {
    final Audio161979 player;
    final AudioItem item;
    PrimaryTrackListener(Audio161979 player, AudioItem item) { this.player = player; this.item = item; }

    @Override
    public final void onResult(ShoutcastInfo result) {
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 keep the failing address on the player. Any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                player.lastBadStreamUri = uri;
                break;
        }
    }
}
