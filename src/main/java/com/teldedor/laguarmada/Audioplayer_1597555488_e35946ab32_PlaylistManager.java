/*
 * Runs playlist work on the IntentService worker thread. Intents carrying a load, expand, save or
 * cancel action are dispatched in onHandleIntent, and each outcome is reported as a
 * LocalBroadcastManager broadcast carrying a status name, file name or playlist id. A loaded or
 * expanded playlist is kept in a static field, where later expand and save requests and other
 * callers find it. Each status change goes both to a volatile field and to private
 * SharedPreferences, which the static query helpers read back. Cancel intents act in
 * onStartCommand on the main thread, setting flags and cancelling the store or expander in use.
 */
package com.teldedor.laguarmada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597555488_e35946ab32_PlaylistManager extends IntentService
{
	/**
	 * Leading part of every action and broadcast string below, so a receiver can match them all by
	 * prefix; the extra keys use a shorter prefix and do not start with it.
	 */
	private static final String ACTION_PREFIX = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file whose "STATUS" key holds the last status name written by
	 * setStatus.
	 */
	private static final String PREFS_NAME = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager";
	private static final String ACTION_LOAD = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.teldedor.laguarmada.Audioplayer_1597555488_e35946ab32.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.teldedor.laguarmada.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldedor.laguarmada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.teldedor.laguarmada.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.teldedor.laguarmada.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.teldedor.laguarmada.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.teldedor.laguarmada.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldedor.laguarmada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldedor.laguarmada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldedor.laguarmada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives each service instance and is reachable from static callers; only the
	 * loaded and expanded broadcast helpers and setCurrentPlaylist change it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here resets it, so once set every later LOAD or EXPAND handled by this instance
	 * reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1597555488_e35946ab32_PlaylistManager()
	{
		super("Audioplayer_1597555488_e35946ab32_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store in use by a save is left running; a running or pending store used for loading is
		// marked CANCELLED instead.
		if (this.status != PlaylistStatus.SAVING &&
			this.playlistFile != null &&
			(this.playlistFile.isRunning() || this.playlistFile.isPending()))
		{
			this.playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age for a stored file is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														DateUtils.DAY_IN_MILLIS);
				// A null or empty name is rejected before a store is created, so this path reports
				// ERROR_LOADING without touching storage.
				if (fileName == null || "".equals(fileName))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(fileName, maxAge);
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read; an expander cancelled during
					// an earlier EXPAND also counts.
					if (this.cancelled ||
						(this.playlistFile != null && this.playlistFile.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						this.broadcastPlaylistLoaded(fileName, playlist);
					}
					else
					{
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell an expired or missing file from a read error.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Resources resources = null;
				// EXPAND needs a playlist set by an earlier load or expand; without one it fails
				// at once.
				Playlist startingPlaylist = getCurrentPlaylist();
				if (startingPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts after expansion can still name the starting
				// playlist.
				String listID = startingPlaylist.id;
				// By default, do not save the final playlist.
				boolean saveExpandedPlaylist = false;
				// The four arrays are read by resource id below, so each of these extras must name
				// a string-array resource.
				final int fileRID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleRID =	   intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrRID =   intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeRID =    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is read only when the name is not empty; for example
				// EXTRA_FILENAME "" never saves, whatever the flag says.
				if (!"".equals(saveFileName))
				{
					saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, startingPlaylist.id);
				}
				else
				{
					resources = this.getResources();
					if (resources != null)
					{
						// The expander is stored in the field before expanding so onStartCommand
						// and onDestroy can cancel it mid-run.
						this.expander = new Playlist.PlaylistExpander(startingPlaylist.id,
																	  startingPlaylist.title);
						String[] fileListArr = resources.getStringArray(fileRID);
						String[] titleListArr = resources.getStringArray(titleRID);
						String[] descriptionListArr = resources.getStringArray(descrRID);
						String[] typeListArr = resources.getStringArray(typeRID);
						// The starting playlist's source type and decryption settings are copied
						// onto the expander so the built playlist keeps them.
						expander.dataSourceType = startingPlaylist.dataSourceType;
						expander.allowDecrypt = startingPlaylist.allowDecrypt;
						expander.audioCipher = startingPlaylist.audioCipher;
						expander.secretKey = startingPlaylist.secretKey;
						playlist = expander.expand(fileListArr,
																		 titleListArr,
																		 descriptionListArr,
																		 typeListArr)
													   .build();
					}
				}
				// A cancelled expander takes priority over any playlist it built, which is then
				// discarded.
				if (this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, listID);
				}
				else if (playlist != null)
				{
					// AudioService is told first, then the broadcast helper replaces the current
					// playlist, and only then is the optional save run on the same playlist.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					this.broadcastPlaylistExpanded(playlist);
					if (saveExpandedPlaylist)
					{
						this.savePlaylist(playlist, saveFileName);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, listID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; a null playlist or a null or empty name ends
				// in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Audioplayer_1597555488_e35946ab32_PlaylistManager.getCurrentPlaylist(),
								  fileName);
			}
			// Cancel requests are handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// If a cancel request was received, trigger the cancel operation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Set the class-level cancel indicator.
			this.cancelled = true;
			if (this.playlistFile != null)
			{
				this.playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// Stop the service.
			stopSelf();
		}
		// Cancel intents are still passed on and queued, where they reach the empty CANCEL branch
		// of onHandleIntent.
		return super.onStartCommand(intent, flags, startID);
	}

	/**
	 * Builds an explicit LOAD intent for this service; the caller starts it.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
										 Audioplayer_1597555488_e35946ab32_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Set the max age allowed for the stored file to 0 so that any stored
		// playlist is used.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the playlist body was read. Example: with maxAge 86,400,000 ms and a
	 * header timestamp 25 hours old, age is 90,000,000 ms, greater than maxAge, so the status
	 * becomes STALE and the body is never read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		// A fresh store per load, assigned to the field before reading so a cancel can reach it.
		playlistFile = new Playlist.PlaylistStore();
		try
		{
			// Taken before the header is read, so read time does not add to the age.
			final long now = System.currentTimeMillis();
			playlistFile.readHeader(this, fileName);
			if (!playlistFile.isCancelled() && !playlistFile.isFailed())
			{
				// If a maximum age was indicated, check if the stored
				// playlist expired and warrants an update from its source.
				if (maxAge > 0)
				{
					long age = (now - playlistFile.timestamp);
					// A negative age, from a timestamp later than now, is treated as stale too.
					if (age < 0L || age > maxAge)
					{
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistFile.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (playlistFile.isFailed())
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers calling getCurrentPlaylist
			// see the new one.
			Audioplayer_1597555488_e35946ab32_PlaylistManager.setCurrentPlaylist(playlist);
			localIntent.putExtra(EXTRA_FILENAME, fileName);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1597555488_e35946ab32_PlaylistManager.setCurrentPlaylist(playlist);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	/**
	 * The persisted copy lets the static helpers report progress without a reference to this
	 * instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences sharedPrefs =
			this.getSharedPreferences(PREFS_NAME,
									  Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the caller
				// goes on to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status held in the field, so callers set the status first; null names and ids are
	 * omitted from the extras.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(localIntent);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1597555488_e35946ab32_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1597555488_e35946ab32_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the last status written,
	 * possibly by an earlier instance of the service.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs =
			context.getSharedPreferences(PREFS_NAME,
															  Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * These read the stored status rather than the field, so they work from any context without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = getStoredStatus(context);
		return (savedStatus == PlaylistStatus.LOADING ||
			    savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = getStoredStatus(context);
		return (savedStatus == PlaylistStatus.SAVING ||
			    savedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns early on success; an invalid argument or a write failure both fall through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The store is kept in the field so a cancel can reach it; onDestroy spares it while
			// the status is SAVING.
			playlistFile = new Playlist.PlaylistStore(playlist);
			try
			{
				playlistFile.write(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Only the file name is sent; receivers read the playlist through getCurrentPlaylist.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
	}
}
