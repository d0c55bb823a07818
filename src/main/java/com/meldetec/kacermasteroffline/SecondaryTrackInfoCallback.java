/*
 * Handles a finished track-info lookup. It removes dialog 3, copies the item's title, path and
 * description and the result's artist, album and year onto the player, then opens dialog 2.
 */
package com.meldetec.kacermasteroffline;

final class SecondaryTrackInfoCallback implements TrackInfoListener {
    final Audio161982 player;
    final AudioItem item;
    SecondaryTrackInfoCallback(Audio161982 player, AudioItem item) { this.player = player; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.pendingItem = null;
        player.trackInfoTitle = item.getTitle();
        // A null result still opens dialog 2, with artist, album and year blank.
        if (info != null) {
            player.trackInfoArtist = info.getArtist();
            player.trackInfoAlbum = info.getAlbum();
            player.trackInfoYear = info.getYear();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on every call, so earlier Shoutcast data is not shown.
        player.trackInfoShoutcast = "";
        player.trackInfoPath = item.getUri();
        player.trackInfoDescription = item.getDescription();
        player.showingTrackInfo = true;
        // infoTask is cleared only after every field is set.
        player.infoTask = null;
        player.showDialog(2);
    }
}
