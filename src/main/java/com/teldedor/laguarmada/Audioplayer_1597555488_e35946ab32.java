/*
 * Overrides every hook of Audioplayer_1597555619_1021b7c3b8, so the inherited onCreate, receiver
 * and tap handlers run unchanged but reach Audioplayer_1597555488_e35946ab32_PlaylistManager and
 * fill this class's fields. Its callbacks call the inherited static helpers by this class's name.
 * updateTrackInfoViews calls trackInfoText virtually, so dialog 2 shows this class's six values.
 * Its status text is statusMessage, not the inherited errorMessage.
 */
package com.teldedor.laguarmada;

import android.content.Intent;
import android.widget.Toast;

/**
 * The other build of the player screen: the same screen, with this build's playlist manager,
 * callbacks and track info fields.
 */
public class Audioplayer_1597555488_e35946ab32 extends Audioplayer_1597555619_1021b7c3b8 {

    /**
     * Set only by PlayTrackCallback.onError, and shown by the inherited showStatus through
     * statusText.
     */
    String statusMessage;
    String infoGenre = "";
    String infoComment = "";
    String infoLocation = "";
    boolean trackInfoShown;

    @Override
    Intent loadIntent() {

        return Audioplayer_1597555488_e35946ab32_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Intent playlistIntent(String action) {

        // The inherited onCreate builds its broadcast filter through this method, so it listens
        // for this manager's actions, such as the prefix followed by broadcast.PLAYLIST_LOADED.
        return new Intent(Audioplayer_1597555488_e35946ab32_PlaylistManager.getActionPrefix() + action,
                          null, this, Audioplayer_1597555488_e35946ab32_PlaylistManager.class);
    }

    @Override
    Playlist loadedPlaylist() {

        return Audioplayer_1597555488_e35946ab32_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(Playlist playlist) {

        // The inherited expandBasePlaylist stores the base playlist here before it sends EXPAND.
        Audioplayer_1597555488_e35946ab32_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataFetcher.Callback trackDataCallback(AudioItem item) {

        return new PlayTrackCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {

        return new ShowTrackInfo(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {

        return new ShowTrackNameAndUrl(this, item);
    }

    @Override
    Runnable trackInfoFailed() {

        return new ShowTrackInfoError(this);
    }

    @Override
    String statusText() {

        return statusMessage;
    }

    @Override
    String trackInfoText() {

        // Fills R.string.track_info_tags with title, artist, album, genre, comment and location,
        // in that order; ShowTrackInfo puts the track's name in infoTitle and its URL in
        // infoLocation.
        return getString(R.string.track_info_tags, infoTitle, infoArtist, infoAlbum, infoGenre,
                         infoComment, infoLocation);
    }

    /**
     * Hides, rather than overrides, the inherited static clearTrackInfo: it clears the inherited
     * fields through that method, then this class's three fields and its flag. The callbacks here
     * call it by this class's name, so both sets are reset.
     */
    static void clearTrackInfo(Audioplayer_1597555488_e35946ab32 activity) {

        Audioplayer_1597555619_1021b7c3b8.clearTrackInfo(activity);
        activity.infoGenre = activity.infoComment = activity.infoLocation = "";
        activity.trackInfoShown = false;
    }

    /**
     * Request callback for one track that forwards the fetched track data to the activity and keeps
     * selected messages as its status text.
     */
    static final class PlayTrackCallback implements TrackDataFetcher.Callback {
        final AudioItem item;
        final Audioplayer_1597555488_e35946ab32 activity;

        PlayTrackCallback(Audioplayer_1597555488_e35946ab32 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            // handleTrackData is inherited: it starts AudioService with the fetched file and the
            // track's URL.
            Audioplayer_1597555488_e35946ab32.handleTrackData(this.activity, this.item, trackData);
        }

        @Override
        public final void onError(String message, int status) {
            // Only OFFLINE and FAILED update the status text; all other statuses are ignored.
            if(status == TrackDataFetcher.OFFLINE || status == TrackDataFetcher.FAILED) {
                this.activity.statusMessage = message;
            }

        }
    }

    /**
     * Shows the read tags in dialog 2, after closing the progress dialog 3.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1597555488_e35946ab32 activity;

        ShowTrackInfo(Audioplayer_1597555488_e35946ab32 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.activity.removeDialog(3);
            Audioplayer_1597555488_e35946ab32.clearTrackInfo(this.activity);
            // infoTitle gets the track's name rather than info's title; a null info leaves artist,
            // album and genre empty.
            this.activity.infoTitle = this.item.name;
            if(info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoGenre = info.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }

            // Comment is always empty here, and location is the track's URL, whatever the file's
            // tags hold.
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.url;
            // The views are updated before showDialog, so dialog 2, which holds trackInfoView,
            // shows the new text.
            Audioplayer_1597555488_e35946ab32.updateTrackInfoViews(this.activity);
            this.activity.trackInfoShown = true;
            // Stops current playback through stopService before the dialog opens.
            Audioplayer_1597555488_e35946ab32.resetPlayer(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Used when the track is not cached or no cache service is bound: shows only the track's name
     * and URL.
     */
    static final class ShowTrackNameAndUrl implements Runnable {
        final AudioItem item;
        final Audioplayer_1597555488_e35946ab32 activity;

        ShowTrackNameAndUrl(Audioplayer_1597555488_e35946ab32 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audioplayer_1597555488_e35946ab32.clearTrackInfo(this.activity);
            Audioplayer_1597555488_e35946ab32.resetPlayer(this.activity);
            this.activity.infoTitle = this.item.name;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.url;
            Audioplayer_1597555488_e35946ab32.updateTrackInfoViews(this.activity);
            this.activity.trackInfoShown = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * The tag read threw: closes dialog 3 and shows a long toast; the fields keep their earlier
     * values.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1597555488_e35946ab32 activity;

        ShowTrackInfoError(Audioplayer_1597555488_e35946ab32 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
