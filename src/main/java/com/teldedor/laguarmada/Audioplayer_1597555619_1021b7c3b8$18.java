package com.teldedor.laguarmada;

final class Audioplayer_1597555619_1021b7c3b8$18
implements Runnable
{
	final Audioplayer_1597555619_1021b7c3b8 player;
	final AudioItem item;

	Audioplayer_1597555619_1021b7c3b8$18(Audioplayer_1597555619_1021b7c3b8 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	/**
	 * The same display as the info callback without fetched metadata; here the reset happens
	 * before the fields are filled.
	 */
	public final void run()
	{
		this.player.removeDialog(3);
		Audioplayer_1597555619_1021b7c3b8.clearTrackInfo(this.player);
		Audioplayer_1597555619_1021b7c3b8.resetPlayer(this.player);
		this.player.trackName  = this.item.name;
		this.player.infoTitle  = "";
		this.player.infoArtist = "";
		this.player.infoAlbum  = "";
		this.player.infoNote   = "";
		this.player.trackUrl   = this.item.url;
		Audioplayer_1597555619_1021b7c3b8.updateTrackInfoViews(this.player);
		this.player.infoReady = true;
		this.player.showDialog(2);
	}
}
