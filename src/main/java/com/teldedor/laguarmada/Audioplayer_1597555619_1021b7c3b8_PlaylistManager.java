/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the current playlist kept in a static field. Load and expand replace that field, and save
 * reads it. Every step goes through setStatus, which writes the status to a private preferences
 * file; the static query methods read that file back. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. A cancel intent is caught in onStartCommand on
 * the main thread, where it flags the current store or expander that the handlers check after
 * loadPlaylist and expand.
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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * Each outcome goes out as a local broadcast and is also stored as a status in shared preferences,
 * so the static status helpers can read it without a service instance.
 */
public class Audioplayer_1597555619_1021b7c3b8_PlaylistManager extends IntentService
{
    /**
     * NAME feeds the action, broadcast and preference-file strings, so changing it changes every
     * action string and leaves any earlier stored status in a file that is no longer read.
     */
    private static final String NAME = "Audioplayer_1597555619_1021b7c3b8.PlaylistManager";
    private static final String PACKAGE_PREFIX = "com.teldedor.laguarmada." + NAME + ".";

    private static final String ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix without NAME, so they stay the same if NAME changes.
     */
    private static final String EXTRA_PREFIX = "com.teldedor.laguarmada.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * The instance method writeStatus and the static readStatus both open this file, which is how
     * status reaches callers that have no service instance.
     */
    private static final String LAST_KNOWN_STATUS_PREF_FILE = "com.teldedor.laguarmada." + NAME;
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy. broadcastError puts
     * its current name into EXTRA_STATUS, so the status must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing here clears
     * it, so later load and expand requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and outlives the service within the process. Load,
     * expand and setLoadedPlaylist write it; expand and save read it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an intent that makes this service load a playlist from the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context,
                                  String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597555619_1021b7c3b8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness test in loadPlaylist (it needs maxAge > 0). An
        // intent without this extra gets one day instead, in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1597555619_1021b7c3b8_PlaylistManager()
    {
        super("Audioplayer_1597555619_1021b7c3b8_PlaylistManager");
    }

    /**
     * Volatile because the worker thread replaces them while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns null when the header read was cancelled or failed, the file was stale or missing, or
     * an IOException occurred; the status set here tells those cases apart. For example, maxAge
     * 86,400,000 and a timestamp two days old give an age of 172,800,000, which is greater than
     * maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // A new store per request, put in the field first, so a cancel from onStartCommand reaches
        // this load rather than an earlier one.
        store = new Playlist.PlaylistStore();
        try
        {
            long now = System.currentTimeMillis();
            store.readHeader(this, filename);
            // A cancelled header without failure sets no status here; the cancellation check in
            // onHandleIntent handles it.
            if (!store.isCancelled() &&
                    !store.isFailed())
            {
                boolean fresh = true;
                long age = now - store.timestamp;
                // A negative age (a timestamp later than now) also counts as stale.
                if (maxAge > 0 &&
                        (age < 0 || age > maxAge))
                {
                    fresh = false;
                    setStatus(PlaylistStatus.STALE);
                }

                if (fresh)
                {
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (store.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(LAST_KNOWN_STATUS_PREF_FILE,
                Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains(STATUS_PREF))
            {
                status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A successful write returns early, so only a null playlist, a null or empty filename, or an
     * IOException reach the ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The store field now holds the writer, and onDestroy skips cancelling it while status
            // is SAVING.
            store = new Playlist.PlaylistStore(playlist);

            try
            {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted, so the static status queries always see the latest step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        writeStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is updated before the
     * broadcast that follows it.
     */
    private void writeStatus(String pref, PlaylistStatus status)
    {
        SharedPreferences sharedPref = getSharedPreferences(LAST_KNOWN_STATUS_PREF_FILE,
                Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when non-null, so receivers must handle either
     * being absent.
     */
    private void broadcastError(String filename,
                                String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These read the stored status, not the live field. Nothing shown resets it when the service
     * stops, so a status such as LOADING stays stored until a later request writes another.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this manager; onCreate runs before onHandleIntent, so it is
        // set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store that is writing (status SAVING) is left to finish; a running or pending read is
        // cancelled. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                store != null &&
                (store.isRunning() ||
                        store.isPending()))
        {
            store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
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
                // LOADING is written before the filename check, so an empty filename is stored as
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null ||
                        "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel flag from an earlier expander that was cancelled also makes this load
                // report CANCELLED_LOADING.
                if (cancelled ||
                        (store != null &&
                                store.isCancelled()) ||
                        (expander != null &&
                                expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here the status is the one loadPlaylist left (STALE, NOT_FOUND or
                // ERROR_LOADING), sent so receivers can tell why nothing was loaded.
                if (playlist == null)
                {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
                else
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getLoadedPlaylist gets
                    // this playlist.
                    loadedPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                boolean savePlaylist = false;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                String expandingPlaylistId = null;

                // Expand works only on the static playlist, so a load or setLoadedPlaylist must
                // have supplied one first; otherwise the result is ERROR_EXPANDING.
                Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null)
                {
                    expandingPlaylistId = playlistToExpand.id;

                    // Missing resource ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the save flag set, expansion goes
                    // ahead and savePlaylist(expanded, null) then stores ERROR_SAVING and sends an
                    // error broadcast.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        savePlaylist = true;
                    }

                    // When already cancelled, no expansion is tried and expandedPlaylist stays
                    // null.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Put in the field before expand runs, so onStartCommand or onDestroy
                            // can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            String[] filesArray =
                                    resources.getStringArray(filesId);
                            String[] titlesArray =
                                    resources.getStringArray(titlesId);
                            String[] descriptionsArray =
                                    resources.getStringArray(descriptionsId);
                            String[] typesArray =
                                    resources.getStringArray(typesId);

                            // The loaded playlist's metadata is copied onto the expander before
                            // expand and build run.
                            expander.description = playlistToExpand.description;
                            expander.album = playlistToExpand.album;
                            expander.artist = playlistToExpand.artist;
                            expander.artwork = playlistToExpand.artwork;

                            expandedPlaylist = expander.expand(filesArray,
                                    titlesArray,
                                    descriptionsArray,
                                    typesArray).build();
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel during expand discards whatever expand produced.
                if (expander != null &&
                        expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order: AudioService is told, then the static playlist is replaced, then the
                    // broadcast is sent. The optional save runs after that, so receivers see
                    // EXPANDED before any SAVING or SAVED.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);

                    if (savePlaylist)
                    {
                        savePlaylist(expandedPlaylist,
                                intent.getStringExtra(EXTRA_FILENAME));
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again for valid arguments; for invalid ones the status
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing
            }

        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
     * while an earlier request is still running on the worker. The queued cancel intent itself
     * then does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (store != null)
                {
                    store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // super.onStartCommand still runs after stopSelf, so the cancel intent is queued
                // as usual.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
