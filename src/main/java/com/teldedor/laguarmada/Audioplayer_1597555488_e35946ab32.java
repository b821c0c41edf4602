package com.teldedor.laguarmada;

import android.content.Intent;

/**
 * The other build of the player screen: the same screen, with this build's playlist manager,
 * callbacks and track info fields.
 */
public class Audioplayer_1597555488_e35946ab32 extends Audioplayer_1597555619_1021b7c3b8 {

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

        return new Intent(Audioplayer_1597555488_e35946ab32_PlaylistManager.getActionPrefix() + action,
                          null, this, Audioplayer_1597555488_e35946ab32_PlaylistManager.class);
    }

    @Override
    Playlist loadedPlaylist() {

        return Audioplayer_1597555488_e35946ab32_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(Playlist playlist) {

        Audioplayer_1597555488_e35946ab32_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataFetcher.Callback trackDataCallback(AudioItem item) {

        return new Audioplayer_1597555488_e35946ab32$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {

        return new Audioplayer_1597555488_e35946ab32$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {

        return new Audioplayer_1597555488_e35946ab32$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {

        return new Audioplayer_1597555488_e35946ab32$19(this);
    }

    @Override
    String statusText() {

        return statusMessage;
    }

    @Override
    String trackInfoText() {

        return getString(R.string.track_info_tags, infoTitle, infoArtist, infoAlbum, infoGenre,
                         infoComment, infoLocation);
    }

    static void access$3300(Audioplayer_1597555488_e35946ab32 activity, AudioItem item,
                            TrackData trackData) {

        handleTrackData(activity, item, trackData);
    }

    static void access$5100(Audioplayer_1597555488_e35946ab32 activity) {

        updateTrackInfoViews(activity);
    }

    static void access$5300(Audioplayer_1597555488_e35946ab32 activity) {

        clearTrackInfo(activity);
        activity.infoGenre = activity.infoComment = activity.infoLocation = "";
        activity.trackInfoShown = false;
    }

    static void access$5500(Audioplayer_1597555488_e35946ab32 activity) {

        resetPlayer(activity);
    }
}
