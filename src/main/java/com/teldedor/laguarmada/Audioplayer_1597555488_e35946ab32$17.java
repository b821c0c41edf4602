package com.teldedor.laguarmada;

/**
 * Fills the activity's track info fields from the lookup result and opens dialog 2.
 */
final class Audioplayer_1597555488_e35946ab32$17 implements TrackInfoCallback {
   final AudioItem item;
   final Audioplayer_1597555488_e35946ab32 activity;

   Audioplayer_1597555488_e35946ab32$17(Audioplayer_1597555488_e35946ab32 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo music_info) {
      this.activity.removeDialog(3);
      Audioplayer_1597555488_e35946ab32.access$5300(this.activity);
      this.activity.infoTitle = this.item.name;
      // A null result still opens the dialog, with empty artist, album and genre, so the fields
      // never keep values from an earlier track.
      if(music_info != null) {
         this.activity.infoArtist = music_info.artist;
         this.activity.infoAlbum = music_info.album;
         this.activity.infoGenre = music_info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.url;
      Audioplayer_1597555488_e35946ab32.access$5100(this.activity);
      this.activity.trackInfoShown = true;
      Audioplayer_1597555488_e35946ab32.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
