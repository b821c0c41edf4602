package com.teldedor.laguarmada;

final class Audioplayer_1597555619_1021b7c3b8$16 implements TrackDataFetcher.Callback
{
	final Audioplayer_1597555619_1021b7c3b8 player;
	final AudioItem item;

	Audioplayer_1597555619_1021b7c3b8$16(Audioplayer_1597555619_1021b7c3b8 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData trackData)
	{
		Audioplayer_1597555619_1021b7c3b8.handleTrackData(this.player, this.item, trackData);
	}

	@Override
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 keep the message; all other errors are ignored.
		if ((status != -3) && (status != -1))
			return;
		this.player.errorMessage = message;
	}
}
