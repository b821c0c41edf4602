package com.teldedor.laguarmada;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be read.
 */
final class Audioplayer_1597555488_e35946ab32$19 implements Runnable {
   final Audioplayer_1597555488_e35946ab32 activity;

   Audioplayer_1597555488_e35946ab32$19(Audioplayer_1597555488_e35946ab32 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
