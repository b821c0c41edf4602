package com.teldedor.laguarmada;

/**
 * Request callback for one track that forwards the ready requester to the activity and keeps
 * selected messages as its status text.
 */
final class Audioplayer_1597555488_e35946ab32$16 implements TrackDataFetcher.Callback {
   final AudioItem item;
   final Audioplayer_1597555488_e35946ab32 activity;

   Audioplayer_1597555488_e35946ab32$16(Audioplayer_1597555488_e35946ab32 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackData(TrackData requester) {
      Audioplayer_1597555488_e35946ab32.access$3300(this.activity, this.item, requester);
   }

   @Override
   public final void onError(String value, int key) {
      // Only keys -3 and -1 update the status text; all other keys are ignored.
      if(key == -3 || key == -1) {
         this.activity.statusMessage = value;
      }

   }
}
