/*
 * Marks one uri as downloaded in a named cache file. It works on the registered map when one
 * exists and on the file's contents otherwise. Reading, updating and writing all happen on
 * IntentService's worker thread, followed by a SAVED or ERROR broadcast.
 */
package com.zenvenia.cheb3amerlgili;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download (KEY, PATH) in the cache file named by AUDIO_CACHE_FILENAME, which
 * is no longer the current one, and writes that file. Replies SAVED with the request's extras, or
 * ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        Intent reply = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so everything holding it sees the change.
            // Otherwise the file is loaded, or an empty map is started when there is no file yet.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException ex) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Only the last name of PATH is stored: "/sdcard/AudioCache/a.mp3" gives "a.mp3", and
            // getFilePath joins it to the cache folder again. A missing PATH makes new File throw,
            // which ends in ERROR.
            cacheMap.setFileName(uri, new File(intent.getStringExtra("com.example.audioplayer.extra.PATH")).getName());
            cacheMap.setFlagged(uri, true);
            // setStatus calls the map's statusListener, if there is one, on this worker thread.
            cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, fileName);
            // On success the reply carries every extra of the request, KEY and PATH included; on
            // failure it carries only KEY.
            reply.putExtras(intent);
        } catch (Exception ex) {
            reply.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.example.audioplayer.extra.KEY", uri);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
