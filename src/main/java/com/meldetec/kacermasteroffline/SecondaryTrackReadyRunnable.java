package com.meldetec.kacermasteroffline;

/**
 * Replaces dialog 3 with dialog 2 showing the Shoutcast result, then requests the track's status
 * by URL.
 */
final class SecondaryTrackReadyRunnable implements Runnable {
    final Audio161982 player;
    final AudioItem item;
    final ShoutcastInfo result;
    SecondaryTrackReadyRunnable(Audio161982 p, AudioItem i, ShoutcastInfo r) { this.player = p; this.item = i; this.result = r; }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.applyTrackInfo(item, result);
        player.updateTrackViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
        player.requestTrackStatus(item.getUrl());
    }
}
