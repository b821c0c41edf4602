/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Each stage writes a PlaylistStatus both to a field and to private shared preferences,
 * and the static queries read that stored copy. Results go out as local broadcasts, and each
 * loaded or expanded playlist is kept in the static currentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread, before queueing; it sets flags that onHandleIntent checks
 * after a load or expansion returns.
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

public class Audioplayer_1597555411_9dfedaf877_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance and is what EXPAND and SAVE work on; it is
    * replaced only after a load or expansion succeeds and is not cancelled.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Set only by a CANCEL in onStartCommand and never cleared on this instance.
    */
   private volatile boolean cancelled;
   /**
    * Held in a field, rather than a local, so onStartCommand and onDestroy can reach the operation
    * in flight and mark it cancelled.
    */
   private volatile Playlist.PlaylistStore store;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;

   public Audioplayer_1597555411_9dfedaf877_PlaylistManager() {
      super("Audioplayer_1597555411_9dfedaf877_PlaylistManager");
      // UNKNOWN lives only in memory until the first setStatus persists a value.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Returns the playlist only when the header is neither cancelled nor failed and is young
    * enough; every other path returns null. Each path except cancel persists a status that
    * explains the result. A maxAge of zero or less turns off the age check.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      this.store = new Playlist.PlaylistStore();
      Playlist playlist = null;
      PlaylistStatus status;
      try {
         long now = System.currentTimeMillis();
         this.store.readHeader(this, filename);
         // Cancel returns without setting a status, so LOADING stays persisted until
         // onHandleIntent records the cancel.
         if(this.store.isCancelled()) {
            return null;
         }

         if(this.store.isFailed()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }

         // A negative age (timestamp in the future) counts as stale. For example, with maxAge
         // 86,400,000 (one day) and a header written 25 hours ago, age is 90,000,000 and the
         // result is STALE.
         long age = now - this.store.timestamp;
         if(maxAge > 0L && (age < 0L || age > maxAge)) {
            this.setStatus(PlaylistStatus.STALE);
            return null;
         }

         playlist = this.store.readPlaylist(this);
         this.setStatus(PlaylistStatus.FRESH);
         // AudioService hears of the playlist here, but currentPlaylist is only set later by
         // onHandleIntent, after its cancel check.
         AudioService.onPlaylistLoaded(playlist);
         return playlist;
      } catch (FileNotFoundException e) {
         status = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
         e.printStackTrace();
         status = PlaylistStatus.ERROR_LOADING;
      }

      // The catch blocks arrive here with the status they chose.
      this.setStatus(status);

      return playlist;
   }

   // Reads the last status persisted by the service.
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences file name must match the one in saveStatus, or this always reports
      // UNKNOWN.
      SharedPreferences pref = context.getSharedPreferences("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager", Context.MODE_PRIVATE);
      if(pref != null && pref.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
         // constant.
         status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Every action and broadcast name used here starts with this prefix.
    */
   public static String getActionPrefix() {
      return "com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist loadedPlaylist) {
      Audioplayer_1597555411_9dfedaf877_PlaylistManager.currentPlaylist = loadedPlaylist;
   }

   private void savePlaylist(Playlist playlist, String writeFilename) {
      // A missing playlist or a null or empty filename fails at once with ERROR_SAVING, before any
      // write is attempted.
      if(playlist == null || writeFilename == null || "".equals(writeFilename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.sendErrorBroadcast(writeFilename, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         // While status is SAVING, onDestroy leaves this store alone, so the write is not
         // cancelled partway through.
         this.store = new Playlist.PlaylistStore(playlist);
         try {
            this.store.write(this, writeFilename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(writeFilename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(writeFilename, null);
         }

      }
   }

   /**
    * The field feeds the STATUS extra in broadcasts; the persisted copy is what other components
    * read through getStatus.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   private void sendSavedBroadcast(String writeFilename) {
      Intent intent = new Intent();
      intent.setAction("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME", writeFilename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences pref = this.getSharedPreferences("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager", Context.MODE_PRIVATE);
      if(pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the broadcast that
            // follows it is sent.
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra lets receivers tell the failure kind apart; filename and playlist id are
    * added only when known.
    */
   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Intent createLoadIntent(Context context, String filename) {
      // A max age of 0 turns off the staleness check; a LOAD intent without that extra gets one
      // day instead.
      Intent intent = new Intent("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.action.LOAD", null, context, Audioplayer_1597555411_9dfedaf877_PlaylistManager.class);
      intent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static Playlist getLoadedPlaylist() {
      return Audioplayer_1597555411_9dfedaf877_PlaylistManager.currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   // Expanding counts as loading too.
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   // Expanding counts as saving too.
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store that is still working is marked cancelled when the service goes away, unless a
      // save is under way.
      if(this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isRunning() || this.store.isPending())) {
         this.store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         String filename;
         Playlist loadedPlaylist;
         long maxAge;
         Intent loadedIntent;
         if("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME");
            maxAge = intent.getLongExtra("com.teldedor.laguarmada.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               loadedPlaylist = this.loadPlaylist(filename, maxAge);
               // Cancellation is checked only after loading returns. It wins even over a playlist
               // that loaded, which is then dropped and leaves currentPlaylist unchanged.
               if(this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendErrorBroadcast(filename, null);
                  return;
               }

               if(loadedPlaylist != null) {
                  loadedIntent = new Intent();
                  loadedIntent.setAction("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast is sent, so receivers calling getLoadedPlaylist
                  // see the new playlist.
                  currentPlaylist = loadedPlaylist;
                  loadedIntent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME", filename);
                  loadedIntent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               } else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status carries the reason loadPlaylist gave, such as STALE or NOT_FOUND.
                  notLoadedIntent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendErrorBroadcast(filename, null);
            }
         } else if("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = Audioplayer_1597555411_9dfedaf877_PlaylistManager.currentPlaylist;
            if(originalPlaylist != null) {
               String expandingPlaylistId = originalPlaylist.id;
               Playlist playlist = null;
               // Resource ids default to 0 when absent, so callers must supply all four arrays.
               int filesId = intent.getIntExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra("com.teldedor.laguarmada.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra("com.teldedor.laguarmada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra("com.teldedor.laguarmada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFilename = intent.getStringExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME");
               // A null filename passes this test; savePlaylist then reports ERROR_SAVING instead
               // of writing.
               boolean savePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra("com.teldedor.laguarmada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, originalPlaylist.id);
               } else {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander starts from the current playlist's id, title and metadata and
                     // builds a new playlist from the four parallel resource arrays.
                     this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                     String[] files = resources.getStringArray(filesId);
                     String[] titles = resources.getStringArray(titlesId);
                     String[] descriptions = resources.getStringArray(descriptionsId);
                     String[] trackTypes = resources.getStringArray(trackTypesId);
                     expander.author = originalPlaylist.author;
                     expander.artwork = originalPlaylist.artwork;
                     expander.description = originalPlaylist.description;
                     expander.defaultTrackType = originalPlaylist.defaultTrackType;
                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }

               // A cancel that arrives during expand discards the result, and currentPlaylist
               // keeps the unexpanded playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, expandingPlaylistId);
                  return;
               }

               if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before the broadcast and before currentPlaylist is
                  // replaced.
                  AudioService.onPlaylistExpanded(playlist);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  expandedIntent.putExtra("com.teldedor.laguarmada.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  if(savePlaylist) {
                     // With saving requested, the status runs EXPANDED, SAVING, then SAVED or
                     // ERROR_SAVING.
                     this.savePlaylist(playlist, saveFilename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendErrorBroadcast(null, expandingPlaylistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, null);
            }
         } else if("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
            // reports ERROR_SAVING.
            loadedPlaylist = Audioplayer_1597555411_9dfedaf877_PlaylistManager.currentPlaylist;
            filename = intent.getStringExtra("com.teldedor.laguarmada.PlaylistManager.extra.FILENAME");
            this.savePlaylist(loadedPlaylist, filename);
         } else if("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.teldedor.laguarmada.Audioplayer_1597555411_9dfedaf877.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.store != null) {
               this.store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      // The CANCEL intent is still queued here, but it does nothing when it reaches
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
