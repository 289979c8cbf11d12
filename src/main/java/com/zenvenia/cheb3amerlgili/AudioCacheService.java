/*
 * Keeps an in-memory map of cached audio items for the current cache file. It coordinates separate
 * downloader, saver, loader and updater services, talking to them only through started intents and
 * local broadcasts. Requests arrive through onStartCommand actions or through the AudioCacheApi
 * methods on a bound instance. Replies come back to four receivers registered in onCreate, which
 * update the current map, re-broadcast results to listeners and release guards on pending work. A
 * static registry of maps by file name lets other components reach the map named in their intent,
 * and a count of active downloads keeps the service in the foreground until it falls to zero, when
 * unsaved changes are written.
 */
package com.zenvenia.cheb3amerlgili;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheApi by passing item queries and updates to currentCacheMap. Every public
 * accessor tolerates a null map, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Downloads started by startDownload and not yet closed by a reply or by endDownload. While
     * above zero the service stays in the foreground. Every decrement clamps back to zero, so
     * extra replies cannot leave it negative.
     */
    private int activeDownloads;
    /**
     * Stamped when the saver reports SAVED for pendingSaveName. hasChanges compares it against
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change through statusCallback and after each completed load, so the
     * next saveIfChanged writes the file.
     */
    private long lastChangeTime;
    /**
     * Name of the file a save is running for, or "" when none. A second save for the same name is
     * ignored until a SAVED, CANCELLED or ERROR reply for it clears this field.
     */
    private String pendingSaveName;
    /**
     * Name of the file a load is running for, or "" when none. startLoading skips a name equal to
     * it; loader replies for that name clear it.
     */
    private String pendingLoadName;
    /**
     * Uris with a download request in flight. Created lazily by trackDownload and set back to null
     * whenever it empties, so every reader must check for null first.
     */
    private Set<String> downloadingUris;

    /**
     * Name of the cache file that currentCacheMap belongs to; "" until selectFile sets it. It is
     * sent with each download request so that replies can be matched back to this file.
     */
    String currentFileName = "";
    /**
     * A load to start once the pending save has replied. The saver receiver starts it and then
     * clears it, and startLoading and the loader receiver also clear it when that same name is
     * loaded.
     */
    private String queuedLoadName = "";

    /**
     * Process-wide registry shared by every instance through registerCacheMap and getCacheMap. It
     * is null until the first registration, then becomes a ConcurrentHashMap so that other
     * services' threads can read it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Given to each map that this service makes current. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String toPath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }

        }
    };
    /**
     * The starting map. onCreate replaces it when it is null or EMPTY and attaches statusCallback;
     * onDestroy detaches both listeners and sets it to null.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(deleteListener);
    private AudioCacheApi.StatusListener statusListener;
    LocalBroadcastManager localBroadcaster;

    /**
     * Attached as the current map's statusListener. Each change stamps lastChangeTime, sends a
     * STATUS_CHANGE broadcast with the status name and item key, and then forwards the change to
     * the optional statusListener.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void setStatus(String itemKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", itemKey);
            localBroadcaster.sendBroadcast(intent);

            // Read into a local once, so the null check and the call use the same reference even
            // if the field changes in between.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.setStatus(itemKey, status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * A null or empty key is ignored. A null map removes the key's entry instead of storing it,
     * because ConcurrentHashMap rejects null values. The map itself is created on the first call.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null) cacheMaps.put(key,cacheMap);
            else cacheMaps.remove(key);
        }

    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the key in the private
     * "AudioCacheService" preferences. An empty key gives false without a read. The key must not
     * be null, because length() is called on it directly.
     */
    static boolean wasNotFound(Context context, String key) {
        boolean notFound = false;
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * Saves the current map under currentFileName only when something has changed since the last
     * confirmed save. Called whenever the download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFileName,currentCacheMap);
        }
    }

    /**
     * Registers the map under the key before starting the saver, so that the saver can fetch it
     * with getCacheMap. The pendingSaveName check lets at most one save per name run; for example,
     * a second call for "a" while "a" is saving does nothing until the saver replies.
     */
    private void startSaving(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null && !key.equals(pendingSaveName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(key,cacheMap);
            serviceIntent.putExtra("com.example.audioplayer.extra.FILENAME", key);
            pendingSaveName = key;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Returns null for a null or empty key, for a registry that was never created, or for an
     * unknown key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cacheMap = null;
        if (key != null && key.length() > 0 &&
                cacheMaps != null) {
            cacheMap = cacheMaps.get(key);
        }
        return cacheMap;
    }

    /**
     * Records that a cache file has no content to load; wasNotFound reads the flag back later.
     * apply() writes asynchronously, so the call returns before the flag reaches disk.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Compares wall-clock stamps. For example, a change at 1000 ms and a save confirmed at 1200 ms
     * give false; another change at 1500 ms gives true.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so setContentText and setProgress on later calls change the shared
     * builder. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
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

    /**
     * Adding the same uri twice leaves one entry, because the collection is a set.
     */
    private void trackDownload(String uri) {
        Set<String> set = downloadingUris;
        if (set == null) {
            set = new ArraySet<>();
            downloadingUris = set;
        }
        set.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance and call the public API
        // methods on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast is sent, since every
        // handler below uses it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance with no lights,
        // vibration, badge or lockscreen content, to suit a silent progress display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is the shared empty map, so a fresh map is made rather than attaching this
        // service's listeners to that shared instance.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
            currentCacheMap = new AudioCacheMap(deleteListener);
        }


        // This will fire when the current cacheMap emits status signals.
        currentCacheMap.statusListener = statusCallback;

        // Each receiver is registered only when its field is null, and onDestroy unregisters it
        // and nulls it, so an instance never holds two registrations of the same receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // Resetting the guard here means no save counts as pending when the instance starts.
            pendingSaveName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            // Resetting the guard here means no load counts as pending when the instance starts.
            pendingLoadName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so the saver still starts, but its SAVED reply no
        // longer reaches this instance.
        saveIfChanged();

        // The map can stay in the static registry after this instance dies, so its listeners are
        // cleared to stop it calling back into a destroyed service.
        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;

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
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START and SET_ITEM actions are matched but lead to no handling here.
        // START_NOT_STICKY means the system does not restart the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            handleSaveCache(intent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            handleLoadCache(intent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            handleDownload(intent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            handleDelete(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles FileDownloader replies. A reply is applied to the current map when it names the
     * current cache file or when its uri is already an item in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isCurrentCacheMap = false;

            String cacheFileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME that startDownload put in its
            // request, so this test tells whether the reply is for the file now current.
            isCurrentCacheMap = ((cacheFileName != null) && (cacheFileName.equals(currentFileName)));

            // This branch uses a separate if, not an else-if, and the DOWNLOADED chain is tested
            // after it. Only one action matches per intent, so the result is the same.
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean requestedUri = isCurrentCacheMap || currentCacheMap.hasItem(uri);
                    if (requestedUri) {
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        currentCacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Also tracks downloads that this instance did not start itself, so their
                        // later replies count as pending.
                        trackDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean requestedUri = isCurrentCacheMap || currentCacheMap.hasItem(uri);
                    if (requestedUri) {
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // Flagged first and then marked DOWNLOADED, so the status listener fires
                        // after the flag is already set.
                        currentCacheMap.setFlagged(uri,true);
                        currentCacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The stored PendingIntent is sent when autoplay was asked for. If it has
                        // been cancelled, the exception is dropped and handling goes on.
                        boolean isAutoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                        if (isAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Must be computed before the uri is removed below, because isDownloading
                        // reads downloadingUris.
                        boolean pending = isCurrentCacheMap || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) downloadingUris = null;
                        }
                        broadcastDownloaded(uri, toPath);
                        if (pending) {
                            // When the last outstanding download closes, changes are saved and
                            // stopForeground(true) also removes the progress notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED reply tagged with another cache file, even when
                    // its uri was also found in the current map. The updater receives all of the
                    // downloader's extras plus the file name, key and path.
                    if (!isCurrentCacheMap) {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.example.audioplayer.extra.KEY", uri);
                            updaterIntent.putExtra("com.example.audioplayer.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean requestedUri = isCurrentCacheMap || currentCacheMap.hasItem(uri);
                    if (requestedUri) {
                        // Both values default to 0 when missing, which makes an empty bar.
                        long bytesRead = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0L);

                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // Keeps only the last path segment. For example, "dir/song.mp3" becomes
                        // "song.mp3", and "dir\song.mp3" with no '/' also becomes "song.mp3". A
                        // path with neither separator is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int index = filename.lastIndexOf('/');
                            if (index < 0) index = filename.lastIndexOf('\\');
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }
                        // The int casts keep the low 32 bits, so byte counts up to
                        // Integer.MAX_VALUE pass through unchanged.
                        final NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress(/*max*/(int) totalBytes, /*progress*/(int) bytesRead, /*indeterminate*/false);
                        final Notification notif = builder.build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // When operation is canceled:
                String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean requestedUri = isCurrentCacheMap || currentCacheMap.hasItem(uri);
                    if (requestedUri) {
                        // Unlike DOWNLOADED, the set removal and the count decrement below happen
                        // only when the uri was pending.
                        currentCacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                        boolean pending = isCurrentCacheMap || isDownloading(uri);
                        if (pending) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean requestedUri = isCurrentCacheMap || currentCacheMap.hasItem(uri);
                    if (requestedUri) {
                        currentCacheMap.setStatus(uri, CacheItem.Status.ERROR);

                        // A non-empty downloader message is forwarded in the FILE extra. Otherwise
                        // the generic error broadcast is sent.
                        String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The message is passed on in the FILE extra.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.audioplayer.extra.FILE", errorMessage);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean pending = isCurrentCacheMap || isDownloading(uri);
                        if (pending) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for pendingSaveName count. Each outcome clears that guard and then starts any
     * load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Stamped at reply time, so a change stamped between starting the save and
                    // this reply no longer counts as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    pendingSaveName = "";

                    // startLoading runs before the clear. When the load actually starts,
                    // startLoading has already cleared the queued name itself.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain load makes the loaded map current; a
     * merge-and-delete load folds another file's map into the current one and retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);

                    boolean complete = false;

                    // Merge path example: with currentFileName "a" and a reply for "b", map b
                    // takes in a's items, is registered as "a", and becomes current. File b is
                    // then deleted, marked not found and dropped from the registry, while
                    // currentFileName stays "a".
                    if (mergeAndDelete) {
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                // Merge cache items
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusCallback;
                                // Skips the merge when the loaded map is already current or no
                                // current map exists.
                                if (cacheMap != currentCacheMap && currentCacheMap != null) {
                                    cacheMap.merge(currentCacheMap);
                                }
                                currentCacheMap = cacheMap;
                                registerCacheMap(currentFileName,currentCacheMap);
                                // Delete cache file if any
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    // The delete runs in the background, and its result is
                                    // ignored.
                                    deleteTask.execute(path);
                                }
                                // Records the file as gone so that wasNotFound reports true for it
                                // later, even before the background delete finishes.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                complete = true;
                            }
                        }
                    } else {
                        // Only a reply for currentFileName is applied. selectFile with switchMap
                        // true merges the previous current map into the loaded one.
                        if (fileName.equals(currentFileName)) {
                            selectFile(fileName,true);
                            if (fileName.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            complete = true;
                        } else if (fileName.equals(pendingLoadName)) {
                            // The reply for another file is not taken up, but it no longer blocks
                            // the next load of that file.
                            pendingLoadName = "";
                        }
                    }

                    // Stamping lastChangeTime makes the next saveIfChanged write the file.
                    if (complete) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // The merge path leaves pendingLoadName unchanged.
                        if (!mergeAndDelete) pendingLoadName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // On the merge path a missing file is only recorded, with no broadcast;
                // markNotFound ignores a null name. On a plain load, only the pending name reports
                // an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // ERROR replies on the merge path are dropped; on a plain load, only the pending
                // name reports an error and clears the guard.
                if (mergeAndDelete) {
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";

                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into a cache file other than the
     * current one. These replies never touch currentCacheMap.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    boolean isAutoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    if (isAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a uri still tracked as
                    // downloading also lowers the active count.
                    boolean pending = isDownloading(uri);
                    if (pending) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) downloadingUris = null;
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }

            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled update just closes the download's count when it was pending,
                    // with no broadcast to listeners.
                    boolean pending = isDownloading(uri);
                    if (pending) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A failed update closes the download's count like a cancellation does, with
                    // no broadcast to listeners.
                    boolean pending = isDownloading(uri);
                    if (pending) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each mutator below does nothing when no current map exists, for example after onDestroy.
     */
    public final void setFlagged(String uri, boolean isFlagged) {
        if (this.currentCacheMap != null) {
            this.currentCacheMap.setFlagged(uri, isFlagged);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (this.currentCacheMap != null) {
            this.currentCacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (this.currentCacheMap != null) {
            this.currentCacheMap.setStatus(uri, status);
        }
    }

    public final CacheItem getItem(String uri) {
        // Falls back to CacheItem.empty() instead of null when there is no map.
        return this.currentCacheMap != null ? this.currentCacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return this.currentCacheMap != null ? this.currentCacheMap.hasItem(uri) : false;
    }

    public final boolean isInCache(String uri) {
        return this.currentCacheMap != null ? this.currentCacheMap.isInCache(uri) : false;
    }

    public final String getFilePath(String uri) {
        // Falls back to "" when there is no map.
        return this.currentCacheMap != null ? this.currentCacheMap.getFilePath(uri) : "";
    }

    /**
     * Asks for a plain download: the in-cache shortcut is tried first, and there is no autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Accepts the request only with a current map, a non-empty uri, available connectivity and an
     * item in the cache. It returns true once accepted, before any background delete finishes. If
     * the file is already missing, the item is reset at once to unflagged READY. An empty path
     * returns true with nothing changed.
     */
    public final boolean delete(final String uri) {
        if (this.currentCacheMap != null && uri != null && uri.length() > 0 &&
                ConnectivityCheck.isAvailable() &&
                this.currentCacheMap.isInCache(uri)) {
            final String path = this.currentCacheMap.getFilePath(uri);
            // The callback updates the map the item was deleted from, even if the service has
            // since been destroyed or switched to another cache file.
            final AudioCacheMap cacheMap = this.currentCacheMap;
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback also resets the item to unflagged READY on success; on failure
                    // it broadcasts a message naming the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                cacheMap.setFlagged(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setFlagged(uri, false);
                cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }


    /**
     * With no registered map for fileName, a fresh map is registered and a load is started.
     * Otherwise the registered map gets this service's listeners and becomes current, with
     * merge(currentCacheMap) called on it when switchMap is set. currentFileName changes in both
     * cases.
     */
    final void selectFile(String fileName, boolean switchMap) {
        // The map comes from the static registry, so loader and saver services see the same
        // instance.
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            currentCacheMap = new AudioCacheMap(deleteListener);
            currentCacheMap.statusListener = statusCallback;
            registerCacheMap(fileName, currentCacheMap);
            // The LOADED reply for this name later returns to the loader receiver, which calls
            // selectFile again and finds the map registered here.
            startLoading(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusCallback;
            // Merge the previous map into this one if asked to.
            if (switchMap && currentCacheMap != null && cacheMap != currentCacheMap) {
                cacheMap.merge(currentCacheMap);
            }
            currentCacheMap = cacheMap;
        }


        // Set last, in both branches, so currentFileName always names the map just made current.
        currentFileName = fileName;

    }


    /**
     * A missing FILENAME falls back to currentFileName. If both are empty, startLoading gets an
     * empty or null name and does nothing.
     */
    private void handleLoadCache(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            if (currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
        }
        startLoading(filename);
    }

    /**
     * At most one load per name runs at a time, guarded by pendingLoadName. The loader is started
     * as an ordinary service, unlike the saver.
     */
    final void startLoading(String key) {
        if (key != null && key.length() > 0 && !key.equals(pendingLoadName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.audioplayer.extra.FILENAME", key);
            pendingLoadName = key;
            startService(loaderIntent);
            // A load that is starting for the queued name also satisfies that queue entry.
            if (key.equals(queuedLoadName)) queuedLoadName = "";
        }
    }

    final void broadcastCancelled(String key) {
        // Queue up the cancelled notification broadcast to send to listeners.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", key);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Queue up the error broadcast to send to listeners.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries no message text in FILE, unlike broadcastErrorMessage, which
        // puts the uri in FILE and the text in ERROR_MESSAGE.
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        // Queue up the loaded notification broadcast to send to listeners.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", key);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String toPath) {
        // Queue up the deleted notification broadcast to send to listeners.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        // Queue up the error broadcast to send to listeners.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioplayer.extra.FILE", uri);
        // Listeners receive the uri in FILE and the readable text in ERROR_MESSAGE.
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String toPath) {
        // Queue up the downloaded notification broadcast to send to listeners.
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        // Sent both for replies that apply to the current map and for updates to other cache
        // files.
        localBroadcaster.sendBroadcast(intent);
    }

    final boolean isDownloading(String uri) {
        // Safe to call while the set is null or the uri is null; both give false.
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }




    /**
     * A missing FILENAME falls back to currentFileName. With ONLY_IF_CHANGED set, nothing is saved
     * unless hasChanges is true. startSaving ignores an empty name and any name already saving.
     */
    private void handleSaveCache(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            if (currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
        }
        boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || hasChanges()) {
            saveFile(filename);
        }
    }

    /**
     * Saves the current map under the given key.
     */
    final void saveFile(String key) {
        // Write out the current cache to disk.
        startSaving(key,currentCacheMap);
    }

    /**
     * Returns true without counting when the uri is already downloading. Otherwise it returns true
     * when the file is already cached or a request is sent, and false when nothing can be sent.
     * Count example: the first call raises activeDownloads to 1 and shows the notification; its
     * DOWNLOADED reply brings it back to 0, saves and removes the notification.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(uri)) {
            return true;
        }
        // Start up a new download
        final Notification notif = getNotificationBuilder()
                .setContentText("")
                .build();
        // The download is counted and the service moved to the foreground before any of the checks
        // below. The count drops again when a DOWNLOADED, CANCELLED or ERROR reply for the uri is
        // handled, or through endDownload when no request is sent.
        activeDownloads++;
        // Every call uses the same notification id, so a single notification covers all running
        // downloads.
        startForeground(R.id.audio_download_notification, notif);
        if (currentCacheMap != null && uri != null && uri.length() > 0) {
            // The overwrite argument only decides whether this in-cache shortcut is tried.
            if (!overwrite) {
                boolean inCache = currentCacheMap.isInCache(uri);
                if (inCache) {
                    String toPath = currentCacheMap.getFilePath(uri);
                    // The file must actually exist. An in-cache item whose file is gone falls
                    // through to a new download.
                    if (new File(toPath).exists()) {
                        // Mark item ready and broadcast message
                        currentCacheMap.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(intent);
                        // No reply will arrive for this path, so the count is given back here.
                        endDownload();
                        return true;
                    }
                }
            }
            if (ConnectivityCheck.isAvailable()) {
                // Marked QUEUED before the request is sent; the downloader's DOWNLOADING reply
                // moves it on.
                currentCacheMap.setStatus(uri, CacheItem.Status.QUEUED);


                File dir = new File(currentCacheMap.getDirectory());
                // Creates any missing parent directories so the downloader can write the file
                // there.
                dir.mkdirs();
                // The file name must be stored on the item before TO_PATH is read back through
                // getFilePath.
                String tofile = currentCacheMap.makeFileName(uri);
                currentCacheMap.setFileName(uri, tofile);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", currentCacheMap.getFilePath(uri));
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver match the reply to this cache file, or forward it to
                // the updater if the current file has changed by then.
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());


                if (autoplayIntent != null) {
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The request always carries OVERWRITE false, whatever the overwrite argument was.
                intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Tracked after the request is sent, so that later replies for this uri count as
                // pending and lower the count.
                trackDownload(uri);
                return true;
            }
        }
        // Reached with no map, with an empty uri, or with no connectivity. The count taken above
        // is given back.
        endDownload();
        return false;
    }

    /**
     * Gives back the count of a download that gets no reply. When none is left, changes are saved
     * and the foreground notification is removed, as after the last reply.
     */
    private void endDownload() {
        activeDownloads--;
        // The clamp keeps the count at zero even if more closings arrive than downloads started.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Extras default to false, and a missing AUTOPLAY_INTENT is passed on as null.
     */
    private void handleDownload(Intent intent) {
        String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
        boolean isAutoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");

        startDownload(uri, overwrite, isAutoplay, autoplayIntent);
    }


    /**
     * The uri may be null; delete then returns false without doing anything.
     */
    private void handleDelete(Intent intent) {
        String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

        delete(uri);
    }

    /**
     * Names both the channel made in onCreate and the builder's channel, so the two must stay the
     * same.
     */
    static final String CHANNEL_ID = "audio_cache";

}
