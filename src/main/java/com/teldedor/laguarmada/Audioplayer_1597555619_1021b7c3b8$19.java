package com.teldedor.laguarmada;

import android.widget.Toast;

final class Audioplayer_1597555619_1021b7c3b8$19
implements Runnable
{
	final Audioplayer_1597555619_1021b7c3b8 player;

	Audioplayer_1597555619_1021b7c3b8$19(Audioplayer_1597555619_1021b7c3b8 player)
	{
		this.player = player;
	}

	public final void run()
	{
		this.player.removeDialog(3);
		// Dialog 3 is closed before the toast appears; a duration of 1 matches Toast.LENGTH_LONG.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
	}
}
