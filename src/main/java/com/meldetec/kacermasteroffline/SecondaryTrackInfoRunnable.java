package com.meldetec.kacermasteroffline;

/**
 * Opens dialog 2 with only title and path. Unlike the callback, infoTask is cleared before the
 * fields are set.
 */
final class SecondaryTrackInfoRunnable implements Runnable {
    final Audio161982 player;
    final AudioItem item;
    SecondaryTrackInfoRunnable(Audio161982 player, AudioItem item) { this.player = player; this.item = item; }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.pendingItem = null;
        player.infoTask = null;
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoPath = item.getUri();
        player.trackInfoDescription = item.getDescription();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
