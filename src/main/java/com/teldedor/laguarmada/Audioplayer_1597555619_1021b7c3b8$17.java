package com.teldedor.laguarmada;

final class Audioplayer_1597555619_1021b7c3b8$17
implements TrackInfoCallback
{

	final Audioplayer_1597555619_1021b7c3b8 player;
	final AudioItem item;

	Audioplayer_1597555619_1021b7c3b8$17(Audioplayer_1597555619_1021b7c3b8 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	/**
	 * Clears the old info first so nothing from the previous track remains; a null info leaves
	 * empty fields in place of stale values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.player.removeDialog(3);
		Audioplayer_1597555619_1021b7c3b8.clearTrackInfo(this.player);
		this.player.trackName = this.item.name;
		if (info != null)
		{
			this.player.infoTitle = info.title;
			this.player.infoArtist = info.artist;
			this.player.infoAlbum = info.album;
		}
		else
		{
			this.player.infoTitle  = "";
			this.player.infoArtist = "";
			this.player.infoAlbum  = "";
		}
		this.player.infoNote = "";
		this.player.trackUrl = this.item.url;
		Audioplayer_1597555619_1021b7c3b8.updateTrackInfoViews(this.player);
		// The ready flag is set only after the views are updated, so anything checking it sees
		// complete data.
		this.player.infoReady = true;
		Audioplayer_1597555619_1021b7c3b8.resetPlayer(this.player);
		this.player.showDialog(2);
	}
}
