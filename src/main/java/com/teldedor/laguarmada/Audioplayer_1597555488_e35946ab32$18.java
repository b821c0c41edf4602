package com.teldedor.laguarmada;

/**
 * Fallback that opens dialog 2 with only the item's title and location filled in and every other
 * field empty.
 */
final class Audioplayer_1597555488_e35946ab32$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1597555488_e35946ab32 activity;

   Audioplayer_1597555488_e35946ab32$18(Audioplayer_1597555488_e35946ab32 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      Audioplayer_1597555488_e35946ab32.access$5300(this.activity);
      Audioplayer_1597555488_e35946ab32.access$5500(this.activity);
      this.activity.infoTitle = this.item.name;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.url;
      Audioplayer_1597555488_e35946ab32.access$5100(this.activity);
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
   }
}
