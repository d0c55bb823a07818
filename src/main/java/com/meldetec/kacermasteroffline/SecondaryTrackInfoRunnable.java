package com.meldetec.kacermasteroffline;

/**
 * Opens dialog 2 with only title and path. Unlike the callback, prepareTrackInfo runs before the
 * fields are set.
 */
final class SecondaryTrackInfoRunnable implements Runnable {
    final Audio161982 player;
    final AudioItem item;
    SecondaryTrackInfoRunnable(Audio161982 p, AudioItem i) { this.player = p; this.item = i; }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.prepareTrackInfo();
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoPath = item.getPath();
        player.updateTrackViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
