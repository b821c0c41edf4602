/*
 * Keeps maps of audio entries keyed by source URI, one map for each named cache file, with one of
 * them active as `cache` for `currentFile`. It works with helper services through in-process
 * broadcasts: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write a
 * named map, and AudioCacheUpdater records a finished download for a file that is not current.
 * Public methods and onStartCommand actions start those services, and the inner receivers handle
 * their result broadcasts. The receivers update the active map, the pending URI set, the
 * foreground count and the loading or saving name, then send AudioCache events. The static
 * `caches` registry lets maps outlive one instance, and lastChanged against lastSaved decides
 * whether a save is due.
 */
package com.teldedor.laguarmada;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teldedor.laguarmada.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheObserver {

    /**
     * Empty means no file has been chosen yet; setCurrentFile treats that as a first selection
     * that keeps the map built so far.
     */
    private String currentFile = "";
    /**
     * A load to run after a save finishes: each saver result starts a load for it when it is
     * non-empty. loadFile clears it when a load of the same name starts.
     */
    private String pendingFile = "";
    /**
     * Name whose load is in flight, set by loadFile and cleared by the loader receiver. loadFile
     * ignores a second request for this name, and loader results for other names are ignored.
     */
    private String loadingFile;
    /**
     * Name whose save is in flight, set by startSaver and cleared by the saver receiver. Until it
     * is cleared, another save of the same name is skipped.
     */
    private String savingFile;

    /**
     * Each receiver is non-null exactly while it is registered: onCreate registers only when the
     * field is null, and onDestroy unregisters it and nulls it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate, so any broadcast or registration before onCreate would have no manager
     * to use.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates rewrite one
     * notification instead of building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped on every item status change and after a load or merge; compared with lastSaved by
     * hasPendingSave.
     */
    private long lastChanged;
    /**
     * Stamped only when a SAVED result for savingFile arrives.
     */
    private long lastSaved;

    /**
     * URIs whose download answer has not yet been handled. The receivers set it back to null once
     * it is empty, so every reader checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Number of showForeground calls still waiting for a download answer. Each answer decrements
     * it once, and it is clamped at zero; at zero the foreground notification is removed.
     */
    private int foregroundCount;

    /**
     * Extra observer that cacheListener forwards every status change to, when it is non-null.
     */
    private StatusListener listener;

    /**
     * Process-wide registry from file name to map, created lazily by registerCache as a
     * ConcurrentHashMap. Static, so maps stored here survive a destroyed service instance.
     */
    private static Map<String, AudioCacheMap> caches;

    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Given to every map this service creates or adopts. It turns the map's removal result into a
     * DELETED broadcast, or into an ERROR broadcast carrying the unable-to-delete message.
     */
    private AudioCacheMap.RemoveListener deleteListener = new AudioCacheMap.RemoveListener() {
        @Override
        public void onRemove(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction so the field is never null before onCreate. onCreate later attaches
     * cacheListener; onDestroy sets it to null, which is why every public accessor checks for
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Installed on the active map. Each item state change is announced as STATUS_CHANGE, with the
     * state's enum name and the key as extras.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {

            // This stamp is what makes hasPendingSave true, so the next saveIfChanged writes the
            // map.
            lastChanged = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldedor.laguarmada.extra.STATUS", state.name());
            intent.putExtra("com.teldedor.laguarmada.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    //region Service and lifetime related methods

    @Override
    public IBinder onBind(Intent intent) {

        // Returns a ServiceBinder built around this instance so bound clients can call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Fetched first, because every receiver registration below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
            NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26); older releases post without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, so the
            // download notice stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map may have been replaced by the EMPTY sentinel; a fresh map is made so that the
        // listener assignment below always has a real target.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.listener = cacheListener;

        // All five downloader actions are routed to one receiver, which tells them apart by
        // action. The same pattern follows for the saver, loader and updater.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.teldedor.laguarmada.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.teldedor.laguarmada.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.teldedor.laguarmada.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.teldedor.laguarmada.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldedor.laguarmada.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.teldedor.laguarmada.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.teldedor.laguarmada.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.teldedor.laguarmada.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Cleared on registration so a leftover name cannot block the first startSaver call.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.teldedor.laguarmada.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.teldedor.laguarmada.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.teldedor.laguarmada.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldedor.laguarmada.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.teldedor.laguarmada.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.teldedor.laguarmada.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.teldedor.laguarmada.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so no result broadcast can reach the service while it tears
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before `cache` is set to null, because startSaver needs the map and registers
        // it under currentFile before starting the saver.
        saveIfChanged();
        if (cache != null) {
            // The map can live on in the static registry, so listeners that point back into this
            // dead instance are detached.
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service
        // is running.
        final String action = intent.getAction();
        if (action.equals("com.teldedor.laguarmada.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.teldedor.laguarmada.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile, if one is set.
            if ((fileName == null || fileName.length() == 0) && currentFile != null &&
                currentFile.length() > 0)
                fileName = currentFile;
            // Example: ONLY_IF_CHANGED is true and lastChanged is 100 while lastSaved is 200, so
            // hasPendingSave is false and no save starts. Without the flag, the save always runs.
            if (!intent.getBooleanExtra("com.teldedor.laguarmada.extra.ONLY_IF_CHANGED", false) ||
                hasPendingSave())
                saveCache(fileName);
        } else if (action.equals("com.teldedor.laguarmada.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null &&
                currentFile.length() > 0)
                fileName = currentFile;
            loadFile(fileName);
        } else if (action.equals("com.teldedor.laguarmada.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.teldedor.laguarmada.AudioCache.action.DOWNLOAD"))
            downloadFile(intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI"),
                         intent.getBooleanExtra("com.teldedor.laguarmada.extra.OVERWRITE", false),
                         intent.getBooleanExtra("com.teldedor.laguarmada.extra.AUTOPLAY", false),
                         intent.getParcelableExtra(
                             "com.teldedor.laguarmada.extra.AUTOPLAY_INTENT"));
        else if (action.equals("com.teldedor.laguarmada.AudioCache.action.DELETE"))
            deleteCachedFile(intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI"));
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // to redeliver this command.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    //endregion

    //region Public methods

    public final void setCurrentFile(String fileName) {

        // An empty name is ignored. Asking for the name that is already current does nothing. When
        // switching away from a named file, its map is registered under the old name and saved,
        // then selectCache without merge picks or loads the new file's map. For example, going
        // from "a" to "b": "a" is saved, and "b" gets its registered map or a fresh one while its
        // load starts. On the first selection, selectCache merges instead, so entries gathered
        // before any file was chosen are kept.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    selectCache(fileName, true);
                    return;
                }
            }
            // Reached when the map is null, or after the old file was saved; with no merge, the
            // new file's map fully replaces the active one.
            selectCache(fileName, false);
        }
    }

    /**
     * Each of these setters forwards to the active map, and does nothing after onDestroy has
     * nulled it.
     */
    public final void setItemFlag(String fromUri, boolean isCached) {

        if (cache != null)
            cache.setFlag(fromUri, isCached);
    }

    public final void setState(String fromUri, CacheState state) {

        if (cache != null)
            cache.setState(fromUri, state);
    }

    /**
     * An empty string stands for "no map", both here and in getFilePath and getItemName.
     */
    public final String getCacheDirectory() {

        return cache != null ? cache.getDirectory() : "";
    }

    public final void setItemCount(String fromUri, int count) {

        if (cache != null)
            cache.setCount(fromUri, count);
    }

    /**
     * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE set. The loader receiver
     * then merges that file into the active map and deletes it. The current file is never merged
     * into itself.
     */
    public final void mergeCache(String fileName) {

        if (fileName.length() > 0) {
            boolean notFound = false;
            final SharedPreferences settings =
                getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            // These preferences and the "notfound_" key prefix are shared with markNotFound. A
            // name already recorded as merged or missing is never requested again.
            if (settings != null)
                notFound = settings.getBoolean("notfound_" + fileName, false);
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.teldedor.laguarmada.extra.FILENAME", fileName);
                intent.putExtra("com.teldedor.laguarmada.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * hasItem asks whether the map holds the key at all; isCached asks the map's hasFile for it.
     */
    public final boolean hasItem(String fromUri) {

        return cache != null && cache.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {

        return cache != null && cache.hasFile(fromUri);
    }

    public final String getFilePath(String fromUri) {

        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    public final String getItemName(String fromUri) {

        return cache != null ? cache.getItemName(fromUri) : "";
    }

    /**
     * Returns CacheItem.empty() rather than null, so callers need no null check.
     */
    public final CacheItem getCacheItem(String fromUri) {

        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. Returns false when there is no map, the URI is empty, or there is no
     * connection.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
                                      PendingIntent autostart) {

        // Checked first, so a repeated request while a download is outstanding returns true
        // without starting a second downloader or a second foreground slot.
        if (isPending(fromUri))
            return true;

        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        // The map's file flag alone is not enough: the file must still exist, otherwise the code
        // falls through and downloads it again.
        if (!overwrite && cache.hasFile(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            // Found on disk: the state becomes READY and ALREADY_IN_CACHE is sent instead of
            // downloading.
            if (new File(path).exists()) {
                cache.setState(fromUri, CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // When offline, the method returns false and leaves the item's state unchanged.
        if (ConnectivityUtil.isConnected()) {
            cache.setState(fromUri, CacheState.QUEUED);

            // mkdirs fails harmlessly if the directory already exists; the result is not checked.
            new File(cache.getDirectory()).mkdirs();
            final String path = cache.getTempPath(fromUri);
            cache.setTempPath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.teldedor.laguarmada.extra.FROM_URI", fromUri);
            // The map records the temporary path from getTempPath, while the downloader is handed
            // the final path from getFilePath.
            intent.putExtra("com.teldedor.laguarmada.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.teldedor.laguarmada.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.teldedor.laguarmada.extra.AUTOPLAY", autoplay);
            // Tags the request with the file that was current at request time;
            // FileDownloaderReceiver compares this tag with currentFile to tell whether the answer
            // belongs to the active map.
            intent.putExtra("com.teldedor.laguarmada.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.teldedor.laguarmada.extra.TIMESTAMP", System.currentTimeMillis());
            if (autostart != null)
                intent.putExtra("com.teldedor.laguarmada.extra.AUTOPLAY_INTENT", autostart);
            intent.putExtra("com.teldedor.laguarmada.extra.OVERWRITE", overwrite);
            // text/html is passed as the one entry of the unacceptable MIME type list.
            final ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.teldedor.laguarmada.extra.UNACCEPTABLE_MIME_TYPES",
                                           unacceptables);
            // Only this path starts the downloader, whose answer a receiver matches with one
            // decrement of foregroundCount.
            showForeground(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // Added after the downloader is started. Each receiver removes it again on DOWNLOADED,
            // CANCELLED or ERROR.
            addPending(fromUri);
        } else
            return false;

        return true;
    }

    public final void setItemCountAndState(String fromUri, int count, CacheState state) {

        if (cache != null)
            cache.setCountAndState(fromUri, count, state);
    }

    public final boolean deleteCachedFile(String fromUri) {

        // Also returns false when offline, even though the delete itself is a local file
        // operation.
        if (cache == null || fromUri == null || fromUri.length() == 0 ||
            !ConnectivityUtil.isConnected()) {
            return false;
        }
        // Without the map's file flag the result is false; with it the result is true, even when
        // the path is empty and nothing is done.
        if (cache.hasFile(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    final FileDeleteTask deleteTask =
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {

                                if (success) {
                                    // onDestroy nulls the map while a delete may still run.
                                    if (cache != null) {
                                        cache.setFlag(fromUri, false);
                                        cache.setState(fromUri, CacheState.READY);
                                    }
                                    broadcastDeleted(fromUri, path);
                                } else
                                    broadcastErrorMessage(fromUri,
                                                          getString(R.string.unable_to_delete_file,
                                                                    path));
                            }
                        });
                    // The delete runs through FileDeleteTask, and the map is only updated in the
                    // onResult callback, after it finishes.
                    deleteTask.execute(path);
                } else {
                    // The file is already gone: the flag is cleared and the state set to READY at
                    // once, and no DELETED broadcast is sent.
                    cache.setFlag(fromUri, false);
                    cache.setState(fromUri, CacheState.READY);
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Does nothing for an empty URI or when there is no map.
     */
    public final void cancelDownload(String fromUri) {

        if (cache == null || fromUri == null || fromUri.length() == 0)
            return;

        final CacheState state = cache.getState(fromUri);
        // Only queued or running downloads get a CANCEL request. The pending entry and the
        // foreground slot are released later, when the downloader's CANCELLED broadcast arrives.
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.teldedor.laguarmada.FileDownloader.action.CANCEL", null,
                                       getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.teldedor.laguarmada.extra.FROM_URI", fromUri);
            intent.putExtra("com.teldedor.laguarmada.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.teldedor.laguarmada.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Same as downloadFile with no overwrite, no autoplay and no autostart intent.
     */
    public final boolean download(String fromUri) {

        return downloadFile(fromUri, false, false, null);
    }

    //endregion

    //region Helper methods

    static int getDefaultCacheSize() {

        // The capacity passed to every AudioCacheMap this service constructs.
        return 1024;
    }

    /**
     * Null-safe, because pendingUrls is null whenever nothing is pending.
     */
    final boolean isPending(String key) {

        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    private void showForeground(Notification notification) {

        // Each call reuses the same notification id, so several downloads share one foreground
        // notification, and the count tracks how many answers are still awaited.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once on the application context; later calls only change its text and progress.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                                               NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private boolean hasPendingSave() {

        // Both stamps start at zero, so a new instance has nothing to save until a status change
        // or load stamps lastChanged.
        return lastChanged > lastSaved;
    }

    private void selectCache(String fileName, boolean merge) {

        // A file with no registered map gets a fresh empty map, or keeps the current map when
        // merge is set, which is registered at once, and an asynchronous load is started. The
        // LOADED receiver later calls back here with merge set. A registered map is reused, and
        // when merge is set it absorbs the entries of the map being replaced.
        AudioCacheMap newCache = getCache(fileName);
        // With no registered map, merge decides whether the active map is kept or replaced by a
        // fresh one.
        if (newCache == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.listener = cacheListener;
            registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.listener = cacheListener;
            // Merging a map into itself is skipped. Otherwise the registered map takes in the
            // entries of the map it replaces.
            if (merge && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        // Set in both branches after the switch, so the receivers' comparisons with currentFile
        // see the new name.
        currentFile = fileName;
    }

    /**
     * Saves only the active map under currentFile, and only when something changed since the last
     * save.
     */
    private void saveIfChanged() {

        if (hasPendingSave()) {
            startSaver(currentFile, cache);
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache) {

        // Skips an empty name, a missing map, or a name whose save is already in flight. For
        // example, two quick saves of "a" start the saver only once, until the saver receiver
        // clears savingFile.
        if (fileName != null && fileName.length() > 0 && cache != null &&
            !fileName.equals(savingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts.
            registerCache(fileName, cache);
            intent.putExtra("com.teldedor.laguarmada.extra.FILENAME", fileName);

            // Set before starting the service, so a repeated call made right after this one is
            // already blocked.
            savingFile = fileName;

            // On Android 8.0 and later this uses startForegroundService, which requires the
            // started service to call startForeground soon after.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String fileName) {

        startSaver(fileName, cache);
    }

    /**
     * The broadcast helpers below each send one in-process intent with CATEGORY_DEFAULT, an
     * AudioCache action, and the URI, path or file name as extras.
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.laguarmada.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message; broadcastErrorMessage adds
     * ERROR_MESSAGE and the real name.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.teldedor.laguarmada.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.laguarmada.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.laguarmada.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.laguarmada.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.laguarmada.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing, so
     * the DOWNLOADING receiver can call this again safely.
     */
    private void addPending(String fromUri) {

        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();

        pendingUrls.add(fromUri);
    }

    /**
     * Records that a file was merged or could not be found, so that mergeCache never asks for it
     * again.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences settings =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes the preference in the background and does not report failure.
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty or null name is ignored. A null map removes the name's entry instead of storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches == null)
                AudioCacheService.caches = new ConcurrentHashMap<>();
            if (cache != null)
                caches.put(fileName, cache);
            else
                AudioCacheService.caches.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, for a registry that was never created, or for a name that
     * was never registered.
     */
    public static AudioCacheMap getCache(String fileName) {

        if (fileName != null && fileName.length() > 0 && caches != null)
            return AudioCacheService.caches.get(fileName);
        else
            return null;
    }
    //endregion

    //region Loader

    final void loadFile(final String fileName) {

        // A request for the name already loading is dropped; loadingFile stays set until the
        // loader receiver clears it on a result.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.teldedor.laguarmada.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            // A queued load of the same name is now running, so the queue entry is cleared to keep
            // the saver receiver from starting it twice.
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }
    //endregion

    //region Broadcast receivers

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
         * downloads tagged with a file that is not current. Each pending download must release its
         * foreground slot exactly once, either here or in the DOWNLOADED branch of
         * FileDownloaderReceiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.teldedor.laguarmada.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.teldedor.laguarmada.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.teldedor.laguarmada.extra.PATH");
                    // Autoplay fires only when the broadcast carries both the flag and a
                    // PendingIntent.
                    if (intent.getBooleanExtra("com.teldedor.laguarmada.extra.AUTOPLAY", false)) {
                        final PendingIntent autostart =
                            intent.getParcelableExtra(
                                "com.teldedor.laguarmada.extra.AUTOPLAY_INTENT");
                        if (autostart != null) {
                            try {
                                // A cancelled PendingIntent only means there is nothing to
                                // autoplay, so the exception is dropped.
                                autostart.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Still pending means FileDownloaderReceiver did not release the slot, which
                    // happens when the active map lacked the URI. Example: the count is 1, so it
                    // drops to 0, the map is saved if changed, and the notification is removed.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, path);

                        // Clamped at zero so a stray extra answer cannot push the count negative.
                        // At zero, changes are saved and stopForeground(true) removes the
                        // notification.
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, path);
                }
            } else if ("com.teldedor.laguarmada.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results release the pending entry and the foreground slot the
                // same way, but send no broadcast.
                final String key = intent.getStringExtra("com.teldedor.laguarmada.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.teldedor.laguarmada.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.teldedor.laguarmada.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Apart from the DOWNLOADED follow-up below, each branch acts
     * only when the request was tagged with the current file or the active map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            final String fileName =
                intent.getStringExtra("com.teldedor.laguarmada.extra.AUDIO_CACHE_FILENAME");
            // True only when the request's AUDIO_CACHE_FILENAME equals the current file; a request
            // made under another file gives false.
            final boolean currentList = (fileName != null && fileName.equals(currentFile));

            // A separate if rather than part of the else-if chain below; the actions never match
            // twice, so only one branch runs.
            if ("com.teldedor.laguarmada.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (currentList ||
                    cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.teldedor.laguarmada.extra.TO_PATH");
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    // Re-adding the URI is harmless, because the set ignores duplicates.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.teldedor.laguarmada.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The file is marked present and the state set to DOWNLOADED before the
                    // broadcast, so listeners that query the map see the new state.
                    if (currentList || cache.contains(fromUri)) {

                        final String toPath =
                            intent.getStringExtra("com.teldedor.laguarmada.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.teldedor.laguarmada.extra.AUTOPLAY", false)) {
                            final PendingIntent autostart =
                                intent.getParcelableExtra(
                                    "com.teldedor.laguarmada.extra.AUTOPLAY_INTENT");

                            if (autostart != null) {
                                try {
                                    autostart.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Computed before the removal below, while isPending can still see this
                        // URI. For an answer tagged with another file whose URI is no longer
                        // pending, no foreground slot is released.
                        final boolean ignore = !currentList && !isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: current file is "b", the answer is tagged "a", and the URI is
                        // pending, so ignore is false and the count drops once.
                        if (!ignore) {
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Any DOWNLOADED answer tagged with another file is also passed to
                    // AudioCacheUpdater, whether or not the active map holds the URI.
                    if (!currentList) {
                        final String path = intent.getStringExtra("com.teldedor.laguarmada.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            path != null && path.length() > 0) {
                            final Intent saveIntent =
                                new Intent("com.teldedor.laguarmada.AudioCacheUpdater.action.SET_DOWNLOADED",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheUpdater.class);
                            // All downloader extras are copied, autoplay ones included. KEY and
                            // PATH are then added under the names AudioCacheUpdaterReceiver reads.
                            saveIntent.putExtras(intent.getExtras());
                            saveIntent.putExtra("com.teldedor.laguarmada.extra.AUDIO_CACHE_FILENAME",
                                                fileName);
                            saveIntent.putExtra("com.teldedor.laguarmada.extra.KEY", fromUri);
                            saveIntent.putExtra("com.teldedor.laguarmada.extra.PATH", path);

                            // Started as a foreground service through ContextCompat, like the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            } else if ("com.teldedor.laguarmada.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the shared notification; map state is left unchanged.
                final String fromUri = intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentList ||
                    cache.contains(fromUri))) {
                    final long bytes =
                        intent.getLongExtra("com.teldedor.laguarmada.extra.PROGRESS_BYTES", 0L);
                    final long total =
                        intent.getLongExtra("com.teldedor.laguarmada.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.teldedor.laguarmada.extra.TO_PATH");
                    // The shown name is the last path segment, split on '/' or, failing that, on
                    // '\'. For example "/data/cache/song.mp3" gives "song.mp3", and "dir\a.mp3"
                    // gives "a.mp3".
                    String name = "";
                    if (path != null) {
                        name = path;
                        int index = name.lastIndexOf('/');
                        if (index < 0)
                            index = name.lastIndexOf('\\');
                        if (index >= 0)
                            name = name.substring(index + 1);
                    }
                    // Byte counts are cast to int for setProgress. A zero total from missing
                    // extras gives an empty bar.
                    final Notification notification =
                        getNotificationBuilder().setContentText(name)
                                                .setProgress((int) total, (int) bytes, false)
                                                .build();
                    // Posted under the id given to startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.teldedor.laguarmada.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentList ||
                    cache.contains(fromUri))) {
                    // The state is always set to CANCELLED here, but the slot is released only for
                    // the current file or a pending URI.
                    cache.setState(fromUri, CacheState.CANCELLED);
                    if (currentList || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.teldedor.laguarmada.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error answers mark the item ERROR and release the slot under the same rule as
                // cancellation.
                final String key = intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentList ||
                    cache.contains(key))) {
                    cache.setState(key, CacheState.ERROR);
                    final String message =
                        intent.getStringExtra("com.teldedor.laguarmada.extra.ERROR_MESSAGE");
                    // A non-empty downloader message travels in the FILE extra of the AudioCache
                    // ERROR; otherwise broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.teldedor.laguarmada.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.teldedor.laguarmada.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (currentList || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request: merges started by mergeCache,
     * marked with MERGE_AND_DELETE, and plain loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.teldedor.laguarmada.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String savedCache = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");

                if (savedCache != null && savedCache.length() > 0) {
                    // Merge path: the other file's registered map takes in the active map's
                    // entries, becomes the active map under currentFile's name, and its stored
                    // file is deleted.
                    if (intent.getBooleanExtra("com.teldedor.laguarmada.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // A merge result for the current file is ignored, and so is one whose map
                        // was never registered.
                        if (!savedCache.equals(currentFile)) {
                            AudioCacheMap savedCacheList = getCache(savedCache);
                            if (savedCacheList != null) {

                                savedCacheList.deleteListener = deleteListener;
                                savedCacheList.listener = cacheListener;
                                // The merge is skipped when both are the same map, or when the
                                // active map is null after onDestroy.
                                if (savedCacheList != cache && cache != null)
                                    savedCacheList.merge(cache);

                                // Re-registered under currentFile so the saved map name points at
                                // the merged result.
                                cache = savedCacheList;
                                registerCache(currentFile, cache);

                                // The file lives in the app's private files directory; the delete
                                // result is ignored.
                                final File file = getFileStreamPath(savedCache);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask task =
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean success) {

                                            }
                                        });

                                    task.execute(path);
                                }

                                // Marked not found and dropped from the registry, so mergeCache
                                // never requests this name again.
                                markNotFound(AudioCacheService.this, savedCache);
                                if (caches != null)
                                    caches.remove(savedCache);

                                merged = true;
                            }
                        }
                        // The stamp makes the merged map count as changed, so it is saved at the
                        // next saveIfChanged.
                        if (merged) {
                            lastChanged = System.currentTimeMillis();
                            broadcastLoaded(savedCache);
                        }
                    } else if (savedCache.equals(currentFile)) {
                        // A plain load counts only for the current file; a late result for a file
                        // already switched away from is ignored and leaves loadingFile set.
                        // selectCache with merge then adopts the map registered for this name.
                        selectCache(savedCache, true);
                        if (savedCache.equals(pendingFile))
                            pendingFile = "";
                        lastChanged = System.currentTimeMillis();
                        broadcastLoaded(savedCache);
                        // Cleared last, so later loads of this name are accepted again.
                        loadingFile = "";
                    }
                }
            } else if ("com.teldedor.laguarmada.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
                // Cancellation is reported only for the load still in flight.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.teldedor.laguarmada.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
                // A missing merge source is just marked so it is not requested again; a missing
                // plain load is reported as an error and frees loadingFile.
                if (intent.getBooleanExtra("com.teldedor.laguarmada.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.teldedor.laguarmada.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
                // Errors on merge requests are dropped silently; only the plain load in flight is
                // reported.
                if (!intent.getBooleanExtra("com.teldedor.laguarmada.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Results are matched against savingFile. All three outcomes clear it and start any queued
     * pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.teldedor.laguarmada.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");

                // lastSaved is stamped when this broadcast arrives, so hasPendingSave becomes
                // false unless a status change comes later.
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaved = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    // Starts the load that was waiting for this save to finish, then clears the
                    // queue entry.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.teldedor.laguarmada.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.teldedor.laguarmada.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    //endregion
}
